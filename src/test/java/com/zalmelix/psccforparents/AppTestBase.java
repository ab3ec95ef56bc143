package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolapi.ApiServer;

/**
 * Runs each test against a fresh API server stand-in, with the app's static session cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final String SNACKBAR_MANAGER = "com.google.android.material.snackbar.SnackbarManager";

    public ApiServer server;

    /** The controller of the Home that signIn opened last, to pause and resume it as Android does. */
    public ActivityController<Home> homeController;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // FileProvider caches its roots in a static map, but each test gets new app folders.
        Field fCache = FileProvider.class.getDeclaredField("sCache");
        fCache.setAccessible(true);
        ((Map<?, ?>) fCache.get(null)).clear();
        // Material's SnackbarManager is a static one too, and a snackbar left by the test before would never time out.
        Field fManager = Class.forName(SNACKBAR_MANAGER).getDeclaredField("snackbarManager");
        fManager.setAccessible(true);
        fManager.set(null, null);
        App.sUsername = App.sAccountId = App.sType = App.sFacebook = App.sBlog = App.sEvents = App.sTokenId = "";
        App.sEdit = "N";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper and the AsyncTasks' threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long lEnd = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > lEnd) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no snackbar shows or waits, on any screen. Material's SnackbarManager holds a waiting
     * snackbar by a weak reference only, so one that the app makes in a local variable can be collected,
     * and never shown, while an earlier one slides away. A user likewise reads one message at a time.
     */
    public static void waitForNoSnackbar() {
        waitFor(() -> {
            try {
                Method mInstance = Class.forName(SNACKBAR_MANAGER).getDeclaredMethod("getInstance");
                mInstance.setAccessible(true);
                Object manager = mInstance.invoke(null);
                for (String sRecord : new String[] {"currentSnackbar", "nextSnackbar"}) {
                    Field fRecord = manager.getClass().getDeclaredField(sRecord);
                    fRecord.setAccessible(true);
                    if (fRecord.get(manager) != null) return false;
                }
                return true;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Signs in through the login form and returns the Home it opens. */
    public Home signIn(String sUsername, String sPassword) {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
        app.findViewById(R.id.btnLogin).performClick();
        waitFor(app::isFinishing);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        homeController = Robolectric.buildActivity(Home.class, intent).setup();
        return homeController.get();
    }

    public Home signIn() {
        return signIn("03001234567", "secret1");
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The text of the snackbar on top in the activity's window, or null. */
    public static String snackbarText(Activity activity) {
        TextView tv = snackbar(activity.getWindow().getDecorView());
        return tv == null ? null : tv.getText().toString();
    }

    /**
     * The text view of the snackbar on top: the last shown one in drawing order. Pages that share
     * a parent can leave one snackbar under another.
     */
    public static TextView snackbar(View view) {
        TextView top = view.getId() == com.google.android.material.R.id.snackbar_text && view.isShown() ? (TextView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView tv = snackbar(((ViewGroup) view).getChildAt(i));
                if (tv != null) top = tv;
            }
        }
        return top;
    }

    public static String text(View view, int iId) {
        return ((TextView) view.findViewById(iId)).getText().toString();
    }

    public static String text(Activity activity, int iId) {
        return text(activity.getWindow().getDecorView(), iId);
    }

    /** The shown row of the list whose view iId holds the text, or null. */
    public static View row(RecyclerView rv, int iId, String sText) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(iId);
            if (tv != null && tv.getText().toString().equals(sText)) return rv.getChildAt(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int iId) {
        if (view.getId() == iId) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), iId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
