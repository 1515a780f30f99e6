/*
 * Maps phone kinds between display names, the integer type codes of Android's ContactsContract
 * Phone kind, and vCard TYPE values. CELL is shown as "Mobile", stored as Phone.TYPE_MOBILE and
 * written to vCards as "CELL". Unknown input resolves to NONE.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public enum PhoneType {

    MAIN,
    HOME,
    WORK,
    CELL,
    NONE;

    private static final String TAG = "PhoneType";

    /**
     * Compares with the display names, so "Mobile" gives CELL while "Cell" or null give NONE.
     */
    public static PhoneType fromString(String str) {
        PhoneType ret = NONE;
        if (str != null) {
            for (PhoneType type : values()) {
                if (str.equals(type.toString())) {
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
    public static PhoneType convertKey(String key) {
        PhoneType ret;
        try {
            int keyInt = Integer.parseInt(key);
            ret = convertKey(keyInt);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error: Invalid key: " + key);
            ret = NONE;
        }
        return ret;
    }

    public static PhoneType convertKey(int key) {
        PhoneType ret;
        switch (key) {
            case Phone.TYPE_HOME:
                ret = HOME;
                break;
            case Phone.TYPE_MOBILE:
                ret = CELL;
                break;
            case Phone.TYPE_WORK:
                ret = WORK;
                break;
            case Phone.TYPE_MAIN:
                ret = MAIN;
                break;
            default:
                ret = NONE;
        }
        return ret;
    }

    /**
     * Every slot starts as NONE; a negative size makes the array allocation throw.
     */
    public static PhoneType[] createPhoneTypes(int size) {
        PhoneType[] ret = new PhoneType[size];
        Arrays.fill(ret, NONE);
        return ret;
    }

    /**
     * Unlike EmailType.createEmailTypes, an empty input gives an empty array; only null gives the
     * single NONE entry.
     */
    public static PhoneType[] createPhoneTypes(String[] input) {
        PhoneType[] ret;
        if (input != null) {
            ret = new PhoneType[input.length];
            for (int i = 0; i < input.length; i++) {
                ret[i] = fromString(input[i]);
            }
        } else {
            ret = new PhoneType[]{NONE};
        }
        return ret;
    }

    /**
     * NONE falls through the default label into the MAIN case, so it is stored as Phone.TYPE_MAIN.
     */
    public int toDataType() {
        int ret;
        switch (this) {
            case HOME:
                ret = Phone.TYPE_HOME;
                break;
            case WORK:
                ret = Phone.TYPE_WORK;
                break;
            case CELL:
                ret = Phone.TYPE_MOBILE;
                break;
            default:
            case MAIN:
                ret = Phone.TYPE_MAIN;
                break;
        }
        return ret;
    }

    /**
     * Locale.US keeps the upper-casing independent of the device locale, e.g. "Main" becomes
     * "MAIN". CELL is spelled out because its display name is "Mobile". NONE returns null.
     */
    public String toVCardString() {
        String ret;
        switch (this) {
            case HOME:
            case WORK:
            case MAIN:
                ret = toString().toUpperCase(Locale.US);
                break;
            case CELL:
                ret = "CELL";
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
            case CELL:
                ret = "Mobile";
                break;
            case MAIN:
                ret = "Main";
                break;
            default:
                ret = "";
        }
        return ret;
    }

}
