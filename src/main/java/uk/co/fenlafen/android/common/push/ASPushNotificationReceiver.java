package uk.co.fenlafen.android.common.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ASPushNotificationReceiver
        extends WakefulBroadcastReceiver {

    /**
     * Retargets the incoming intent, extras intact, at the service. The service must call
     * completeWakefulIntent, or the wake lock stays held.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that ASPushNotificationService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                ASPushNotificationService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
