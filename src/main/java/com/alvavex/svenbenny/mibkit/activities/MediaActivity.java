/*
 * Plays one video from a file path passed in the intent, in the layout's VideoView with standard
 * playback controls.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.amilink.starter2016.R;

/** Plays an issue's video file, the path createExtras names. */
public class MediaActivity extends Activity {

    /**
     * Key shared by createExtras and onCreate.
     */
    private static final String EXTRA_PATH = "media_path";

    public static Bundle createExtras(String path) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PATH, path);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        VideoView video = findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(getIntent().getStringExtra(EXTRA_PATH));
        // Playback starts as soon as the screen opens, without waiting for the user.
        video.start();
    }
}
