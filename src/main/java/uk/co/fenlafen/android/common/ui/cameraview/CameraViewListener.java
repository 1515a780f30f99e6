package uk.co.fenlafen.android.common.ui.cameraview;

/**
 * Informed when the preview of an ASCameraView starts and stops.
 */
public interface CameraViewListener {
	/**
	 * Called once the camera is connected and its preview started.
	 * 
	 * @param width
	 *            the preview frame width
	 * @param height
	 *            the preview frame height
	 */
	public void onCameraViewStarted(int width, int height);

	/** Called when the preview has stopped and the camera is released. */
	public void onCameraViewStopped();
}
