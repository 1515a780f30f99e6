/*
 * Shows the "textResult" extra in a text view, with up navigation from DetailActivity.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Load a text detail view.
 */
public class TextDetailActivity extends DetailActivity {

    private static final String TAG = "TextDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_text_detail);

        Intent intent = getIntent();
        String textResult = intent.getStringExtra("textResult");

        TextView textView = (TextView) findViewById(R.id.textDetailTextView);
        // A null extra leaves the view empty.
        textView.setText(textResult);
    }
}
