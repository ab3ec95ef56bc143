/*
 * A read-only screen for one push message; all its work happens in onCreate, and afterwards only
 * the up arrow does anything. The preference keys it reads and removes are the ones FcmService
 * writes, so both classes must use the same names. The intent is preferred over the saved copy, so
 * a tap on an older notification shows that notification's own text rather than the latest stored
 * one.
 */
package com.zalmelix.psccforparents;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows one push notification: from the Title/Message/DateTime extras when Title is present,
 * else from the copy FcmService saved in the AppInfo prefs. The saved copy is then cleared so
 * App.onResume stops reopening this screen.
 */
public class FcmNotification extends AppCompatActivity {

    /**
     * Set once in onCreate; the Message and DateTime extras may be null, and the views then show
     * them as empty.
     */
    public String sTitle, sMessage, sDateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notification");

        SharedPreferences prefs = getSharedPreferences(App.APP_INFO, MODE_PRIVATE);
        Intent intent = getIntent();

        // A Title extra counts even when it is empty; only a missing one switches to the prefs,
        // which default each field to "".
        if (intent.getStringExtra("Title") != null) {
            sTitle    = intent.getStringExtra("Title");
            sMessage  = intent.getStringExtra("Message");
            sDateTime = intent.getStringExtra("DateTime");
        }
        else {
            sTitle    = prefs.getString("NotificationTitle", "");
            sMessage  = prefs.getString("NotificationMessage", "");
            sDateTime = prefs.getString("NotificationDateTime", "");
        }

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);
        ((TextView) findViewById(R.id.tvMessage)).setText(sMessage == null ? "" : sMessage);
        ((TextView) findViewById(R.id.tvDateTime)).setText(sDateTime == null ? "" : sDateTime);

        // The keys are removed on both paths, so opening from the notification also clears the
        // stored copy; commit writes synchronously before onCreate goes on.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("NotificationTitle");
        editor.remove("NotificationMessage");
        editor.remove("NotificationDateTime");
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
