/*
 * Tests the results screen that follows a scan, started with the code's text in the result extra
 * and a ResultSource in resultSourceKey. check starts the screen, compares its title, its text and
 * its first action row, and taps that row to get the intent it starts; tap, start, addShareTarget
 * and URL are public, so FavouritesActivityTest uses them too. pick runs a value-picker activity,
 * taps one of its rows and feeds its reply back to the results screen as an activity result. Other
 * tests cover share targets, the generated QR image and its text encoding, and how a chosen
 * default action fires on its own for the next URL.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.contact.Contact;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    /**
     * Also serves as expected text, so check(URL, ...) expects the results text to equal it
     * exactly.
     */
    public static final String URL = "http://example.com/a";

    /** A device has share targets; the results screen offers them. */
    public static void addShareTarget(String pkg) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The target activity is named pkg + ".Send"; the filter takes ACTION_SEND with text/plain
        // and no category.
        ComponentName target = new ComponentName(pkg, pkg + ".Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        // addActivityIfNotPresent leaves an existing entry alone when the same package is added
        // twice.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    public static ResultsActivity start(String text, ResultsActivity.ResultSource source) {
        // source may be null, as check and most tests pass it; setup() completes before the list
        // adapter is read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra("result", text).putExtra("resultSourceKey", source);
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
    }

    static ResultListItem row(ResultsActivity activity, String title) {
        // Linear search for the first row whose title matches; no match fails the test with an
        // AssertionError naming the title.
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            ResultListItem item = (ResultListItem) activity.getListAdapter().getItem(i);
            if (item.title.equals(title)) return item;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row with this title and returns the intent it starts. */
    public static Intent tap(ResultsActivity activity, String title) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ResultListItem) list.getAdapter().getItem(i)).title.equals(title)) {
                // Row position and id are both i; the started intent is taken off the queue, or
                // null comes back if the row started nothing.
                list.performItemClick(null, i, i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Runs a value picker, taps its row, and hands its reply to the request's result. */
    static void pick(ResultsActivity activity, Intent request, Intent pickerIntent,
                     Class<? extends ValueSelectActivity> picker, int row) {
        // The picker is built from pickerIntent, which may differ from request: the QR test passes
        // a fresh intent with a subtitle extra, while the default-action test reuses the request
        // itself.
        Activity p = Robolectric.buildActivity(picker, pickerIntent).setup().get();
        ((ValueSelectActivity) p).getListView().performItemClick(null, row, row);
        // The picker's result intent comes back as RESULT_OK for request, then idling lets the
        // results screen act on it, for example by updating a row's subtitle.
        shadowOf(activity).receiveResult(request, RESULT_OK, shadowOf(p).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the Share row is present unless a test removes this target.
        addShareTarget("com.example.share");
    }

    private Intent check(String code, String title, String text, String row) {
        ResultsActivity activity = start(code, null);
        assertEquals(title, activity.getTitle());
        assertEquals(text, ((TextView) activity.findViewById(R.id.resultsText)).getText().toString());
        assertEquals(row, ((ResultListItem) activity.getListAdapter().getItem(0)).title);
        // For Share the row is not tapped and null is returned; any other first row is tapped, so
        // check(URL, "URL", URL, "Open URL") returns the intent that the Open URL row starts.
        return row.equals("Share") ? null : tap(activity, row);
    }

    @Test
    public void eachTypeShowsItsTitleTextAndOwnAction() {
        Intent i = check(URL, "URL", URL, "Open URL");
        // The regex strips everything through the last dot, leaving the simple class name.
        assertEquals("URLDetailActivity", i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(URL, i.getStringExtra("urlResult"));

        i = check("MECARD:N:Smith,John;TEL:0123;;", "Contact", "John Smith", "View contact");
        assertEquals("John Smith", ((Contact) i.getSerializableExtra(Contact.CONTACT_KEY)).displayName());

        // Coordinates are shown with six decimals, 51.5 as 51.500000.
        i = check("geo:51.5,-0.25", "Location", "51.500000, -0.250000", "Show on map");
        assertTrue(i.getComponent().getClassName().endsWith("GeoDetailActivity"));
        assertEquals(51.5, i.getDoubleExtra("geoLatitude", 0), 0);
        assertEquals(-0.25, i.getDoubleExtra("geoLongitude", 0), 0);
        assertEquals("51.500000, -0.250000", i.getStringExtra("geoLocationText"));

        i = check("SMSTO:0770:Hi there", "SMS", "Hi there", "Send SMS");
        assertTrue(i.getComponent().getClassName().endsWith("SMSDetailActivity"));
        assertEquals("0770", i.getStringExtra("smsPhoneNumber"));
        assertEquals("Hi there", i.getStringExtra("smsMessage"));

        // The text joins address, subject and body with newlines; the action is a chooser wrapping
        // a mailto intent.
        i = check("MATMSG:TO:someone@example.com;SUB:Hey;BODY:Body;;", "Email", "someone@example.com\nHey\nBody", "Send email");
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:someone@example.com", i.getDataString());
        assertEquals("Hey", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", i.getStringExtra(Intent.EXTRA_TEXT));

        i = check("tel:+441234", "Phone number", "+441234", "Call number");
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:+441234", i.getDataString());

        i = check("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20300102T120000\nDTEND:20300102T140000\n"
                + "LOCATION:Hall\nEND:VEVENT", "Calendar event", "Party: 2 Jan 12:00", "Add to calendar");
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, i.getData());
        assertEquals("Party", i.getStringExtra(CalendarContract.Events.TITLE));
        // GregorianCalendar months start at 0, so 0 is January; DTSTART has no zone suffix and is
        // compared in the default time zone.
        assertEquals(new GregorianCalendar(2030, 0, 2, 12, 0).getTimeInMillis(),
                i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(new GregorianCalendar(2030, 0, 2, 14, 0).getTimeInMillis(),
                i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Hall", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // No action of their own: the common rows come first.
        check("WIFI:S:Home;T:WPA;P:secret;;", "Wi-Fi", "Home", "Share");
        check("Just some text", "Text", "Just some text", "Share");
    }

    @Test
    public void aSchemeAfterAUrlPrefixIsLowerCasedInPlace() {
        check("URL:HTTP://example.com/a", "URL", URL, "Open URL");
    }

    @Test
    public void withNoAppToShareWithThereIsNoShareRow() {
        // With the only text target gone there is no Share row, and View as text moves to first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName("com.example.share", "com.example.share.Send"));
        check("Just some text", "Text", "Just some text", "View as text");
    }

    @Test
    public void shareOffersTheInstalledTargetsWithTheText() throws Exception {
        addShareTarget("com.facebook.katana");
        for (String code : new String[] {"Just some text", URL}) {
            // Each pass starts a new results screen and taps Share.
            Intent chooser = tap(start(code, null), "Share");
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // A set, so a package that appears in both the main and the initial intents counts
            // once.
            Set<String> targets = new HashSet<String>();
            Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(code, first.getStringExtra(Intent.EXTRA_TEXT));
            targets.add(first.getComponent().getPackageName());
            // The chooser's main intent plus its initial intents make up the offered packages: 2
            // for URL, and 1, com.example.share alone, for plain text.
            for (Object o : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                targets.add(((Intent) o).getComponent().getPackageName());
            }
            // Facebook is offered for links only.
            assertEquals(code.equals(URL) ? 2 : 1, targets.size());
        }
    }

    @Test
    public void viewAsTextShowsTheRawText() {
        Intent i = tap(start("MECARD:N:Smith,John;;", null), "View as text");
        assertTrue(i.getComponent().getClassName().endsWith("TextDetailActivity"));
        assertEquals("MECARD:N:Smith,John;;", i.getStringExtra("textResult"));
    }

    private static byte[] decodedBytes(Intent i, String text) throws Exception {
        // The QR image comes from the imageResult extra and is decoded with ZXing from its ARGB
        // pixels.
        Bitmap b = i.getParcelableExtra("imageResult");
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        com.google.zxing.Result r = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))));
        assertEquals(text, r.getText());
        // The first byte segment holds the raw bytes in the code, which shows the encoding used;
        // the cast from the metadata map is unchecked.
        return ((List<byte[]>) r.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)).get(0);
    }

    @Test
    public void showQrCodeDrawsTheTextInTheChosenEncoding() throws Exception {
        String text = "Caf\u00e9 au lait";
        ResultsActivity activity = start(text, null);
        Intent i = tap(activity, "Show QR code");
        assertTrue(i.getComponent().getClassName().endsWith("ImageDetailActivity"));
        assertEquals("Text", i.getStringExtra("typeResult"));
        // Before any choice the code is drawn in UTF-8.
        assertArrayEquals(text.getBytes("UTF-8"), decodedBytes(i, text));
        // The image is also offered as a stream, whose file must exist and have content.
        assertTrue(new File(((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // The picker is shown UTF-8 as its subtitle; the row at Encoding.ISO_8859_1.id picks
        // ISO-8859-1.
        pick(activity, i, new Intent().putExtra("subtitle", "UTF-8"), EncodingActivity.class, Encoding.ISO_8859_1.id);
        assertEquals("ISO-8859-1", row(activity, "Show QR code").subtitle);
        assertArrayEquals(text.getBytes("ISO-8859-1"), decodedBytes(tap(activity, "Show QR code"), text));
        // The choice holds for the next result.
        assertArrayEquals(text.getBytes("ISO-8859-1"),
                decodedBytes(tap(start(text, null), "Show QR code"), text));
    }

    private static Intent autoLoaded(String url) {
        // Idling first lets delayed work from earlier screens run, and clearing drops what they
        // started, so only this screen's starts are seen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(RuntimeEnvironment.getApplication())
                .clearNextStartedActivities();
        ResultsActivity activity = start(url, null);
        // Nothing starts during setup; the default action must fire within the 500 ms of
        // main-looper time idled next, and null is returned if nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chosenDefaultActionAutoLoadsTheNextUrl() {
        ResultsActivity activity = start(URL, null);
        // The Choose action row's intent is both the picker's launch intent and the request its
        // result answers.
        Intent request = tap(activity, "Choose action");
        pick(activity, request, request, DefaultActionActivity.class, DefaultAction.Browser.id);
        assertEquals("Browser", row(activity, "Choose action").subtitle);
        // A bookmark's title stays out of the address the browser opens.
        Intent i = autoLoaded("MEBKM:TITLE:Example;URL:http://example.com/b;;");
        // Only the bookmark's URL becomes the VIEW data; TITLE:Example is not part of it.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.com/b", i.getDataString());

        request = tap(activity, "Choose action");
        pick(activity, request, request, DefaultActionActivity.class, DefaultAction.Preview.id);
        i = autoLoaded("http://example.com/c");
        // With Preview chosen, the started screen carries the address in urlResult rather than as
        // VIEW data.
        assertEquals("http://example.com/c", i.getStringExtra("urlResult"));

        request = tap(activity, "Choose action");
        pick(activity, request, request, DefaultActionActivity.class, DefaultAction.None.id);
        // With None chosen, nothing starts even after the wait.
        assertNull(autoLoaded("http://example.com/d"));
    }
}
