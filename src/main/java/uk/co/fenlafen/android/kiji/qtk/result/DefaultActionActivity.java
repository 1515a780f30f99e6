/*
 * Adapts the generic value-selection screen to DefaultAction. The list is built from the current
 * choice's string, and a picked position is read as an action id stored under DefaultAction's key.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.widget.ListAdapter;

import java.io.Serializable;

public class DefaultActionActivity extends ValueSelectActivity {
    protected Serializable getValue(int index) {
        // The position is taken as an id, so position 2 gives Browser and an unknown position
        // gives null.
        return DefaultAction.toDefaultAction(index);
    }

    protected ListAdapter getListAdapter(String currentChoice) {
        return ValueSelectListAdapter.createAdapter(this, DefaultAction.toDefaultAction(currentChoice), DefaultAction.class);
    }
    
    protected String getKey() {
        return DefaultAction.DEFAULT_ACTION_KEY;
    }
}
