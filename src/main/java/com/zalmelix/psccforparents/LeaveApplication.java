/*
 * An activity for applying for leave for one or more children. onCreate tags crash reports, sets
 * up the toolbar, reads an optional preselected student id and starts LoadStudentsTask. That task
 * builds one checkbox per active student from the local students.json, storing each id in the
 * checkbox's content description. The date picker's callback stores the chosen range in
 * selectedDate. submit collects the checked ids, the dates and the details, validates them and
 * starts SaveLeaveTask. On success that task hands the server's "Leaves" array back to the caller
 * as the activity result.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApplication extends AppCompatActivity {
    /**
     * Stays null until a range is picked. While null, submit refuses to send, and when set it
     * preloads the picker with the earlier choice.
     */
    public SelectedDate selectedDate = null;
    /**
     * Taken from the "Student" extra, defaulting to 0. A checkbox whose Id equals it starts
     * checked.
     */
    public int studentId = 0;
    /**
     * Anchor view for the snackbars shown by SaveLeaveTask.
     */
    public LinearLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_application);

        // Crash reports are tagged with the account id, username and type from App so they can be
        // tied to the session.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); getSupportActionBar().setDisplayHomeAsUpEnabled(true); getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Being offline only shows a warning; the screen still loads, because the student list
        // comes from a local file.
        if(Common.isOffline(this)){
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
        }

        // Keeps the keyboard hidden on entry, even though the screen has a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        contentLayout = findViewById(R.id.llContents);

        // If reading the extra fails, studentId stays 0 and no student is preselected by id.
        try{
            Intent intent = getIntent();
            studentId = intent.getIntExtra("Student", 0);
        }
        catch(Exception ex){}

        // The submit button stays disabled until this task builds the list successfully.
        new LoadStudentsTask(this).execute();
    }

    /**
     * Reads the student list from local storage through Common.readFile; it makes no network
     * request.
     */
    public class LoadStudentsTask extends AsyncTask<String, Void, String> {
        public Context context;
        public final ProgressBox progressBox;

        public LoadStudentsTask(Context context){
            this.context = context;

            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // Prevents submitting before any checkboxes exist.
            Button btnSubmit = findViewById(R.id.btnSubmit); btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            // onPostExecute treats a null result as failure and closes the screen.
            return Common.readFile(context, "students.json");
        }

        @Override
        public void onPostExecute(String output) {
            try{
                if(output != null){
                    LinearLayout llStudents = findViewById(R.id.llStudents);
                    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Looks up the platform's holo-light checkbox drawable by name at runtime,
                    // then applies it to each checkbox.
                    int defaultHoloLightCheckbox = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

                    // Expects an array of objects, each with string "Id", "Name" and "Status". A
                    // missing key throws JSONException, which shows an error and leaves the
                    // screen.
                    JSONArray jaStudents = new JSONArray(output);
                    for(int i = 0; i < jaStudents.length(); i ++){
                        String Id = jaStudents.getJSONObject(i).getString("Id");
                        String Name = jaStudents.getJSONObject(i).getString("Name");
                        String Status = jaStudents.getJSONObject(i).getString("Status");
                        // Students whose Status is "Withdrawan" or "Graduated" (ignoring case) get
                        // no checkbox.
                        if(!Status.equalsIgnoreCase("Withdrawan") && !Status.equalsIgnoreCase("Graduated")){
                            LinearLayout llStudent = (LinearLayout) inflater.inflate(R.layout.global_student_checkbox, null);
                            llStudents.addView(llStudent);
                            // The Id is kept in the content description because submit reads it
                            // back from there.
                            CheckBox cbStudent = llStudent.findViewById(R.id.cbStudent); cbStudent.setContentDescription(Id); cbStudent.setText(Name); cbStudent.setButtonDrawable(defaultHoloLightCheckbox);
                            // A box starts checked when the array has exactly one entry or when
                            // its Id equals studentId; Id must be decimal text for
                            // Integer.valueOf. For example, with studentId 12 and entries "7" and
                            // "12", only the second is checked.
                            if((i == 0 && jaStudents.length() == 1) || studentId == Integer.valueOf(Id)){
                                cbStudent.setChecked(true);
                            }
                        }
                    }

                    // Reached only when the list was built, so submit is enabled only on this
                    // path.
                    Button btnSubmit = findViewById(R.id.btnSubmit); btnSubmit.setEnabled(true);
                }
                else{
                    Toast.makeText(context, "An ERROR occurred, please try again.", Toast.LENGTH_LONG).show();
                    // Leaves the screen when the student file could not be read.
                    onBackPressed();
                }
            }
            catch(JSONException ex){
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // Reached after either branch, so the progress box is dismissed even when the screen
            // is closing.
            progressBox.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes the activity without setting a result.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** You can create/customize/initialize the Options to pass using this **/
    public Pair<Boolean, SublimeOptions> createPickerOptions() {
        // Configures a date-only picker that allows a range. The selectable window starts 7 days
        // before now. Because the second add shifts the already moved calendar, the window ends 23
        // days after now (-7 + 30 = 23).
        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
        options.setCanPickDateRange(true);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        Date minDate = cal.getTime();

        cal.add(Calendar.DATE, 30);
        Date maxDate = cal.getTime();
        options.setDateRange(minDate.getTime(), maxDate.getTime());

        // Reopening the picker shows the range chosen before.
        if(selectedDate != null){
            options.setDateParams(selectedDate.getStartDate(), selectedDate.getEndDate());
        }

        // selectDateRange uses only the options half of this pair.
        return new Pair<>(true, options);
    }

    /**
     * Opens the picker as a dialog fragment with the options in its arguments under
     * "SUBLIME_OPTIONS"; the result arrives through dateCallback.
     */
    public void selectDateRange(View view) {
        SublimePickerFragment pickerFrag = new SublimePickerFragment();
        pickerFrag.setCallback(dateCallback);

        // Options
        Pair<Boolean, SublimeOptions> optionsPair = createPickerOptions();

        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
        pickerFrag.setArguments(bundle);

        pickerFrag.setStyle(SublimePickerFragment.STYLE_NO_TITLE, R.style.DatePickerDialog);
        pickerFrag.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    // Callback will be received when the user selects a date from the pop-up
    public SublimePickerFragment.Callback dateCallback = new SublimePickerFragment.Callback() {
        // Cancelling keeps the previous selectedDate and button label.
        @Override
        public void onCancelled() { }

        @Override
        public void onDateTimeRecurrenceSet(SelectedDate date, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            // A null date resets the button label. Otherwise the label shows the start and end
            // dates as yyyy-MM-dd, separated by a slash.
            selectedDate = date;
            if(selectedDate == null){
                Button btnDateRange = LeaveApplication.this.findViewById(R.id.btnDateRange); btnDateRange.setText("Select Date Range");
            }
            else{
                Button btnDateRange = LeaveApplication.this.findViewById(R.id.btnDateRange); btnDateRange.setText((new SimpleDateFormat("yyyy-MM-dd")).format(date.getStartDate().getTime()) + "   /   " + (new SimpleDateFormat("yyyy-MM-dd")).format(date.getEndDate().getTime()));
            }
        }
    };

    /**
     * Validates in order: at least one child, a date range, then non-empty details. The first
     * failure shows an amber snackbar and returns without sending.
     */
    public void submit(View view) {
        // Get Students
        String students = "";
        LinearLayout llStudents = LeaveApplication.this.findViewById(R.id.llStudents);
        // Checked ids are joined with commas in layout order; for example, boxes with ids 7 and 12
        // give "7,12". An empty string means nothing is checked.
        for(int s = 0; s < llStudents.getChildCount(); s++){
            LinearLayout llStudent = (LinearLayout)llStudents.getChildAt(s);
            if(((CheckBox) llStudent.findViewById(R.id.cbStudent)).isChecked()){
                if(students.equalsIgnoreCase("")){
                    students = ((CheckBox) llStudent.findViewById(R.id.cbStudent)).getContentDescription().toString();
                }
                else{
                    students += "," + ((CheckBox) llStudent.findViewById(R.id.cbStudent)).getContentDescription().toString();
                }
            }
        }
        if(students.equalsIgnoreCase("")){
            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please select a Child", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }


        // Validate Date Range
        if(selectedDate == null){
            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please select the Leave Date(s)", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // Dates are sent as yyyy-MM-dd, in ASCII digits, using the device's default time zone.
        String sFromDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(selectedDate.getStartDate().getTime());
        String sToDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(selectedDate.getEndDate().getTime());


        // Validate Details
        EditText etDetails = (EditText) findViewById(R.id.etDetails);
        // Trimming makes whitespace-only details count as empty.
        String sDetails = etDetails.getText().toString().trim();
        if(sDetails.equalsIgnoreCase("")){
            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please enter the Leave Details", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }


        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the offline snackbar or the progress box appears.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


        // Connectivity is checked only after validation; when offline, all inputs stay as entered.
        if(Common.isOffline(this)){
            Snackbar snackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
        }
        else{
            // The argument order matches params[0..3] in SaveLeaveTask.doInBackground: students,
            // from date, to date, details.
            new SaveLeaveTask(this).execute(students, sFromDate, sToDate, sDetails);
        }
    }

    /**
     * Posts the application and either returns the result to the caller or shows the server's
     * message.
     */
    public class SaveLeaveTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public SaveLeaveTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // Blocks a second submission while the request runs.
            Button btnSubmit = findViewById(R.id.btnSubmit); btnSubmit.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues data = new ContentValues();
            data.put("AccountId", App.sAccountId);
            data.put("Students", params[0]);
            data.put("FromDate", params[1]);
            data.put("ToDate", params[2]);
            data.put("Details", params[3]);

            // Returns the raw response text for onPostExecute to parse.
            return API.POST("save-leave.php", data);
        }

        @Override
        public void onPostExecute(String output) {
            try{
                JSONObject joStatus = new JSONObject(output);
                if(joStatus.getString("Status").equalsIgnoreCase("OK")){
                    Toast.makeText(getApplicationContext(), "Your Application has been Submitted successfully", Toast.LENGTH_LONG).show();
                    Intent returnIntent = new Intent();
                    // The updated "Leaves" array goes back as JSON text with RESULT_OK for the
                    // activity that started this one.
                    returnIntent.putExtra("Leaves", joStatus.getJSONArray("Leaves").toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                else{
                    Snackbar snackbar = Snackbar.make(contentLayout, joStatus.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    // After a rejection the button is re-enabled and the inputs are kept, so the
                    // user can correct them and retry.
                    Button btnSubmit = findViewById(R.id.btnSubmit); btnSubmit.setEnabled(true);
                }
            }
            catch(JSONException ex){
                Button btnSubmit = findViewById(R.id.btnSubmit); btnSubmit.setEnabled(true);
                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Runs after whichever branch handled the reply.
            progressBox.dismiss();
        }
    }
}
