/*
 * Shows the details of one activity. It downloads a JSON record from the URL given through
 * setContentUrl, fills text views and a flyer image, and marks the geocoded address on an embedded
 * map. onCreateView creates the MapView and asks for the map asynchronously. onStart starts the
 * download and sets up the toolbar, and the response handler calls updateView. The map reference
 * is filled by onMapReady, and the location is only shown if the map arrived before the data.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail page for a specific activity item
 */
public class ActivityFragment extends BetterFragment implements OnMapReadyCallback {
    public static final String TAG = "ActivityFragment";
    /**
     * Null until onMapReady runs; updateView checks it before geocoding.
     */
    GoogleMap map;
    MapView mapView;
    /**
     * Must be set through setContentUrl before the fragment starts, since fetchActivity requests
     * it in onStart.
     */
    private String contentUrl;

    public void setContentUrl(String url) {
        this.contentUrl = url;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // A fragment opened from home uses a layout with its own toolbar, which
        // initializeCustomToolbar sets up during onStart.
        if (fromHome) {
            rootView = inflater.inflate(R.layout.fragment_activity_home, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_activity, container, false);
        }

        // Consume touches so they do not reach views underneath this fragment
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mapView = (MapView) rootView.findViewById(R.id.map_activity);
        // MapView needs the fragment's lifecycle events forwarded to it, starting here; onResume,
        // onDestroy and onLowMemory below pass on the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        try {
            // A failure to initialize the maps library is only printed, and the view is returned
            // anyway.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady() called!");

        map = googleMap;
    }


    @Override
    public void onStart() {
        super.onStart();

        fixStatusBar();
        // Runs on every start, so returning to this fragment downloads the record again.
        fetchActivity();
        if (fromHome) {
            initializeCustomToolbar();
        } else {
            setToolbarTitle();
        }
    }

    private void setToolbarTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Activiteit");
    }

    private void initializeCustomToolbar() {
        // Looks up the toolbar inside this fragment's own view, not the activity toolbar that
        // setToolbarTitle uses.
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.tb_activity);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops the back stack, removing this fragment when it was added
                // with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.activities);
        changeTextColorToWhite(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // On API 21 and above, leaving a detail page opened from home sets the status bar to
        // black.
        if (fromHome && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(Color.BLACK);
        }
        // Hides a spinner that is still showing if the fragment goes away before the request
        // finishes.
        showProgressSpinner(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void showLocation(String address) {
        Geocoder geoc = new Geocoder(getActivity(), Locale.US);
        // A multi-line address is joined into one line before geocoding, so "A\nB" becomes "A B".
        address = address.replace("\n", " ");
        try {
            // Asks for up to five matches and uses only the first; with no match the map is left
            // unchanged.
            List<Address> loc = geoc.getFromLocationName(address, 5);
            if (loc.size() > 0) {
                Address a = loc.get(0);
                map.addMarker(new MarkerOptions().
                        draggable(false).
                        position(new LatLng(a.getLatitude(), a.getLongitude())).
                        title(null));

                // Centers on the marker at zoom level 15 with an animated move.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(a.getLatitude(), a.getLongitude()), 15);

                map.animateCamera(cameraUpdate);
            }
        } catch (IOException e) {
            // A geocoding I/O failure is logged and shown as a short toast, and no marker is
            // placed.
            Log.e("IOException", e.getMessage());
            Toast.makeText(getActivity(), ("IOException:  " + e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    //region server interaction
    private void fetchActivity() {
        RequestQueue queue = MainApplication.getRequestQueue(getActivity());

        Log.d(TAG, "Url: " + contentUrl);
        // The spinner is shown right after queueing, and hidden again in both the success and
        // error listeners.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, contentUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");
                        showProgressSpinner(false);
                        // Stays null only if the response is not a JSON object, since optString
                        // does not throw; the view is then left untouched.
                        ActivityModel activity = null;
                        try {
                            JSONObject jo = new JSONObject(response);
                            activity = new ActivityModel();
                            // A missing key gives an empty string through optString, matching the
                            // model's defaults.
                            activity.title = jo.optString("titel");
                            activity.speaker = jo.optString("sprekers");
                            activity.date = jo.optString("datum");
                            activity.time = jo.optString("toontijd");
                            activity.address = jo.optString("adres");
                            activity.organisation = jo.optString("organisatie");
                            activity.audience = jo.optString("doelgroep");
                            activity.flyer = jo.optString("flyer");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (activity != null) {
                            // The response may come after the fragment's view is gone, so the view
                            // is only updated while it is visible.
                            if (ActivityFragment.this.isVisible()) {
                                updateView(activity);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());
                // An error only logs and hides the spinner; the fields are left as they were.
                showProgressSpinner(false);
            }
        });
        queue.add(stringRequest);
        showProgressSpinner(true);
    }

    private void updateView(ActivityModel activity) {
        TextView title = (TextView) getView().findViewById(R.id.tv_activity_title);
        TextView speaker = (TextView) getView().findViewById(R.id.tv_activity_speaker);
        TextView date = (TextView) getView().findViewById(R.id.tv_activity_date);
        TextView address = (TextView) getView().findViewById(R.id.tv_activity_address);
        TextView time = (TextView) getView().findViewById(R.id.tv_activity_time);
        TextView organisation = (TextView) getView().findViewById(R.id.tv_activity_organisation);
        TextView audience = (TextView) getView().findViewById(R.id.tv_activity_audience);
        ImageView flyer = (ImageView) getView().findViewById(R.id.iv_activity_flyer);

        title.setText(Html.fromHtml(activity.title));
        speaker.setText(activity.speaker);
        date.setText(activity.date);
        time.setText(activity.time);
        organisation.setText(activity.organisation);
        address.setText(activity.address);
        audience.setText(activity.audience);

        if (!activity.flyer.contains("https://")) {
            activity.flyer = activity.flyer.replace("http://", "https://");
        }

        Log.d(TAG, "Flyer - " + activity.flyer);

        // Picasso takes no empty path; with no flyer, null loads no image.
        Picasso.with(getActivity()).load(activity.flyer.isEmpty() ? null : activity.flyer)
                .into(flyer);

        // If the map is not ready yet, no marker is drawn and nothing tries again later.
        if (map != null) {
            showLocation(activity.address);
        }
    }
    //endregion
}
