/*
 * Shows the contact details fetched through MainApplication and turns two buttons into shortcuts
 * for dialling and mailing. Each onStart asks the application for the info with this fragment as
 * listener. The data arrives later in onOthersResponsReceived, which fills the three text views
 * from the application's getters and only then wires the buttons, so before a successful reply the
 * buttons do nothing.
 */
package com.syberia.alyaqeen.alyaqeen.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

public class ContactFragment extends BetterFragment implements MainApplication.OnOthersInfoListener {

    public static final String TAG = "ContactFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        fixStatusBar();
        initializeUI();
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        // The toolbar belongs to the hosting activity, which must have R.id.toolbar in its
        // layout.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contact);
    }

    /**
     * The request is made on every start, so returning to this screen brings a fresh callback that
     * rebuilds the texts and listeners.
     */
    private void initializeUI() {
        final MainApplication app = (MainApplication)getActivity().getApplication();
        app.requestContactInfo(this);
    }

    private void updateUI() {

    }

    @Override
    public void onOthersResponsReceived(boolean success) {
        // The reply can arrive after the fragment was hidden or removed; the isVisible check skips
        // the update then, since the lookups below need a live view. A failed reply changes
        // nothing on screen.
        if (success && isVisible()) {
            TextView tvPhone = (TextView)getView().findViewById(R.id.tv_phone_txt);
            TextView tvEmail = (TextView)getView().findViewById(R.id.tv_email_txt);
            TextView tvContact = (TextView)getView().findViewById(R.id.tv_contact_txt);
            final MainApplication app = (MainApplication)getActivity().getApplication();
            String phone = app.getOthersPhoneSchedules();
            String email = app.getOthersEmailInfo();
            String contact = app.getOthersAddress();
            // Html.fromHtml renders the markup in the fetched strings as styled text instead of
            // raw tags.
            tvPhone.setText(Html.fromHtml(phone));
            tvEmail.setText(Html.fromHtml(email));
            tvContact.setText(Html.fromHtml(contact));
            Button btnPhone = (Button)getView().findViewById(R.id.btn_phone);
            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Phone number: " + app.getOthersPhoneNr());
                    String phoneNumber = app.getOthersPhoneNr();
                    // The number is read again on each click, and the empty check keeps a bare
                    // "tel:" URI from reaching the dialer.
                    if (!phoneNumber.isEmpty()) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + app.getOthersPhoneNr()));
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            Log.d(TAG, "Can't start phone app!\r\n" + e.getMessage());
                        }
                    }
                    else {
                        Log.d(TAG, "Doesn't contain phone number.");
                    }

                }
            });
            Button btnMail = (Button)getView().findViewById(R.id.btn_email);
            btnMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = app.getOthersEmailInfo();
                    // The check uses the fetched email text, while the recipient comes from
                    // R.string.mail_address.
                    if (!email.isEmpty()) {
                        // Uri.fromParts builds a mailto: URI with no fragment, so ACTION_SENDTO
                        // targets apps registered for that scheme.
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts(
                                        "mailto",getActivity().getString(R.string.mail_address),
                                        null));
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                getActivity().getString(R.string.mail_subject));
                        try {
                            startActivity(Intent.createChooser(mailIntent, "Send email..."));
                            Log.v(TAG,"Starting email providers");
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "No email app installed!");
                        }
                    }
                    else {
                        Log.d(TAG, "Doesn't contain mail address.");
                    }

                }
            });
        }
    }
}
