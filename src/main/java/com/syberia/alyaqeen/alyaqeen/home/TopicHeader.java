/*
 * Holds a header title and an image resource id that starts at -1.
 */
package com.syberia.alyaqeen.alyaqeen.home;

public class TopicHeader {

    public String title = "";
    public int imgResource = -1;

    public TopicHeader() {}
}
