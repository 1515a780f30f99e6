/*
 * Robolectric tests of the push behaviour that ScanActivity inherits: registration with a local
 * HTTP server and the stored registration id, failure when no server answers or when the
 * registration broadcast carries an error, and display of an incoming message both in the running
 * activity and from the notification it posts. Registration runs on AsyncTask's pool and the push
 * client is process-wide, so each test polls with waitUntil, and the @After method waits for the
 * pool and removes observers before the next test.
 */
package uk.co.fenlafen.android.kiji.qtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.fenlafen.android.common.push.ASPushNotification;
import uk.co.fenlafen.android.common.push.ASPushNotificationClient;
import uk.co.fenlafen.android.common.push.ASPushNotificationService;
import uk.co.fenlafen.android.common.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityPushTest {

    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The default preferences, where the tests read the registration id.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @After
    public void endProcess() throws Exception {
        // Registrations still running finish here, and the process-wide client forgets this
        // test's activities.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> tasks.getActiveCount() == 0);
        ASPushNotificationClient.getInstance().deleteObservers();
    }

    @Test
    public void registersWithTheServerAndKeepsTheId() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The test server listens on the port of the configured push server URL, so the activity's
        // registration request reaches it.
        int port = Uri.parse(mApp.getString(R.string.push_server_url)).getPort();
        HttpServer server = PushServer.start(port, new PrintStream(out, true));
        try {
            // setup takes the activity through create, start and resume.
            Robolectric.buildActivity(ScanActivity.class).setup();
            // Waits until the server has printed something, which shows that the request arrived.
            waitUntil(() -> out.size() > 0);
        } finally {
            // Stopped in finally so that a failed wait does not leave the port bound for later
            // tests.
            server.stop(0);
        }
        String id = mPrefs.getString("registration_id", "");
        // The server prints the posted token, which must equal the id saved in preferences.
        assertEquals("token: " + id, out.toString().trim());
        assertEquals(mApp.getString(R.string.push_registered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoServerRegistrationFailsAndTheIdIsCleared() throws Exception {
        final String notRegistered = mApp.getString(R.string.push_not_registered);
        // No server is started here, so the registration request cannot succeed.
        Robolectric.buildActivity(ScanActivity.class).setup();
        // Polls for both the failure toast and the removed id, because the two may land at
        // different moments.
        waitUntil(() -> notRegistered.equals(ShadowToast.getTextOfLatestToast())
                && !mPrefs.contains("registration_id"));
        assertEquals(notRegistered, ShadowToast.getTextOfLatestToast());
        assertFalse(mPrefs.contains("registration_id"));

        // A registration broadcast arriving after the failure leaves it failed
        mApp.sendBroadcast(registration().putExtra("registration_id", "late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notRegistered, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegistrationBroadcastWithAnErrorIsAFailure() throws Exception {
        // commit writes synchronously, so the stored id and app version are in place before the
        // activity starts.
        mPrefs.edit().putString("registration_id", "kept").putInt("appVersion", 1).commit();
        Robolectric.buildActivity(ScanActivity.class).setup();
        // An error extra makes the broadcast a failure even though an id is already stored.
        mApp.sendBroadcast(registration().putExtra("error", "SERVICE_NOT_AVAILABLE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.push_not_registered),
                ShadowToast.getTextOfLatestToast());
        assertFalse(mPrefs.contains("registration_id"));
    }

    private Intent registration() {
        // setPackage limits the broadcast to this application's receivers.
        return new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(mApp.getPackageName());
    }

    @Test
    public void aMessageIsNotifiedAndShownRunningAndFromItsNotification() throws Exception {
        Robolectric.buildActivity(ScanActivity.class).setup();
        // Sent with the package name as category; its title and message extras are what the dialog
        // must show.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(mApp.getPackageName())
                .putExtra("title", "Offer").putExtra("message", "Two for one").putExtra("extra", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        // The system starts the service the receiver asked for
        Intent serviceIntent = shadowOf(mApp).getNextStartedService();
        // Robolectric records started services but does not run them, so the test builds the
        // service from the recorded intent and delivers one start command.
        Robolectric.buildService(ASPushNotificationService.class, serviceIntent).create()
                .startCommand(0, 1);
        // The dialog reaches the screen through runOnUiThread, so the test polls until it exists.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertShows(shown, "Offer", "Two for one");

        NotificationManager manager =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =
                shadowOf(manager).getNotification(ASPushNotificationService.NOTIFICATION_ID);
        // The notification's content intent must reopen ScanActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ScanActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(ScanActivity.class, tap).setup();
        // Launching with the tap intent must show a second dialog rather than leave the first one
        // as the latest.
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertShows(ShadowAlertDialog.getLatestAlertDialog(), "Offer", "Two for one");
    }

    @Test
    public void aDestroyedActivityNoLongerShowsMessages() throws Exception {
        // setup followed by destroy runs the whole activity lifecycle.
        Robolectric.buildActivity(ScanActivity.class).setup().destroy();
        Bundle extras = new Bundle();
        extras.putString("title", "Offer");
        // Sent straight to the process-wide client, skipping the broadcast and the service.
        ASPushNotificationClient.getInstance().notifyMessage(new ASPushNotification(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the destroyed activity to show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void assertShows(AlertDialog dialog, String title, String message) {
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** Lets the main looper and the worker threads run until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns without failing when the condition never holds, so callers make their own
        // assertions afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything the final check left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
