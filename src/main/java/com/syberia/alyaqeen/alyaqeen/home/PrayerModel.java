/*
 * Pairs a prayer name with its time as two public strings set by the constructor.
 */
package com.syberia.alyaqeen.alyaqeen.home;

public class PrayerModel {

    public String prayer = "";
    public String time = "";

    public PrayerModel(String prayer, String time) {
        this.prayer = prayer;
        this.time = time;
    }

}
