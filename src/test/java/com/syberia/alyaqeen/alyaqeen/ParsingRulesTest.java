/*
 * Checks parsing and helper rules without starting any screen: the YaqeenRequestor topic parsers,
 * the paging trigger of EndlessScrollListener, and HandyUtils.buildHttpPost. The topic tests feed
 * one JSON text to every parser. Each parser reads only its own section and falls back to an empty
 * topic when that section is missing or the text is not JSON.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.home.Topic;
import com.syberia.alyaqeen.alyaqeen.utils.EndlessScrollListener;
import com.syberia.alyaqeen.alyaqeen.utils.HandyUtils;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    /**
     * The placeholders fill title, id and content_type_title in that order; content_type is always
     * x.
     */
    private static final String ITEM = "{\"title\":\"%s\",\"id\":\"%s\",\"content_type\":\"x\",\"content_type_title\":\"%s\"}";

    @Test
    public void updatesParsersKeepWhatCameBeforeAMissingKeyAndAnEmptyTopicForAMissingSection() {
        // The Nieuws array holds a complete item, an item without an id, then a complete item. The
        // Audio item has no content_type. There is no Video section.
        String news = "{\"Nieuws\":[" + String.format(ITEM, "Eerste", "1", "Nieuws") + ",{\"title\":\"Zonder id\"},"
                + String.format(ITEM, "Derde", "3", "Later") + "],\"Audio\":[{\"title\":\"Lezing\",\"id\":\"7\",\"content_type_title\":\"Audio\"}]}";

        Topic topic = YaqeenRequestor.updateNewsTopic(news);
        // Only the first article is kept: parsing stops at the item without an id, so Derde after
        // it is lost.
        assertEquals(1, topic.articles.size());
        assertEquals("Nieuws", topic.title);
        // Both the title and the header title come from the first item's content_type_title.
        assertEquals("Nieuws", topic.header.title);
        assertEquals(R.drawable.nieuws_white, topic.header.imgResource);

        Topic audio = YaqeenRequestor.updateAudioTopic(news);
        // The Audio item is kept even without content_type; its contentType is empty and its id is
        // 7.
        assertEquals("", audio.articles.get(0).contentType);
        assertEquals("7", audio.articles.get(0).id);

        Topic missing = YaqeenRequestor.updateVideoTopic(news);
        // With no Video section the topic has no articles and no title, but the header still uses
        // video_white. Text that is not JSON gives an empty topic too.
        assertEquals(0, missing.articles.size());
        assertEquals("", missing.title);
        assertEquals(R.drawable.video_white, missing.header.imgResource);
        assertEquals(0, YaqeenRequestor.updateLibraryTopic("geen json").articles.size());
    }

    @Test
    public void endlessScrollAsksOncePerPageNearTheEnd() {
        List<Integer> asked = new ArrayList<>();
        // The arguments are first visible row, visible count and total rows.
        EndlessScrollListener listener = new EndlessScrollListener(10, asked::add);
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 8, 10);
        listener.onScroll(null, 1, 8, 10);
        listener.onScroll(null, 0, 8, 20);
        listener.onScroll(null, 1, 8, 20);
        listener.onScroll(null, 2, 8, 20);
        listener.onScroll(null, 3, 8, 20);
        // The listener is handed totals 10 and 20, so each total gets exactly one request, however
        // many scroll events follow.
        assertEquals(List.of(10, 20), asked);
    }

    @Test
    public void httpPostJoinsPairsWithAmpersandsAndNoneAfterTheLast() {
        Map<String, String> data = new LinkedHashMap<>();
        // An empty map gives an empty string with no separator.
        assertEquals("", HandyUtils.buildHttpPost(data));
        data.put("amount", "10");
        assertEquals("amount=10", HandyUtils.buildHttpPost(data));
        data.put("bank", null);
        data.put("naam", "a b");
        // LinkedHashMap keeps insertion order, so the pairs appear in a fixed order. A null value
        // is written as the text null, and the space in "a b" is kept as it is.
        assertEquals("amount=10&bank=null&naam=a b", HandyUtils.buildHttpPost(data));
    }
}
