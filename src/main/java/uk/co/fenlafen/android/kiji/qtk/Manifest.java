/*
 * Exposes a single custom permission name as a compile-time string constant.
 */
package uk.co.fenlafen.android.kiji.qtk;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "uk.co.fenlafen.android.common.utils.permission.C2D_MESSAGE";
    }
}
