/*
 * Shows one location on a Google Maps fragment. Latitude and longitude come from the "geoLatitude"
 * and "geoLongitude" extras, and the marker is titled with "geoLocationText". The camera is placed
 * at zoom 13, and the my-location layer is turned on.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Load a location detail view including a Google Maps fragment.
 */
public class GeoDetailActivity extends DetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_geo_detail);

        Intent intent = getIntent();
        // A missing extra defaults to 0, so with no extras the map centres on 0,0.
        double longitude = intent.getDoubleExtra("geoLongitude", 0);
        double latitude = intent.getDoubleExtra("geoLatitude", 0);
        String textResult = intent.getStringExtra("geoLocationText");

        FragmentManager fragManager = getFragmentManager();
        // The map fragment is declared in results_geo_detail, so setContentView must come first.
        MapFragment mapFragment = (MapFragment) fragManager.findFragmentById(R.id.geoDetailMap);
        GoogleMap googleMap = mapFragment.getMap();
        LatLng geoLocation = new LatLng(latitude, longitude);

        googleMap.setMyLocationEnabled(true);
        // Moves the camera at once, without an animation, to zoom level 13 on the point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(geoLocation, 13));
        googleMap.addMarker(new MarkerOptions()
                .title(textResult)
                .snippet("")
                .position(geoLocation));
    }
}
