package uk.co.fenlafen.android.common.ui.cameraview;

import android.os.SystemClock;

/**
 * A Runnable run on the DecodeManager's thread pool. It hands one frame to its
 * TaskWorker and then reports COMPLETE to the DecodeManager, which passes it
 * on to the main thread and recycles the task afterwards.
 */
public class DecodeTask<T extends TaskWorker> implements Runnable {
	private final DecodeManager<T> mDecodeManager;
	private final T mTaskWorker;

	private DecodeManager.TaskProgressListener mTaskProgressListener;
	private byte[] mFrameBuffer;
	private int mWidth;
	private int mHeight;

	private volatile long mStartTime;
	private volatile boolean mSuccessful;

	/**
	 * The thread running this task, null while it isn't running. The
	 * DecodeManager interrupts it in cancelAll().
	 */
	volatile Thread mCurrentThread;

	public DecodeTask(DecodeManager<T> decodeManager, T worker) {
		mDecodeManager = decodeManager;
		mTaskWorker = worker;
	}

	/**
	 * Sets the frame for the next run of this task.
	 */
	void initializeDecodeTask(DecodeManager.TaskProgressListener listener,
			byte[] frameBuffer, int width, int height) {
		mTaskProgressListener = listener;
		mFrameBuffer = frameBuffer;
		mWidth = width;
		mHeight = height;
		mSuccessful = false;
	}

	@Override
	public void run() {
		mCurrentThread = Thread.currentThread();
		mStartTime = SystemClock.elapsedRealtime();
		try {
			mSuccessful = mTaskWorker.processFrame(mFrameBuffer, mWidth,
					mHeight);
		} finally {
			mCurrentThread = null;
			// Always reported, so the frame buffer goes back to the camera
			mDecodeManager.handleState(this,
					DecodeManager.DecodeState.COMPLETE);
		}
	}

	public T getTaskWorker() {
		return mTaskWorker;
	}

	public boolean wasSuccessful() {
		return mSuccessful;
	}

	/**
	 * @return the milliseconds since this task started running
	 */
	public long timeSinceStart() {
		return SystemClock.elapsedRealtime() - mStartTime;
	}

	public byte[] getFrameBuffer() {
		return mFrameBuffer;
	}

	public DecodeManager.TaskProgressListener getTaskProgressListener() {
		return mTaskProgressListener;
	}

	/**
	 * Drops the frame and listener so the task can be reused.
	 */
	void recycle() {
		mTaskProgressListener = null;
		mFrameBuffer = null;
		mSuccessful = false;
	}
}
