/*
 * Holds one article's title and body text, both starting empty.
 */
package com.syberia.alyaqeen.alyaqeen.readings;

public class ReadArticle {
    public String title;
    public String content;

    public ReadArticle() {
        title = "";
        content = "";
    }
}
