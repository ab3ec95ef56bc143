/*
 * Shows one PTM request passed in by HomePtm together with the comments on it, and lets the user
 * add a comment. onCreate fills the request fields from the intent extra and starts CommentLoader,
 * which posts the account and request ids, rebuilds the list under llComments with the highest id
 * first, and closes the screen on a server or parse error. saveComments checks the text box and
 * starts CommentSubmitter, which posts the text and, after an OK reply, runs CommentLoader again
 * so the new comment appears. Both tasks show a progress box while they run.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.psccforparents.classes.PtmRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePtmDetail extends AppCompatActivity {
    public PtmRequest objRequest;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.home_ptm_detail);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports from this screen are tagged with the account id, username and account type
        // held in App.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);
        // Filled by HomePtm's row click listener; the loaders below read its iRequest.
        objRequest = (PtmRequest) getIntent().getSerializableExtra("PtmRequest");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("PTM Request Detail");
        ((TextView) findViewById(R.id.tvStudent)).setText(objRequest.sStudent);
        ((TextView) findViewById(R.id.tvClass)).setText(objRequest.sClass);
        ((TextView) findViewById(R.id.tvStatus)).setText(Html.fromHtml("<b>Status: </b>" + objRequest.sStatus));
        ((TextView) findViewById(R.id.tvDateTime)).setText(objRequest.sDateTime);
        ((TextView) findViewById(R.id.tvDetails)).setText(Html.fromHtml(objRequest.sDetails));
        // The comments are fetched from the server each time the screen opens.
        new CommentLoader(this).execute();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar Up arrow behaves like Back.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    public void saveComments(View view) {
        EditText editText = (EditText) findViewById(R.id.etComments);
        // Text that is blank or only whitespace is refused with a toast and focus returns to the
        // box.
        if (editText.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), "Please enter your Comments", Toast.LENGTH_LONG).show();
            editText.requestFocus();
            return;
        }
        // After sending, the keyboard is hidden.
        new CommentSubmitter(this).execute(editText.getText().toString());
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * One parsed comment; sType picks the row tint when the list is drawn.
     */
    public class Comment implements Comparable<Comment> {
        public int iComment = 0;
        public String sComments = "";
        public String sDateTime = "";
        public String sType = "";
        public String sUser = "";

        public String getComments() {
            return this.sComments;
        }

        public Comment() {
        }

        public Comment(int iComment, String sType, String sUser, String sDateTime, String sComments) {
            this.iComment = iComment;
            this.sType = sType;
            this.sUser = sUser;
            this.sDateTime = sDateTime;
            this.sComments = sComments;
        }

        // Newest (highest id) first
        public int compareTo(Comment comment) {
            // For ids 7 and 3, 7 compares as -1 and so sorts ahead of 3.
            return this.iComment > comment.iComment ? -1 : this.iComment == comment.iComment ? 0 : 1;
        }
    }

    /**
     * Fetches the comments for objRequest and redraws the whole list. A non-OK status or bad JSON
     * shows a toast and closes the activity.
     */
    public class CommentLoader extends AsyncTask<Void, Void, String> {
        public Context context;
        public ProgressBox progressBox;

        public CommentLoader(Context context) {
            this.context = context;
            this.progressBox = ProgressBox.setup(context);
        }

        public String doInBackground(Void... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Request", objRequest.iRequest);
            return API.POST("ptm-comments.php", contentValues);
        }

        public void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                ArrayList<Comment> comments = new ArrayList<>();
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llComments);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Old rows are cleared first, so a reload after saving does not duplicate the
                // comments already shown.
                linearLayout.removeAllViews();
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jsonArray = json.getJSONArray("Comments");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        comments.add(new Comment(jsonArray.getJSONObject(i).getInt("Id"), jsonArray.getJSONObject(i).getString("Type"), jsonArray.getJSONObject(i).getString("User"), jsonArray.getJSONObject(i).getString("DateTime"), jsonArray.getJSONObject(i).getString("Comments")));
                    }
                    // An empty array sets the heading to zero and shows the empty-comments layout
                    // in place of rows.
                    if (comments.size() == 0) {
                        ((TextView) findViewById(R.id.tvHeading)).setText("0 Comments");
                        linearLayout.addView(layoutInflater.inflate(R.layout.home_ptm_comments_empty, null));
                    } else {
                        Collections.sort(comments);
                        ((TextView) findViewById(R.id.tvHeading)).setText(comments.size() + " Comment" + (comments.size() == 1 ? "" : "s"));
                        for (int i = 0; i < comments.size(); i++) {
                            LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(R.layout.home_ptm_comments_item, null);
                            linearLayout.addView(itemLayout);
                            // Type "A" rows get their own tint; other rows alternate two whites by
                            // position, even indexes being pure white.
                            if (comments.get(i).sType.equalsIgnoreCase("A")) {
                                itemLayout.setBackgroundColor(Color.parseColor("#ffffe6"));
                            } else {
                                itemLayout.setBackgroundColor(Color.parseColor(i % 2 == 0 ? "#ffffff" : "#fafafa"));
                            }
                            ((TextView) itemLayout.findViewById(R.id.tvUser)).setText(comments.get(i).sUser);
                            ((TextView) itemLayout.findViewById(R.id.tvComments)).setText(comments.get(i).sComments);
                            ((TextView) itemLayout.findViewById(R.id.tvDateTime)).setText(comments.get(i).sDateTime);
                        }
                    }
                } else {
                    Toast.makeText(this.context, json.getString("Message"), Toast.LENGTH_LONG).show();
                    // The screen closes because it cannot show the request's comments.
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(this.context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }
            // Reached on success and on a handled error, so the box is dismissed either way.
            if (this.progressBox != null && this.progressBox.isShowing()) {
                this.progressBox.dismiss();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            this.progressBox.show();
        }
    }

    /**
     * Posts the typed text for objRequest. On OK it clears the box and reloads the comments,
     * otherwise it shows the server's message or a generic error and keeps the text for another
     * try.
     */
    public class CommentSubmitter extends AsyncTask<String, Void, String> {
        public Context context;
        public ProgressBox progressBox;

        public CommentSubmitter(Context context) {
            this.context = context;
            this.progressBox = ProgressBox.setup(context);
        }

        public String doInBackground(String... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Request", objRequest.iRequest);
            // The text is sent as typed, untrimmed; the blank check in saveComments only trims a
            // copy.
            contentValues.put("Comments", params[0]);
            return API.POST("save-ptm-comments.php", contentValues);
        }

        public void onPostExecute(String result) {
            // bSaved is set to true only when the server reports OK.
            boolean bSaved;
            try {
                JSONObject json = new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(this.context, "Your Comments have been submitted successfully", Toast.LENGTH_LONG).show();
                    ((EditText) findViewById(R.id.etComments)).setText("");
                    bSaved = true;
                } else {
                    ((EditText) findViewById(R.id.etComments)).requestFocus();
                    Toast.makeText(this.context, json.getString("Message"), Toast.LENGTH_LONG).show();
                    bSaved = false;
                }
            } catch (JSONException e) {
                Toast.makeText(this.context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                bSaved = false;
            }
            if (this.progressBox != null && this.progressBox.isShowing()) {
                this.progressBox.dismiss();
            }
            // Reload the comment list after a successful save
            if (bSaved) {
                // A fresh loader is needed because an AsyncTask runs only once.
                new CommentLoader(HomePtmDetail.this).execute();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            this.progressBox.show();
        }
    }
}
