/*
 * Collects a parent's username, checks it locally, and posts it from a background task to the
 * process in sProcess. submit validates the input, hides the keyboard, checks connectivity and
 * starts SubmitTask. SubmitTask shows a progress box and disables the submit button before the
 * request, then parses the JSON reply on the main thread. An OK status toasts the server's message
 * and closes the screen, while any other status or an unparsable reply re-enables the button and
 * shows a red snackbar.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up a parent's account: posts the username to sProcess and shows the server's Message.
 * ResetPassword reuses this form with another process and heading.
 */
public class Account extends AppCompatActivity {

    /**
     * onCreate reads sHeading for the toolbar and tvHeading, and SubmitTask reads sProcess when
     * the request runs.
     */
    public String sProcess = "setup-account.php";
    public String sHeading = "Set up Account";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        // Crash reports are tagged with the account id, username and type held in App's static
        // fields, whatever they are when this screen opens.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed just above;
        // onOptionsItemSelected handles the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(sHeading);

        ((TextView) findViewById(R.id.tvHeading)).setText(sHeading);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow only finishes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * v supplies the window token used below to hide the keyboard.
     */
    public void submit(View v) {
        TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        EditText        etUsername  = (EditText) findViewById(R.id.etUsername);

        // Trimming lets stray spaces around a pasted number pass the check, e.g. " 03001234567 "
        // is accepted and sent as "03001234567".
        String username = etUsername.getText().toString().trim();

        // The same rule as App.login: at least 11 characters, starting with "03".
        if (username.length() < 11 || !username.startsWith("03")) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
            return;
        }
        // Clearing both the flag and the text removes an error left from an earlier attempt.
        tilUsername.setErrorEnabled(false);
        tilUsername.setError("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Checked before the task starts, so an offline tap shows a message without the progress
        // box or a disabled button.
        if (Common.isOffline(this)) {
            showError("No internet connection found");
            return;
        }

        // onPreExecute runs synchronously inside execute, so the button is already disabled when
        // this method returns.
        new SubmitTask(this).execute(username);
    }

    public void showError(String sMessage) {
        // Anchored on the layout's rlLogin view; the red background with white text marks the
        // snackbar as an error.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), sMessage, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.parseColor("#ffffff"));
        snackbar.show();
    }

    /**
     * As an inner class it reads sProcess and calls findViewById and showError on the enclosing
     * activity.
     */
    public class SubmitTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public SubmitTask(Context context) {
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // Disabled while the request is in flight; the failure paths enable it again.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Username", params[0]);

            // Runs off the main thread; API.POST returns "" on any network or HTTP failure, which
            // onPostExecute then fails to parse.
            return API.POST(sProcess, contentValues);
        }

        @Override
        public void onPostExecute(String result) {
            // If the activity was closed while the request ran, the result is dropped and none of
            // its views are touched.
            if (isDestroyed() || isFinishing()) return;

            try {
                JSONObject jsonData = new JSONObject(result);
                // getString throws JSONException when Status or Message is missing, so such a
                // reply also takes the generic-error branch.
                String status = jsonData.getString("Status");

                if (status.equalsIgnoreCase("OK")) {
                    Toast.makeText(getApplicationContext(), jsonData.getString("Message"), Toast.LENGTH_LONG).show();
                    progressBox.dismiss();
                    // The box is dismissed before finishing, and the return skips the shared
                    // dismiss below.
                    finish();
                    return;
                }
                else {
                    findViewById(R.id.btnSubmit).setEnabled(true);
                    showError(jsonData.getString("Message"));
                }
            } catch (JSONException e) {
                findViewById(R.id.btnSubmit).setEnabled(true);
                showError(App.ERROR_MSG);
            }
            // Reached on the non-OK and parse-failure paths.
            progressBox.dismiss();
        }
    }
}
