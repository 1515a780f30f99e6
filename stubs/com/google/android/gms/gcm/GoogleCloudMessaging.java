// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served by
// any registry): registration makes an id on this device and tells the app by broadcast; there is
// no cloud service behind it.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final long REGISTRATION_TIMEOUT_SECONDS = 30;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Makes a new registration id for this app and the first sender, broadcasts it to the app as
     * the REGISTRATION intent and returns it once the app's receivers have had it. Blocks, so call
     * it off the main thread.
     */
    public String register(String... senderIds) throws IOException {
        String regId = mContext.getPackageName() + "." + senderIds[0] + "."
                + UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(REGISTRATION_ACTION)
                .setPackage(mContext.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId);
        final CountDownLatch delivered = new CountDownLatch(1);
        mContext.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.countDown();
            }
        }, null, 0, null, null);
        try {
            if (!delivered.await(REGISTRATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        } catch (InterruptedException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return regId;
    }

    /** The type a received message intent carries, plain messages having none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
