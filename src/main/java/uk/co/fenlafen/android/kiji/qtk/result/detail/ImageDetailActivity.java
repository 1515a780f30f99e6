/*
 * Shows the Bitmap passed as the "imageResult" Parcelable extra, with the "typeResult" string as
 * the screen title.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Load an image detail view.
 */
public class ImageDetailActivity extends DetailActivity {

    private static final String TAG = "ImageDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_image_detail);

        Intent intent = getIntent();
        String type = intent.getStringExtra("typeResult");
        setTitle(type);

        Bitmap image = (Bitmap) intent.getParcelableExtra("imageResult");

        ImageView detailImageView = (ImageView) findViewById(R.id.detailImageView);
        // A null bitmap leaves the image view empty.
        detailImageView.setImageBitmap(image);
    }
}
