/*
 * Builds a list adapter that shows every Encoding value in declaration order, one row each, and
 * marks one row with a check image. The static factory collects the values and hands the selected
 * encoding to the private constructor, which keeps it for getView to compare against each row's
 * position.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.fenlafen.android.kiji.qtk.R;

public class EncodingListAdapter extends ArrayAdapter<Encoding> {
    private static final String TAG = "EncodingListAdapter";

    private Encoding mSelected;

    /**
     * Use this instead of the constructor; the selected encoding must not be null, because getView
     * reads its id for every row.
     */
    public static EncodingListAdapter createAdapter(Context context, Encoding selectedEncoding) {
        ArrayList<Encoding> encodings = new ArrayList<Encoding>();
        for (Encoding e : Encoding.values()) {
            encodings.add(e);
        }

        return new EncodingListAdapter(context, R.layout.encoding_list_item, encodings, selectedEncoding);
    }

    private EncodingListAdapter(Context context, int layoutResourceId, ArrayList<Encoding> list, Encoding selectedEncoding) {
        super(context, layoutResourceId, list);

        mSelected = selectedEncoding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        if (row == null) {
            LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflator.inflate(R.layout.encoding_list_item, parent, false);
        }

        if (row != null) {
            TextView text = (TextView) row.findViewById(R.id.encodingListItem);
            text.setText( getItem(position).toString() );

            // Only the row of the selected encoding shows the check mark
            ImageView check = (ImageView) row.findViewById(R.id.encodingListItemCheck);
            if (check != null) {
                // This compares the list position with the id, so the intended row is checked only
                // if each Encoding's id equals its index in values(); for example, id 2 checks the
                // third row.
                if (position == mSelected.id)
                    check.setVisibility(View.VISIBLE);
                else
                    check.setVisibility(View.INVISIBLE);
            }
        }

        return row;
    }
}
