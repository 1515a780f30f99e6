/*
 * Base for detail screens. It turns on the action bar's up button in onCreate and handles up by
 * finishing with a slide-out-right exit animation, passing any other menu item to Activity.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base activity for detail activities.
 */
public abstract class DetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        switch(itemId) {
            case android.R.id.home:
                finish();
                // An enter animation of 0 means no animation for the screen underneath; only the
                // exit slide plays.
                overridePendingTransition(0, android.R.anim.slide_out_right);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Protected so subclasses can call it again; a null action bar is skipped.
     */
    protected void setHomeAsUp() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
