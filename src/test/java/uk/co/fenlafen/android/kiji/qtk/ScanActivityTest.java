/*
 * Drives the scan screen end to end under Robolectric: the test registers a back camera, launches
 * the app through its launcher intent, gives the camera view a surface, then feeds it preview
 * frames built from QR codes. The scan helper reaches the view's camera by reflection, paints the
 * code into the luminance plane of an NV21 frame, delivers it through the shadow camera's preview
 * callback and returns the intent the activity starts next. Between the two scans the activity is
 * paused and resumed, so the second result shows that scanning works again after a resume.
 */
package uk.co.fenlafen.android.kiji.qtk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import uk.co.fenlafen.android.common.ui.qrcameraview.ASQRCameraView;
import uk.co.fenlafen.android.kiji.qtk.history.HistoryManager;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void aScannedCodeIsKeptAndShownAndAfterItTheNextIsScanned() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing before launch, so a back camera is present when
        // the activity starts.
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the launcher entry is the scan screen, so the activity below is started the way
        // the launcher would start it.
        assertEquals(ScanActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<ScanActivity> controller =
                Robolectric.buildActivity(ScanActivity.class, launch).setup();
        ASQRCameraView view = controller.get().findViewById(R.id.scanCameraView);
        // The 640x480 given here is the surface size; the frame size that scan uses comes from the
        // camera's preview parameters instead.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        Intent results = scan(controller, view, "https://localhost/first");
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("https://localhost/first", results.getStringExtra("result"));
        assertEquals(ResultsActivity.ResultSource.SCAN,
                results.getSerializableExtra("resultSourceKey"));
        // Besides starting the results screen, the scan is stored as the newest history entry.
        assertEquals("https://localhost/first", HistoryManager.getInstance().getLatest().getText());

        controller.pause().resume();
        results = scan(controller, view, "https://localhost/second");
        assertEquals("https://localhost/second", results.getStringExtra("result"));
    }

    /** Delivers a frame holding the QR code of text and waits for the screen it starts. */
    private static Intent scan(ActivityController<ScanActivity> controller, ASQRCameraView view,
            String text) throws Exception {
        Object holder = ReflectionHelpers.getField(view, "cameraHolder");
        Camera camera = ReflectionHelpers.callInstanceMethod(holder, "getCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square whose side is the preview height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height,
                size.height);
        // Where the preview is 640x480, the frame holds 640*480 = 307200 luminance bytes followed
        // by 153600 chroma bytes, 460800 in all; only the luminance plane is written below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Columns at or past the code's width are white, which keeps matrix.get inside the
                // matrix when the frame is wider than it is tall; set modules become 0 (black) and
                // the rest 255.
                frame[y * size.width + x] = (x < size.height && matrix.get(x, y)) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowActivity activity = shadowOf(controller.get());
        // peek leaves the intent queued, so getNextStartedActivity returns that same intent and
        // removes it, leaving the queue empty for the next scan.
        ScanActivityPushTest.waitUntil(() -> activity.peekNextStartedActivity() != null);
        return activity.getNextStartedActivity();
    }
}
