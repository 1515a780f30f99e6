/*
 * Builds what the results screen needs for one ZXing parsed result: the titles and heading text, a
 * list of type-specific actions that each carry an Intent, and the raw result text encoded again
 * as a QR bitmap that can be saved as a PNG for sharing. The constructor reads the stored encoding
 * and default action from the default shared preferences. The two setters update both the field
 * and the stored value, so a handler built later starts from the latest choice. getBitmap depends
 * on mEncoding, and getImageUri saves any bitmap it is given, such as the one getBitmap returns.
 */
package uk.co.fenlafen.android.kiji.qtk.result.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.fenlafen.android.kiji.qtk.result.DefaultAction;
import uk.co.fenlafen.android.kiji.qtk.result.Encoding;
import uk.co.fenlafen.android.kiji.qtk.result.detail.ContactDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.result.detail.GeoDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.result.detail.SMSDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.result.detail.URLDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.util.ParsedResultTypeDetails;
import uk.co.fenlafen.android.kiji.qtk.util.StringHelpers;
import uk.co.fenlafen.android.kiji.qtk.util.contact.Contact;

/**
 * Texts, actions and QR image for one parsed result. The encoding and the default action are the
 * user's choices, kept in the default shared preferences so they hold for the next result.
 */
public class ResultHandler {

    private static final String TAG = "ResultHandler";
    /**
     * One fixed name, so each save overwrites the previous image in the external cache instead of
     * adding a new file.
     */
    private static final String IMAGE_FILENAME = "qrcode.png";
    /**
     * QRCodeWriter pads and scales the code into a square at least this wide, so the bitmap here
     * is 256 by 256 pixels.
     */
    private static final int IMAGE_SIZE = 256;

    private Context mContext;
    private Result mResult;
    private ParsedResult mParsedResult;
    /**
     * The character set passed to QRCodeWriter in getBitmap, and changed by setEncoding.
     */
    private Encoding mEncoding;
    /**
     * Only stored and returned by this class; the results screen decides what to do with it.
     */
    private DefaultAction mDefaultAction;

    /**
     * One action offered for a result: a row of the results list.
     */
    public static class ResultAction {
        private String mTitle;
        private String mSubtitle;
        private Intent mIntent;
        /**
         * True when the action should be started without the user picking it; in getActionList
         * only the URI action sets it.
         */
        private boolean mAutoLoad;

        public ResultAction(String title, String subtitle, Intent intent, boolean autoLoad) {
            mTitle = title;
            mSubtitle = subtitle;
            mIntent = intent;
            mAutoLoad = autoLoad;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public boolean shouldAutoLoad() {
            return mAutoLoad;
        }
    }

    public ResultHandler(Context context, Result result, ParsedResult parsedResult) {
        mContext = context;
        mResult = result;
        mParsedResult = parsedResult;

        // Both values are read once here; when nothing is stored, the defaults are the UTF_8
        // encoding and the None action, each passed in its enum's string form to the parsing
        // method.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEncoding = Encoding.toEncoding(preferences.getString(
                Encoding.ENCODING_KEY, Encoding.UTF_8.toString()));
        mDefaultAction = DefaultAction.toDefaultAction(preferences.getString(
                DefaultAction.DEFAULT_ACTION_KEY, DefaultAction.None.toString()));
    }

    public ParsedResultType getType() {
        return mParsedResult.getType();
    }

    /**
     * The screen title.
     */
    public String getTitle() {
        return ParsedResultTypeDetails.getLongTitle(mContext, getType());
    }

    /**
     * The short type name, the title of the QR image screen.
     */
    public String getTypeString() {
        return ParsedResultTypeDetails.getTitle(mContext, getType());
    }

    /**
     * The heading text; for a URI this is the URI (without a bookmark's title), which the Browser
     * default action opens.
     */
    public String getText() {
        // The cast is reached only after the type check confirms a URI result.
        return (getType() == ParsedResultType.URI) ? ((URIParsedResult) mParsedResult).getURI()
                : ParsedResultTypeDetails.getShortText(mParsedResult);
    }

    /**
     * The text that is shared.
     */
    public String getEmailBody() {
        // ZXing's display text built from the parsed fields, not the raw scanned text that
        // getBitmap encodes.
        return mParsedResult.getDisplayResult();
    }

    /**
     * The result's own actions. WIFI and TEXT have none.
     */
    public ArrayList<ResultAction> getActionList() {
        // A new list on each call, holding at most one action, because each case adds a single
        // action and any type without a case adds none.
        ArrayList<ResultAction> actions = new ArrayList<ResultAction>();
        Intent intent;

        switch (getType()) {
            case URI:
                // URI opens an in-app detail screen with the URI string, and it is the only action
                // flagged to load automatically.
                intent = new Intent(mContext, URLDetailActivity.class);
                intent.putExtra("urlResult", ((URIParsedResult) mParsedResult).getURI());
                actions.add(new ResultAction("Open URL", "", intent, true));
                break;
            case ADDRESSBOOK:
                intent = new Intent(mContext, ContactDetailActivity.class);
                // Contact travels as an extra, so it has to be Serializable or Parcelable for this
                // putExtra call to compile.
                intent.putExtra(Contact.CONTACT_KEY,
                        new Contact((AddressBookParsedResult) mParsedResult));
                actions.add(new ResultAction("View contact", "", intent, false));
                break;
            case GEO:
                GeoParsedResult geo = (GeoParsedResult) mParsedResult;
                intent = new Intent(mContext, GeoDetailActivity.class);
                intent.putExtra("geoLatitude", geo.getLatitude());
                intent.putExtra("geoLongitude", geo.getLongitude());
                // For a GEO result getText falls through to the short text, because only URI has
                // its own branch there.
                intent.putExtra("geoLocationText", getText());
                actions.add(new ResultAction("Show on map", "", intent, false));
                break;
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) mParsedResult;
                intent = new Intent(mContext, SMSDetailActivity.class);
                // Only the first number of the SMS result is passed on.
                intent.putExtra("smsPhoneNumber", sms.getNumbers()[0]);
                intent.putExtra("smsMessage", sms.getBody());
                actions.add(new ResultAction("Send SMS", "", intent, false));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult email = (EmailAddressParsedResult) mParsedResult;
                String subject = email.getSubject();
                // The recipients are joined with commas after mailto:, so two recipients give one
                // mailto URI listing both; the same array also goes in EXTRA_EMAIL.
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + StringHelpers.join(email.getTos(), ",")));
                intent.putExtra(Intent.EXTRA_EMAIL, email.getTos());
                // Never null: the subject marks the intent for the email chooser.
                intent.putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "");
                intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
                actions.add(new ResultAction("Send email", "", intent, false));
                break;
            case TEL:
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(((TelParsedResult) mParsedResult).getTelURI()));
                actions.add(new ResultAction("Call number", "", intent, false));
                break;
            case CALENDAR:
                CalendarParsedResult event = (CalendarParsedResult) mParsedResult;
                // ACTION_INSERT on the events URI opens the calendar's new-event editor filled
                // from these extras; the times are milliseconds since the epoch, as ZXing returns
                // them.
                intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
                intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTimestamp());
                // A negative end timestamp means the event has no end.
                if (event.getEndTimestamp() >= 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                            event.getEndTimestamp());
                }
                // Only the start's all-day flag is used, and it applies to the whole event.
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay());
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
                actions.add(new ResultAction("Add to calendar", "", intent, false));
                break;
            default:
                break;
        }
        return actions;
    }

    /**
     * The result's text drawn as a QR code in the current encoding, or null if it cannot be
     * encoded.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // The hint uses the Encoding's string form, which has to be a character set name that
        // QRCodeWriter accepts.
        hints.put(EncodeHintType.CHARACTER_SET, mEncoding.toString());

        try {
            // Encodes the raw result text, so the image reproduces what was scanned rather than
            // the parsed display text.
            BitMatrix matrix = new QRCodeWriter().encode(mResult.getText(),
                    BarcodeFormat.QR_CODE, IMAGE_SIZE, IMAGE_SIZE, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: module (x, y) lands at index y*width + x, so with width 256
                    // the point (3, 2) is index 515. Set modules are black and all others white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // Copies the int array into a new ARGB_8888 bitmap, using the matrix width as the row
            // stride.
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // When encoding fails the bitmap stays null, and callers must handle that.
            Log.e(TAG, "Could not encode result: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG file in the external cache, where other applications can read
     * it, and returns its URI, or null if it cannot be written.
     */
    public Uri getImageUri(Bitmap bitmap) {
        Uri uri = null;

        try {
            File file = new File(mContext.getExternalCacheDir(), IMAGE_FILENAME);
            FileOutputStream out = new FileOutputStream(file);
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // A file URI that points at the copy in the external cache.
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            // Any failure, from opening the file to compressing the image, ends here and returns a
            // null URI.
            Log.e(TAG, "Error: could not write image file");
        }
        return uri;
    }

    public void setEncoding(Encoding encoding) {
        mEncoding = encoding;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a handler built right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(Encoding.ENCODING_KEY, encoding.toString()).apply();
    }

    public DefaultAction getDefaultAction() {
        return mDefaultAction;
    }

    public void setDefaultAction(DefaultAction defaultAction) {
        mDefaultAction = defaultAction;
        // Stored the same way as the encoding, under its own key.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(DefaultAction.DEFAULT_ACTION_KEY, defaultAction.toString()).apply();
    }

    public String getDefaultActionString() {
        // The enum's string form, the same text that is kept in preferences.
        return mDefaultAction.toString();
    }
}
