/*
 * Plain holder for one activity's details, filled from the detail response. Every field starts as
 * an empty string rather than null.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

public class ActivityModel {
    public String id;
    public String title;
    public String speaker;
    public String date;
    public String time;
    public String address;
    public String organisation;
    public String audience;
    public String flyer;


    public ActivityModel() {
        id = "";
        title = "";
        speaker = "";
        date = "";
        time = "";
        address = "";
        organisation = "";
        audience = "";
        flyer = "";
    }
}
