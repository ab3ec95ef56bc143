package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends AppTestBase {

    @Test
    public void loginRefusesShortUsernameThenShortPassword() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        EditText etUsername = app.findViewById(R.id.etUsername);
        EditText etPassword = app.findViewById(R.id.etPassword);

        etUsername.setText("0300123");
        etPassword.setText("secret1");
        app.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());

        etUsername.setText("03001234567");
        etPassword.setText("abc");
        app.findViewById(R.id.btnLogin).performClick();
        assertNull(((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        assertEquals("Please enter your correct Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());
        assertFalse(app.isFinishing());
        assertEquals(0, server.hits("login.php"));
    }

    @Test
    public void signInSavesTheSessionAndOpensHome() throws Exception {
        Home home = signIn();

        SharedPreferences prefs = home.getSharedPreferences(App.APP_INFO, 0);
        assertEquals("101", prefs.getString("AccountId", ""));
        assertEquals("03001234567", prefs.getString("Username", ""));
        assertEquals("Y", prefs.getString("Facebook", ""));
        assertEquals(2, new JSONArray(Common.readFile(home, "students.json")).length());
        assertNotNull(home.findViewById(R.id.vpPages));
    }
}
