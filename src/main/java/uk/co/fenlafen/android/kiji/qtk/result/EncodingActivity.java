/*
 * Adapts the generic value-selection screen to Encoding. It builds the list around the current
 * encoding string and returns a picked position as an encoding id, stored under the encoding key.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.widget.ListAdapter;

import java.io.Serializable;

public class EncodingActivity extends ValueSelectActivity {
    protected Serializable getValue(int index) {
        return Encoding.toEncoding(index);
    }

    protected ListAdapter getListAdapter(String currentChoice) {
        return ValueSelectListAdapter.createAdapter(this, Encoding.toEncoding(currentChoice), Encoding.class);
    }
    
    protected String getKey() {
        return Encoding.ENCODING_KEY;
    }
}
