/*
 * Shows one decoded code as a list of actions built by ResultListAdapter. onCreate takes the
 * "result" text extra, lowercases its URL scheme when it parses as a URL, and wraps it in a
 * QR_CODE zxing Result. It then builds the adapter from that Result and the source passed under
 * "resultSourceKey". Tapping a row launches the adapter's intent for that position, and a picker
 * that returns an Encoding or DefaultAction is passed back to the adapter in onActivityResult.
 * After layout, the adapter's auto-load intent is started once, 500 ms later, guarded by
 * mHasAutoLoaded, which is kept in the saved instance state.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.history.HistoricalResult;
import uk.co.fenlafen.android.kiji.qtk.history.HistoryManager;

/**
 * Display the scan results.
 */
public class ResultsActivity extends ListActivity {

    private static final String TAG = "ResultsActivity";

    /**
     * Bundle key for mHasAutoLoaded, so an activity rebuilt from saved state does not fire the
     * auto-load intent a second time.
     */
    private static final String HAS_AUTO_LOADED_KEY =
            "ResultsActivity_HAS_AUTO_LOADED_KEY";

    private ResultListAdapter mResultListAdapter;

    /**
     * Set to true when the auto-load intent is posted; restored from the bundle in onCreate.
     */
    private boolean mHasAutoLoaded = false;

    /**
     * Read from the "resultSourceKey" extra; null when the extra is absent.
     */
    private ResultSource mResultSource;

    public enum ResultSource {
        SCAN,
        CREATE,

        SAVED,
        HISTORY,
        GALLERY,

        UNKNOWN;


        /**
         * Compares against toString, which these constants leave as their declared name, so the
         * match is case-sensitive: "SCAN" gives SCAN, while "scan" gives null.
         */
        public static ResultSource fromString(String text) {
            for (ResultSource resultSource : ResultSource.values()) {
                if (text.equals(resultSource.toString())) {
                    return resultSource;
                }
            }
            return null;
        }

        /**
         * Asks the HistoryManager singleton for up to count entries. Only SCAN and CREATE have a
         * backing list; every other source returns null.
         */
        public ArrayList<HistoricalResult> getResultList(int count) {
            HistoryManager historyManager = HistoryManager.getInstance();
            ArrayList<HistoricalResult> results = null;

            switch(this) {
                case SCAN:
                    results = historyManager.getScanned(count);
                    break;
                case CREATE:
                    results = historyManager.getCreated(count);
                    break;
            }

            return results;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Restores the guard so a layout pass after recreation does not auto-load again.
        if (savedInstanceState != null) {
            mHasAutoLoaded =
                    savedInstanceState.getBoolean(HAS_AUTO_LOADED_KEY);
        }

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (mResultListAdapter == null) {
            // Raw decoded text; when it is null, the normalising step is skipped.
            String text = getIntent().getStringExtra("result");

            // Forces lowercase protocol
            if (text != null) {
                try {
                    URL url = new URL(text);
                    String protocol = url.getProtocol().toLowerCase();
                    // The parser skips leading blanks and a "URL:" prefix, so the scheme may
                    // start further in.
                    int start = text.toLowerCase(Locale.US).indexOf(protocol);
                    text = text.substring(0, start) + protocol + text.substring(start + protocol.length(), text.length());
                } catch (MalformedURLException e) {}
            }

            // Builds a Result with no raw bytes or result points, so the adapter handles the text
            // as a QR code, whatever its real source.
            Result result = new Result(
                    text, null, null, BarcodeFormat.QR_CODE);

            mResultSource = (ResultSource) getIntent().getSerializableExtra("resultSourceKey");
            mResultListAdapter = ResultListAdapter.create(
                    this, result, mResultSource);
        }

        // Required
        setListAdapter(mResultListAdapter);

        // The title and header text come from the adapter, so the adapter must exist before these
        // calls.
        setTitle(mResultListAdapter.getTitle());
        setContentView(R.layout.results);

        TextView resultText = (TextView) findViewById(R.id.resultsText);
        resultText.setText(mResultListAdapter.getText());

        final ListView listView = getListView();

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter maps a row position to an intent; null means the row has no
                    // action, and the tap is ignored.
                    Intent intent = mResultListAdapter.getIntent(position);
                    if (intent != null) {
                        // An intent that carries a subject is treated as email and goes through a
                        // chooser; when no app can handle it, a toast is shown instead of a crash.
                        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) {
                            try {
                                startActivity(
                                        Intent.createChooser(
                                                intent, "Choose email provider..."));
                            } catch(ActivityNotFoundException e) {
                                Toast.makeText(
                                        ResultsActivity.this,
                                        "There are no email providers installed.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Started for a result with request code 0, so a value picked there
                            // comes back through onActivityResult.
                            startActivityForResult(intent, 0);
                            overridePendingTransition(
                                    R.anim.slide_in_right, android.R.anim.fade_out);
                        }
                    }
                }
            });

            final ViewTreeObserver observer = listView.getViewTreeObserver();

            if (observer != null) {
                // The listener stays registered and runs on every layout pass, so only
                // mHasAutoLoaded keeps the auto-load intent to a single launch.
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                final Intent intent =
                                        mResultListAdapter.getAutoLoadIntent();

                                if (intent != null && !mHasAutoLoaded) {
                                    mHasAutoLoaded = true;
                                    Handler handler = new Handler();
                                    // Posts on the main thread with a 500 ms delay. A missing
                                    // handler is only logged, and the transition is applied either
                                    // way.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException activityNotFound) {
                                                Log.e(TAG,
                                                        "No Activity found to handle Intent " );
                                            }
                                            overridePendingTransition(
                                                    R.anim.slide_in_right,
                                                    android.R.anim.fade_out);
                                        }
                                    }, 500);
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        switch(itemId) {
            // Up finishes the activity without a custom animation.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Cancelled results, and results without data such as ValueSelectActivity's up action,
        // leave the adapter unchanged.
        if (resultCode == RESULT_OK && data != null) {
            // Encoding is checked first; if both extras are present, only the encoding is applied.
            if (data.hasExtra(Encoding.ENCODING_KEY)) {
                Encoding encoding = (Encoding) data.getSerializableExtra(Encoding.ENCODING_KEY);
                mResultListAdapter.setEncoding(encoding);
            } else if (data.hasExtra(DefaultAction.DEFAULT_ACTION_KEY)) {
                DefaultAction defaultAction =
                        (DefaultAction) data.getSerializableExtra(DefaultAction.DEFAULT_ACTION_KEY);
                mResultListAdapter.setDefaultAction(defaultAction);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the guard read back in onCreate.
        outState.putSerializable(HAS_AUTO_LOADED_KEY, mHasAutoLoaded);
    }
}
