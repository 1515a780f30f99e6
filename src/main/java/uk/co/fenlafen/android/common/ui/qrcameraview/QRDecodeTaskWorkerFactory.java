package uk.co.fenlafen.android.common.ui.qrcameraview;

import uk.co.fenlafen.android.common.ui.cameraview.TaskWorkerFactory;

/**
 * Gives the DecodeManager of an ASQRCameraView its QR decoding workers.
 */
public class QRDecodeTaskWorkerFactory implements
		TaskWorkerFactory<QRDecodeTaskWorker> {
	@Override
	public QRDecodeTaskWorker newWorker() {
		return new QRDecodeTaskWorker();
	}
}
