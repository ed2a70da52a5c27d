/*
 * Holds the stream URL of one audio item, empty until set.
 */
package com.syberia.alyaqeen.alyaqeen.audio;

public class AudioData {

    /** Audio URL */
    public String link;

    public AudioData(){
        link = "";
    }
}
