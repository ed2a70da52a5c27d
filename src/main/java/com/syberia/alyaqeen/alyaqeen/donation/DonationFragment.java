/*
 * Collects a donation amount and a bank choice and opens TransactionFragment to post them.
 * onCreateView builds the name-to-code bank map, and onStart fills the bank spinner from
 * R.array.donation_banks and attaches the donate button's listener. The listener looks up the
 * selected name in that map at click time. Because the map is filled before onStart runs, it is
 * ready for any click.
 */
package com.syberia.alyaqeen.alyaqeen.donation;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.webview.TransactionFragment;

import java.util.HashMap;
import java.util.Map;

public class DonationFragment extends BetterFragment {

    private static final String TAG = "DonationFragment";
    /**
     * Keys must match the texts in R.array.donation_banks exactly, since the selected spinner text
     * is the lookup key.
     */
    private Map<String,String> bankCompanies;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_donation, container, false);
        // Rebuilt whenever the view is recreated, always with the same fixed pairs.
        initializeBanks();
        return rootView;
    }

    private void initializeBanks() {
        bankCompanies = new HashMap<String, String>();
        bankCompanies.put("ABN AMRO", "ABNANL2A");
        bankCompanies.put("ASN Bank", "ASNBNL21");
        bankCompanies.put("Friesland Bank", "FRBKNL2L");
        bankCompanies.put("ING Bank", "INGBNL2A");
        bankCompanies.put("Rabobank","RABONL2U");
        bankCompanies.put("SNS Bank", "SNSBNL2A");
        bankCompanies.put("RegioBank", "RBRBNL21");
        bankCompanies.put("Triodos Bank", "TRIONL2U");
        bankCompanies.put("Van Lanschot", "FVLBNL22");
        bankCompanies.put("Knab Bank", "KNABNL2H");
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
        toolbar.setTitle(R.string.donation);
    }

    private void initializeUI() {
        // final so the click listener can capture it.
        final Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_bank);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.donation_banks, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        Button donation = (Button)getView().findViewById(R.id.btn_donate);
        donation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) getView().findViewById(R.id.et_money);
                String amount = et.getText().toString();
                // A selected name absent from the map yields null, which is then put into params
                // as bank.
                String bank = bankCompanies.get(spinner.getSelectedItem());
                Log.d(TAG, "Donation amount: " + amount + " Bank: " + bank);
                // An empty amount sends nothing; any other text, digits or not, is posted as
                // typed, so "10" goes out as amount "10".
                if (!amount.isEmpty()) {

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("amount", amount);
                    params.put("bank", bank);
                    //Open website for ideal
                    TransactionFragment f = new TransactionFragment();
                    f.setPostData(params);
                    // Type 1 here, where DawahFragment passes 0.
                    f.setTypeTransaction(1);
                    // Added on top with a back-stack entry, so Back returns to this form with its
                    // inputs kept.
                    getActivity().getSupportFragmentManager().beginTransaction().
                            add(R.id.content_fragment, f).addToBackStack(null).commit();
                }
            }
        });
    }
}
