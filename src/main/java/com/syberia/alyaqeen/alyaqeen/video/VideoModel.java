/*
 * Plain holder for one video's id, title and thumbnail link, all starting as empty strings.
 */
package com.syberia.alyaqeen.alyaqeen.video;

/**
 * Set with video data
 */

public class VideoModel {
    public String id;
    public String title;
    public String imgLink;

    public VideoModel() {
        title = "";
        imgLink = "";
        id = "";
    }
}
