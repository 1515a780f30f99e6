/*
 * Lists the names of an enum's constants and shows a check mark on the row whose position equals
 * the selected value's getId(). createAdapter fills the list in declaration order, so each row
 * position is the constant's ordinal. The check is only correct when getId uses the same
 * numbering.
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

public class ValueSelectListAdapter<T> extends ArrayAdapter<T> {

    private ValueSelectEnum mSelected;

    /**
     * Example: for enum {A, B, C} with a selected id of 1, the rows read A, B and C, and only B is
     * checked.
     */
    public static <T extends Enum<T>> ValueSelectListAdapter createAdapter(
            Context context, ValueSelectEnum selected, Class<T> enumClass) {

        ArrayList<String> results = new ArrayList<String>();

        for (Enum val : enumClass.getEnumConstants()) {
            results.add(val.name());
        }


        return new ValueSelectListAdapter(
                context, R.layout.value_select_list_item, results, selected);
    }

    private ValueSelectListAdapter(
            Context context,
            int layoutId, ArrayList<T> values, ValueSelectEnum selected) {

        super(context, layoutId, values);
        mSelected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Inflates a new row only when there is no recycled view to reuse.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(
                    R.layout.value_select_list_item, parent, false);
        }


        if (row != null) {
            T data = getItem(position);

            TextView text = (TextView) row.findViewById(R.id.valueSelectListItem);
            // Shows the stored name string of the constant.
            text.setText(data.toString());

            ImageView check = (ImageView) row.findViewById(
                    R.id.valueSelectListItemCheck);

            if (check != null) {
                // Recycled rows are reset each time, so a check mark cannot carry over from
                // another position.
                if (position == mSelected.getId()) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.INVISIBLE);
                }
            }
        }

        return row;
    }

    /**
     * Implemented by the selected value to give its row position.
     */
    public interface ValueSelectEnum<T> {

        public int getId();

    }
}
