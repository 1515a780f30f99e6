// Stand-in for Google Play services' maps (MapFragment), which no package registry serves.
// It draws no map: its view is a plain placeholder listing what the map holds.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment usable from a layout's fragment tag, holding one GoogleMap.
 */
public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(getActivity());
        mMap.setView(placeholder);
        return placeholder;
    }
}
