/*
 * Loads the native library once, when the class initialises, and declares native calls for bitmap
 * work, YUV420SP conversion, QR decoding and library authentication.
 */
package uk.co.fenlafen.android.common.ui.qrcameraview;

import android.graphics.Bitmap;

class QRDecodeNativeWrapper {
	/**
	 * Empty body: calling it just triggers the static block below.
	 */
	static void init() {
	}

	private static native int initialiseNative();

	static {
		System.loadLibrary("kijilib");
		if (initialiseNative() != 1)
			throw new ExceptionInInitializerError(
					"Wrong kijilib library version found!");
	}

	static native void modifyBitmap(Bitmap aBmp);

	static native void decodeYUV420SP(byte[] yuv42sp, int width, int height,
			int stride, Bitmap aBmp);

	static native byte[] attemptQRDecodeFromYUV420(byte[] yuv42sp, int width,
			int height);

	static native int authenticateLibrary(String credit, Object context);
}
