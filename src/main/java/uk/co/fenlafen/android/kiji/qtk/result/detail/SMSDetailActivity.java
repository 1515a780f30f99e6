/*
 * Fills the recipient and message fields from the "smsPhoneNumber" and "smsMessage" extras, then
 * sends on request. sendSMS sends the fields' current text through the default SmsManager. It
 * attaches PendingIntents that broadcast SMS_SENT and SMS_DELIVERED. Two receivers registered in
 * onCreate turn those broadcasts' result codes into toasts, and onDestroy unregisters them, so the
 * status stays visible for the activity's lifetime.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Display an SMS ready to be sent, and report its send and delivery status.
 */
public class SMSDetailActivity extends DetailActivity {

    private static final String TAG = "SMSDetailActivity";
    /**
     * Broadcast action strings; each is used both for a PendingIntent and for the matching
     * IntentFilter, so the two must stay equal.
     */
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";

    /**
     * Kept in fields so onDestroy can unregister the same instances.
     */
    private BroadcastReceiver mSendBroadcastReceiver;
    private BroadcastReceiver mDeliveryBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_sms_detail);

        Intent intent = getIntent();

        String phoneNumber = intent.getStringExtra("smsPhoneNumber");
        String message = intent.getStringExtra("smsMessage");

        TextView toEditText = (TextView) findViewById(R.id.toEditText);
        toEditText.setText(phoneNumber);

        TextView messageEditText = (TextView) findViewById(R.id.messageEditText);
        messageEditText.setText(message);

        // Setup broadcast handlers
        mSendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is set by the SMS stack on the SMS_SENT broadcast. Any code not
                // listed here produces no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(
                                getBaseContext(), "SMS sent",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(
                                getBaseContext(), "Generic failure",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(
                                getBaseContext(), "No service",
                                Toast.LENGTH_SHORT).show();
                    break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(
                                getBaseContext(), "Null PDU",
                                Toast.LENGTH_SHORT).show();
                    break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(
                                getBaseContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        mDeliveryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RESULT_OK reports delivery and RESULT_CANCELED reports failure; any other code
                // is ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(
                                getBaseContext(), "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(
                                getBaseContext(), "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Register the receivers
        registerReceiver(mDeliveryBroadcastReceiver, new IntentFilter(DELIVERED));
        // Registered for the whole activity lifetime, so a send report still arrives while the
        // screen is open.
        registerReceiver(mSendBroadcastReceiver, new IntentFilter(SENT));

    }

    @Override
    protected void onDestroy() {
        // Matches each registerReceiver call in onCreate.
        unregisterReceiver(mSendBroadcastReceiver);
        unregisterReceiver(mDeliveryBroadcastReceiver);
        super.onDestroy();
    }

    public void sendSMS(View v) {
        // Request code 0 and the same action on every send, so repeated sends reuse the same
        // PendingIntent.
        PendingIntent sentPI = PendingIntent.getBroadcast(
                this, 0, new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(
                this, 0, new Intent(DELIVERED), 0);

        // Reads the fields at send time, so any edits the user made are what gets sent; the View
        // argument is not used.
        TextView toEditText = (TextView) findViewById(R.id.toEditText);
        TextView messageEditText = (TextView) findViewById(R.id.messageEditText);

        SmsManager sms = SmsManager.getDefault();

        // A null service-centre address uses the default SMSC.
        sms.sendTextMessage(
                toEditText.getText().toString(), null,
                messageEditText.getText().toString(),
                sentPI, deliveredPI);
    }
}
