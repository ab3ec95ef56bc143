/*
 * Drives the Set up Account and Forgot Password forms and Home's Settings page end to end against
 * the test API server. Each test opens its form from a link on a fresh login screen. It checks
 * which inputs are refused before any request (server.hits stays 0) and which replies the server
 * sends back. Passwords that would go by SMS are read straight from server.data. login then signs
 * in from scratch on a new form to prove which password the server now accepts.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class AccountTest extends AppTestBase {

    @Test
    public void accountRefusesABadUsernameLocallyAndAnActiveNumberWithTheServersMessage() {
        // The 7-digit username is refused on the device; the 11-digit one reaches the server,
        // which already has an account for it.
        Account account = open("Set up Account", Account.class);
        submit(account, "0300123");
        assertEquals("Please enter your correct Username", ((TextInputLayout) account.findViewById(R.id.tilUsername)).getError());
        assertEquals(0, server.hits("setup-account.php"));

        submit(account, "03001234567");
        // The request does not finish on the main thread, so the test waits for the reply's
        // snackbar.
        waitFor(() -> snackbarText(account) != null);
        assertEquals("An account already exists for this number, please login", snackbarText(account));
        // The button is enabled again and the screen stays open, so the user can correct the
        // number and retry.
        assertTrue(account.findViewById(R.id.btnSubmit).isEnabled());
        assertFalse(account.isFinishing());
    }

    @Test
    public void accountSetUpForARegisteredNumberSendsAPasswordThatSignsIn() throws Exception {
        Account account = open("Set up Account", Account.class);
        submit(account, "03331112222");
        waitFor(account::isFinishing);
        assertEquals("Your account has been set up, your password has been sent to you by SMS",
                ShadowToast.getTextOfLatestToast());

        // A null result means Home opened, so the password the server stored and would send by SMS
        // works.
        assertNull(login("03331112222", storedPassword("03331112222")));
    }

    @Test
    public void resetPasswordSendsANewOneAndTheOldNoLongerSignsIn() throws Exception {
        // ResetPassword posts to reset-password.php, which the hit count below checks was called
        // exactly once.
        ResetPassword reset = open("Forgot Password?", ResetPassword.class);
        submit(reset, "03001234567");
        waitFor(reset::isFinishing);
        assertEquals("A new password has been sent to you by SMS", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.hits("reset-password.php"));

        // The old password "secret1" now fails, and only the newly stored one signs in.
        assertEquals("Invalid Username or Password", login("03001234567", "secret1"));
        assertNull(login("03001234567", storedPassword("03001234567")));
    }

    @Test
    public void settingsRefusesBadPasswordsLocallyAndAWrongCurrentOneOnTheServer() {
        Home home = settings();
        // Each refused change leaves the server untouched, which the zero hit count below
        // confirms.
        change(home, "abcd", "newpass1", "newpass1");
        assertEquals("Please provide a valid Current Password", error(home, R.id.tilCurrentPasword));

        // "SECRET1" counts as the same as "secret1", so the current-versus-new comparison ignores
        // case; both new fields are then emptied.
        change(home, "secret1", "SECRET1", "SECRET1");
        assertEquals("The Current and New Passwords cannot be same", error(home, R.id.tilNewPassword));
        assertEquals("", text(home, R.id.etNewPassword));
        assertEquals("", text(home, R.id.etConfirmPassword));

        // "NEWPASS1" does not confirm "newpass1", so the confirmation is compared with case.
        change(home, "secret1", "newpass1", "NEWPASS1");
        assertEquals("Invalid Password, please re-type your password to confirm", error(home, R.id.tilConfirmPassword));
        change(home, "secret1", "newpass1", "newpass2");
        assertEquals("Invalid Password, please re-type your password to confirm", error(home, R.id.tilConfirmPassword));
        assertEquals(0, server.hits("update-password.php"));

        // Earlier messages must be gone so that the server's reply gets its own snackbar.
        waitForNoSnackbar();
        change(home, "wrongpw", "newpass1", "newpass1");
        waitFor(() -> shown(home, "Your Current Password is incorrect"));
        assertTrue(home.findViewById(R.id.btnSave).isEnabled());
    }

    @Test
    public void settingsLeftWhileSavingStillSavesTheNewPassword() throws Exception {
        Home home = settings();
        change(home, "secret1", "newpass1", "newpass1");
        // Home is destroyed while the request is in flight; the toast still appears and the server
        // keeps the new password.
        homeController.pause().stop().destroy();
        waitFor(() -> "Your Account Password has been Updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", storedPassword("03001234567"));
    }

    @Test
    public void settingsChangesThePasswordSoOnlyTheNewOneSignsIn() {
        Home home = settings();
        change(home, "secret1", "newpass1", "newpass1");
        waitFor(() -> "Your Account Password has been Updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful save empties all three password fields.
        assertEquals("", text(home, R.id.etCurrentPassword));
        assertEquals("", text(home, R.id.etNewPassword));
        assertEquals("", text(home, R.id.etConfirmPassword));

        assertEquals("Invalid Username or Password", login("03001234567", "secret1"));
        assertNull(login("03001234567", "newpass1"));
    }

    /** Opens the form through its link on the login screen. */
    private static <T extends Account> T open(String sLink, Class<T> type) {
        // Each call builds a new login screen; get(0) clicks the first view whose text matches the
        // link.
        App app = Robolectric.buildActivity(App.class).setup().get();
        ArrayList<View> links = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(links, sLink, View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        // next asserts that the started activity is of the requested type before building it.
        return next(app, type).get();
    }

    /** Whether a view showing exactly this text is on screen (Home's other pages show snackbars too). */
    private static boolean shown(Activity activity, String sText) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, sText, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings without regard to case, so the exact comparison and
        // isShown filter out other or hidden views.
        for (View view : views) if (view.isShown() && ((TextView) view).getText().toString().equals(sText)) return true;
        return false;
    }

    /** Signs in and opens Home's Settings page. */
    private Home settings() {
        Home home = signIn();
        // Page 5 of Home's pager is Settings; its views are created later by the pager, hence the
        // wait for btnSave.
        home.vpPages.setCurrentItem(5);
        waitFor(() -> home.findViewById(R.id.btnSave) != null);
        return home;
    }

    private static void submit(Account account, String sUsername) {
        ((EditText) account.findViewById(R.id.etUsername)).setText(sUsername);
        account.findViewById(R.id.btnSubmit).performClick();
    }

    private static void change(Home home, String sCurrent, String sNew, String sConfirm) {
        ((EditText) home.findViewById(R.id.etCurrentPassword)).setText(sCurrent);
        ((EditText) home.findViewById(R.id.etNewPassword)).setText(sNew);
        ((EditText) home.findViewById(R.id.etConfirmPassword)).setText(sConfirm);
        home.findViewById(R.id.btnSave).performClick();
    }

    private static CharSequence error(Activity activity, int iId) {
        return ((TextInputLayout) activity.findViewById(iId)).getError();
    }

    /** The password the server now holds for this username (sent by SMS in real life). */
    private String storedPassword(String sUsername) throws Exception {
        // Linear search of the server's "Accounts"; an unknown username fails the test with that
        // username as the message.
        for (int i = 0; i < server.data.getJSONArray("Accounts").length(); i++) {
            JSONObject account = server.data.getJSONArray("Accounts").getJSONObject(i);
            if (account.getString("Username").equals(sUsername)) return account.getString("Password");
        }
        throw new AssertionError(sUsername);
    }

    /** Signs out, then signs in on a fresh login form: null when Home opened, else the snackbar's text. */
    private static String login(String sUsername, String sPassword) {
        // Clearing the saved APP_INFO session first means the new login screen starts signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).edit().clear().commit();
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
        // Any earlier snackbar must be gone, so the text read below is this login's reply.
        waitForNoSnackbar();
        app.findViewById(R.id.btnLogin).performClick();
        // Either outcome ends the wait: finishing means Home was opened, while a snackbar carries
        // the refusal.
        waitFor(() -> app.isFinishing() || snackbarText(app) != null);
        return app.isFinishing() ? null : snackbarText(app);
    }
}
