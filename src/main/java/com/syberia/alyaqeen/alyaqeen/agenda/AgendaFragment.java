/*
 * Lists agenda activities grouped under section headers and opens a detail page for a tapped item.
 * Each start wires the list's click handler and downloads the menu JSON. The response is flattened
 * into agendaList, with each header row followed by its items, and then copied into a new
 * AgendaAdapter. A tapped row's id goes into the detail URL of a new ActivityFragment. That
 * fragment is added over the content area and pushed on the back stack.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the list of agenda activities
 */
public class AgendaFragment extends BetterFragment {
    public static final String TAG = "AgendaFragment";

    /**
     * Flat list in display order, where each header model is followed by the items of its section.
     * It is reused across responses.
     */
    private ArrayList<AgendaModel> agendaList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agenda_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        fixStatusBar();
        // initializeUI also starts the download, so each start refreshes the list.
        initializeUI();
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.agenda);
    }

    private void initializeUI() {
        ListView lv = (ListView) getView().findViewById(R.id.lv_agenda_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AgendaModel model = (AgendaModel) parent.getItemAtPosition(position);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ActivityFragment f = new ActivityFragment();
                // The model's id is appended as the id query parameter of the detail request.
                f.setContentUrl("https://agenda.example/api_agenda.php?type=detail&id=" + model.id);
                // Using add rather than replace keeps this list underneath. The detail fragment's
                // root consumes touches so they do not reach the list, and the back stack entry
                // lets back remove the detail page.
                fm.beginTransaction().add(R.id.content_fragment, f).addToBackStack(null).commit();
            }
        });
        fetchAgendaItems();
    }

    //region server interaction
    private void fetchAgendaItems() {
        RequestQueue queue = MainApplication.getRequestQueue(getActivity());

        String contentUrl = "https://agenda.example/api_agenda.php?type=menu";
        Log.d(TAG, "Url: " + contentUrl);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, contentUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // The list is cleared rather than appended to, so a repeated fetch does
                        // not duplicate rows.
                        if (agendaList == null) {
                            agendaList = new ArrayList<>();
                        } else {
                            agendaList.clear();
                        }

                        try {
                            JSONObject jo = new JSONObject(response);
                            // The top-level object maps each section title to an array of items.
                            // Every key becomes a header row placed before its items.
                            for (Iterator<String> iterator = jo.keys(); iterator.hasNext(); ) {
                                AgendaModel header = new AgendaModel();
                                String key = iterator.next();
                                header.agendaTitle = key;
                                header.isHeader = true;
                                agendaList.add(header);
                                JSONArray ja = jo.getJSONArray(key);
                                if (ja != null) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject object = ja.getJSONObject(i);
                                        AgendaModel item = new AgendaModel();
                                        // optString yields an empty string for a missing key, so
                                        // these fields keep the model's empty defaults.
                                        item.id = object.optString("id");
                                        item.agendaTitle = object.optString("titel");
                                        item.cityName = object.optString("plaats");
                                        item.date = object.optString("datum");
                                        agendaList.add(item);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The reply can arrive after the view is gone, so the list is only rebuilt
                        // while the fragment is visible.
                        if (AgendaFragment.this.isVisible()) {
                            ListView lv = (ListView) getView().findViewById(R.id.lv_agenda_list);
                            // A fresh adapter is built for each response. Header models go in as
                            // section headers and the rest as ordinary rows, keeping the list
                            // order.
                            AgendaAdapter adapter = new AgendaAdapter(getActivity());
                            for (AgendaModel model : agendaList) {
                                if (model.isHeader) {
                                    adapter.addSectionHeaderItem(model);
                                } else {
                                    adapter.addItem(model);
                                }
                            }
                            lv.setAdapter(adapter);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and any list already shown stays as it was.
                Log.d(TAG, "onErrorResponse() " + error.getMessage());
            }
        });
        queue.add(stringRequest);
    }
    //endregion
}
