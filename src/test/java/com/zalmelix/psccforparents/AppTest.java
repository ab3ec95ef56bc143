package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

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
    }
}
