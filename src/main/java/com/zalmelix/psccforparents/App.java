/*
 * Serves as the app's login screen, and also as its entry point. On start it initialises Firebase,
 * copies the saved session values from shared preferences into public static fields, and asks for
 * the push messaging token. A user who is already signed in is sent straight on to Home or to a
 * notification screen. Anyone else sees the login form. Submitting the form runs LoginTask on a
 * background thread, which saves the returned account fields and student list before opening Home.
 * Each resume reloads the session values and starts VersionCheckTask, which compares the server's
 * version code with the installed one and styles the version label to match.
 */
package com.zalmelix.psccforparents;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends AppCompatActivity {

    public static final String LOG_TAG = "Brightpath";

    public static final int CACHE_TIME = 120000;

    public static final String APP_SCHOOL = "Brightpath";
    public static final String SW3_SOLUTIONS = "https://www.vendor.example/";
    public static final String DOMAIN = "https://www.brightpath.example/";

    public static final String API_SERVER = "https://portal.brightpath.example/api/parents/";
    /**
     * These stay empty until onCreate fills them, so reading them before the first onCreate gives
     * empty strings.
     */
    public static String APP_DIR = "";
    public static String PLAYSTORE = "";

    /**
     * Session values shared through static fields. They are loaded from preferences in onCreate
     * and onResume and overwritten after a successful login. Username, AccountId and Type together
     * decide whether the user counts as signed in.
     */
    public static String sUsername = "";
    public static String sType = "";
    public static String sAccountId = "";
    public static String sBlog = "";
    public static String sEvents = "";
    public static String sFacebook = "";
    public static String sEdit = "N";
    /**
     * Filled later by the token callback in onCreate. If that task has failed or not yet
     * completed, LoginTask sends an empty TokenId.
     */
    public static String sTokenId = "";

    public static AtomicInteger aiNotification = new AtomicInteger(0);

    public static final String APP_INFO = "AppInfo";
    public static final String ERROR_MSG = "An ERROR occurred, please re-try";
    public static final String WORKING_MSG = "Refreshing ...";

    /**
     * Request codes for activity and permission results. The values 1001 to 1009 are distinct so
     * the callbacks can tell them apart. In this class only PERMISSIONS_DIALOG_BOX is handled.
     */
    public static final int APP_UPDATE_REQUEST = 1009;
    public static final int STORAGE_PERMISSIONS = 1001;
    public static final int CAMERA_PERMISSIONS = 1002;
    public static final int PERMISSIONS_DIALOG_BOX = 1003;
    public static final int PROFILE_REVISION_REQUEST = 1004;
    public static final int CAMERA_PHOTO = 1005;
    public static final int GALLERY_PHOTO = 1006;
    public static final int LEAVE_APPLICATION = 1007;
    public static final int PTM_REQUEST = 1008;

    /**
     * Opened in onCreate before any early return, so onResume can read it.
     */
    public SharedPreferences prefs;
    /**
     * This is the Home tab to open, passed on as the "Tab" extra.
     */
    public int tab = 0;

    //############_onCreate_######################################################################
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);

        // The default Firebase app must exist before the Crashlytics and Messaging calls below use
        // it.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // These flags keep the screen on and let this window show over, and dismiss, the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        APP_DIR = Common.getAppDir(getApplicationContext());
        PLAYSTORE = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();

        // A restored state takes precedence over the launching intent, and 0 is used when neither
        // has a value.
        if (savedInstanceState != null)
            tab = savedInstanceState.getInt("Tab", 0);
        else
            tab = getIntent().getIntExtra("Tab", 0);

        prefs = getSharedPreferences(APP_INFO, MODE_PRIVATE);

        // These defaults are empty strings. onResume reloads the same keys with "N" as the default
        // for Facebook, Blog and Events when those keys are absent.
        sUsername   = prefs.getString("Username", "");
        sAccountId  = prefs.getString("AccountId", "");
        sType       = prefs.getString("Type", "");
        sFacebook   = prefs.getString("Facebook", "");
        sBlog       = prefs.getString("Blog", "");
        sEvents     = prefs.getString("Events", "");
        sEdit       = prefs.getString("Edit", "N");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The topic name is the package name, so every install of this package joins the same
        // topic.
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
        // The token arrives asynchronously, and sTokenId stays empty until this callback succeeds.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) return;

                sTokenId = task.getResult();
            }
        });

        if (!sUsername.equalsIgnoreCase("")) ((EditText) findViewById(R.id.etUsername)).setText(sUsername);

        // The user counts as signed in when all three stored values are non-empty. Intent extras
        // carrying both Title and Message open FcmNotification, and DateTime is passed along, null
        // if absent. Any other extras, or none, open Home at the chosen tab. finish() removes the
        // login screen from the back stack, and return skips the permission request.
        if (!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sType.equalsIgnoreCase("")) {
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("Title") && getIntent().hasExtra("Message")) {
                    Intent intent = new Intent(getApplicationContext(), FcmNotification.class);
                    intent.putExtra("Title", getIntent().getStringExtra("Title"));
                    intent.putExtra("Message", getIntent().getStringExtra("Message"));
                    intent.putExtra("DateTime", getIntent().getStringExtra("DateTime"));
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    intent.putExtra("Tab", tab);
                    startActivity(intent);
                }
            }
            else {
                Intent intent = new Intent(getApplicationContext(), Home.class);
                intent.putExtra("Tab", tab);
                startActivity(intent);
            }
            finish();
            return;
        }

        // If either permission is missing, both are requested together. The answer arrives in
        // onRequestPermissionsResult under PERMISSIONS_DIALOG_BOX.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_DIALOG_BOX:
                // Both results, for WRITE_EXTERNAL_STORAGE and CAMERA, must be granted. Granting
                // them restarts this activity so onCreate runs again with the permissions in place.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(new Intent(getApplicationContext(), App.class));
                } else {
                    // Denying either permission closes the activity.
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Runs after onCreate and again on each return to this screen, for example from Account or
        // ResetPassword. Values saved elsewhere are therefore picked up.
        super.onResume();

        sUsername   = prefs.getString("Username", "");
        sAccountId  = prefs.getString("AccountId", "");
        sType       = prefs.getString("Type", "");
        sFacebook   = prefs.getString("Facebook", "N");
        sBlog       = prefs.getString("Blog", "N");
        sEvents     = prefs.getString("Events", "N");
        sEdit       = prefs.getString("Edit", "N");

        // A pending notification stored in preferences starts FcmNotification with no extras. This
        // happens on every resume while both values stay non-empty.
        String notificationTitle = prefs.getString("NotificationTitle","");
        String notificationMessage = prefs.getString("NotificationMessage","");

        if (!notificationTitle.equalsIgnoreCase("") && !notificationMessage.equalsIgnoreCase(""))
            startActivity(new Intent(getApplicationContext(), FcmNotification.class));

        // An AsyncTask instance can execute only once, so each resume creates a fresh one.
        new VersionCheckTask().execute();
    }
    //------------------------------------------------------------------------------------------------------------------------
    public void openPlayStore(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
        }
        catch (Exception ee1) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)));
            } catch (Exception ee2) {}
        }
    }

    public void openSchoolWebsite(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOMAIN)));
        } catch (Exception ee) {}
    }

    public void setupAccount(View v) {
        startActivity(new Intent(getApplicationContext(), Account.class));
    }

    public void forgotPassword(View v) {
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }

    /**
     * Called from the login button with the button as v. Validation runs before any network use,
     * and each failing field gets its error and focus.
     */
    public void login(View v) {
        TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        EditText        etUsername  = (EditText) findViewById(R.id.etUsername);
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        EditText        etPassword  = (EditText) findViewById(R.id.etPassword);

        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // After trimming, the username needs at least 11 characters and must begin with "03". For
        // example, "03001234567" passes, while "3001234567" (10 chars) fails.
        if (username.length() < 11 || !username.startsWith("03")) {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
            return;
        }
        tilUsername.setErrorEnabled(false);
        tilUsername.setError("");

        // The trimmed password must have at least 5 characters, and the trimmed value is what gets
        // sent.
        if (password.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Please enter your correct Password");
            etPassword.requestFocus();
            return;
        }
        tilPassword.setErrorEnabled(false);
        tilPassword.setError("");

        // The keyboard is hidden through the clicked view's window token so the snackbar below is
        // not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

        if (Common.isOffline(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarTextView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // username and password become params[0] and params[1] in doInBackground.
        new LoginTask(this).execute(username, password);
    }
    //Async Tasks
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params){
            String apiProcess = "version.php";
            // The request is posted with no form values.
            return API.POST(apiProcess, null);
        }

        @Override
        public void onPostExecute(String result) {
            // Skips all view updates once the activity is going away. In that case pbVersion is
            // not hidden.
            if (isDestroyed() || isFinishing()) return;

            try {
                JSONObject jsonData = new JSONObject(result);
                String status = jsonData.getString("Status");

                if (status.equalsIgnoreCase("OK")) {

                    String versionServer    = jsonData.getString("Version");
                    // If getPackageInfo fails, currentCode stays 0, which sends the flow to the
                    // red branch below.
                    int    versionCode      = Integer.parseInt(jsonData.getString("Code"));

                    String versionCurrent = "";
                    int currentCode = 0;
                    try {
                        versionCurrent  = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        currentCode     = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {}

                    // The label turns green only when both codes are positive and the installed
                    // one is at least the server's. For example, server 12 and installed 12 gives
                    // green with the server version. Installed 11 gives red, blinking, with the
                    // installed version name.
                    if (currentCode > 0 && versionCode > 0 && currentCode >= versionCode) {
                        ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + versionServer);
                        ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600"));
                    }
                    else {
                        ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + versionCurrent);
                        ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
                        // The alpha goes from 1 to 0 over 600 ms, then reverses, and repeats
                        // forever. Each full fade out and back takes 1200 ms.
                        Animation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(600);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        findViewById(R.id.tvVersion).startAnimation(anim);
                    }
                }
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
            }

            // This is reached whether the status was OK, not OK, or the JSON failed to parse, so
            // the spinner is hidden in each case.
            findViewById(R.id.pbVersion).setVisibility(View.GONE);
        }
    }

    /**
     * Posts the credentials and messaging token. On success it stores the account and opens Home.
     * Otherwise it shows the server's message or ERROR_MSG and re-enables the login button.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public LoginTask(Context context) {
            // The progress box is built on the UI thread when the task is created, before execute.
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // Disabling the button keeps a second tap from starting another login while this one
            // runs.
            findViewById(R.id.btnLogin).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params){
            String apiProcess = "login.php";
            ContentValues contentValues = new ContentValues();
            contentValues.put("Username", params[0]);
            contentValues.put("Password", params[1]);
            // sTokenId is read on the background thread at send time, so it is empty if the token
            // has not arrived yet.
            contentValues.put("TokenId", sTokenId);

            return API.POST(apiProcess, contentValues);
        }

        @Override
        public void onPostExecute(String result) {
            // If the activity is finishing, the method returns before progressBox.dismiss() below.
            if (isDestroyed() || isFinishing()) return;

            try {
                JSONObject jsonData = new JSONObject(result);
                String status = jsonData.getString("Status");

                if (status.equalsIgnoreCase("OK")) {

                    // Username, Type, AccountId, Blog and Events are required, and a missing one
                    // throws into the catch below. Facebook and Edit are optional and keep their
                    // previous values when absent.
                    sUsername   = jsonData.getString("Username");
                    sType       = jsonData.getString("Type");
                    sAccountId  = jsonData.getString("AccountId");
                    sBlog       = jsonData.getString("Blog");
                    sEvents     = jsonData.getString("Events");

                    if (jsonData.has("Facebook")) sFacebook = jsonData.getString("Facebook");
                    if (jsonData.has("Edit")) sEdit = jsonData.getString("Edit");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("AccountId", sAccountId);
                    editor.putString("Username", sUsername);
                    editor.putString("Type", sType);
                    editor.putString("Facebook", sFacebook);
                    editor.putString("Blog", sBlog);
                    editor.putString("Events", sEvents);
                    editor.putString("Edit", sEdit);
                    // commit() writes synchronously, so the values are stored before Home starts.
                    editor.commit();

                    // A missing Students array throws into the catch after the preferences above
                    // are already committed.
                    Common.writeFile(getBaseContext(), "students.json", jsonData.getJSONArray("Students").toString());

                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    intent.putExtra("Tab", tab);
                    startActivity(intent);
                    finish();
                }
                else {
                    // On a non-OK status the server's Message is shown, and the button is enabled
                    // again for another attempt.
                    findViewById(R.id.etUsername).requestFocus();
                    findViewById(R.id.btnLogin).setEnabled(true);

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), jsonData.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    snackbarTextView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                // Unparseable or incomplete responses end here, with the button re-enabled and the
                // generic ERROR_MSG shown.
                findViewById(R.id.btnLogin).setEnabled(true);

                Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarTextView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // Every path past the early return dismisses the progress box, including the success
            // path after finish().
            progressBox.dismiss();
        }
    }
}
