/*
 * Builds a request form with four inputs: a child spinner filled from the locally stored
 * students.json, a date and a time chosen through picker dialog fragments, and a details field.
 * Submit validates the inputs and posts them to save-ptm-request.php. The chosen date and time
 * live in the static fields selectedDate and selectedTime; the activity seeds them, and the picker
 * fragments read them through their arguments and overwrite them, updating the button labels too.
 * LoadStudentsTask runs from onCreate and keeps Submit disabled until the spinner is filled.
 * SaveRequestTask disables Submit while posting and, on an "OK" status, returns the server's
 * Request object as a JSON string in the result intent and finishes.
 */
package com.zalmelix.psccforparents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.psccforparents.classes.KeyValue;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPtm extends AppCompatActivity {

    /**
     * Replaced with tomorrow's date in onCreate before any picker can open, in the yyyy-MM-dd form
     * the date fragment parses.
     */
    public static String selectedDate = "0000-00-00";
    /**
     * Static and not reset in onCreate, so a later opening of this screen in the same process
     * starts from the last chosen time rather than "09:00".
     */
    public static String selectedTime = "09:00";

    /**
     * A value of 0 means no child is preselected; it is filled from the "Student" extra.
     */
    public int studentId = 0;
    public LinearLayout contentsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_ptm);

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Being offline only warns here; loading continues because the children come from a local
        // file.
        if (Common.isOffline(RequestPtm.this)) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first",
                    Toast.LENGTH_LONG).show();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        contentsLayout = findViewById(R.id.llContents);

        //default to tomorrow's Date
        Calendar calendar = Calendar.getInstance();
        // Tomorrow is used because the date picker's minimum date is also tomorrow. Calendar
        // months are 0-based, hence the +1 below: month index 2 becomes "03".
        calendar.add(Calendar.DATE, 1);
        String tomorrowDate = calendar.get(Calendar.YEAR) + "-" +
                String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1) + "-" +
                String.format(Locale.US, "%02d", calendar.get(Calendar.DATE));

        selectedDate = tomorrowDate;

        ((Button) findViewById(R.id.btnDate)).setText(selectedDate);
        ((Button) findViewById(R.id.btnTime)).setText(selectedTime);

        try {
            // getIntExtra yields 0 when the extra is absent, which leaves no preselection.
            studentId = getIntent().getIntExtra("Student", 0);
        } catch (Exception e) { }

        // Submit stays disabled until this task fills the spinner successfully.
        new LoadStudentsTask(RequestPtm.this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem mi) {

        int id = mi.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Select Date for PTM Request
     */
    public void selectDate(View v) {

        // The current selection is passed as the "Date" argument so the dialog opens on it, and
        // the "Date" tag used in show is what onDateSet checks.
        DatePickerFragment datePicker = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putString("Date", selectedDate);
        datePicker.setArguments(args);

        datePicker.show(getSupportFragmentManager(), "Date");
    }

    public void selectDateRange(View v) {
    }

    /**
     * Select Time for PTM Request
     */
    public void selectTime(View v) {

        // The current time goes in as "HH:mm", and the "Time" tag used in show is what onTimeSet
        // checks.
        TimePickerFragment timePicker = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putString("Time", selectedTime);
        timePicker.setArguments(args);

        timePicker.show(getSupportFragmentManager(), "Time");
    }

    /**
     * Submit Request
     */
    public void submit(View v) {

        // The key of the chosen KeyValue; the placeholder entry has key "0", which the check below
        // rejects.
        String sStudent = ((KeyValue) ((Spinner) findViewById(R.id.spnrStudent))
                .getSelectedItem()).getKey();

        if (sStudent.equalsIgnoreCase("") || sStudent.equalsIgnoreCase("0")) {

            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents),
                    "Please select a Child", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Seconds are always ":00", giving yyyy-MM-dd HH:mm:ss; for example, a selectedTime of
        // "14:05" yields a time part of "14:05:00".
        String sDateTime = selectedDate + " " + selectedTime + ":00";
        String sDetails = ((EditText) findViewById(R.id.etDetails))
                .getText().toString().trim();

        if (sDetails.equalsIgnoreCase("")) {

            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents),
                    "Please enter the Request Details", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            
            return;
        }
        
        // The keyboard is hidden before the offline check, so the offline Snackbar is not covered.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

        if (Common.isOffline(RequestPtm.this)) {

            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents),
                    "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // The argument order must match doInBackground's params[0..2]: student, date-time,
        // details.
        new SaveRequestTask(RequestPtm.this).execute(sStudent, sDateTime, sDetails);
    }

    /**
     * Fragments
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int yy;
            int mm;
            int dd;

            String sDate = Objects.requireNonNull(getArguments())
                    .getString("Date");
            // Expects exactly three numeric parts separated by dashes; any other form throws while
            // the dialog is being built.
            String[] parts = sDate.split("-");
            yy = Integer.valueOf(parts[0]);
            // DatePickerDialog takes 0-based months, so "03" becomes 2.
            mm = Integer.valueOf(parts[1]) - 1;
            dd = Integer.valueOf(parts[2]);

            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.DatePickerDialog,
                    this, yy, mm, dd);

            Calendar minCalendar = Calendar.getInstance();
            Calendar maxCalendar = Calendar.getInstance();

            // The selectable range runs from tomorrow to 30 days ahead, both measured from the
            // moment the dialog is created.
            minCalendar.add(Calendar.DATE, 1);
            maxCalendar.add(Calendar.DATE, 30);

            datePicker.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
            datePicker.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

            return datePicker;
        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {

            // Acts only when the fragment was shown under the "Date" tag, as selectDate does.
            if (Objects.requireNonNull(getTag()).equalsIgnoreCase("Date")) {

                // The month is shifted back to 1-based and both fields are zero-padded: mm=0, dd=5
                // gives "-01-05".
                selectedDate = yy + "-" + String.format(Locale.US, "%02d", (mm+1)) +
                        "-" + String.format(Locale.US, "%02d", dd);

                ((Button) Objects.requireNonNull(getActivity()).findViewById(R.id.btnDate))
                        .setText(selectedDate);
            }
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String[] parts = Objects.requireNonNull(getArguments()).getString("Time")
                    .split(":");

            // Parses the stored "HH:mm" into a 24-hour hour; the false below only selects the
            // 12-hour display, while onTimeSet still receives 0–23.
            int hour = Integer.valueOf(parts[0]);
            int min = Integer.valueOf(parts[1]);

            return new TimePickerDialog(getActivity(), R.style.TimePickerDialog,
                    this, hour, min, false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hh, int mm) {

            if (Objects.requireNonNull(getTag()).equalsIgnoreCase("Time")) {

                // Zero-padded 24-hour form: hh=14, mm=5 gives "14:05", which selectTime later
                // feeds back into the dialog.
                selectedTime = String.format(Locale.US, "%02d", hh) + ":" +
                        String.format(Locale.US, "%02d", mm);

                ((Button) Objects.requireNonNull(getActivity()).findViewById(R.id.btnTime))
                        .setText(selectedTime);
            }
        }
    }

    public class SaveRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Created in the constructor so the same box is shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        public final ProgressBox progressBox;

        public SaveRequestTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... params) {

            // The account id from App is sent along with the three values passed to execute.
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);
            postData.put("Student", params[0]);
            postData.put("DateTime", params[1]);
            postData.put("Details", params[2]);

            // The raw response string goes to onPostExecute, which parses it as a JSON object.
            return API.POST("save-ptm-request.php", postData);
        }

        @Override
        public void onPostExecute(String result) {

            try {
                JSONObject jParser = new JSONObject(result);

                // A missing "Status" key or a non-JSON response lands in the JSONException branch
                // below.
                if (jParser.getString("Status").equalsIgnoreCase("OK")) {

                    Toast.makeText(getApplicationContext(),
                            "Your Request has been Submitted successfully", Toast.LENGTH_LONG)
                            .show();

                    Intent intent = new Intent();
                    intent.putExtra("Request", jParser.getJSONObject("Request").toString());
                    // The caller receives the saved request as a JSON string under "Request".
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    // Shows the server's "Message" and re-enables Submit so the user can correct
                    // the input and retry.
                    Snackbar snackbar = Snackbar.make(contentsLayout,
                            jParser.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    ((Button) findViewById(R.id.btnSubmit)).setEnabled(true);
                }
            } catch (JSONException ignored) {

                ((Button) findViewById(R.id.btnSubmit)).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentsLayout,
                        "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Reached after both the success and the error paths, including after finish.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Disabling Submit for the duration of the request blocks duplicate submissions.
            progressBox.show();
            ((Button) findViewById(R.id.btnSubmit)).setEnabled(false);
        }
    }

    public class LoadStudentsTask extends AsyncTask<String, Void, String> {

        public Context context;
        public final ProgressBox progressBox;

        public LoadStudentsTask(Context context) {
            this.context = context;
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... params) {

            // A null result from readFile is handled in onPostExecute by leaving the screen.
            return Common.readFile(context, "students.json");
        }

        @Override
        public void onPostExecute(String result) {

            try {

                if (result != null) {

                    ArrayAdapter<KeyValue> adapter = new ArrayAdapter<>(RequestPtm.this,
                            R.layout.spinner);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    // The placeholder sits at position 0 with key "0", which submit refuses as "no
                    // child selected".
                    adapter.add(new KeyValue("0", "Select Child"));

                    JSONArray jParser = new JSONArray(result);

                    for (int i = 0; i < jParser.length(); i++) {

                        String sStudentId = jParser.getJSONObject(i).getString("Id");
                        String sStudentName = jParser.getJSONObject(i).getString("Name");
                        String sStudentStatus = jParser.getJSONObject(i).getString("Status");

                        // Children whose status is "Withdrawan" or "Graduated", compared
                        // case-insensitively, are left out of the list.
                        if ((!sStudentStatus.equalsIgnoreCase("Withdrawan")) &&
                                (!sStudentStatus.equalsIgnoreCase("Graduated"))) {
                            adapter.add(new KeyValue(sStudentId, sStudentName));
                        }
                    }

                    ((Spinner) findViewById(R.id.spnrStudent)).setAdapter(adapter);

                    // Preselects the first entry whose numeric key equals studentId; the
                    // placeholder key "0" can never match, because studentId must be above 0.
                    if (studentId > 0) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (Integer.valueOf(adapter.getItem(i).getKey()) == studentId) {
                                ((Spinner) findViewById(R.id.spnrStudent)).setSelection(i);
                                break;
                            }
                        }
                    }
                    
                    // Submit is enabled only on this success path; the failure paths leave the
                    // screen instead.
                    findViewById(R.id.btnSubmit).setEnabled(true);
                } else {
                    Toast.makeText(context, "An ERROR occurred, please try again.",
                            Toast.LENGTH_LONG).show();
                    // Without a students file there is nothing to choose from, so the screen is
                    // closed.
                    onBackPressed();
                }
            } catch (JSONException ignored) {

                Toast.makeText(context, "An ERROR occurred, please re-try",
                        Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // Runs even after onBackPressed, so the box does not outlive the screen.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBox.show();
            // Keeps Submit unusable until the spinner has been filled.
            findViewById(R.id.btnSubmit).setEnabled(false);
        }
    }
}
