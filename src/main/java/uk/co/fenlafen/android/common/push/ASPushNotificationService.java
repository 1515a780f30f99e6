package uk.co.fenlafen.android.common.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles each intent on a single worker thread, one at a time, so notifyMessage reaches observers
 * off the UI thread.
 */
public class ASPushNotificationService
        extends IntentService {
    
    private static final String TAG = "ASPushNotificationService";
    
    /**
     * Key for the notification bundle on the launch intent; the activity reads it in onCreate.
     */
    public static final String NOTIFICATION_EXTRA = "ASPushNotificationExtra";
    
    /**
     * Fixed ID, so each new push replaces the previous notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    public ASPushNotificationService() {
        super("ASPushNotificationService");
        Log.v(TAG, "Push notification service starting");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling
                                                   // Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Title, message and extra are read straight from the message data; missing keys
                // become null.
                ASPushNotification notification = new ASPushNotification(extras);
                sendNotification(notification);
                Log.i(TAG, "Received push notification:\n" + notification);
                
                ASPushNotificationClient client = ASPushNotificationClient.getInstance();
                client.notifyMessage(notification);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ASPushNotificationReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(ASPushNotification notification) {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notification.title)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(notification.message))
                .setContentText(notification.message);
        
        ASPushNotificationClient client = ASPushNotificationClient.getInstance();
        Class<?> cls = client.getActivityClass();
        if (cls != null) {
            Intent resultIntent = new Intent(this, cls);
            resultIntent.putExtra(NOTIFICATION_EXTRA, toBundle(notification));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
            // replaced by the latest notification's.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        } else {
            Log.e(TAG, "Error: Cannot provide launch intent for notification. Push client not yet configured");
        }
        
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Keys must match those ASPushNotification reads, or a tapped notification reaches the
     * activity with null fields.
     */
    private static Bundle toBundle(ASPushNotification notification) {
        Bundle bundle = new Bundle();
        bundle.putString("title", notification.title);
        bundle.putString("message", notification.message);
        bundle.putString("extra", notification.extra);
        return bundle;
    }
}
