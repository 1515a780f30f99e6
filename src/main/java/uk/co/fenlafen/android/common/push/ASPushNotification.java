/*
 * Holds one push message's title, message and extra text, read from a Bundle's string entries and
 * joined with colons for logging.
 */
package uk.co.fenlafen.android.common.push;

import android.os.Bundle;

import java.io.Serializable;

public class ASPushNotification implements Serializable {
    
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_EXTRA = "extra";
    public String title;
    public String message;
    public String extra;
    
    /**
     * A key missing from the Bundle leaves its field null; a null Bundle throws
     * NullPointerException.
     */
    public ASPushNotification(Bundle intentExtras) {
        title = intentExtras.getString(EXTRA_TITLE);
        message = intentExtras.getString(EXTRA_MESSAGE);
        extra = intentExtras.getString(EXTRA_EXTRA);
    }
    
    @Override
    public String toString() {
        // Null fields print as "null", so title "Hi" alone gives "Hi:null:null".
        return title + ":" + message + ":" + extra;
    }
}
