/*
 * Builds its screen in code from two extras, a file path and an optional MIME type. A share button
 * sits above either the decoded image or the file name. When no type is given, it is guessed from
 * the file name. Sharing hands the file to the chosen app as a content URI from the app's
 * FileProvider, with read permission granted.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;

import java.io.File;
import java.net.URLConnection;

/**
 * Shows a file of an issue (an image, or else its name) with a button that shares it.
 */
public class AlvaVexSharePreviewActivity extends Activity {

    /**
     * Keys shared by createExtras and onCreate; an intent built another way must use the same
     * keys.
     */
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TYPE = "type";

    /** @param mimeType the file's type, or null to guess it from the name */
    public static Bundle createExtras(String path, String mimeType) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PATH, path);
        extras.putString(EXTRA_TYPE, mimeType);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path extra is required: with none, the File constructor throws and the activity
        // fails to start.
        final File file = new File(getIntent().getStringExtra(EXTRA_PATH));
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // String.valueOf turns a failed guess into the text "null", so mimeType is never null and
        // the startsWith check below cannot throw. For example, "cover.jpg" gives "image/jpeg",
        // while an unknown extension shows the file name.
        final String mimeType = type != null ? type : String.valueOf(URLConnection.guessContentTypeFromName(file.getName()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button share = new Button(this);
        share.setText(R.string.menu_share);
        // The authority is the package name plus ".provider" and must match the provider the app
        // declares. The URI is built on each click, and the read flag lets the receiving app open
        // it.
        share.setOnClickListener(v -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)));
        layout.addView(share);
        // Any type beginning with "image", such as "image/png", shows the decoded file; everything
        // else shows the file name.
        if (mimeType.startsWith("image")) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            layout.addView(image);
        } else {
            TextView name = new TextView(this);
            name.setText(file.getName());
            layout.addView(name);
        }
        setContentView(layout);
    }
}
