package uk.co.fenlafen.android.common.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import uk.co.fenlafen.android.common.push.ASPushNotificationClient.PushRegistrationStatus;

public abstract class ASPushNotificationActivity extends Activity implements
        Observer {

    private static final String TAG = "ASPushNotificationActivity";

    protected abstract String getServerUrl();

    protected abstract String getSenderId();

    protected abstract void processNotification(ASPushNotification notification);

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // This configures the push notification client for this activity
        // This should be done early in the main activity e.g. in the
        // onCreate method
        ASPushNotificationClient client = ASPushNotificationClient.getInstance();
        String serverUrl = getServerUrl();
        String senderId = getSenderId();
        // Without both a server URL and a sender ID, the client is never configured or observed. A
        // notification carried by the launch intent is still handled below.
        if (serverUrl != null && !serverUrl.isEmpty() && senderId != null
                && !senderId.isEmpty()) {
            client.configure(this, this.getClass(), serverUrl, senderId);

            // Observes the client so we can detect registration and
            // new notifications
            client.addObserver(this);
        }

        // If the main activity was started with intent containing a push
        // notification, then handle it here directly. This should make it
        // work whether launched by push click or 'normally'.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle notificationExtras = intent
                    .getBundleExtra(ASPushNotificationService.NOTIFICATION_EXTRA);
            // Subclasses get null here when the activity was started normally rather than from a
            // notification tap.
            ASPushNotification notification = notificationExtras != null
                    ? new ASPushNotification(notificationExtras) : null;
            processNotification(notification);
        }
    }

    /**
     * The client is shared by the whole process, so it stops notifying this activity once it is
     * gone.
     */
    @Override
    protected void onDestroy() {
        ASPushNotificationClient.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /***
     * Handle a notification pushed while the app is running
     */
    @Override
    public void update(Observable observable, Object data) {

        ASPushNotificationClient client = ASPushNotificationClient
                .getInstance();
        // Status changes arrive with a PushRegistrationStatus argument, while new messages notify
        // with no argument. So anything else is treated as a message and read from the client's
        // stored notification.
        if (data instanceof PushRegistrationStatus) {
            final PushRegistrationStatus status = (PushRegistrationStatus) data;
            int stringId;
            switch (status) {
            case REGISTERED:
                stringId = R.string.push_registered;
                break;
            default:
                stringId = R.string.push_not_registered;
                break;
            }
            final String text = getString(stringId);
            // Observers may be notified from a background thread, so the toast is posted to the UI
            // thread.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(ASPushNotificationActivity.this, text, Toast.LENGTH_LONG).show();
                }});
        } else {
            ASPushNotification notification = client.getNotification();
            Log.i(TAG, "Received push notification:\n" + notification);
            processNotification(notification);
        }
    }
}
