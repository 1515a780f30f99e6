package uk.co.fenlafen.android.common.ui.qrcameraview;

import java.nio.charset.Charset;

import uk.co.fenlafen.android.common.ui.cameraview.ASCameraView;
import uk.co.fenlafen.android.common.ui.cameraview.TaskWorker;

/**
 * Looks for a QR code in a camera frame through the native library.
 */
public class QRDecodeTaskWorker implements TaskWorker {
	/** The charset of the text bytes the native decoder returns. */
	static final Charset RESULT_CHARSET = Charset.forName("UTF-8");

	private String mQrResultString;
	private ASCameraView.Frame mResultFrame;

	@Override
	public boolean processFrame(byte[] frameBuffer, int width, int height) {
		byte[] result = QRDecodeNativeWrapper.attemptQRDecodeFromYUV420(
				frameBuffer, width, height);
		if (result == null) {
			mQrResultString = null;
			mResultFrame = null;
			return false;
		}

		mQrResultString = new String(result, RESULT_CHARSET);
		// A copy, as the frame buffer goes back to the camera
		mResultFrame = new ASCameraView.Frame(frameBuffer.clone(), width,
				height);
		return true;
	}

	/** @return the text of the last decoded QR code, null if none */
	public String getQrResultString() {
		return mQrResultString;
	}

	/** @return the frame the last QR code was decoded from, null if none */
	public ASCameraView.Frame getResultFrame() {
		return mResultFrame;
	}
}
