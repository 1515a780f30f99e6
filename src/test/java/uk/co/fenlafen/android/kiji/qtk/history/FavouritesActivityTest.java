/*
 * Checks the favourites screen through the app's own flow: a code is put in history as a scan, the
 * results screen for it is opened, and its "Add to favourites" row yields the intent that starts
 * the favourites activity. The main test saves two codes a minute apart, then checks their order
 * and row text, opening a saved row, deleting one selected row through the list's action mode and
 * deleting all from the options menu, each delete confirmed through a dialog. HistoryManager is a
 * shared instance, opened with the application before use. A second test recreates the activity
 * and counts its fragments.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.result.ResultListItem;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivityTest;

@RunWith(RobolectricTestRunner.class)
public class FavouritesActivityTest {

    /** Scans the code as the scanner records it, then saves it from the results screen. */
    private FavouritesActivity scanAndSave(String code, long time) {
        // The result has no raw bytes or points; only its text and format are used here.
        Result result = new Result(code, null, null, BarcodeFormat.QR_CODE);
        // The date given sets the row's time and so its place in the newest-first list.
        HistoryManager.getInstance().addResult(new HistoricalResult(result,
                ResultParser.parseResult(result), new Date(time), ResultsActivity.ResultSource.SCAN));
        Intent save = ResultsActivityTest.tap(
                ResultsActivityTest.start(code, ResultsActivity.ResultSource.SCAN), "Add to favourites");
        // Each call builds a new favourites activity from the save intent; the caller keeps only
        // the last one, which lists every save so far.
        FavouritesActivity activity =
                Robolectric.buildActivity(FavouritesActivity.class, save).setup().get();
        // Runs any work posted to the main looper before the list is read.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String rowText(ListView list, int index, int id) {
        // getChildAt counts the list's child views, which match adapter positions only while the
        // first row is at the top, as in these short lists.
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void savedCodesAreListedOpenedAndDeleted() throws Exception {
        // The share target gives the results screen its share row, which sets the row positions
        // that the check on row 1 below relies on.
        ResultsActivityTest.addShareTarget("com.example.share");
        HistoryManager.getInstance().open(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Saved a minute before the URL, so it is listed second.
        scanAndSave("Just some text", now - 60000);
        FavouritesActivity activity = scanAndSave(ResultsActivityTest.URL, now);

        // Newest first, with text and date; a saved code offers no second save.
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(ResultsActivityTest.URL, rowText(list, 0, R.id.historyText));
        // The pattern in the UK locale shows weekday, day, short month and 24-hour time.
        assertEquals(new SimpleDateFormat("EEE d MMM HH:mm", Locale.UK).format(new Date(now)),
                rowText(list, 0, R.id.historyDate));
        assertEquals("Just some text", rowText(list, 1, R.id.historyText));
        ResultsActivity again = ResultsActivityTest.start(
                ResultsActivityTest.URL, ResultsActivity.ResultSource.SCAN);
        assertFalse("Add to favourites".equals(((ResultListItem) again.getListAdapter().getItem(1)).title));

        // Tapping one opens it as a saved result.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ResultsActivityTest.URL, open.getStringExtra("result"));
        assertEquals(ResultsActivity.ResultSource.SAVED, open.getSerializableExtra("resultSourceKey"));

        // Select the older one and delete it.
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("1 item selected", mode.getMenu().findItem(R.id.actionResultListSelected).getTitle());
        mode.getMenu().performIdentifierAction(R.id.actionResultListDelete, 0);
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ResultsActivityTest.URL, rowText(list, 0, R.id.historyText));

        // Delete all from the menu: the "no saved" text shows.
        shadowOf(activity).clickMenuItem(R.id.actionResultListDeleteAll);
        confirm();
        assertEquals(0, HistoryManager.getInstance().getSaved(100).size());
        // Once empty, the list still shows one row whose text is the no_saved string, and the
        // noFavourites view is visible.
        assertEquals(activity.getString(R.string.no_saved), rowText(list, 0, R.id.historyText));
        assertTrue(activity.findViewById(R.id.noFavourites).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rotatingShowsOneSavedList() {
        HistoryManager.getInstance().open(RuntimeEnvironment.getApplication());
        FavouritesActivity activity =
                Robolectric.buildActivity(FavouritesActivity.class).setup().recreate().get();
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }
}
