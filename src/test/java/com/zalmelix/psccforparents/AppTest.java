/*
 * Tests the login screen App: field checks that stop a request before it is sent, the app closing
 * when a permission is refused, and a successful sign-in saving its session and opening Home. The
 * sign-ins go through AppTestBase against the test API server, and the results are read from
 * shared preferences and the saved students file.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestBase {

    @Test
    public void loginRefusesShortUsernameThenShortPassword() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        EditText etUsername = app.findViewById(R.id.etUsername);
        EditText etPassword = app.findViewById(R.id.etPassword);

        // The username is checked first: with a 7-digit username only tilUsername gets an error.
        etUsername.setText("0300123");
        etPassword.setText("secret1");
        app.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());

        // With a valid username its error is cleared, and the 3-letter password is refused
        // instead; login.php is never called.
        etUsername.setText("03001234567");
        etPassword.setText("abc");
        app.findViewById(R.id.btnLogin).performClick();
        assertNull(((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        assertEquals("Please enter your correct Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());
        assertFalse(app.isFinishing());
        assertEquals(0, server.hits("login.php"));
    }

    @Test
    public void cameraDeniedWithStorageGrantedClosesTheAppRatherThanAskingAgain() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        // Camera is the second permission asked for, which is why the denial below sits at index
        // 1.
        assertEquals(Manifest.permission.CAMERA, asked[1]);

        // Storage granted but camera denied finishes the app with a toast instead of asking again.
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(app.isFinishing());
        assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
        // Drains every started intent; any left must be permission requests, so nothing else such
        // as Home was opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
    }

    @Test
    public void signInSavesTheSessionAndOpensHome() throws Exception {
        Home home = signIn();

        SharedPreferences prefs = home.getSharedPreferences(App.APP_INFO, 0);
        // Values saved from the server's reply for 03001234567: account id "101" and Facebook "Y",
        // with two students written to students.json.
        assertEquals("101", prefs.getString("AccountId", ""));
        assertEquals("03001234567", prefs.getString("Username", ""));
        assertEquals("Y", prefs.getString("Facebook", ""));
        assertEquals(2, new JSONArray(Common.readFile(home, "students.json")).length());
        assertNotNull(home.findViewById(R.id.vpPages));
    }
}
