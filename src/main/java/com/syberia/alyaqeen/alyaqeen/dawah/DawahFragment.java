/*
 * Shows a sign-up form whose intro text is fetched through MainApplication, and hands the
 * filled-in form to TransactionFragment as POST data. onStart requests the info with this fragment
 * as listener, fills the amount spinner from R.array.donation_values and shows the progress
 * indicator. A successful reply while the fragment is visible sets the intro text, wires the
 * sign-up button and hides the indicator. Until such a reply arrives the button has no listener
 * and the indicator stays shown.
 */
package com.syberia.alyaqeen.alyaqeen.dawah;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.webview.TransactionFragment;

import java.util.HashMap;
import java.util.Map;

public class DawahFragment extends BetterFragment implements MainApplication.OnOthersInfoListener {

    public static final String TAG = "DawahFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dawah_member, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        fixStatusBar();
        initializeUI();
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Word een drager");
    }

    private void initializeUI() {
        final MainApplication app = (MainApplication) getActivity().getApplication();
        // The same request serves ContactFragment; this screen reads only getOthersDawahMember
        // from the reply.
        app.requestContactInfo(this);
        // Runs in onStart, after onCreateView, so getView() already holds the inflated layout.
        Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_euros);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.donation_values, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        showProgressSpinner(true);
    }

    @Override
    public void onOthersResponsReceived(boolean success) {
        // Skips a reply that arrives after the fragment was hidden or removed, since the lookups
        // below need a live view.
        if (success && isVisible()) {
            TextView tvDawah = (TextView)getView().findViewById(R.id.tv_dawah_text);
            final MainApplication app = (MainApplication)getActivity().getApplication();
            String dawah = app.getOthersDawahMember();
            tvDawah.setText(Html.fromHtml(dawah));
            Button btn = (Button)getView().findViewById(R.id.btn_sign_up);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show web page for transaction
                    // The fields are posted as typed; bedrag is the chosen amount's number.
                    Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_euros);
                    Map<String, String> params = new HashMap<String, String>();
                    // Each field is read at click time, so the map holds what is typed when the
                    // button is pressed; empty fields go out as empty strings.
                    params.put("achternaam", getInput(R.id.et_achternaam));
                    params.put("voornaam", getInput(R.id.et_voornaam));
                    params.put("straat", getInput(R.id.et_straat));
                    params.put("huisnummer", getInput(R.id.et_huisnummer));
                    params.put("postcode", getInput(R.id.et_postcode));
                    params.put("woonplaats", getInput(R.id.et_woonplaats));
                    params.put("emailadres", getInput(R.id.et_emailadres));
                    params.put("rekeningnummer", getInput(R.id.et_rekeningnummer));
                    // Every non-digit is removed, so an item reading "€ 25,-" becomes "25", and
                    // one reading "€ 12,50" would become "1250".
                    params.put("bedrag", ((String) spinner.getSelectedItem()).replaceAll("[^0-9]", ""));
                    params.put("telefoon", getInput(R.id.et_telefoon));
                    params.put("from_mobile", "true");
                    TransactionFragment f = new TransactionFragment();
                    f.setPostData(params);
                    // Type 0 here, while DonationFragment passes 1.
                    f.setTypeTransaction(0);
                    // add with a back-stack entry stacks the transaction screen on top of this
                    // one, so Back removes it and returns to the form with its inputs kept.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_fragment, f).addToBackStack(null).commit();

                }
            });
            showProgressSpinner(false);
        }
    }

    /**
     * The id must belong to an EditText in this fragment's layout, or the cast fails.
     */
    private String getInput(int id) {
        return ((EditText) getView().findViewById(id)).getText().toString();
    }
}
