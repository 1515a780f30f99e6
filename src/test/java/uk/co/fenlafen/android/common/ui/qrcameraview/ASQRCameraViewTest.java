/*
 * End-to-end Robolectric test of ASQRCameraView. It opens a shadow back camera, feeds preview
 * frames through ShadowCamera, and polls the main looper while the decode pool works. A blank
 * frame must come back to the camera as a callback buffer with no result, and a frame holding a
 * generated QR code must reach the result listener. After that success decoding stops, so a
 * further frame gives no second result.
 */
package uk.co.fenlafen.android.common.ui.qrcameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import uk.co.fenlafen.android.common.ui.cameraview.ASCameraView;
import uk.co.fenlafen.android.kiji.qtk.R;

@RunWith(RobolectricTestRunner.class)
public class ASQRCameraViewTest {

	@Test
	public void decodesAQRFrameForItsListenerThenStops() throws Exception {
		// Only a back camera exists, matching the first choice in the type attribute.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);

		// As a layout inflates it: app:ascamera_camera_type="back|any"
		ASQRCameraView.init();
		// Built from an attribute set, as layout inflation would build it, after init has been
		// called as ScanActivity calls it.
		ASQRCameraView view = new ASQRCameraView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.ascamera_camera_type, "back|any").build());
		final List<String> results = new ArrayList<String>();
		final boolean[] decodeStopped = { false };
		view.setResultListener(new ASQRCameraView.QRResultListener() {
			@Override
			public void gotQRResult(String qrString, ASCameraView.Frame resultFrame,
					long timeTaken) {
				results.add(qrString);
			}
		});
		view.setCameraDecodeListener(new ASCameraView.CameraDecodeListener() {
			@Override
			public void onDecodeStarted() {
			}

			@Override
			public void onDecodeStopped() {
				decodeStopped[0] = true;
			}
		});
		view.enableView();
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

		Object holder = ReflectionHelpers.getField(view, "cameraHolder");
		Camera camera = ReflectionHelpers.callInstanceMethod(holder, "getCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		ShadowCamera shadowCamera = shadowOf(camera);

		// A blank frame: decoded, its buffer handed back, no result
		byte[] blank = new byte[size.width * size.height * 3 / 2];
		// The frame is all zeros at the preview's NV21 size, and after decoding the view should
		// queue this same array again as a callback buffer.
		shadowCamera.invokePreviewCallback(blank);
		// Polls up to 200 times at 50 ms, ten seconds in all, and idles the main looper each time
		// because completed tasks are handed to the main thread.
		for (int i = 0; i < 200 && !shadowCamera.getAddedCallbackBuffers().contains(blank); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowCamera.getAddedCallbackBuffers().contains(blank));
		assertTrue(results.isEmpty());

		// The expected text contains a non-ASCII character, which checks that the native result
		// bytes are read as UTF-8.
		byte[] qrFrame = qrFrame("https://localhost/ü", size.width, size.height);
		shadowCamera.invokePreviewCallback(qrFrame);
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[https://localhost/ü]", results.toString());

		// Stop-on-success: later frames aren't decoded
		assertTrue(decodeStopped[0]);
		shadowCamera.invokePreviewCallback(qrFrame);
		// A fixed wait followed by one idle, because there is no event to poll for when nothing
		// should happen.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
	}

	/** An NV21 frame whose Y plane holds the QR code of text on white. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// A square matrix as tall as the frame, so for a 640x480 preview the code fills columns 0
		// to 479 and the remaining columns stay white.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Writes only the Y plane, the first width*height bytes: 0 is black for a set
				// module and 255 is white, and the x < height guard keeps reads inside the square
				// matrix. The chroma bytes stay zero.
				frame[y * width + x] = (x < height && matrix.get(x, y)) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
