/*
 * Holds one row of the result actions list: a title and subtitle, an optional intent to launch,
 * and flags that tell the adapter whether to auto-load the row or attach an image. The subtitle is
 * public and is changed in place when an encoding or default action is picked.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.content.Intent;

import uk.co.fenlafen.android.kiji.qtk.result.handler.ResultHandler;

public class ResultListItem {

    public String title = "";
    public String subtitle = "";
    /**
     * Null for rows that only display text. hasAction reports this, and the adapter shows such
     * rows as disabled.
     */
    private Intent mIntent = null;
    private boolean mAutoLoad = false;
    private boolean mRequiresImage = false;

    public ResultListItem(String title) {
        this.title = title;
    }

    public ResultListItem(String title, Intent intent) {
        this.title = title;
        mIntent = intent;
    }

    public ResultListItem(String title, Intent intent, boolean requiresImage) {
        this.title = title;
        mIntent = intent;
        mRequiresImage = requiresImage;
    }

    public ResultListItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public ResultListItem(String title, String subtitle, Intent intent) {
        this.title = title;
        this.subtitle = subtitle;
        mIntent = intent;
    }

    /**
     * Only rows built from a handler action can be auto-loaded, and none of these rows ask for an
     * image.
     */
    public ResultListItem(ResultHandler.ResultAction action) {
        this.title = action.getTitle();
        this.subtitle = action.getSubtitle();
        mIntent = action.getIntent();
        mAutoLoad = action.shouldAutoLoad();
    }

    public Intent getIntent() {
        return mIntent;
    }

    public  boolean hasAction() {
        return mIntent != null;
    }

    public boolean shouldAutoLoad() {
        return mAutoLoad;
    }

    public boolean requiresImage() { return mRequiresImage; }
}
