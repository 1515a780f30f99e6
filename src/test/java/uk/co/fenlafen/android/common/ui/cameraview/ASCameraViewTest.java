/*
 * Robolectric tests for ASCameraView and DecodeManager that register fake cameras through
 * ShadowCamera and drive the view by hand, with enableView followed by onSurfaceTextureAvailable
 * opening the camera without a real surface. They cover preview-size choice, camera-id lookup for
 * the preferred types, the exceptions for a missing front camera and for a torch, callback buffer
 * sizes after reconnecting, removal of the orientation sensor listener on destroy, and
 * interruption of a running decode.
 */
package uk.co.fenlafen.android.common.ui.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import uk.co.fenlafen.android.common.ui.cameraview.ASCameraView.PreferredCameraType;

@RunWith(RobolectricTestRunner.class)
public class ASCameraViewTest {

	/**
	 * Adds a camera id with the given facing to Robolectric's shadow camera list.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void picksTheSizeClosestToTheSurface() {
		// Camera.Size is an inner class, so a shadow Camera instance is needed to construct sizes.
		Camera camera = Shadow.newInstanceOf(Camera.class);
		Camera.Size near = camera.new Size(640, 480);
		// For a 600 by 500 surface, 640x480 is off by only 40 and 20, far closer than 320x240 or
		// 1280x720.
		Camera.Size size = ASCameraView.getOptimalCameraSize(new ArrayList<Camera.Size>(
				Arrays.asList(camera.new Size(320, 240), near, camera.new Size(1280, 720))),
				600, 500);
		assertEquals(near, size);
	}

	@Test
	public void onlyNonStrictTypesFallBackToAnotherFacing() {
		// Two front cameras and no back one, so any match for a back type can only be a fallback.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ASCameraView view = new ASCameraView(RuntimeEnvironment.getApplication(),
				PreferredCameraType.ANY);

		// BACK searched from id 1 falls back to the front camera at id 1, which shows the search
		// includes the given id itself.
		assertEquals(1, view.getCameraIdForPreferredTypeAboveId(PreferredCameraType.BACK, 1));
		// BACK_STRICT refuses front cameras, so nothing matches.
		assertEquals(-1, view.getCameraIdForPreferredTypeAboveId(PreferredCameraType.BACK_STRICT, 0));
		assertEquals(1, view.getCameraIdForPreferredTypeAboveId(PreferredCameraType.FRONT_STRICT, 1));
		// Id 2 is past the last camera, so even ANY finds nothing.
		assertEquals(-1, view.getCameraIdForPreferredTypeAboveId(PreferredCameraType.ANY, 2));
	}

	@Test
	public void aBackCameraWithoutTorchCanNeitherSwitchNorLight() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ASCameraView view = new ASCameraView(RuntimeEnvironment.getApplication(),
				PreferredCameraType.BACK);
		// With a single back camera, the view opens it once the surface is available.
		view.enableView();
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

		try {
			view.switchCamera();
			fail("switched to a missing front camera");
		} catch (ASCameraView.NoCameraAvailableException expected) {
		}
		try {
			view.setFlash(true);
			fail("lit a camera without torch");
		} catch (ASCameraView.NoCameraFlashAvailableException expected) {
		}
	}

	@Test
	public void reconnectingAtALargerPreviewSizeQueuesLargeEnoughBuffers() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ASCameraView view = new ASCameraView(RuntimeEnvironment.getApplication(),
				PreferredCameraType.BACK);
		final boolean[] large = { false };
		// The one-element array lets the lambda read a flag the test flips later: the smallest
		// area on the first connection, the largest after reconnecting.
		view.setCameraPreviewChooser(sizes -> (large[0] ? Collections.max(sizes, BY_AREA)
				: Collections.min(sizes, BY_AREA)));
		// A worker that always returns false; the test checks only the buffers queued on the
		// camera.
		view.setDecodeManager(new DecodeManager<TaskWorker>(() -> (frame, w, h) -> false), false);
		view.startDecoding();
		view.enableView();
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

		// Switch to the largest size, then disconnect and reconnect so the preview restarts at
		// that size.
		large[0] = true;
		view.disableView();
		view.enableView();
		// The private holder is reached by reflection to get the camera of the new connection.
		Camera camera = ReflectionHelpers.callInstanceMethod(
				ReflectionHelpers.getField(view, "cameraHolder"), "getCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		for (byte[] buffer : shadowOf(camera).getAddedCallbackBuffers()) {
			// An NV21 frame takes 12 bits per pixel: at 640x480 that is 640*480*3/2 = 460800
			// bytes, so each queued buffer must be at least this long for the current size.
			assertTrue(buffer.length >= size.width * size.height * 3 / 2);
		}
	}

	@Test
	public void theOrientationListenerStopsWhenTheActivityIsDestroyed() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		ShadowSensorManager sensors = shadowOf((SensorManager) controller.get()
				.getSystemService(Context.SENSOR_SERVICE));
		// The accelerometer is added before the view is built, so the view has a sensor to listen
		// to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.get().setContentView(new ASCameraView(controller.get(), PreferredCameraType.ANY));
		assertEquals(1, sensors.getListeners().size());

		// Destroying the activity is expected to remove the view's only listener.
		controller.destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void cancelAllInterruptsARunningDecode() throws Exception {
		// The running latch holds cancelAll back until the worker is inside its sleep, so there is
		// a thread to interrupt.
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		DecodeManager<TaskWorker> manager = new DecodeManager<TaskWorker>(() -> (frame, w, h) -> {
			running.countDown();
			try {
				// Ten seconds is longer than the five-second wait below, so only an interrupt can
				// count the latch down in time.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
			return false;
		});
		// A one-byte 1x1 frame and no listener are enough, because the worker ignores its input.
		manager.startDecode(new byte[1], 1, 1, null);
		assertTrue(running.await(5, TimeUnit.SECONDS));
		manager.cancelAll();
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Orders sizes by pixel count, so 1280x720 (921600) ranks above 640x480 (307200).
	 */
	private static final Comparator<Camera.Size> BY_AREA =
			Comparator.comparingInt(s -> s.width * s.height);
}
