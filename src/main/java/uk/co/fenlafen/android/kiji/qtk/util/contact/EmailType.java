/*
 * Maps email kinds between display names, the integer type codes of Android's ContactsContract
 * Email kind, and vCard TYPE values. Unknown or unparsable input resolves to NONE rather than
 * failing.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

public enum EmailType {

    HOME,
    WORK,
    OTHER,
    NONE;

    private static final String TAG = "EmailType";

    /**
     * Matches against the display names from toString, so "Home" gives HOME but "HOME" gives NONE;
     * null also gives NONE.
     */
    public static EmailType fromString(String s) {
        EmailType ret = NONE;
        if (s != null) {
            for (EmailType type : values()) {
                if (s.equals(type.toString())) {
                    ret = type;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Parses a decimal type code; a null or non-numeric key is logged and gives NONE.
     */
    public static EmailType convertKey(String key) {
        EmailType ret;
        try {
            int keyInt = Integer.parseInt(key);
            ret = convertKey(keyInt);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error: Invalid key: " + key);
            ret = NONE;
        }
        return ret;
    }

    public static EmailType convertKey(int key) {
        EmailType ret;
        switch (key) {
            case Email.TYPE_HOME:
                ret = HOME;
                break;
            case Email.TYPE_WORK:
                ret = WORK;
                break;
            case Email.TYPE_OTHER:
                ret = OTHER;
                break;
            default:
                ret = NONE;
        }
        return ret;
    }

    /**
     * A null or empty input yields a one-element array holding NONE, never an empty array.
     */
    public static EmailType[] createEmailTypes(String[] input) {
        EmailType[] ret;
        if (input != null && input.length > 0) {
            ret = new EmailType[input.length];
            for (int i = 0; i < input.length; i++) {
                ret[i] = fromString(input[i]);
            }
        } else {
            ret = new EmailType[]{NONE};
        }
        return ret;
    }

    /**
     * NONE falls through the default label into the OTHER case, so it is stored as
     * Email.TYPE_OTHER.
     */
    public int toDataType() {
        int ret;
        switch (this) {
            case HOME:
                ret = Email.TYPE_HOME;
                break;
            case WORK:
                ret = Email.TYPE_WORK;
                break;
            default:
            case OTHER:
                ret = Email.TYPE_OTHER;
                break;
        }
        return ret;
    }

    /**
     * Only HOME and WORK have a vCard type, "HOME" and "WORK"; OTHER and NONE return null.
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

    /**
     * NONE displays as an empty string, which fromString maps back to NONE.
     */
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
