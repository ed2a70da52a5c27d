/*
 * Two static helpers: one joins a string map into a key=value body joined by "&", and the other
 * loads a drawable by resource id, picking the call by SDK level.
 */
package com.syberia.alyaqeen.alyaqeen.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Map;

/**
 * Util class because it has a few helpful functions
 */

public class HandyUtils {
    private static final String TAG = "HandyUtils";

    /**
     * Pairs follow the map's iteration order, with "&" between them and none after the last. For
     * example, {a=1, b=2} gives "a=1&b=2", and an empty map gives "". Keys and values are inserted
     * as is, without URL encoding, and a null value becomes the text "null".
     */
    public static String buildHttpPost(Map<String, String> postData) {
        StringBuilder requestData = new StringBuilder();
        int count = 0, size = postData.size();

        for (Map.Entry<String, String> item : postData.entrySet()) {
            String entry = String.format("%s=%s", item.getKey(), item.getValue());
            requestData.append(entry);

            if (count < size - 1) {
                requestData.append("&");
            }
            count++;
        }

        Log.d(TAG, "POST: " + requestData.toString());
        return requestData.toString();
    }

    /**
     * API 21 compatibility
     */
    public static final Drawable getDrawable(Context context, int id) {
        // From Lollipop on, ContextCompat is used; older versions call Resources.getDrawable
        // directly.
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }
}
