/*
 * Runs the whole app against a PNG: it reads the file named by the qr system property, sets up a
 * shadow device with a back camera and one activity that accepts shared plain text, launches the
 * app through its launcher intent and hands the camera view a surface. The image is scaled into an
 * NV21 frame and delivered through the shadow camera's preview callback, then the main looper is
 * pumped until the scan screen starts another activity. That activity is started in turn, laid out
 * at phone size, and its title and visible texts are printed to standard output.
 */
package uk.co.fenlafen.android.kiji.qtk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone would, under Robolectric, shows its camera the QR code in a PNG and
 * prints the screen that follows. Not part of the normal test run:
 * mvn -q test -Dtest=ScanStart -Dqr=path/to/code.png
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStart {

    @Test
    public void start() throws Exception {
        // Without -Dqr the property is null and new File throws NullPointerException; ImageIO.read
        // returns null for a file that no installed reader understands.
        BufferedImage image = ImageIO.read(new File(System.getProperty("qr")));
        Application app = RuntimeEnvironment.getApplication();

        // The phone: a back camera and an app to share text with
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName share = new ComponentName("org.example.notes", "org.example.notes.Share");
        packageManager.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // The filter matches ACTION_SEND with the default category and text/plain, so share
        // intents for text resolve to this one activity.
        packageManager.addIntentFilterForActivity(share, filter);

        // The launcher starts the app; the display gives its camera view a surface
        Activity scan = start(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // find returns the first TextureView in a depth-first walk of the window's views.
        TextureView preview = find(scan.getWindow().getDecorView(), TextureView.class);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                640, 480);

        // The camera delivers a preview frame of the image
        Camera camera = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(preview, "cameraHolder"), "getCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(image, size.width, size.height));

        ShadowActivity shadowScan = shadowOf(scan);
        // At most 500 passes of idle and 20 ms sleep, about ten seconds of waiting; idling runs
        // whatever is posted to the main thread, and the loop stops as soon as an intent is
        // queued.
        for (int i = 0; i < 500 && shadowScan.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowScan.getNextStartedActivity();
        // When no intent arrives within the wait, the run ends with a message and the test does
        // not fail.
        if (next == null) {
            System.out.println("No QR code was read from " + System.getProperty("qr"));
            return;
        }
        Activity shown = start(next);
        View screen = shown.getWindow().getDecorView();
        // An exact 1080x1920 measure and layout gives every view a phone-sized frame before the
        // texts are read.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println(shown.getTitle());
        printTexts(screen);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by the component's name; the cast is unchecked, and a name
        // with no class throws ClassNotFoundException.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // The view itself is checked before its children, and children are searched in index
        // order, so the first match wins; null means no view of that class exists.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden texts are
        // skipped even though the walk still enters hidden groups; empty texts print nothing.
        if (view.isShown() && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The image scaled to fit a width x height NV21 frame, centred on white, as grey. */
    private static byte[] nv21(BufferedImage image, int width, int height) {
        // The smaller of the two ratios makes the whole image fit with its aspect ratio kept. For
        // a 100x100 image in a 640x480 frame, scale is min(6.4, 4.8) = 4.8, left is (640 - 480) /
        // 2 = 80 and top is 0, so the image fills columns 80 to 559.
        double scale = Math.min((double) width / image.getWidth(),
                (double) height / image.getHeight());
        int left = (int) (width - image.getWidth() * scale) / 2;
        int top = (int) (height - image.getHeight() * scale) / 2;
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the VU half that follows the luminance plane carries
        // no colour; every luminance byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = (int) ((x - left) / scale);
                int sy = (int) ((y - top) / scale);
                int luminance = 255;
                // x >= left and y >= top are needed because the cast truncates toward zero: at x =
                // 79 in the example above, (79 - 80) / 4.8 = -0.2 becomes sx = 0, which would
                // otherwise sample the image. At x = 560, sx = 100 fails the width test and the
                // pixel stays white.
                if (x >= left && y >= top && sx < image.getWidth() && sy < image.getHeight()) {
                    int argb = image.getRGB(sx, sy);
                    // The unsigned shift yields alpha in 0..255 even when the top bit is set.
                    int alpha = argb >>> 24;
                    // Rec. 601 luma weights in thousandths; pure red (255, 0, 0) gives 255 * 299 /
                    // 1000 = 76.
                    int grey = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587
                            + (argb & 0xff) * 114) / 1000;
                    // Blends onto white by alpha: alpha 255 keeps grey and alpha 0 gives 255, so
                    // transparent areas read as white.
                    luminance = (grey * alpha + 255 * (255 - alpha)) / 255;
                }
                frame[y * width + x] = (byte) luminance;
            }
        }
        return frame;
    }
}
