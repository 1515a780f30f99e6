/*
 * Parses the "urlResult" extra and passes it to QtkPackageManager, which may return a rewritten
 * URL. That URL is loaded in a JavaScript-enabled WebView, and the progress bar is hidden when a
 * page finishes. A malformed URL or a QtkException shows a toast and closes the screen. The open
 * action hands the parsed, unrewritten mUrl to an ACTION_VIEW intent.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.QtkPackageManager;

public class URLDetailActivity extends DetailActivity {

    private static final String TAG = "URLDetailActivity";
    /**
     * Parsed URL as received, before any rewrite; used by the open action.
     */
    URL mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_url_detail);

        Intent intent = getIntent();
        try {
            mUrl = new URL(intent.getStringExtra("urlResult"));

            QtkPackageManager qtk =
                    QtkPackageManager.getInstance(getApplicationContext());

            // The rewritten form is only for the WebView; mUrl keeps the original.
            final String urlString =
                    qtk.updateURLIfRequired(mUrl).toString();

            final ProgressBar progressBar =
                    (ProgressBar) findViewById(R.id.urlProgressBar);

            WebView webView = (WebView) findViewById(R.id.urlDetailWebView);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebChromeClient lets the WebView handle browser UI events such as JavaScript
            // dialogs.
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(urlString);

            webView.setWebViewClient(new WebViewClient() {
                // Runs for each finished page load, and each time it hides the progress bar.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "Loaded " + url);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

        } catch (MalformedURLException e) {
            Log.e(TAG, "Error: Malformed URL");
            Toast.makeText(this,
                "Could not load URL. Please check code is valid.",
                    Toast.LENGTH_SHORT).show();
            // Closes the screen so an empty WebView is not left showing.
            finish();
        } catch (QtkPackageManager.QtkException qtke) {
            // Logs the exception's detailed message before telling the user.
            Log.e(TAG, qtke.getDetailedMessage());
            Toast.makeText(this,
                "Could not load Q.tk URL. Please check code is valid.",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        switch(itemId) {
            case R.id.actionUrlOpen:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the original URL in another app, not the rewritten one.
                intent.setData(Uri.parse(mUrl.toString()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFound) {
                    // If no app can open the URL, this is only logged; the item still counts as
                    // handled.
                    Log.e(TAG, "No Activity found to handle Intent ");
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the URL actions, including the open action, then lets Activity build the rest of
        // the menu.
        getMenuInflater().inflate(R.menu.activity_actions_url, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
