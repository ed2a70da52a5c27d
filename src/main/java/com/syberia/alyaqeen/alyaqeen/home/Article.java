/*
 * Plain data holder for one article; every string field starts empty, not null.
 */
package com.syberia.alyaqeen.alyaqeen.home;

public class Article {

    public String title = "";
    public String link = "";
    public String id = "";
    public String type = "";
    public String contentType = "";
    public String contentTypeTitle = "";

    public Article() {}
}
