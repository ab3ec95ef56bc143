/*
 * Drives the login activity App under Robolectric through its sign-in jobs: a rejected password,
 * an offline attempt, a saved session that skips the form, the version check run on each resume,
 * and the links on the login screen. Each test builds App, acts on its views, and waits for
 * background replies with waitFor from AppTestBase. It then asserts on views, preferences, started
 * intents and the request counts kept by the shared server object. The fill and tap helpers type
 * into the two login fields and click a view found by its visible text.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class LoginJobsTest extends AppTestBase {

    /**
     * A rejected login must leave the form usable and store no account. A second try made with no
     * active network must be stopped before any request is sent, so login.php ends with only the
     * one hit from the first try.
     */
    @Test
    public void wrongPasswordShowsTheServersMessageAndOfflineSendsNothing() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        fill(app, "03001234567", "wrong-password");
        app.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives off the main thread, so the assertions wait until some snackbar
        // text appears.
        waitFor(() -> snackbarText(app) != null);

        assertEquals("Invalid Username or Password", snackbarText(app));
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(app.isFinishing());
        // AccountId must read back as the default, showing the failed login saved no session.
        assertEquals("", app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", ""));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the connection check in every App built after
        // this point see no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        App offline = Robolectric.buildActivity(App.class).setup().get();
        fill(offline, "03001234567", "secret1");
        // Waits for the earlier snackbar to go, so the text awaited next can only come from the
        // offline attempt.
        waitForNoSnackbar();
        offline.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbarText(offline) != null);

        assertEquals("No internet connection found", snackbarText(offline));
        // Still one hit, so the offline attempt never reached login.php.
        assertEquals(1, server.hits("login.php"));
    }

    /**
     * A stored Username, AccountId and Type act as a saved session. App forwards straight to Home,
     * or to FcmNotification when launched with notification extras, and finishes without calling
     * login.php.
     */
    @Test
    public void savedSessionSkipsTheFormToHomeOrToTheNotification() {
        // The grant is made on the application, so every activity built later in this test sees
        // both permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // commit() writes synchronously, so the values are in place before App's onCreate reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).edit()
                .putString("Username", "03001234567").putString("AccountId", "101").putString("Type", "Parent").commit();

        // finish() in onCreate: Android skips the rest of the lifecycle, so only create() runs.
        App app = Robolectric.buildActivity(App.class, new Intent().putExtra("Tab", 3)).create().get();
        assertTrue(app.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The Tab extra is passed through unchanged: 3 in, 3 out.
        assertEquals(3, home.getIntExtra("Tab", 0));

        Intent push = new Intent().putExtra("Title", "Sports Day").putExtra("Message", "Friday 9 am")
                .putExtra("DateTime", "2026-03-02 10:00:00");
        // With Title, Message and DateTime extras, App opens FcmNotification instead of Home and
        // copies the three strings across.
        App launched = Robolectric.buildActivity(App.class, push).create().get();
        assertTrue(launched.isFinishing());
        FcmNotification notification = next(launched, FcmNotification.class).get();
        assertEquals("Sports Day", text(notification, R.id.tvTitle));
        assertEquals("Friday 9 am", text(notification, R.id.tvMessage));
        assertEquals("2026-03-02 10:00:00", text(notification, R.id.tvDateTime));
        // Neither launch made a login request; the saved session alone chose the route.
        assertEquals(0, server.hits("login.php"));
    }

    /**
     * Each resume calls version.php. A reply matching the installed 1.0 shows it in one colour
     * with the progress bar hidden. A higher version and code turns the label another colour and
     * starts an endlessly repeating animation.
     */
    @Test
    public void versionCheckOnEveryResumeIsGreenWhenCurrentAndBlinkingRedWhenOutdated() throws Exception {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        TextView tvVersion = controller.get().findViewById(R.id.tvVersion);
        // The label gets its final text only after version.php answers, so the test waits for the
        // prefix.
        waitFor(() -> tvVersion.getText().toString().startsWith("Version: "));
        assertEquals("Version: 1.0", tvVersion.getText().toString());
        assertEquals(Color.parseColor("#006600"), tvVersion.getCurrentTextColor());
        assertNull(tvVersion.getAnimation());
        assertEquals(View.GONE, controller.get().findViewById(R.id.pbVersion).getVisibility());

        // Raising the server's version to 1.1 with code 2 makes the installed build outdated at
        // the next check.
        server.data.getJSONObject("Version").put("Version", "1.1").put("Code", "2");
        // Pause then resume runs a second check without recreating the activity; the hit count of
        // 2 below confirms it.
        controller.pause().resume();
        waitFor(() -> tvVersion.getCurrentTextColor() == Color.parseColor("#d60000"));
        assertEquals(2, server.hits("version.php"));
        // The label still shows the installed version; only its colour and animation mark it as
        // outdated.
        assertEquals("Version: 1.0", tvVersion.getText().toString());
        Animation blink = tvVersion.getAnimation();
        assertNotNull(blink);
        assertEquals(Animation.INFINITE, blink.getRepeatCount());
    }

    /**
     * Each login screen link starts its own intent: a market view for this package, the school
     * domain, and the Account and ResetPassword screens with their headings.
     */
    @Test
    public void loginScreenLinksOpenStoreWebsiteAccountAndPasswordReset() {
        App app = Robolectric.buildActivity(App.class).setup().get();

        tap(app, "Update App");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalmelix.psccforparents", store.getDataString());

        tap(app, "School Website");
        assertEquals(App.DOMAIN, shadowOf(app).getNextStartedActivity().getDataString());

        tap(app, "Set up Account");
        assertEquals("Set up Account", text(next(app, Account.class).get(), R.id.tvHeading));

        tap(app, "Forgot Password?");
        assertEquals("Forgot Password", text(next(app, ResetPassword.class).get(), R.id.tvHeading));
    }

    /**
     * Sets the two fields directly; nothing is sent until btnLogin is clicked.
     */
    private static void fill(App app, String sUsername, String sPassword) {
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
    }

    /** Taps the view showing this text, as the user would. */
    private static void tap(Activity activity, String sText) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains sText, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(views, sText, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the text, so a missing or repeated label fails here instead
        // of clicking the wrong view.
        assertEquals(1, views.size());
        views.get(0).performClick();
    }
}
