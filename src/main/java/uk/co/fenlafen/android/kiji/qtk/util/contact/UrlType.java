/*
 * Maps web address kinds between display names, the integer type codes of Android's
 * ContactsContract Website kind, and vCard TYPE values; unknown input resolves to NONE.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Log;

public enum UrlType {

    WORK,
    HOME,
    OTHER,
    NONE;

    private static final String TAG = "UrlType";

    /**
     * Matches display names such as "Work"; null or unmatched strings give NONE.
     */
    public static UrlType fromString(String s) {
        UrlType ret = NONE;
        if (s != null) {
            for (UrlType type : values()) {
                if (s.equals(type.toString())) {
                    ret = type;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * NONE falls through the default label into the OTHER case and is stored as
     * Website.TYPE_OTHER.
     */
    public int toDataType() {
        int ret;
        switch (this) {
            case HOME:
                ret = Website.TYPE_HOME;
                break;
            case WORK:
                ret = Website.TYPE_WORK;
                break;
            default:
            case OTHER:
                ret = Website.TYPE_OTHER;
                break;
        }
        return ret;
    }

    /**
     * Parses a decimal type code; a null or non-numeric key is logged and gives NONE.
     */
    public static UrlType convertKey(String key) {
        UrlType ret;
        try {
            int keyInt = Integer.parseInt(key);
            ret = convertKey(keyInt);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error: Invalid key: " + key);
            ret = NONE;
        }
        return ret;
    }

    /**
     * Any code other than the home, work and other website types gives NONE.
     */
    public static UrlType convertKey(int key) {
        UrlType ret;
        switch (key) {
            case Website.TYPE_HOME:
                ret = HOME;
                break;
            case Website.TYPE_WORK:
                ret = WORK;
                break;
            case Website.TYPE_OTHER:
                ret = OTHER;
                break;
            default:
                ret = NONE;
        }
        return ret;
    }

    /**
     * Only HOME and WORK produce a vCard type, "HOME" and "WORK"; OTHER and NONE return null.
     */
    public String toVCardString() {
        String ret;
        switch (this) {
            case HOME:
            case WORK:
                ret = toString().toUpperCase();
                break;
            default:
                ret = null;
        }
        return ret;
    }

    @Override
    public String toString() {
        String ret;
        switch (this) {
            case HOME:
                ret = "Home";
                break;
            case WORK:
                ret = "Work";
                break;
            case OTHER:
                ret = "Other";
                break;
            default:
                ret = "";
        }
        return ret;
    }

}
