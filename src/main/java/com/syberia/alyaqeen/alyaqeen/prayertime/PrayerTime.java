/*
 * Holds one day's row: day, month, year, city fields, and six prayer times as strings. Numbers
 * start at -1 and strings start empty.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

public class PrayerTime
{
    public int day = -1;
    public int month = -1;
    public String year = "";
    public String city = "";
    public String cityName = "";

    public String fadjr = "";
    public String shoroeq = "";
    public String dhor = "";
    public String asr = "";
    public String maghreb = "";
    public String ishaa = "";
}
