/*
 * Checks that the geo detail screen places a single marker on its map, taken from the geoLatitude,
 * geoLongitude and geoLocationText extras. It reads the marker back through the MapFragment that
 * the layout declares.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.fenlafen.android.kiji.qtk.R;

@RunWith(RobolectricTestRunner.class)
public class GeoDetailActivityTest {

    @Test
    public void mapHoldsAMarkerAtThePositionTitledWithTheText() {
        Intent intent = new Intent().putExtra("geoLatitude", 52.2053).putExtra("geoLongitude", 0.1218)
                .putExtra("geoLocationText", "Cambridge");
        GeoDetailActivity activity = Robolectric.buildActivity(GeoDetailActivity.class, intent).setup().get();

        MapFragment map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.geoDetailMap);
        // The map keeps every MarkerOptions it is given, in order, so the list shows exactly what
        // the activity added.
        List<MarkerOptions> markers = map.getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Cambridge", markers.get(0).getTitle());
        // A delta of 0 demands the exact double that was passed in the extra.
        assertEquals(52.2053, markers.get(0).getPosition().latitude, 0);
        assertEquals(0.1218, markers.get(0).getPosition().longitude, 0);
    }
}
