package uk.co.fenlafen.android.common.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Observable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/***
 * An observable client to enable receiving of notifications from a GCM server
 * 
 * This needs to be configured, normally from the onCreate method of the main
 * activity. This should be done using the configure method. Once configured,
 * the client will send a registration request to a server extrnally. During and
 * after this request, the client notifies observers of changes to registration
 * status. Once registered successfully, the client is then ready to receive
 * push notifications from the server.
 * 
 */
public class ASPushNotificationClient
        extends Observable {

    public enum PushRegistrationStatus {
        REGISTERING, REGISTERED, FAILED
    };
    
    private static final String TAG = "ASPushNotificationClient";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_ERROR = "error";

    private Context mApplicationContext;
    private Class<?> mActivityClass;
    private GoogleCloudMessaging mGcm;
    private String mServerUrl;
    private String mSenderId;
    private String mRegId;
    private PushRegistrationStatus mRegStatus;
    private ASPushNotification mNotification;

    /**
     * Single shared instance, created on first use. configure must run before registration starts
     * or notification launch intents can be built.
     */
    private static ASPushNotificationClient instance = null;

    public static ASPushNotificationClient getInstance() {
        if (instance == null) {
            instance = new ASPushNotificationClient();
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the passed context, so the client does not hold
     * the activity, then starts registration.
     */
    public void configure(Context context, Class<?> activityClass,
            String serverUrl, String senderId) {

        mApplicationContext = context.getApplicationContext();
        mActivityClass = activityClass;
        mServerUrl = serverUrl;
        mSenderId = senderId;

        Log.v(TAG, "Push configured for " + mServerUrl);

        initialise(context);
    }

    /**
     * The notification is stored before observers are told, so they can read it through
     * getNotification.
     */
    public void notifyMessage(ASPushNotification notification) {
        mNotification = notification;
        notifyMessage();
    }

    public ASPushNotification getNotification() {
        return mNotification;
    }

    public Class<?> getActivityClass() {
        return mActivityClass;
    }

    /**
     * These getters read the last received notification and assume one has arrived; before that
     * the field is null.
     */
    public String getTitle() {
        return mNotification.title;
    }

    public String getMessage() {
        return mNotification.message;
    }

    public String getExtra() {
        return mNotification.extra;
    }

    private ASPushNotificationClient() {
    }

    private void initialise(Context context) {
        if (mApplicationContext == null) {
            Log.e(TAG,
                    "Error: Null context. Cannot initialise notification client");
            return;
        }
        // Stays REGISTERING while a background registration runs. Observers are not notified when
        // a stored ID is reused.
        mRegStatus = PushRegistrationStatus.REGISTERING;

        // Check device for Play Services APK.
        if (checkPlayServices(context)) {
            mGcm = GoogleCloudMessaging.getInstance(mApplicationContext);
            mRegId = getRegistrationId();

            // Empty means no stored ID or the app version changed, so a fresh registration is
            // needed.
            if (mRegId.isEmpty()) {
                registerInBackground();
            } else {
                mRegStatus = PushRegistrationStatus.REGISTERED;
                Log.i(TAG, "Push registration ID: " + mRegId);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            mRegStatus = PushRegistrationStatus.FAILED;
            notifyRegistered();
        }
    }

    private void notifyRegistered(PushRegistrationStatus regStatus) {
        mRegStatus = regStatus;
        notifyRegistered();
    }

    /**
     * Observable only notifies after setChanged. The status is passed as the argument so observers
     * can tell it apart from a message.
     */
    private void notifyRegistered() {
        setChanged();
        notifyObservers(mRegStatus);
        clearChanged();
        
        if (mRegStatus == PushRegistrationStatus.FAILED) {
            // Clear out any stored registration ID so that it can be redone
            // if the app gets resumed later
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mApplicationContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PROPERTY_REG_ID);
            editor.commit();
        }
    }

    /**
     * Notifies with no argument, which is how observers distinguish a new message from a status
     * change.
     */
    private void notifyMessage() {
        setChanged();
        notifyObservers();
        clearChanged();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(mApplicationContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Only show the error if displaying from an activity
                if (context instanceof Activity) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode,
                            (Activity) context,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * 
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext);
        // The empty default makes a missing ID and a stale one look the same to callers.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Push registration ID not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed - new registration ID required.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */

    private void registerInBackground() {

        // Registration blocks on the network, so it runs off the main thread; storing and sending
        // the ID happen on the same worker thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (mSenderId == null) {
                    Log.e(TAG,
                            "Error: Must call configure() to set server and sender");
                    return null;
                }

                try {
                    // REGISTERED is not reported here; that comes from PushReceiver when the
                    // registration broadcast arrives. The ID is stored before the server is told,
                    // and a failed send removes it again through notifyRegistered.
                    mRegId = mGcm.register(mSenderId);
                    String msg = "Device registered for push, registration ID = " + mRegId;
                    Log.i(TAG, msg);

                    // Persist the regID - no need to register again after a
                    // while
                    storeRegistrationId();

                    // We need the server to know the regID - 3rd party server
                    // - e.g. your own server; to remotely call
                    // back the device
                    sendRegistrationId();
                } catch (IOException ex) {
                    String msg = "Error :" + ex.getMessage();
                    Log.e(TAG, msg);

                    // Reporting FAILED also clears any stored ID, so the next initialise registers
                    // again.
                    mRegStatus = PushRegistrationStatus.FAILED;
                    notifyRegistered();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        // Without a context nothing is persisted, and the ID lives only in memory for this
        // process.
        if (mApplicationContext == null) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        int appVersion = getAppVersion();

        // The version is saved alongside the ID so getRegistrationId can discard the ID after an
        // app update.
        editor.putString(PROPERTY_REG_ID, mRegId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Sends the registration ID to the configured server in a background
     * thread.
     */
    private void sendRegistrationId() {
        
        if (mServerUrl == null) {
            Log.e(TAG,
                    "Error: Must call configure() to set server and sender");
            return;
        }

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // The token is appended as a query string: a URL ending "/register" becomes
            // "/register?device=android&token=<ID>". So the configured URL must not already carry
            // a query.
            String url = mServerUrl + "?device=android&token=" + mRegId;
            HttpGet httpget = new HttpGet(url);

            // Create a custom response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler() {

                @Override
                public String handleResponse(HttpResponse response) {
                    // Any status other than 200 counts as failure. The handler returns instead of
                    // throwing, so such responses never reach the catch below.
                    int status = response.getStatusLine().getStatusCode();
                    if (status != HttpStatus.SC_OK) {
                        Log.e(TAG, "Error: Could not send registration ID");
                        mRegStatus = PushRegistrationStatus.FAILED;
                        notifyRegistered();
                    }
                    return response.toString();
                }
            };

            httpclient.execute(httpget, responseHandler);
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Error: Could not send registration ID");
            mRegStatus = PushRegistrationStatus.FAILED;
            notifyRegistered();
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {

        // Stays 0 if the context, package manager or package lookup is unavailable; an ID stored
        // under version 0 then still matches.
        int versionCode = 0;
        try {
            PackageManager packageManager;
            String packageName;
            PackageInfo packageInfo;
            if (mApplicationContext != null) {
                packageManager = mApplicationContext.getPackageManager();
                if (packageManager != null) {
                    packageName = mApplicationContext.getPackageName();
                    packageInfo = packageManager
                            .getPackageInfo(packageName, 0);
                    versionCode = packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get package name: " + e);
        }

        return versionCode;
    }

    public static class PushReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored, including registration ones.
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            String action = intent.getAction();
            ASPushNotificationClient client = ASPushNotificationClient
                    .getInstance();
            // A registration broadcast is reported as REGISTERED, or FAILED when it carries an
            // error. One arriving after the registration failed leaves it FAILED.
            if (action != null && action.equals(REGISTRATION_ACTION)
                    && client.mRegStatus != PushRegistrationStatus.FAILED) {
                client.notifyRegistered(extras.getString(EXTRA_ERROR) == null
                        ? PushRegistrationStatus.REGISTERED : PushRegistrationStatus.FAILED);
            }
        }
    }
    
}
