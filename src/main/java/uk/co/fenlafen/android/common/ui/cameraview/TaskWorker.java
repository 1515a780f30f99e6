package uk.co.fenlafen.android.common.ui.cameraview;

/**
 * The work a DecodeTask does on one camera frame. Each task owns one worker,
 * so a worker keeps its result until its task runs again.
 */
public interface TaskWorker {
	/**
	 * Processes one frame on a thread of the DecodeManager's pool.
	 * 
	 * @param frameBuffer
	 *            the NV21 frame; it goes back to the camera after the task
	 *            completes, so keep a copy of anything needed later
	 * @param width
	 *            the frame width
	 * @param height
	 *            the frame height
	 * @return true when the work succeeded
	 */
	public boolean processFrame(byte[] frameBuffer, int width, int height);
}
