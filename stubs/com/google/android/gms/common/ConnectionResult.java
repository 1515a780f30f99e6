// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// any registry): only the result code the push client checks.
package com.google.android.gms.common;

public class ConnectionResult {

    /** Google Play services is present and usable. */
    public static final int SUCCESS = 0;
}
