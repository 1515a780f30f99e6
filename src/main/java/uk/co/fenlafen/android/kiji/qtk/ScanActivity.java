package uk.co.fenlafen.android.kiji.qtk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import uk.co.fenlafen.android.common.push.ASPushNotification;
import uk.co.fenlafen.android.common.push.ASPushNotificationActivity;
import uk.co.fenlafen.android.common.ui.cameraview.ASCameraView;
import uk.co.fenlafen.android.common.ui.qrcameraview.ASQRCameraView;
import uk.co.fenlafen.android.kiji.qtk.history.HistoricalResult;
import uk.co.fenlafen.android.kiji.qtk.history.HistoryManager;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity.ResultSource;

/**
 * The launcher: a QR camera view whose each decoded code is kept in the history and shown by
 * ResultsActivity. As the main activity it also configures push and shows the notifications.
 */
public class ScanActivity extends ASPushNotificationActivity implements
        ASQRCameraView.QRResultListener {

    private ASQRCameraView mCameraView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HistoryManager.getInstance().open(this);
        ASQRCameraView.init();
        setContentView(R.layout.scan);
        mCameraView = (ASQRCameraView) findViewById(R.id.scanCameraView);
        mCameraView.setResultListener(this);
    }

    /**
     * Decoding stops after each success, so it is started again whenever the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCameraView.enableView();
        mCameraView.startDecoding();
    }

    @Override
    protected void onPause() {
        mCameraView.disableView();
        super.onPause();
    }

    @Override
    public void gotQRResult(String qrString, ASCameraView.Frame resultFrame, long timeTaken) {
        Result result = new Result(qrString, null, null, BarcodeFormat.QR_CODE);
        ParsedResult parsedResult = ResultParser.parseResult(result);
        HistoryManager.getInstance().addResult(
                new HistoricalResult(result, parsedResult, ResultSource.SCAN));

        Intent intent = new Intent(this, ResultsActivity.class);
        intent.putExtra("result", qrString);
        intent.putExtra("resultSourceKey", ResultSource.SCAN);
        startActivity(intent);
    }

    @Override
    protected String getServerUrl() {
        return getString(R.string.push_server_url);
    }

    @Override
    protected String getSenderId() {
        return getString(R.string.push_sender_id);
    }

    /**
     * Null when the activity was started normally. Called from the push service's worker thread
     * too, so the notification is shown on the UI thread.
     */
    @Override
    protected void processNotification(final ASPushNotification notification) {
        if (notification == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ScanActivity.this)
                        .setTitle(notification.title)
                        .setMessage(notification.message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }
}
