package com.syberia.alyaqeen.alyaqeen.readings;

/**
 * One list entry; id is appended to the detail URL. Fields default to "" rather than null.
 */
public class ReadModel {
    public String id = "";
    public String title = "";
    public String type = "";

    public ReadModel() {

    }
}
