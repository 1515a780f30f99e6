/*
 * Exposes the C2D_MESSAGE permission name as a string constant for other code.
 */
package uk.co.fenlafen.android.common.push;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="uk.co.fenlafen.android.common.utils.permission.C2D_MESSAGE";
    }
}
