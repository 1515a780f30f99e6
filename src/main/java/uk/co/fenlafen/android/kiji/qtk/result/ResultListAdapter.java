/*
 * Builds the list of things the user can do with a decoded result and turns a picked row into an
 * Intent. create asks ResultHandlerFactory for a handler and places its actions first, then adds
 * fixed rows in a fixed order. The adapter keeps the handler, and the other methods go through it
 * for the title, text, image and settings. setEncoding and setDefaultAction find their rows by
 * counting back from the end, so they depend on the order that create uses.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;

import java.util.ArrayList;
import java.util.List;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.history.FavouritesActivity;
import uk.co.fenlafen.android.kiji.qtk.history.HistoryManager;
import uk.co.fenlafen.android.kiji.qtk.result.detail.ImageDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.result.detail.TextDetailActivity;
import uk.co.fenlafen.android.kiji.qtk.result.handler.ResultHandler;
import uk.co.fenlafen.android.kiji.qtk.result.handler.ResultHandlerFactory;

public class ResultListAdapter extends ArrayAdapter<ResultListItem> {

    @SuppressWarnings("unused")
    private static final String TAG = "ResultListAdapter";
    /**
     * Extra name under which getIntent attaches the row's subtitle.
     */
    public static final String SUBTITLE_KEY = "subtitle";
    /**
     * Supplies the result's title, text, type, image and settings to every accessor.
     */
    private ResultHandler mResultHandler;

    /**
     * Returns null when no handler is made for the result. Rows come in order: handler actions,
     * optional favourites, Share when an app takes text, View as text, Show QR code, and Choose
     * action for URIs only.
     */
    public static ResultListAdapter create(Context context, Result result,
                                           ResultsActivity.ResultSource resultSource) {
        ResultHandler handler = ResultHandlerFactory.makeResultHandler(context, result, resultSource);
        ResultListAdapter returnValue;

        if (handler == null) {
            returnValue = null;
        } else {
            ArrayList<ResultListItem> listItems = new ArrayList<ResultListItem>();

            ArrayList<ResultHandler.ResultAction> actions = handler.getActionList();
            for (ResultHandler.ResultAction a : actions) {
                listItems.add(new ResultListItem(a));
            }

            // Add 'add to favourites' button if barcode has been scanned
            // straight from camera

            if (resultSource == ResultsActivity.ResultSource.SCAN
                    && !HistoryManager.getInstance().isSaved(result.getText())) {
                // Besides coming from a scan, this row requires that the result text is not
                // already saved.
                Intent saveIntent = new Intent(context, FavouritesActivity.class);
                saveIntent.putExtra("saveLastResultKey", true);
                listItems.add(new ResultListItem("Add to favourites",
                        saveIntent, true));
            }

            // Add Share button

            List<Intent> targetShareIntents = new ArrayList<Intent>();
            // This intent is used only to ask which activities accept plain text. Each accepted
            // activity gets its own explicit copy below.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Skip Facebook for non-URI results and Twitter direct messages
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            for (ResolveInfo info : resolveInfoList) {
                String packageName = info.activityInfo.packageName;
                if ((handler.getType() == ParsedResultType.URI)
                        || (!packageName.equals("com.facebook.katana"))) {
                    String parentActivity = info.activityInfo.parentActivityName;
                    if (parentActivity == null
                            || (!parentActivity.equals("com.twitter.android.RootDMActivity"))) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Every share target receives the handler's email body as its text.
                        String emailBody = handler.getEmailBody();
                        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                        intent.setClassName(packageName, info.activityInfo.name);
                        targetShareIntents.add(intent);
                    }
                }
            }
            // The first target becomes the chooser's main intent. The rest go in as initial
            // intents, so only the filtered apps are offered.
            // With no app to share with, there is no Share row.
            if (!targetShareIntents.isEmpty()) {
                Intent share = Intent.createChooser(targetShareIntents.remove(0), "Share with:");
                share.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                listItems.add(new ResultListItem("Share", share, true));
            }

            // Add 'show text' button
            Intent showTextIntent = new Intent(context, TextDetailActivity.class);
            // The text screen receives the raw text of the scanned result.
            showTextIntent.putExtra("textResult", result.getText());
            listItems.add(new ResultListItem("View as text", showTextIntent));

            // Add barcode image button
            Intent showImageIntent = new Intent(context, ImageDetailActivity.class);
            showImageIntent.putExtra("typeResult", handler.getTypeString());
            // Flagged as needing an image, so getIntent adds the handler's bitmap when this row is
            // opened.
            listItems.add(new ResultListItem("Show QR code", showImageIntent, true));

            // Because this row is appended last, setDefaultAction can update it by taking the last
            // position.
            if (handler.getType() == ParsedResultType.URI) {
                // Add 'choose action' button
                Intent actionIntent = new Intent(context, DefaultActionActivity.class);
                listItems.add(new ResultListItem("Choose action",
                        handler.getDefaultActionString(), actionIntent));
            }

            returnValue = new ResultListAdapter(context, listItems, handler);
        }
        return returnValue;
    }

    private ResultListAdapter(Context context, ArrayList<ResultListItem> items,
                              ResultHandler handler) {
        super(context, R.layout.results, items);
        mResultHandler = handler;
    }

    public String getTitle() {
        return mResultHandler.getTitle();
    }

    public String getText() {
        return mResultHandler.getText();
    }

    /**
     * Extras are put onto the row's stored Intent itself, so the same object gains them on every
     * call. The image extras are added only when the row needs an image and the handler has a
     * bitmap, and the stream URI only when one can be made.
     */
    public Intent getIntent(int index) {
        Intent returnIntent;
        ResultListItem item = getItem(index);
        if (item != null) {
            returnIntent = item.getIntent();
            if (item.requiresImage()) {
                Bitmap image = mResultHandler.getBitmap();
                if (image != null) {
                    returnIntent.putExtra("imageResult", image);
                    Uri imageUri = mResultHandler.getImageUri(image);
                    if (imageUri != null) {
                        returnIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }
                }

            }
            returnIntent.putExtra(SUBTITLE_KEY, item.subtitle);
        } else {
            returnIntent = null;
        }
        return returnIntent;
    }

    /**
     * For Preview, returns the intent of the first row marked for auto-load. For Browser, opens
     * the text as a URI, but only for URI results. None, or no match, gives null.
     */
    public Intent getAutoLoadIntent() {

        Intent loadIntent = null;

        DefaultAction defaultAction = mResultHandler.getDefaultAction();

        switch (defaultAction) {

        case Preview:
            for (int index = 0; index < getCount(); index++) {
                ResultListItem item = getItem(index);
                if (item != null) {
                    if (item.shouldAutoLoad()) {
                        loadIntent = item.getIntent();
                        break;
                    }
                }
            }
            break;
        case Browser:
            if (mResultHandler.getType() == ParsedResultType.URI) {
                String result = mResultHandler.getText();
                loadIntent = new Intent(Intent.ACTION_VIEW);
                loadIntent.setData(Uri.parse(result));
            }
            break;
        }
        return loadIntent;
    }

    public void setEncoding(Encoding encoding) {

        mResultHandler.setEncoding(encoding);

        int encodingIndex;
        // Targets the "Show QR code" row, which is second to last when "Choose action" follows it
        // and last otherwise. For example, two handler actions plus Share and "View as text" give
        // five rows for plain text, so index 4. A URI adds a sixth row, and the index is still 4.
        if (mResultHandler.getType() == ParsedResultType.URI) {
            encodingIndex = getCount() - 2;
        } else {
            encodingIndex = getCount() -1;
        }

        ResultListItem encodingItem = getItem(encodingIndex);

        if (encodingItem != null) {
            encodingItem.subtitle = encoding.toString();
            notifyDataSetChanged();
        }
    }

    public void setDefaultAction(DefaultAction action) {

        mResultHandler.setDefaultAction(action);

        // Takes the last row, which for URI results is "Choose action".
        int actionIndex = getCount() - 1;

        ResultListItem actionItem = getItem(actionIndex);

        if (actionItem != null) {
            actionItem.subtitle = action.toString();
            notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;  // Recycled view, if any
        // Inflates a new row view only when no recycled one was passed in.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.results_list_item, parent, false);
        }

        if (view != null) {
            TextView text = (TextView) view.findViewById(R.id.resultsListItemTitle);
            text.setText(getItem(position).title);

            text = (TextView) view.findViewById(R.id.resultsListItemSubtitle);
            text.setText(getItem(position).subtitle);
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean returnValue;
        // Positions out of range are disabled. Otherwise a row is enabled only when it has an
        // intent.
        if (position < 0 || position >= getCount()) {
           returnValue = false;
        } else {
           returnValue = getItem(position).hasAction();
        }
        return returnValue;
    }
}
