/*
 * Plays the video whose URL is in the "Video" extra, in a VideoView with standard media controls,
 * and starts it as soon as it is prepared. A null or empty extra and any playback error both show
 * the same toast and close the screen. Crashlytics is tagged with the session's account id,
 * username and type first.
 */
package com.zalmelix.psccforparents;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Plays the video at the "Video" extra's URL; a video that cannot be played closes the screen.
 */
public class VideoPlayer extends AppCompatActivity {

    public String sVideo;
    public VideoView vvVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        sVideo  = getIntent().getStringExtra("Video");
        vvVideo = (VideoView) findViewById(R.id.vvVideo);

        if (sVideo == null || sVideo.equals("")) {
            Toast.makeText(this, "This video cannot be played", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate, so the return is what stops a null URL from reaching
            // Uri.parse, which throws on null.
            finish();
            return;
        }

        MediaController mcController = new MediaController(this);
        mcController.setAnchorView(vvVideo);
        vvVideo.setMediaController(mcController);

        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins automatically once preparation ends, without waiting for the
                // controller's play button.
                vvVideo.start();
            }
        });

        vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPlayer.this, "This video cannot be played", Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog on top of the toast.
                return true;
            }
        });

        // Set only after both listeners are attached, so neither the prepared nor the error
        // callback can be missed.
        vvVideo.setVideoURI(Uri.parse(sVideo));
    }
}
