/*
 * Holds a date with a list of agenda models, both starting empty.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

import java.util.ArrayList;

public class AgendaHeader {
    public String date;
    public ArrayList<AgendaModel> activityList;

    public AgendaHeader() {
        date = "";
        activityList = new ArrayList<>();
    }
}
