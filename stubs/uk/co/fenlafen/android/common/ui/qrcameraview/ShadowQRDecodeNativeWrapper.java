/*
 * Stand-in for the native library kijilib, which can't be had. A Robolectric
 * shadow of QRDecodeNativeWrapper (registered in
 * src/test/resources/robolectric.properties): it answers the natives the app
 * calls, decoding QR codes with ZXing. Its serial-number check always refuses.
 */
package uk.co.fenlafen.android.common.ui.qrcameraview;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "uk.co.fenlafen.android.common.ui.qrcameraview.QRDecodeNativeWrapper", isInAndroidSdk = false)
public class ShadowQRDecodeNativeWrapper {
	/** The library version QRDecodeNativeWrapper's static block expects. */
	private static final int LIBRARY_VERSION = 1;

	@Implementation
	protected static int initialiseNative() {
		return LIBRARY_VERSION;
	}

	/**
	 * Looks for a QR code in the luminance (Y) plane of an NV21 frame.
	 * 
	 * @return the code's text in QRDecodeTaskWorker.RESULT_CHARSET, null when
	 *         the frame holds no readable QR code
	 */
	@Implementation
	protected static byte[] attemptQRDecodeFromYUV420(byte[] yuv42sp,
			int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				yuv42sp, width, height, 0, 0, width, height, false);
		try {
			String text = new QRCodeReader().decode(
					new BinaryBitmap(new HybridBinarizer(source))).getText();
			return text.getBytes(QRDecodeTaskWorker.RESULT_CHARSET);
		} catch (NotFoundException | ChecksumException | FormatException e) {
			return null;
		}
	}

	/**
	 * The library's serial-number (licence) check. No serial is known here,
	 * so it always refuses.
	 */
	@Implementation
	protected static int authenticateLibrary(String credit, Object context) {
		return 0;
	}
}
