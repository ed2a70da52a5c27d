/*
 * Shows introduction and about-us text fetched through the application object. Each start passes
 * this fragment as listener to MainApplication.requestContactInfo. The reply arrives in
 * onOthersResponsReceived, which reads the stored strings back from the application and renders
 * them as HTML.
 */
package com.syberia.alyaqeen.alyaqeen.about;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

/**
 * Shows the about us page
 */
public class AboutFragment extends BetterFragment implements MainApplication.OnOthersInfoListener {
    public static final String TAG = "AboutFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aboutus, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        fixStatusBar();
        requestAlYaqeenInfo();
        setToolbarTitle();
    }


    private void setToolbarTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.abuut_us);
    }

    private void requestAlYaqeenInfo() {
        MainApplication app = (MainApplication) getActivity().getApplication();

        app.requestContactInfo(this);
    }

    @Override
    public void onOthersResponsReceived(boolean success) {
        // Text is only written while the fragment is visible, since the lookups below go through
        // getView(). On failure, or when hidden, only a log line is written.
        if (success && this.isVisible()) {
            TextView tvIntro = (TextView) getView().findViewById(R.id.tv_intro);
            TextView tvAbout = (TextView) getView().findViewById(R.id.tv_about_us);

            MainApplication app = (MainApplication) getActivity().getApplication();
            String intro = app.getOthersIntroduction();
            String about = app.getOthersAboutUs();
            // The trailing break adds a line break after the introduction once it is rendered as
            // HTML.
            tvIntro.setText(Html.fromHtml(intro + "<br>"));
            tvAbout.setText(Html.fromHtml(about));
        } else {
            Log.d(TAG, "Failed to retrieve data from server.");
        }

        // The spinner is hidden on every reply, whether it succeeded or not.
        showProgressSpinner(false);
    }
}
