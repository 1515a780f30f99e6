package uk.co.fenlafen.android.kiji.qtk.history;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResultType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.ParsedResultTypeDetails;

public class HistoryListAdapter extends ArrayAdapter<HistoricalResult> {

    private static final String TAG = "ResultListAdapter";
    private static final String DATE_FORMAT = "EEE d MMM HH:mm";
    final SimpleDateFormat mDateFormat;
    private String mNoDataText;

    /**
     * Returns null if the context or list is null. An empty list gets one placeholder entry added
     * to the caller's own list, so the adapter never has zero items.
     */
    public static HistoryListAdapter getInstance(Context context, ArrayList<HistoricalResult> historyList, String noDataText) {
        if (context != null && historyList != null) {
            if (historyList.size() == 0) {
                historyList.add(new HistoricalResult());
            }
            return new HistoryListAdapter(context, historyList, noDataText);
        } else {
            return null;
        }
    }

    private HistoryListAdapter(Context context, ArrayList<HistoricalResult> historyList, String noDataText) {
        super(context, R.layout.history_list, historyList);
        // Locale.UK fixes the day and month names, e.g. "Tue 5 Mar 14:07" whatever the device
        // language.
        mDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
        mNoDataText = noDataText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.history_list_item, parent, false);
		}

        if (view != null) {
			// Get the result item for this position in the list
            HistoricalResult result = getItem(position);

            if (result != null) {
                ParsedResultType type = result.getType();

                // The empty-state toggle only happens if the list's parent holds a LinearLayout
                // with id noFavourites. Without it, only the row text changes.
                ListView list = (ListView) parent.findViewById(android.R.id.list);
                // Get the parent view group that holds the 'noFavourites' layout
                ViewGroup viewgroup = (ViewGroup) list.getParent();
                LinearLayout noSavedView = null;
                int count = viewgroup.getChildCount();
                for (int i = 0; i < count; ++i) {
                    // Find the child view that was identified in the XML as "noFavourites"
                    View v = viewgroup.getChildAt(i);
                    if (v.getId() == R.id.noFavourites) {
                        noSavedView = (LinearLayout) v;
                        break;
                    }
                }

                // If result type is null this means the saved list is empty or a null result
   			    // has been added.  Show the 'No saved codes' info.
                if (type == null) {
                    if (noSavedView != null) {
                        noSavedView.setVisibility(View.VISIBLE);
                        list.setVisibility(View.INVISIBLE);
                    }
                    TextView text = (TextView) view.findViewById(R.id.historyText);
                    text.setText(mNoDataText);
                    Log.v(TAG, mNoDataText);
                } else {
   			        // Non-null result so make sure 'No saved codes' info is hidden
                    if (noSavedView != null) {
                        noSavedView.setVisibility(View.INVISIBLE);
                        list.setVisibility(View.VISIBLE);
                    }

                    // Set the icon for the list item

                    ImageView image = (ImageView) view.findViewById(R.id.historyIcon);
                    int imageResource;
                    // Checked rows show a done icon instead of their type icon, so selection is
                    // visible without a checkbox.
                    if (result.isChecked()) {
                        imageResource = R.drawable.ic_action_done; 
                    } else {
                        imageResource = ParsedResultTypeDetails.getIconId(type);
                    }
                    image.setImageResource(imageResource);

                    // Set the list item text
   			        TextView text = (TextView) view.findViewById(R.id.historyText);
                    text.setText(result.getShortText());

   			        TextView date = (TextView) view.findViewById(R.id.historyDate);
                    Date timeStamp = result.getDate();
                    // A null date shows as blank text rather than failing in format.
                    String dateString = (timeStamp == null) ? "" :
                        mDateFormat.format(timeStamp);
                    date.setText(dateString);
   			        Log.v(TAG, "History item: "+type.toString()+" - "+dateString);
                }
			} // if (result != null)
		} // if (view != null)

        // Return the view for the list item at the specified position
        return view;
    }

    /**
     * This also clears the placeholder entry, which is harmless because its check state is never
     * displayed.
     */
    public void unCheckAll() {
        int numItems = getCount();
        for (int i = 0; i < numItems; i++) {
            HistoricalResult result = getItem(i);
            result.setChecked(false);
        }
    }
}
