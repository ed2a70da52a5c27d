/*
 * Groups a titled list of articles under a header; setTopicTitle keeps the topic title and header
 * title equal, while direct field writes do not.
 */
package com.syberia.alyaqeen.alyaqeen.home;

import java.util.ArrayList;

public class Topic {

    public TopicHeader header = new TopicHeader();
    public String title = "";
    /**
     * Unlike the other strings, this one starts as null.
     */
    public String contentTypeTitle;
    public ArrayList<Article> articles = new ArrayList<>();

    public Topic() {}

    public void setTopicTitle(String topicTitle) {
        title = topicTitle;
        header.title = topicTitle;
    }

}
