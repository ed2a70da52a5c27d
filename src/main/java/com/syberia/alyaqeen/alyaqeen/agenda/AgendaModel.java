/*
 * One agenda list row: either a section header carrying only its title, or an activity whose id
 * selects its detail page.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

public class AgendaModel {
    public String id;
    public String cityName;
    public String agendaTitle;
    public String date;
    public String displayTime;

    public boolean isHeader;

    public AgendaModel() {
        id = "";
        cityName = "";
        agendaTitle = "";
        date = "";
        displayTime = "";
        isHeader = false;
    }
}
