/*
 * Plain record of one audio item's id, title, duration and speaker, each starting empty.
 */
package com.syberia.alyaqeen.alyaqeen.audio;

public class AudioModel {
    public String id;
    public String title;
    public String duration;
    public String speaker;

    public AudioModel() {
        id = "";
        title = "";
        duration = "";
        speaker = "";
    }
}
