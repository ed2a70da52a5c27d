/*
 * Shows one article, fetched as JSON from contentUrl, in a WebView. The opener sets the address,
 * and optionally a toolbar title, before the fragment starts. onStart then sends a Volley GET
 * through the shared request queue, parses title and body from the reply and loads them as HTML.
 * The inherited fromHome flag picks the layout and decides whether the fragment sets up its own
 * toolbar with a back arrow and sets the status bar black on destroy.
 */
package com.syberia.alyaqeen.alyaqeen.readings;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadFragment extends BetterFragment {
    public static final String TAG = "ReadFragment";

    /**
     * Null means nothing is fetched and no spinner is shown.
     */
    private String contentUrl;
    /**
     * Only used on the fromHome toolbar; null leaves that toolbar's title as it is.
     */
    private String toolBarTitle;

    public void setToolBarTitle(String toolBarTitle) {
        this.toolBarTitle = toolBarTitle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root;

        // fromHome is inherited from BetterFragment and must be set before the view is created,
        // since it picks the layout here.
        if (fromHome) {
            root = inflater.inflate(R.layout.fragment_home_read, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_read_view, container, false);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        fixStatusBar();

        // After fetching the content for the read article - display the progress bar!
        if (contentUrl != null) {
            // Runs on every start, so the article is requested again each time the fragment is
            // started.
            fetchReadArticle();
            showProgressSpinner(true);
        }

        if (fromHome) {
            initializeToolbar();
        }
    }

    private void initializeToolbar() {
        Toolbar tb = (Toolbar) getView().findViewById(R.id.tb_read);
        tb.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow pops the top entry off the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Set title if available
        if (toolBarTitle != null) {
            tb.setTitle(toolBarTitle);
        }

        // Change text color to white on the toolbar!
        changeTextColorToWhite(tb);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (fromHome && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Must be called before onStart, which is where the address is read.
     */
    public void setContentUrl(String contentUrl) {
        Log.d(TAG, "URL: " + contentUrl);
        this.contentUrl = contentUrl;
    }

    private void fetchReadArticle() {
        // Uses the app-wide Volley queue; the listeners below run on the main thread when the
        // reply arrives.
        RequestQueue queue = MainApplication.getRequestQueue(getActivity());
        Log.d(TAG, "Url: " + contentUrl);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, contentUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i(TAG, "onResponse() - Received data!");
                // Parse the JSON response and if the article exists -- display it!
                ReadArticle readArticle = null;
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    readArticle = new ReadArticle();
                    // optString gives an empty string for a missing key, so a reply without these
                    // fields shows an empty heading and body.
                    readArticle.title = jsonObject.optString("titel");
                    readArticle.content = jsonObject.optString("inhoud");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // readArticle stays null only when the reply is not valid JSON; the view is
                // touched only while visible.
                if (readArticle != null && isVisible()) {

                    // The title goes in as a heading above the content, both inserted as raw HTML.
                    String html = "<h2>" + readArticle.title + "</h2>";
                    html += readArticle.content;

                    WebView wv = (WebView)getView().findViewById(R.id.wv_read);
                    // loadData would read '%' and '#' as URL escapes; this takes the text as it is.
                    wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }

                // The spinner is hidden on every reply, parsed or not.
                showProgressSpinner(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, "onErrorResponse() " + volleyError.getMessage());
                showProgressSpinner(false);
            }
        });

        // The request runs asynchronously, so onStart returns before any reply arrives.
        queue.add(stringRequest);
    }
}
