/*
 * Checks the push path from FcmService to the screen, plus the offline handling. A message given
 * to onMessageReceived is saved in the APP_INFO preferences and posted as a notification whose
 * content intent reopens App with the same extras. App, with no saved session, then shows
 * FcmNotification and clears the stored keys, so a later resume shows nothing. The second test
 * checks the Offline screen's text and that each connectivity broadcast writes one log line under
 * a single tag.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class NotificationTest extends AppTestBase {

    @Test
    public void pushIsStoredNotifiedAndShownOnceByTheLoginScreen() {
        // The data map carries Title, Message and DateTime; the builder's address only serves to
        // build the RemoteMessage.
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("Title", "Sports Day").addData("Message", "Friday 9 am")
                .addData("DateTime", "2026-03-02 10:00:00").build());

        // The three values are kept under Notification-prefixed keys until the login screen reads
        // them.
        SharedPreferences prefs = service.getSharedPreferences(App.APP_INFO, 0);
        assertEquals("Sports Day", prefs.getString("NotificationTitle", ""));
        assertEquals("Friday 9 am", prefs.getString("NotificationMessage", ""));
        assertEquals("2026-03-02 10:00:00", prefs.getString("NotificationDateTime", ""));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One message posts exactly one notification.
        assertEquals(1, posted.size());
        assertEquals("Sports Day", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the intent wrapped by the PendingIntent, so its target and extras
        // can be checked without firing it.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), open.getComponent().getClassName());
        assertEquals("Sports Day", open.getStringExtra("Title"));
        assertEquals("Friday 9 am", open.getStringExtra("Message"));
        assertEquals("2026-03-02 10:00:00", open.getStringExtra("DateTime"));

        // Not signed in: the login screen's resume opens the stored notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // setup() runs create, start and resume, and FcmNotification is started during that
        // lifecycle.
        ActivityController<App> app = Robolectric.buildActivity(App.class, open).setup();
        FcmNotification shown = next(app.get(), FcmNotification.class).get();
        assertEquals("Sports Day", text(shown, R.id.tvTitle));
        assertEquals("Friday 9 am", text(shown, R.id.tvMessage));
        assertEquals("2026-03-02 10:00:00", text(shown, R.id.tvDateTime));
        // All three keys must be removed, not just emptied, so contains is checked instead of the
        // values.
        assertFalse(prefs.contains("NotificationTitle") || prefs.contains("NotificationMessage")
                || prefs.contains("NotificationDateTime"));

        // A second resume finds no stored keys and starts nothing, so each push is shown once.
        app.pause().resume();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    /**
     * Offline shows its message. Each connectivity broadcast logs the network state at the time it
     * is delivered.
     */
    @Test
    public void offlineScreenShowsAndReceiverLogsTheConnectionState() {
        Activity offline = Robolectric.setupActivity(Offline.class);
        ArrayList<View> views = new ArrayList<>();
        offline.getWindow().getDecorView().findViewsWithText(views, "No internet connection found", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, views.size());

        Context context = RuntimeEnvironment.getApplication();
        // The first broadcast goes out with the default active network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the network is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("eSchool");
        // Two broadcasts give two lines, in order: connected, then disconnected.
        assertEquals(2, logs.size());
        assertEquals("Internet Connected", logs.get(0).msg);
        assertEquals("Internet Disconnected", logs.get(1).msg);
    }

}
