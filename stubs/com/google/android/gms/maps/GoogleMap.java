// Stand-in for Google Play services' maps (GoogleMap), which no package registry serves.
// It keeps what it is told so it can be read back, and lists its markers in the placeholder view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private boolean mMyLocationEnabled;
    private CameraUpdate mCamera;
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private TextView mView;

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        show();
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    /* The placeholder view of the MapFragment holding this map */
    void setView(TextView view) {
        mView = view;
        show();
    }

    /* One line per marker: title and position */
    private void show() {
        if (mView != null) {
            StringBuilder text = new StringBuilder();
            for (MarkerOptions marker : mMarkers) {
                LatLng position = marker.getPosition();
                text.append(marker.getTitle()).append(" (")
                        .append(position.latitude).append(", ").append(position.longitude).append(")\n");
            }
            mView.setText(text);
        }
    }
}
