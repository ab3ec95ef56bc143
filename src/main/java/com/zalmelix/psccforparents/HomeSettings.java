/*
 * A settings screen where the signed-in user changes their password. Tapping Save checks the
 * current, new and confirm fields in that order, hides the keyboard and checks connectivity. It
 * then starts UpdatePasswordTask, which posts the account id, username, old and new password to
 * the server and reacts to the JSON reply. The inflated root view is shared with the task so it
 * can find the form's views after the request. The Save button is disabled during the request and
 * re-enabled in each of the three reply branches.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {
    /**
     * Holds the inflated layout so the click listener and UpdatePasswordTask can look up views
     * after onCreateView has returned.
     */
    public View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_settings, container, false);

        Button btnSave = vRoot.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout tilCurrentPassword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);

                TextInputLayout tilNewPassword = vRoot.findViewById(R.id.tilNewPassword);
                EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);

                TextInputLayout tilConfirmPassword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);

                // Trimming means surrounding spaces neither count toward the 5-character minimum
                // nor get sent; for example "  abcd " becomes "abcd" (4 characters) and is
                // rejected.
                String current_password = etCurrentPassword.getText().toString().trim();
                String new_password = etNewPassword.getText().toString().trim();
                String confirm_password = etConfirmPassword.getText().toString().trim();

                // Checks stop at the first failing field, which gets an error and focus. A passing
                // field has its error cleared so a message from an earlier attempt does not
                // linger.
                if(current_password.length() < 5){
                    tilCurrentPassword.setErrorEnabled(true); tilCurrentPassword.setError("Please provide a valid Current Password"); etCurrentPassword.requestFocus();
                    return;
                }
                else{
                    tilCurrentPassword.setErrorEnabled(false); tilCurrentPassword.setError("");
                }

                if(new_password.length() < 5){
                    tilNewPassword.setErrorEnabled(true); tilNewPassword.setError("Invalid New Password, please enter a valid Password"); etNewPassword.requestFocus();
                    return;
                }
                else{
                    tilNewPassword.setErrorEnabled(false); tilNewPassword.setError("");
                }

                // This comparison ignores case, so "Secret1" and "secret1" count as the same. Both
                // new-password fields are then emptied so the user must retype them.
                if(new_password.equalsIgnoreCase(current_password)){
                    tilNewPassword.setErrorEnabled(true); tilNewPassword.setError("The Current and New Passwords cannot be same"); etNewPassword.setText(""); etConfirmPassword.setText(""); etNewPassword.requestFocus();
                    return;
                }
                else{
                    tilNewPassword.setErrorEnabled(false); tilNewPassword.setError("");
                }
                // The confirmation must be at least 5 characters and match the new password
                // exactly, case included.
                if(confirm_password.length() < 5 || (!new_password.equals(confirm_password))){
                    tilConfirmPassword.setErrorEnabled(true); tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm"); etConfirmPassword.requestFocus();
                    return;
                }
                else{
                    tilConfirmPassword.setErrorEnabled(false); tilConfirmPassword.setError("");
                }

                // The keyboard is hidden before either the offline snackbar or the progress box
                // appears.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


                // When offline, nothing is sent and the typed values stay in the fields.
                if(Common.isOffline(getContext())){
                    Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
                else{
                    // Order matters: doInBackground reads params[0] as the old password and
                    // params[1] as the new one.
                    new UpdatePasswordTask(getContext()).execute(current_password, new_password);
                }
            }
        });

        return vRoot;
    }

    /**
     * An inner class, so it reaches the fragment's vRoot. onPreExecute and onPostExecute run on
     * the UI thread, and doInBackground runs on a worker thread.
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public UpdatePasswordTask(Context context) {
            // The progress box is created here, shown in onPreExecute and dismissed at the end of
            // onPostExecute.
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // Disabling Save stops a second tap from starting another request while this one runs.
            Button btnSave = vRoot.findViewById(R.id.btnSave); btnSave.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues data = new ContentValues();
            // The account id and username come from App's static fields, not from the form.
            data.put("AccountId", App.sAccountId);
            data.put("Username", App.sUsername);
            data.put("OldPassword", params[0]);
            data.put("NewPassword", params[1]);

            // Returns the raw response text, which onPostExecute parses as JSON.
            return API.POST("update-password.php", data);
        }

        @Override
        public void onPostExecute(String output) {
            try{
                // The reply must be a JSON object with a "Status" key. A non-JSON body or a
                // missing key throws JSONException and goes to the catch block.
                JSONObject joStatus = new JSONObject(output);
                // Any Status other than "OK" (ignoring case) is treated as a rejection, and the
                // server's "Message" is shown.
                if(joStatus.getString("Status").equalsIgnoreCase("OK")){
                    Toast.makeText(vRoot.getContext(), "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();

                    // On success all three fields are emptied so no password text stays on screen.
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword); etCurrentPassword.setText("");
                    EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword); etNewPassword.setText("");
                    EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword); etConfirmPassword.setText("");

                    Button btnSave = vRoot.findViewById(R.id.btnSave); btnSave.setEnabled(true);
                }
                else{
                    Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), joStatus.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                    Button btnSave = vRoot.findViewById(R.id.btnSave); btnSave.setEnabled(true);
                    // After a rejection, focus returns to the current-password field for re-entry.
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword); etCurrentPassword.requestFocus();
                }
            }
            catch(JSONException ex){
                Button btnSave = vRoot.findViewById(R.id.btnSave); btnSave.setEnabled(true);

                Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Runs after whichever branch handled the reply.
            progressBox.dismiss();
        }
    }
}
