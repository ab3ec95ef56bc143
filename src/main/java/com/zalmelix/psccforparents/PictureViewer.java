/*
 * Shows one image whose URL arrives in the "Picture" intent extra, loading it with Glide into a
 * TouchImageView with a placeholder and a cross-fade. The toolbar's download item checks write
 * permission first. It then either warns that a file with the URL's file name already exists in
 * the downloads directory, or hands the URL to Common.addToDownloads. A receiver registered in
 * onResume and removed in onPause passes each finished download's id to Common.downloadCompleted,
 * so completions are handled only while this screen is in the foreground.
 */
package com.zalmelix.psccforparents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class PictureViewer extends AppCompatActivity {

    public String sPicture;

    /**
     * Reacts to the system's download-complete broadcast; it is registered only between onResume
     * and onPause.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The id defaults to -1 when the broadcast carries no download id, and it is passed on
            // unchanged.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(PictureViewer.this, getApplicationContext(), id);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_viewer);

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same URL drives both the image load and the download file name below.
        sPicture = getIntent().getStringExtra("Picture");

        GlideApp.with(this).load(sPicture)
                .placeholder(R.mipmap.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((TouchImageView) findViewById(R.id.ivPicture));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem mi) {

        int id = mi.getItemId();

        if (id == R.id.iDownload) {

            // When the permission check fails, the method returns false without reaching super, so
            // the item counts as not handled.
            if (!Common.checkWritePermission(this,this)) {
                return false;
            }

            // The file name comes from the URL alone, so two URLs ending in the same name are
            // treated as the same download.
            File fDownload = new File(Common.getDownloadsDir(), Common.getUrlFileName(sPicture));

            if (fDownload.exists()) {
                Toast.makeText(this,"This Picture is already " +
                        "Downloaded on Phone", Toast.LENGTH_LONG).show();
            }
            else {
                Common.addToDownloads(getApplicationContext(), sPicture);
            }
        }
        else if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        // The download branch also ends here after starting or skipping the download.
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws if the receiver is not registered, so any exception here is
        // ignored.
        try {
            unregisterReceiver(brFileDownloaded);
        }
        catch(Exception ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(brFileDownloaded,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

}
