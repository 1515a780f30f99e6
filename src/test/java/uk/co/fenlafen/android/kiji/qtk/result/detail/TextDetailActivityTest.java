/*
 * Checks that the text detail screen shows the textResult extra in its text view and has an action
 * bar.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.fenlafen.android.kiji.qtk.R;

@RunWith(RobolectricTestRunner.class)
public class TextDetailActivityTest {

    @Test
    public void showsTheTextFromItsExtraUnderAnActionBar() {
        Intent intent = new Intent().putExtra("textResult", "Hello, QR");
        TextDetailActivity activity = Robolectric.buildActivity(TextDetailActivity.class, intent)
                .setup().get();

        TextView text = activity.findViewById(R.id.textDetailTextView);
        assertEquals("Hello, QR", text.getText().toString());
        // The activity's theme must supply an action bar, or getActionBar() returns null.
        assertNotNull(activity.getActionBar());
    }
}
