/*
 * A TextureView that opens an android.hardware.Camera, shows its preview scaled to fill the view,
 * and can hand preview frames to a DecodeManager. Two small state machines drive it. The preview
 * state starts when the view is enabled, its surface texture exists and it is visible. The decode
 * state starts when decoding is enabled and a camera is open. Each flag change is made under
 * mPreviewStateSyncObject and the target state is then worked out again, with exit and enter hooks
 * run only on a real change; frame buffers circulate between the camera and the DecodeManager and
 * go back to the camera when a decode task completes.
 */
package uk.co.fenlafen.android.common.ui.cameraview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class ASCameraView extends TextureView implements
        TextureView.SurfaceTextureListener, DecodeManager.TaskProgressListener,
        Camera.PreviewCallback {

    /**
     * Log tag used by every message in this class.
     */
    public static String TAG = "ASCameraView";

    /**
     * Values shared by mPreviewState and mDecodeState.
     */
    private static final int STOPPED = 0;
    private static final int STARTED = 1;

    /**
     * Bit flags read from the ascamera_camera_type attribute; attrInit maps their OR combinations
     * onto PreferredCameraType, e.g. BACK alone (2) gives BACK_STRICT while BACK|ANY (3) gives
     * BACK.
     */
    private static final int CAMERA_TYPE_ANY = 1;
    private static final int CAMERA_TYPE_BACK = 2;
    private static final int CAMERA_TYPE_FRONT = 4;

    /**
     * Pairs the open Camera with the index it was opened at, so facing and orientation lookups
     * through Camera.getCameraInfo ask about the same device.
     */
    private class CameraHolder {
        private Camera mCamera;
        private int mCameraId;

        public Camera getCamera() {
            return mCamera;
        }

        public int getCameraId() {
            return mCameraId;
        }

        public void setCameraAndId(Camera camera, int cameraId) {
            this.mCamera = camera;
            this.mCameraId = cameraId;
        }

        /**
         * Releases any held camera and sets the id to -1, which switchCamera reads as no open
         * camera.
         */
        public void unsetCameraAndId() {
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }

    }

    /**
     * Thrown by switchCamera when no camera faces the requested way.
     */
    public class NoCameraAvailableException extends Exception {
        public NoCameraAvailableException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by setFlash when a camera is open but does not list torch mode.
     */
    public class NoCameraFlashAvailableException extends Exception {
        public NoCameraFlashAvailableException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Target of camera.setPreviewTexture in initializeCamera; cleared when the texture is
     * destroyed.
     */
    SurfaceTexture mSurfaceTexture;
    private CameraHolder cameraHolder = new CameraHolder();
    /**
     * Set by enableView and disableView; one of the three conditions for the preview state.
     */
    protected boolean mEnabled;
    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private boolean mSurfaceExist;
    /**
     * Last reported surface size, used both to pick the preview size and to scale the texture
     * matrix.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Copy of the flag given to setDecodeManager; when true, decodeStateChange stops decoding
     * after a successful task.
     */
    private boolean mStopOnSuccess;
    private CameraViewListener mListener;

    /**
     * Set by startDecoding and stopDecoding; the decode state only starts when this is true and a
     * camera is open.
     */
    private boolean isDecodingEnabled = false;

    /**
     * Guards mDecodeManager while a frame is handed over, a task completes or the manager is
     * replaced.
     */
    private final Object mDecodeManagerSyncObject = new Object();
    private DecodeManager mDecodeManager;

    /**
     * Current state of each machine; only checkDecodingState and checkCurrentState change them.
     */
    private int mDecodeState = STOPPED;
    private int mPreviewState = STOPPED;
    /**
     * Guards the enabled, surface and decoding flags together with both state transitions, so a
     * transition finishes before another flag change is seen.
     */
    private final Object mPreviewStateSyncObject = new Object();

    /**
     * mFlashSupported is recomputed per camera in initializeCamera; mFlashOn carries over to a
     * reconnected camera and is cleared there only if that camera lacks torch support.
     */
    private boolean mFlashSupported = false;
    private boolean mFlashOn = false;

    /**
     * Preview size read back from the camera after setParameters; it sizes the frame buffers,
     * scales the texture matrix, goes to the decoder with each frame and to the view listener.
     */
    private int orgPreviewWidth;
    private int orgPreviewHeight;

    /**
     * Pool of preview callback buffers, DecodeManager.NUMBER_OF_CORES of them, reused across
     * decode starts while the computed size stays the same.
     */
    private byte[][] mByteArrays;

    /**
     * Starts at -1, which matches no Surface rotation constant, so the first hasOrientationChanged
     * call reports a change.
     */
    private int mLastKnownScreenRotation = -1;

    /**
     * Drives camera selection; initializeCamera may relax BACK or FRONT to ANY, and switchCamera
     * replaces it.
     */
    private PreferredCameraType mPreferredType;
    private CameraDecodeListener mDecodeListener;
    private OrientationEventListener mOrientationListener;

    /**
     * Told each time the decode state machine enters STARTED or STOPPED.
     */
    public interface CameraDecodeListener {
        void onDecodeStarted();

        void onDecodeStopped();
    }

    /**
     * BACK and FRONT fall back to any camera when none faces that way, the _STRICT forms give no
     * camera instead, and ANY takes cameras in id order.
     */
    public enum PreferredCameraType {
        ANY, BACK, FRONT, BACK_STRICT, FRONT_STRICT
    }

    /**
     * Inflation path: the preferred type comes from the XML attribute.
     */
    public ASCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrInit(context, attrs);
    }

    public ASCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attrInit(context, attrs);
    }

    /**
     * Programmatic path: the preferred type is given directly and no attributes are read.
     */
    public ASCameraView(Context context, PreferredCameraType preferredType) {
        super(context);
        mPreferredType = preferredType;
        commonInit(context);
    }

    /**
     * attrs must be non-null, since its attribute count is read before anything else.
     */
    private void attrInit(Context context, AttributeSet attrs) {
        int numAttrs = attrs.getAttributeCount();
        Log.d(TAG, "Attr count: " + numAttrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ASCameraView);

        // Stays ANY when no styled attributes are returned.
        int preferredCameraType = CAMERA_TYPE_ANY;
        if (a != null) {
            preferredCameraType = a.getInt(R.styleable.ASCameraView_ascamera_camera_type, CAMERA_TYPE_ANY);
            a.recycle();
        }

        // The cases cover flag values 1 to 6; 7 or any other value reaches default and assigns
        // nothing.
        switch (preferredCameraType) {
            case CAMERA_TYPE_ANY:
                this.mPreferredType = PreferredCameraType.ANY;
                break;

            case CAMERA_TYPE_BACK:
                this.mPreferredType = PreferredCameraType.BACK_STRICT;
                break;

            case CAMERA_TYPE_BACK | CAMERA_TYPE_ANY:
                this.mPreferredType = PreferredCameraType.BACK;
                break;

            case CAMERA_TYPE_FRONT:
                this.mPreferredType = PreferredCameraType.FRONT_STRICT;
                break;

            case CAMERA_TYPE_FRONT | CAMERA_TYPE_ANY:
                this.mPreferredType = PreferredCameraType.FRONT;
                break;

            // Asking for both faces without ANY is treated the same as ANY.
            case CAMERA_TYPE_BACK | CAMERA_TYPE_FRONT:
                this.mPreferredType = PreferredCameraType.ANY;
                break;

            default:
                // Do nothing
                break;
        }

        commonInit(context);
    }

    /**
     * The surface listener is set even in edit mode. The orientation listener is only installed at
     * runtime. It stops when the view leaves its window and starts again when it is attached.
     */
    private void commonInit(Context context) {
        // Set listener
        setSurfaceTextureListener(this);

        // In edit mode -> skip rest
        if (isInEditMode())
            return;

        // Install orientation listener
        mOrientationListener = new OrientationEventListener(context) {

            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor reports small tilt steps; hasOrientationChanged filters these down to
                // real display rotation changes, such as a 90 to 270 flip, before orientation and
                // matrix are redone under the preview lock so they cannot interleave with a
                // connect or disconnect.
                if (hasOrientationChanged()) {
                    synchronized (mPreviewStateSyncObject) {
                        setCameraDisplayOrientation();
                        updateTextureMatrix();
                    }
                }
            }
        };
        mOrientationListener.enable();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOrientationListener != null)
            mOrientationListener.enable();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mOrientationListener != null)
            mOrientationListener.disable();
        super.onDetachedFromWindow();
    }

    // ========================================================================
    // PreviewCallback
    // ========================================================================

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames only arrive in buffers queued with addCallbackBuffer; each is passed on with this
        // view as progress listener, and decodeStateChange queues it again once the task
        // completes. Code here does not queue a buffer again when there is no manager or data is
        // null.
        synchronized (mDecodeManagerSyncObject) {
            if (mDecodeManager != null) {
                if (data != null) {
                    mDecodeManager.startDecode(data, orgPreviewWidth,
                            orgPreviewHeight, this);
                }
            } else {
                Log.e(TAG,
                        "Frame being delivered to ASCameraView but no DecodeManager available.");
            }
        }
    }

    // ========================================================================
    // Decoding
    // ========================================================================

    public void setDecodeManager(DecodeManager decodeManager,
            boolean stopOnSuccess) {
        // Stopping first cancels the old manager's tasks if decoding was running, so no more
        // frames reach it; decoding stays stopped and startDecoding must be called after this.
        stopDecoding();
        synchronized (mDecodeManagerSyncObject) {
            mDecodeManager = decodeManager;
            // decodeManager must be non-null; the stop-on-success flag is written into the manager
            // as well as kept here.
            mDecodeManager.mStopOnSuccess = stopOnSuccess;
            mStopOnSuccess = stopOnSuccess;
        }
    }

    // ========================================================================
    // TaskProgressListener
    // ========================================================================

    @Override
    public void decodeStateChange(DecodeTask task, DecodeManager.DecodeState state) {
        // Only completion matters. After a successful task with mStopOnSuccess set, decoding is
        // stopped unless it is already off; in every completed case the task's buffer goes back to
        // the camera so the pool stays full.
        if (state == DecodeManager.DecodeState.COMPLETE) {
            synchronized (mDecodeManagerSyncObject) {
                if (task.wasSuccessful() && mStopOnSuccess
                        && isDecodingEnabled) {
                    stopDecoding();
                }
            }

            synchronized (mPreviewStateSyncObject) {
                // With no open camera the buffer is dropped here; the next decode start queues the
                // whole pool from mByteArrays again.
                if (cameraHolder.getCamera() != null)
                    // We are finished with task -> return byte array to pool
                    cameraHolder.getCamera().addCallbackBuffer(
                            task.getFrameBuffer());

            }
        }
    }

    /**
     * Has no effect until setDecodeManager has supplied a manager; if the camera is not open yet
     * the flag is kept and decoding starts once the preview starts.
     */
    public void startDecoding() {
        Log.v(TAG, "Start decoding");
        if (mDecodeManager != null) {
            synchronized (mPreviewStateSyncObject) {
                isDecodingEnabled = true;
                checkDecodingState();
            }
        }
    }

    /**
     * Leaves the decode state only if it was STARTED; otherwise just clears the flag.
     */
    public void stopDecoding() {
        Log.v(TAG, "Stop decoding");
        synchronized (mPreviewStateSyncObject) {
            isDecodingEnabled = false;
            checkDecodingState();
        }
    }

    /**
     * Every caller holds mPreviewStateSyncObject, including the preview enter and exit hooks.
     * Example: decoding enabled while the preview is stopped gives STOPPED; once connectCamera
     * succeeds the same check gives STARTED and buffers are queued.
     */
    private void checkDecodingState() {
        int targetState = (isDecodingEnabled && cameraHolder.getCamera() != null) ? STARTED
                : STOPPED;

        // Exit then enter runs only on a change, so repeated start or stop calls fire no listener.
        if (targetState != mDecodeState) {
            processExitDecodeState(mDecodeState);
            mDecodeState = targetState;
            processEnterDecodeState(mDecodeState);
        }

    }

    /**
     * Listeners are told after the hook runs, so on STARTED the camera already has its buffers and
     * callback.
     */
    private void processEnterDecodeState(int newState) {
        switch (newState) {
            case STARTED:
                onEnterDecodeStartedState();
                if (mDecodeListener != null)
                    mDecodeListener.onDecodeStarted();
                break;

            case STOPPED:
                onEnterDecodeStoppedState();
                if (mDecodeListener != null)
                    mDecodeListener.onDecodeStopped();
                break;

            default:
                break;

        }
    }

    private void processExitDecodeState(int state) {
        switch (state) {
            case STARTED:
                onExitDecodeStartedState();
                break;

            case STOPPED:
                onExitDecodeStoppedState();
                break;

            default:
                break;
        }
    }

    private void onEnterDecodeStartedState() {

        // Each buffer holds a luma plane with rows padded to a multiple of 16 plus two chroma
        // planes of padded half-width rows and half height. Example 1280x720: yStride 1280,
        // uvStride 640, ySize 921600, uvSize 230400, size 1382400; a width of 1000 gives yStride
        // 1008 and uvStride 512.
        int yStride = (int) Math.ceil(orgPreviewWidth / 16.0) * 16;
        int uvStride = (int) Math.ceil((yStride / 2) / 16.0) * 16;
        int ySize = yStride * orgPreviewHeight;
        int uvSize = uvStride * orgPreviewHeight / 2;
        int size = ySize + uvSize * 2;

        // The pool holds one buffer per core and is allocated the first time decoding starts, and
        // again when the preview size changes. Other starts queue the same arrays again.
        if (mByteArrays == null || mByteArrays[0].length != size) {
            mByteArrays = new byte[DecodeManager.NUMBER_OF_CORES][];

            for (int i = 0; i < DecodeManager.NUMBER_OF_CORES; ++i) {
                mByteArrays[i] = new byte[size];
            }
        }

        // All pool buffers are queued, so up to NUMBER_OF_CORES frames can be with the decoder at
        // once.
        for (byte[] array : mByteArrays) {
            cameraHolder.getCamera().addCallbackBuffer(array);
        }

        // checkDecodingState only enters STARTED with a camera held, so the camera here is
        // non-null.
        cameraHolder.getCamera().setPreviewCallbackWithBuffer(this);
    }

    /**
     * Clears both callback forms and cancels pending tasks; when reached from onExitStartedState
     * the camera is already gone and only the cancel runs.
     */
    private void onExitDecodeStartedState() {
        if (cameraHolder.getCamera() != null) {
            cameraHolder.getCamera().setPreviewCallbackWithBuffer(null);
            cameraHolder.getCamera().setPreviewCallback(null);
        }

        if (mDecodeManager != null)
            mDecodeManager.cancelAll();
    }

    private void onEnterDecodeStoppedState() {
    }

    private void onExitDecodeStoppedState() {
    }

    // ========================================================================
    // SurfaceTextureListener
    // ========================================================================

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        Log.d(TAG, "onSurfaceTextureAvailable event");
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mSurfaceTexture = surface;

        // A second availability with the surface already marked present drives the preview through
        // STOPPED and back, so a running camera is reconnected to the new texture.
        synchronized (mPreviewStateSyncObject) {
            if (!mSurfaceExist) {
                mSurfaceExist = true;
                checkCurrentState();
            } else {
                mSurfaceExist = false;
                checkCurrentState();

                mSurfaceExist = true;
                checkCurrentState();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        // Only the matrix follows the new size; the preview size chosen from the old surface size
        // stays until the camera reconnects.
        Log.v(TAG, " onSurfaceTextureSizeChanged event");
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        synchronized (this) {
            updateTextureMatrix();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.v(TAG, "onSurfaceTextureDestroyed event");
        // Cleared before the state update, which disconnects the camera; returning true lets the
        // TextureView release the texture itself.
        mSurfaceTexture = null;

        synchronized (mPreviewStateSyncObject) {
            mSurfaceExist = false;
            checkCurrentState();
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Do nothing.
    }

    // ========================================================================
    // State machine general
    // ========================================================================

    public void enableView() {
        // The preview also needs the surface and VISIBLE; if the surface is not ready yet, the
        // camera opens later from onSurfaceTextureAvailable.
        synchronized (mPreviewStateSyncObject) {
            mEnabled = true;
            checkCurrentState();
        }
    }

    public void disableView() {
        synchronized (mPreviewStateSyncObject) {
            mEnabled = false;
            checkCurrentState();
        }
    }

    private void checkCurrentState() {
        // Visibility is read only here, at the moment one of the other flags changes.
        int targetState = (mEnabled && mSurfaceExist && getVisibility() == VISIBLE) ? STARTED
                : STOPPED;

        if (targetState != mPreviewState) {
            processExitState(mPreviewState);
            mPreviewState = targetState;
            processEnterState(mPreviewState);
        }
    }

    /**
     * The listener is called after the connect, so when it succeeded it gets the preview size that
     * connect just chose.
     */
    private void processEnterState(int state) {
        switch (state) {
            case STARTED:
                onEnterStartedState();
                if (mListener != null)
                    mListener.onCameraViewStarted(orgPreviewWidth,
                            orgPreviewHeight);
                break;

            case STOPPED:
                onEnterStoppedState();
                if (mListener != null)
                    mListener.onCameraViewStopped();
                break;

            default:
                break;
        }
    }

    private void processExitState(int state) {
        switch (state) {
            case STARTED:
                onExitStartedState();
                break;

            case STOPPED:
                onExitStoppedState();
                break;

            default:
                break;
        }
    }

    private void onEnterStoppedState() {
    }

    private void onExitStoppedState() {
    }

    /**
     * On failure a non-cancelable dialog is shown whose OK button finishes the hosting Activity,
     * so the context must be an Activity; on success the decode machine is checked so an earlier
     * startDecoding takes effect.
     */
    private void onEnterStartedState() {
        if (!connectCamera()) {
            Context context = getContext();
            if (context != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage("It seems that you device does not support camera (or it is locked). Application will be closed.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                ((Activity) getContext()).finish();
                            }
                        });
                alertDialog.show();
            } else
                Log.e(TAG,
                        "Camera could not be opened and no context available to post dialog!");
        } else {
            checkDecodingState();
        }
    }

    /**
     * The camera goes first, so checkDecodingState then finds no camera and moves decoding to
     * STOPPED.
     */
    private void onExitStartedState() {
        disconnectCamera();
        checkDecodingState();
    }

    // ========================================================================
    // Creation & destruction of Camera
    // ========================================================================

    public boolean isBackCameraAvailable() {
        // Searches from id 0; true when any camera reports back facing.
        return getCameraIdForDirectionAboveId(Camera.CameraInfo.CAMERA_FACING_BACK,
                0) > -1;
    }

    public boolean isFrontCameraAvailable() {
        return getCameraIdForDirectionAboveId(
                Camera.CameraInfo.CAMERA_FACING_FRONT, 0) > -1;
    }

    /**
     * Returns the lowest id at or above minimumId whose facing matches, or -1; a minimumId at or
     * past the camera count gives -1.
     */
    public int getCameraIdForDirectionAboveId(int facing, int minimumId) {
        int localCameraIndex = -1;

        // Search from minimumId for the first camera facing the given direction
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int camIdx = minimumId; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == facing) {
                localCameraIndex = camIdx;
                break;
            }
        }

        return localCameraIndex;
    }

    /**
     * Example with cameras 0 back and 1 front: FRONT from 0 gives 1, BACK_STRICT from 1 gives -1,
     * BACK from 1 finds no back camera and falls back to 1 itself, and ANY from 2 gives -1.
     */
    public int getCameraIdForPreferredTypeAboveId(
            PreferredCameraType preferredType, int minimumId) {
        Log.d(TAG, "Getting preferred camera id for type: " + preferredType);
        int localCameraIndex = -1;

        // First, look for a camera facing the requested direction
        switch (preferredType) {
            case BACK_STRICT:
            case BACK:
                localCameraIndex = getCameraIdForDirectionAboveId(
                        Camera.CameraInfo.CAMERA_FACING_BACK, minimumId);
                break;

            case FRONT_STRICT:
            case FRONT:
                localCameraIndex = getCameraIdForDirectionAboveId(
                        Camera.CameraInfo.CAMERA_FACING_FRONT, minimumId);
                break;

            default:
                break;
        }

        // If nothing found, return first camera for non-strict options
        if (localCameraIndex == -1)
            switch (preferredType) {
                case ANY:
                case BACK:
                case FRONT:
                    // Non-strict types take minimumId itself whatever way it faces, as long as
                    // that id exists.
                    localCameraIndex = Camera.getNumberOfCameras() > minimumId ? minimumId
                            : -1;
                    break;

                default:
                    // Do nothing
                    break;
            }

        Log.d(TAG, "Preferred camera id: " + localCameraIndex);

        return localCameraIndex;
    }

    /**
     * Switches between camera types.
     * 
     * @throws NoCameraAvailableException
     *             Thrown when there is no camera of desired type.
     * 
     */
    public void switchCamera() throws NoCameraAvailableException {
        // With no camera open the preferred type is mirrored and keeps its strictness, ANY staying
        // ANY; with one open, its actual facing picks the opposite strict type. The lookup runs
        // before any state changes, so a throw leaves type and camera untouched; otherwise
        // disableView then enableView reopen through the state machine, and only when the preview
        // conditions hold.
        PreferredCameraType newCameraType = PreferredCameraType.ANY;

        if (cameraHolder.getCameraId() == -1) {
            switch (mPreferredType) {
                case BACK:
                    newCameraType = PreferredCameraType.FRONT;
                    break;
                case BACK_STRICT:
                    newCameraType = PreferredCameraType.FRONT_STRICT;
                    break;
                case FRONT:
                    newCameraType = PreferredCameraType.BACK;
                    break;
                case FRONT_STRICT:
                    newCameraType = PreferredCameraType.BACK_STRICT;
                    break;

                default:
                    break;
            }
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraHolder.getCameraId(), info);
            switch (info.facing) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    newCameraType = PreferredCameraType.FRONT_STRICT;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    newCameraType = PreferredCameraType.BACK_STRICT;
                    break;

                default:
                    break;
            }
        }

        int newCameraID = getCameraIdForPreferredTypeAboveId(newCameraType, 0);
        if (newCameraID < 0) {
            throw new NoCameraAvailableException(
                    "Could not find camera of type: " + newCameraType
                            + " during switchCamera()");
        }

        // initializeCamera reads this new type during the restart below.
        mPreferredType = newCameraType;

        disableView();
        enableView();
    }

    /**
     * Throws through setFlash when the open camera has no torch.
     */
    public void toggleFlash() throws NoCameraFlashAvailableException {
        setFlash(!mFlashOn);
    }

    public void setFlash(boolean newFlashState)
            throws NoCameraFlashAvailableException {

        // Without a camera the request is dropped and mFlashOn keeps its old value.
        if (cameraHolder.getCamera() == null)
            return; // Nothing to do if we have no camera

        if (!mFlashSupported) {
            throw new NoCameraFlashAvailableException(
                    "Camera is initialized but no flash is available. Use isFlashSupported() to avoid this error");
        }

        if (newFlashState != mFlashOn) {
            // Parameters are read, changed and written back under the view's monitor, the same one
            // initializeCamera and disconnectCamera hold.
            synchronized (this) {
                Camera.Parameters parameters = cameraHolder.getCamera()
                        .getParameters();
                if (newFlashState) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                mFlashOn = newFlashState;
                cameraHolder.getCamera().setParameters(parameters);
            }
        }
    }

    public boolean isFlashSupported() {
        return mFlashSupported;
    }

    public boolean getFlash() {
        // Reports on only when the current camera supports torch.
        return mFlashSupported && mFlashOn;
    }

    /**
     * Releases any held camera, opens one for mPreferredType, configures it and starts the preview
     * into mSurfaceTexture, all under the view's monitor; returns false if no camera could be
     * opened or configured.
     */
    protected boolean initializeCamera() {
        Log.d(TAG, "initializeCamera");
        boolean result = true;
        synchronized (this) {
            cameraHolder.unsetCameraAndId();
            mFlashSupported = false;

            // Try to open camera at desired position from last selected index
            // or
            // any other, if none such was found or it fails to open
            int localCameraIndex = -1;
            boolean connected = false;
            // localCameraIndex starts at -1 so the first search begins at 0, and after each failed
            // open the search resumes just past that id. Example with BACK and cameras 0 back (in
            // use) and 1 front: 0 fails, the search from 1 finds no back camera, the non-strict
            // fallback returns 1, and that opens.
            while (!connected) {
                localCameraIndex = getCameraIdForPreferredTypeAboveId(
                        mPreferredType, localCameraIndex + 1);

                if (localCameraIndex < 0)
                    break;

                Log.d(TAG,
                        "Trying to open camera #"
                                + localCameraIndex);
                try {
                    // Camera.open throws RuntimeException when the camera is in use or
                    // unavailable; catching it lets the loop try the next id.
                    Camera camera = Camera.open(localCameraIndex);
                    cameraHolder.setCameraAndId(camera, localCameraIndex);
                    connected = true;
                } catch (RuntimeException e) {
                    Log.e(TAG,
                            "Camera #" + localCameraIndex + "failed to open: "
                                    + e.getLocalizedMessage());
                }
            }

            // If we didn't manage to open any camera from preffered range
            if (!connected) {
                // For BACK and FRONT the preferred type becomes ANY for good and the whole method
                // runs again from id 0; that call ends because ANY takes the default branch.
                // Strict types and ANY give false.
                switch (mPreferredType) {
                    case BACK:
                    case FRONT:
                        mPreferredType = PreferredCameraType.ANY;
                        result = initializeCamera();
                        break;

                    default:
                        result = false;
                }
            } else {
                if (cameraHolder.getCamera() == null) {
                    result = false;
                } else {
                    try {
                        Camera camera = cameraHolder.getCamera();
                        Camera.Parameters params = camera.getParameters();

                        List<String> flashModes = params
                                .getSupportedFlashModes();
                        // Torch support decides flash availability, and a torch state carried from
                        // an earlier camera is applied to this one only if it supports torch.
                        mFlashSupported = flashModes != null ? flashModes
                                .contains(Camera.Parameters.FLASH_MODE_TORCH)
                                : false;
                        mFlashOn = mFlashOn && mFlashSupported;
                        if (mFlashOn)
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                        Log.d(TAG, "getSupportedPreviewSizes()");
                        List<Camera.Size> sizes = params
                                .getSupportedPreviewSizes();

                        if (sizes != null) {
                            // Picked by a CameraPreviewChooser when one is set, otherwise by
                            // closeness to the surface size.
                            Camera.Size frameSize = getOptimalCameraSize(sizes);

                            params.setPreviewFormat(ImageFormat.NV21);

                            Log.d(TAG,
                                    "Set preview size to " + frameSize.width
                                            + "x" + frameSize.height);
                            params.setPreviewSize(frameSize.width,
                                    frameSize.height);

                            List<String> focusModes = params
                                    .getSupportedFocusModes();
                            if (focusModes != null
                                    && focusModes
                                            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            }

                            // Applies the minimum and maximum of the last listed range.
                            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                            if (fpsRanges != null) {
                                int[] fastestFPS = fpsRanges.get(fpsRanges.size() - 1);
                                Log.d(TAG, "Setting fps to: " + fastestFPS[1]
                                        + " over " + fastestFPS[0]);
                                params.setPreviewFpsRange(fastestFPS[0],
                                        fastestFPS[1]);
                            }
                            // All parameter changes go to the camera in this one call.
                            camera.setParameters(params);

                            // Get (possibly updated) parameters
                            Camera.Size previewSize = camera.getParameters()
                                    .getPreviewSize();
                            // The stored size drives the frame buffers, the texture matrix and the
                            // listener callbacks.
                            if (previewSize != null) {
                                orgPreviewWidth = previewSize.width;
                                orgPreviewHeight = previewSize.height;
                            }

                            // Orientation and matrix use the camera id just stored and are set
                            // before startPreview.
                            setCameraDisplayOrientation();

                            updateTextureMatrix();
                            camera.setPreviewTexture(mSurfaceTexture);
                            Log.d(TAG, "startPreview");
                            camera.startPreview();
                        } else
                            result = false;
                    } catch (IOException ioe) {
                        // Preview texture could not be set, so exit with error
                        result = false;
                        ioe.printStackTrace();
                    }
                }
            }

            return result;
        }
    }

    protected boolean connectCamera() {
        Log.d(TAG, "Connecting to camera");
        return initializeCamera();
    }

    /**
     * Stops the preview and clears both callbacks before release; the holder is then reset so the
     * id reads -1.
     */
    protected void disconnectCamera() {
        Log.d(TAG, "Disconnecting from camera");
        synchronized (this) {
            if (cameraHolder.getCamera() != null) {
                cameraHolder.getCamera().stopPreview();
                cameraHolder.getCamera().setPreviewCallbackWithBuffer(null);
                cameraHolder.getCamera().setPreviewCallback(null);
                cameraHolder.getCamera().release();
            }
            cameraHolder.unsetCameraAndId();
        }
    }

    // ========================================================================
    // Orientation and matrices
    // ========================================================================

    private void updateTextureMatrix() {
        // Does nothing without a camera, since areCameraAndPhoneAtDifferentOrientations reads the
        // held camera id.
        if (cameraHolder.getCamera() != null) {
            float width = mSurfaceWidth;
            float height = mSurfaceHeight;

            float previewWidth = 0;
            float previewHeight = 0;
            // Width and height are swapped when the camera and screen fall in different
            // orientation groups, so both ratios compare the same axes.
            if (areCameraAndPhoneAtDifferentOrientations()) {
                previewWidth = orgPreviewHeight;
                previewHeight = orgPreviewWidth;
            } else {
                previewWidth = orgPreviewWidth;
                previewHeight = orgPreviewHeight;
            }

            float ratioSurface = width / height;
            float ratioPreview = previewWidth / previewHeight;

            float scaleX = 1.0f;
            float scaleY = 1.0f;
            // Scales the longer axis so the preview covers the surface, then centers it, cropping
            // the overflow. Example: surface 1080x1500 and swapped preview 1080x1920 give ratios
            // 0.72 and 0.5625, so scaleY = 1.28, the scaled height is 1920 and dy = -210, cutting
            // 210 px from top and bottom.
            if (ratioSurface > ratioPreview) {
                scaleX = 1.0f;
                scaleY = ratioSurface / ratioPreview;
            } else {
                scaleX = ratioPreview / ratioSurface;
                scaleY = 1.0f;
            }

            Matrix matrix = new Matrix();

            matrix.setScale(scaleX, scaleY);
            float scaledWidth = width * scaleX;
            float scaledHeight = height * scaleY;
            float dx = (width - scaledWidth) / 2;
            float dy = (height - scaledHeight) / 2;
            matrix.postTranslate(dx, dy);

            setTransform(matrix);

            Log.d(TAG, "Updated texture matrix: " + matrix);
        }
    }

    /**
     * Returns a Surface.ROTATION_ constant (0 to 3), not degrees; 0 when there is no context.
     */
    protected int getScreenRotation() {
        int rotation = 0;
        Context context = getContext();
        if (context != null) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            rotation = display.getRotation();
        } else {
            Log.e(TAG,
                    "WARNING: Screen rotation requested with no context available to the view!");
        }

        return rotation;
    }

    /**
     * Stores the new rotation as a side effect, so a second call with no rotation in between
     * returns false.
     */
    protected boolean hasOrientationChanged() {
        int oldRotation = mLastKnownScreenRotation;
        mLastKnownScreenRotation = getScreenRotation();

        return mLastKnownScreenRotation != oldRotation;
    }

    /**
     * Combines the camera mounting angle with the screen rotation. Examples: a back camera at 90
     * on a screen rotated 90 gives (90 - 90 + 360) % 360 = 0; a front camera at 270 with no
     * rotation gives 270, mirrored to (360 - 270) % 360 = 90.
     */
    private void setCameraDisplayOrientation() {
        if (cameraHolder.getCamera() != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraHolder.getCameraId(),
                    info);
            int rotation = getScreenRotation();

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    // also 0 by default
                    break;
            }

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            cameraHolder.getCamera().setDisplayOrientation(result);

            Camera.Parameters params = cameraHolder.getCamera().getParameters();
            // The same angle goes into the parameters' rotation, which the camera applies to
            // pictures it takes.
            params.setRotation(result);
            cameraHolder.getCamera().setParameters(params);
        }
    }

    /**
     * Puts camera orientations 0/180 and 90/270, and screen rotations 0/180 and 90/270, into two
     * groups each and reports whether camera and screen land in different groups; a camera at 90
     * with screen rotation 0 gives true. Values outside these cases keep the default true.
     */
    public boolean areCameraAndPhoneAtDifferentOrientations() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraHolder.getCameraId(), info);

        boolean cameraIsPortrait = true;
        switch (info.orientation) {
            case 0:
            case 180:
                cameraIsPortrait = false;
                break;
            case 90:
            case 270:
                cameraIsPortrait = true;
                break;
        }

        int screenRotation = getScreenRotation();
        boolean screenIsPortrait = true;

        switch (screenRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                screenIsPortrait = false;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                screenIsPortrait = true;
                break;
        }

        return screenIsPortrait != cameraIsPortrait;
    }

    /**
     * Calculates optimal camera size for view
     * 
     * @param sizes
     *            possible sizes for camera
     * @return Returns calculated optimal size
     * 
     * @see #setCameraPreviewChooser(CameraPreviewChooser)
     */
    public Camera.Size getOptimalCameraSize(List<Camera.Size> sizes) {
        Camera.Size retval;
        // If we have preferred chooser, use it
        if (mCameraPreviewChooser == null) {
            // Otherwise fallback to default implementation
            int w, h;
            // Swapped when the orientation groups differ; e.g. a 1080x1920 surface with a camera
            // at 90 and screen rotation 0 is searched as 1920x1080.
            if (areCameraAndPhoneAtDifferentOrientations()) {
                w = mSurfaceHeight;
                h = mSurfaceWidth;
            } else {
                w = mSurfaceWidth;
                h = mSurfaceHeight;
            }

            retval = getOptimalCameraSize(sizes, w, h);
        } else
            retval = mCameraPreviewChooser.getOptimalCameraSize(sizes);

        return retval;
    }

    /**
     * Implementation for camera PreviewChooser
     */
    protected CameraPreviewChooser mCameraPreviewChooser;

    /**
     * Sets the chooser used to pick the camera preview size.
     * 
     * @param previewChooser
     */
    public void setCameraPreviewChooser(CameraPreviewChooser previewChooser) {
        mCameraPreviewChooser = previewChooser;
    }

    /**
     * Lets callers replace the default closest-to-surface preview size rule.
     */
    public interface CameraPreviewChooser {
        /**
         * Calculates optimal camera size for view
         * 
         * @param sizes
         *            possible sizes for camera
         * @return Returns calculated optimal size
         */
        public Camera.Size getOptimalCameraSize(List<Camera.Size> sizes);
    }

    /**
     * Picks the size with the smallest sum of squared width and height differences from w x h, and
     * ties keep the earlier size because the test is strict. Example w=1500, h=1000: 1280x720
     * scores 48400 + 78400 = 126800 and 1920x1080 scores 176400 + 6400 = 182800, so 1280x720 wins.
     * The list must not be empty.
     */
    public static Camera.Size getOptimalCameraSize(List<Camera.Size> sizes,
            int w, int h) {
        // Iterate through all available resolutions and find the one
        // whose dimensions are closest to the given surface size
        Camera.Size bestSize = sizes.get(0);
        sizes.remove(0);
        float bestDistance = bestSize.height - h;
        bestDistance *= bestDistance;
        float tempDistance = bestSize.width - w;
        tempDistance *= tempDistance;
        bestDistance += tempDistance;

        float closest = bestDistance;
        for (Camera.Size currentSize : sizes) {
            // Temporary get difference of currently processed size
            tempDistance = currentSize.height - h;
            tempDistance *= tempDistance;
            // bestDistance serves here only as scratch for the width term; the best score so far
            // is kept in closest.
            bestDistance = currentSize.width - w;
            bestDistance *= bestDistance;
            tempDistance += bestDistance;

            // If we have a closer size than the previous ones
            if (tempDistance < closest) {
                closest = tempDistance;
                bestSize = currentSize;
            }
        }

        return bestSize;
    }

    /**
     * Plain holder pairing a frame buffer with its width and height.
     */
    public static class Frame {
        public byte[] buffer;
        public int width;
        public int height;

        public Frame(byte[] buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }

    }

    // ========================================================================
    // Other
    // ========================================================================

    public void setCameraViewListener(CameraViewListener listener) {
        // Receives start and stop of the preview state machine.
        mListener = listener;
    }

    /**
     * Receives start and stop of the decode state machine.
     */
    public void setCameraDecodeListener(CameraDecodeListener listener) {
        mDecodeListener = listener;
    }

}
