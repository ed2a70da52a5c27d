package com.syberia.alyaqeen.alyaqeen.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.utils.HandyUtils;

import java.util.Map;

/**
 * Posts the form data to the dawah (type 0) or donation (type 1) page and shows the answer.
 */
public class TransactionFragment extends BetterFragment {
    public static final String TAG = "TransactionFragment";

    private Map<String, String> postData;
    private int typeTransaction;

    public void setPostData(Map<String, String> postData) {
        this.postData = postData;
    }

    public void setTypeTransaction(int typeTransaction) {
        this.typeTransaction = typeTransaction;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transaction, container, false);

        // Posted once, when the view is made, so a restart does not send the form again.
        WebView wv = (WebView) root.findViewById(R.id.wv_transaction);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient());
        String url = (typeTransaction == 0) ? ApiYaqeen.DAWAH_POST_LINK : ApiYaqeen.DONATION_POST_LINK;
        wv.postUrl(url, HandyUtils.buildHttpPost(postData).getBytes());
        return root;
    }
}
