package uk.co.fenlafen.android.common.ui.qrcameraview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import uk.co.fenlafen.android.common.ui.cameraview.ASCameraView;
import uk.co.fenlafen.android.common.ui.cameraview.DecodeManager;
import uk.co.fenlafen.android.common.ui.cameraview.DecodeTask;
import uk.co.fenlafen.android.common.ui.cameraview.R;

/**
 * Extends ASCameraView to decode a QR code from the camera frames. Allows users
 * of this to set one listener that gives the results back when a decode
 * succeeds.
 * 
 */
public class ASQRCameraView extends ASCameraView implements
		DecodeManager.CompletedDecodeTaskListener<QRDecodeTaskWorker> {

	static public interface QRResultListener {
		public void gotQRResult(String qrString, Frame resultFrame,
				long timeTaken);
	}

	/**
	 * mResultListener is called when this is all over
	 */
	QRResultListener mResultListener;
	
	private final String mSerialNumber;

	/**
	 * This should be the first call before any auth is done so this initialises
	 * and loads the library.
	 */
	public static void init() {
		// Calling this forces QRDecodeNativeWrapper's static initializer to run, which loads and
		// checks the native library.
		QRDecodeNativeWrapper.init(); 
	}

	public ASQRCameraView(Context context, PreferredCameraType cameraType, String serialNumber) {
		super(context, cameraType);
		mSerialNumber = serialNumber;
		commonInit(context);
	}

	public ASQRCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSerialNumber = attrInit(context, attrs);
		commonInit(context);
	}

	public ASQRCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSerialNumber = attrInit(context, attrs);
		commonInit(context);
	}

	DecodeManager<QRDecodeTaskWorker> mDecodeManager;

	private String attrInit(Context context, AttributeSet attrs) {
		String serialNumber = null;
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.ASQRCameraView);
		if (styledAttrs != null) {
			serialNumber = styledAttrs.getString(R.styleable.ASQRCameraView_asqrcamera_serial_number);
		}
		// A missing XML attribute becomes an empty string, so the native call gets "" rather than
		// null from this path.
		if (serialNumber == null) {
			serialNumber = "";
		}
		
		return serialNumber;
	}
	
	private void commonInit(Context context) {
		// Skipped in the layout editor, so the native library is never loaded there and
		// mDecodeManager stays null.
		if (!isInEditMode()) {
			assert context.getPackageName() != null;
			QRDecodeNativeWrapper.authenticateLibrary(mSerialNumber, getContext());
			QRDecodeTaskWorkerFactory workerFactory = new QRDecodeTaskWorkerFactory();
			mDecodeManager = new DecodeManager<QRDecodeTaskWorker>(workerFactory);
			mDecodeManager.setCompletedTaskListener(this);
			setDecodeManager(mDecodeManager, true);
			startDecoding();
		}
	}
	
	@Override
	public void decodeTaskCompleted(DecodeTask<QRDecodeTaskWorker> task) {
		// Failed decodes are dropped. The time reported is measured from the task's start.
		if (task.wasSuccessful() && mResultListener != null) {
			QRDecodeTaskWorker worker = task.getTaskWorker();
			mResultListener.gotQRResult(worker.getQrResultString(),
					worker.getResultFrame(), task.timeSinceStart());
		}
	}

	/**
	 * Sets the listener that will be informed of the result of the QR scan.
	 * @param resultListener
	 */
	public void setResultListener(QRResultListener resultListener) {
		mResultListener = resultListener;
	}
	
}
