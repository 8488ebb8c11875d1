/*
 * Shows a downloading text while a background thread copies the url into the target file. On
 * success it opens the file on the UI thread as a PDF through a FileProvider uri and a chooser; on
 * failure it shows a toast. The activity finishes either way, and createExtras builds the extras
 * its intent must carry.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads the PDF a clickable area links to into the given file, then offers to open it.
 */
public class AlvaVexDownloadFile extends Activity {

    private static final String EXTRA_PATH = "target_file_path";
    private static final String EXTRA_URL = "url";

    public static Bundle createExtras(String targetFilePath, String url) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PATH, targetFilePath);
        extras.putString(EXTRA_URL, url);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.downloading);
        setContentView(text);
        final File target = new File(getIntent().getStringExtra(EXTRA_PATH));
        final String url = getIntent().getStringExtra(EXTRA_URL);
        new Thread(() -> {
            try {
                // Waits 15 s to connect and 30 s between reads; an existing target file is
                // overwritten.
                FileUtils.copyURLToFile(new URL(url), target, 15000, 30000);
                // Views and activity starts must happen on the main thread, not on this download
                // thread.
                runOnUiThread(() -> open(target));
            } catch (IOException e) {
                Logger.error("AlvaVexDownloadFile", "Download failed: " + url, e);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }).start();
    }

    private void open(File file) {
        // getUriForFile needs a FileProvider declared under the package name plus ".provider"
        // whose paths hold the file, or it throws.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The read grant lets the chosen viewer open the uri without a storage permission of
            // its own.
            startActivity(Intent.createChooser(view, "Open File"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install PDF reader.", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
