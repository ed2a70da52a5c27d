package com.syberia.alyaqeen.alyaqeen.utils;

/**
 * This class holds the data from our server. Questions answers, readings and audio data is all stored here.
 * The data from this class is used in several ways like creating the Topics and creating headers in audio list
 */

public class JsonYaqeen {
    public String title;
    public String link;
    public String id;
    public String type;
    public String contentType;
    public String contentTypeTitle;

    /**
     * Every field starts as an empty string, so readers get "" rather than null for anything the
     * parser never set.
     */
    public JsonYaqeen() {
        title = "";
        link  = "";
        id    = "";
        type = "";
        contentType = "";
        contentTypeTitle = "";
    }
}
