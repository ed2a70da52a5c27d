/*
 * Plain holder for a city's identifier and display title, both starting empty.
 */
package com.syberia.alyaqeen.alyaqeen.splash;

public class CityModel {
    public String id = "";
    public String title = "";
}
