package uk.co.fenlafen.android.common.utils.network;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02002e;
    }
    public static final class string {
        public static final int app_name=0x7f06002b;
    }
}
