/*
 * Tests the URL detail screen under Robolectric. Plain URLs load straight into the WebView. URLs
 * on the q.tk host instead load index.html from a package unzipped into the app's files directory,
 * with the scanned URL, and a network flag when offline, in the query. The last test serves a zip
 * over HTTPS on this machine and simulates the network returning. It then checks that the served
 * package replaces the bundled one.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsServer;

import uk.co.fenlafen.android.common.utils.network.ASReachability;
import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.PackageServer;
import uk.co.fenlafen.android.kiji.qtk.util.QtkPackageManager;

@RunWith(RobolectricTestRunner.class)
public class URLDetailActivityTest {

    /**
     * The shared Robolectric application; its files directory and ConnectivityManager are what the
     * activity sees.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void forgetSingletons() {
        // Both live for the process; each test is a fresh app with its own files and network.
        ReflectionHelpers.setStaticField(QtkPackageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ASReachability.class, "instance", null);
    }

    private URLDetailActivity start(String url) {
        return Robolectric.buildActivity(URLDetailActivity.class,
                new Intent().putExtra("urlResult", url)).setup().get();
    }

    private String loadedUrl(URLDetailActivity activity) {
        WebView webView = activity.findViewById(R.id.urlDetailWebView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Only the state changes; the network is always reported as an available Wi-Fi connection, so
     * CONNECTED and DISCONNECTED are the only things being varied.
     */
    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * The package unzips into qtkwebbundle inside a folder of the same name, and this index page
     * is what the WebView is given.
     */
    private File localIndex() {
        return new File(mContext.getFilesDir(), "qtkwebbundle/qtkwebbundle/index.html");
    }

    @Test
    public void plainUrlLoadsInTheWebViewAndOpenSendsItToAViewer() {
        URLDetailActivity activity = start("https://example.com/page");
        assertEquals("https://example.com/page", loadedUrl(activity));

        shadowOf(activity).clickMenuItem(R.id.actionUrlOpen);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    @Test
    public void qtkUrlLoadsTheUnzippedLocalPackageWithTheUrlAndOpenKeepsTheScannedUrl() {
        setNetwork(NetworkInfo.State.CONNECTED);
        // Loading a q.tk URL unpacks the package, and the isFile check below needs it on disk.
        URLDetailActivity activity = start("http://q.tk/Abc");

        Uri loaded = Uri.parse(loadedUrl(activity));
        assertEquals("file", loaded.getScheme());
        assertEquals(localIndex().getPath(), loaded.getPath());
        assertTrue(localIndex().isFile());
        // The url parameter has its path lowercased ("Abc" becomes "abc"), while the Open action
        // below still uses the URL exactly as scanned.
        assertEquals("url=http://q.tk/abc", loaded.getQuery());

        shadowOf(activity).clickMenuItem(R.id.actionUrlOpen);
        assertEquals("http://q.tk/Abc", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void qtkUrlWhileOfflineSaysTheNetworkIsUnreachable() {
        setNetwork(NetworkInfo.State.DISCONNECTED);
        URLDetailActivity activity = start("http://www.q.tk/abc");

        Uri loaded = Uri.parse(loadedUrl(activity));
        assertEquals(localIndex().getPath(), loaded.getPath());
        // When offline, network=unreachable is appended after the url parameter.
        assertEquals("url=http://www.q.tk/abc&network=unreachable", loaded.getQuery());
    }

    @Test
    public void malformedUrlToastsAndCloses() {
        URLDetailActivity activity = start("not a url");

        // A string that is not a URL toasts and finishes the activity during setup.
        assertTrue(activity.isFinishing());
        assertEquals("Could not load URL. Please check code is valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkComingBackDownloadsTheServedPackageInPlaceOfTheBundledOne() throws Exception {
        // The served package: the bundle's layout, a directory entry first
        File zip = mTemp.newFile("qtkwebbundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry comes first, so unzipping must handle an entry that is a
            // directory before any file inside it.
            out.putNextEntry(new ZipEntry("qtkwebbundle/"));
            out.putNextEntry(new ZipEntry("qtkwebbundle/index.html"));
            out.write("<html>served</html>".getBytes(StandardCharsets.UTF_8));
        }
        File keystore = new File(mTemp.getRoot(), "server.p12");
        // The server takes the port of the app's package URL, so the app's download reaches it.
        int port = new URL(mContext.getString(R.string.qtk_package_url)).getPort();
        // PackageServer.start is given the keystore file, which is then read back below with
        // PackageServer.PASSWORD to trust the server's certificate.
        HttpsServer server = PackageServer.start(zip, port, keystore, System.out);
        // The default socket factory is process-wide; it is saved here and restored in finally so
        // that later tests get the normal trust settings.
        SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // The device trusts the server's certificate
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                trusted.load(in, PackageServer.PASSWORD.toCharArray());
            }
            TrustManagerFactory trust =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

            setNetwork(NetworkInfo.State.DISCONNECTED);
            Uri offline = Uri.parse(loadedUrl(start("http://q.tk/abc")));
            assertEquals(localIndex().getPath(), offline.getPath());
            // While offline, the index is still the bundled page, which begins with a doctype,
            // rather than the served one.
            assertTrue(new String(Files.readAllBytes(localIndex().toPath()),
                    StandardCharsets.UTF_8).startsWith("<!DOCTYPE html>"));

            // The download task runs as it is handed over
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            setNetwork(NetworkInfo.State.CONNECTED);
            // Reaches the receiver that the manifest declares for it.
            mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers the connectivity broadcast and runs whatever the receiver posts to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();

            Uri loaded = Uri.parse(loadedUrl(start("http://q.tk/abc")));
            assertEquals(localIndex().getPath(), loaded.getPath());
            assertEquals("url=http://q.tk/abc", loaded.getQuery());
            // The served package has overwritten the bundled index at the same path.
            assertEquals("<html>served</html>", new String(
                    Files.readAllBytes(localIndex().toPath()), StandardCharsets.UTF_8));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
            // A delay of 0 stops the server at once, freeing the port for the next run.
            server.stop(0);
        }
    }
}
