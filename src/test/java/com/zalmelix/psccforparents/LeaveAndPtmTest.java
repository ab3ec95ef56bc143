/*
 * Robolectric tests for the leave form, the PTM request form and the PTM detail screen, each
 * opened from its Home page's button or from a row. A test signs in, brings up the page with the
 * private page helper, which finds the fragment by type rather than by pager tag, and starts the
 * form. It either expects refusal snackbars one after another through submit, or waits for the
 * form to finish and hands its result intent back to Home so the list gains the new entry. Dates
 * are built as days from today through calendar, day and format, so expected texts follow the same
 * clock the forms read. shownText and firstText read texts from activities or rows.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LeaveAndPtmTest extends AppTestBase {

    @Test
    public void leaveApplicationSavesAndJoinsTheLeavesList() throws Exception {
        Home home = signIn();
        HomeLeaves leaves = page(home, 2, HomeLeaves.class);
        // The adapter's item count is used because it changes before the rows are laid out.
        waitFor(() -> leaves.objAdapter.getItemCount() == 2);
        leaves.vRoot.findViewById(R.id.fabLeave).performClick();
        // peek leaves the intent queued so next() can still open the form, and the kept intent is
        // used later to return the form's result to Home.
        Intent request = shadowOf(home).peekNextStartedActivity();
        LeaveApplication form = next(home, LeaveApplication.class).get();
        LinearLayout llStudents = form.findViewById(R.id.llStudents);
        // The checkboxes appear only after the students load, one per listed child, and none
        // starts checked.
        waitFor(() -> llStudents.getChildCount() == 2);
        CheckBox cbAyesha = find(llStudents.getChildAt(0), R.id.cbStudent), cbBilal = find(llStudents.getChildAt(1), R.id.cbStudent);
        assertEquals("Ayesha Khan", cbAyesha.getText().toString());
        assertEquals("Bilal Khan", cbBilal.getText().toString());
        assertFalse(cbAyesha.isChecked() || cbBilal.isChecked());
        cbAyesha.setChecked(true);

        // The picker allows 7 days back .. 23 days ahead; an end before the start is swapped.
        form.findViewById(R.id.btnDateRange).performClick();
        // shown waits until the picker fragment tagged "SUBLIME_PICKER" is attached.
        View picker = shown(form, "SUBLIME_PICKER").getView();
        DatePicker dpFrom = picker.findViewById(R.id.dpFrom), dpTo = picker.findViewById(R.id.dpTo);
        // Both sides are compared as yyyy-MM-dd, so the time of day in the picker's limits does
        // not matter.
        assertEquals(day(-7), format(dpFrom.getMinDate()));
        assertEquals(day(23), format(dpTo.getMaxDate()));
        set(dpFrom, 3);
        set(dpTo, 1);
        picker.findViewById(R.id.btnOk).performClick();
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER") == null);
        // From is set three days ahead and To one day ahead, so the swapped range reads day(1),
        // three spaces, a slash, three spaces, then day(3).
        assertEquals(day(1) + "   /   " + day(3), shownText(form, R.id.btnDateRange));

        ((EditText) form.findViewById(R.id.etDetails)).setText("Visiting grandparents.");
        form.findViewById(R.id.btnSubmit).performClick();
        // The form finishes only after the save reply, so the toast and result code are checked
        // once it is finishing.
        waitFor(form::isFinishing);
        assertEquals("Your Application has been Submitted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The Leaves page puts the returned leave at the top.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Rows are found by adapter position through the layout manager, since after an insert the
        // child at index 0 need not be position 0.
        RecyclerView.LayoutManager rows = leaves.rvLeaves.getLayoutManager();
        waitFor(() -> leaves.objAdapter.getItemCount() == 3 && rows.findViewByPosition(0) != null
                && "Visiting grandparents.".equals(shownText(rows.findViewByPosition(0), R.id.tvDetails)));
        View top = rows.findViewByPosition(0);
        assertEquals("Ayesha Khan", shownText(top, R.id.tvStudent));
        assertEquals(day(1) + " / " + day(3), shownText(top, R.id.tvDate));

        ContentValues account = new ContentValues();
        account.put("AccountId", "101");
        // Reading the account's leaves back shows the new leave stored last, with id 1001 and the
        // swapped dates.
        JSONArray stored = new JSONObject(API.POST("leaves.php", account)).getJSONArray("Leaves");
        JSONObject leave = stored.getJSONObject(stored.length() - 1);
        assertEquals(1001, leave.getInt("Id"));
        assertEquals(day(1), leave.getString("FromDate"));
        assertEquals(day(3), leave.getString("ToDate"));
    }

    @Test
    public void leaveFormSkipsGraduatedChildAndRefusesInOrder() {
        Home home = signIn("03217654321", "secret2");
        page(home, 2, HomeLeaves.class).vRoot.findViewById(R.id.fabLeave).performClick();
        LeaveApplication form = next(home, LeaveApplication.class).get();
        LinearLayout llStudents = form.findViewById(R.id.llStudents);
        // Submit is enabled only once the form has loaded, which is when its student list can be
        // read.
        waitFor(() -> form.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(1, llStudents.getChildCount());
        CheckBox cbHamza = llStudents.getChildAt(0).findViewById(R.id.cbStudent);
        assertEquals("Hamza Malik", cbHamza.getText().toString());
        // Hamza is the only child listed but is not pre-checked: LeaveApplication.java:133 counts the
        // Graduated child in jaStudents.length() (reported); the refusals below hold either way.
        cbHamza.setChecked(false);

        // Refusals come in a fixed order: child first, then dates, then details, so each step
        // fills the field the previous refusal named.
        submit(form, "Please select a Child");
        cbHamza.setChecked(true);
        submit(form, "Please select the Leave Date(s)");
        // The date callback is called directly with a one-day range two days ahead, which skips
        // the picker's views.
        form.dateCallback.onDateTimeRecurrenceSet(new SelectedDate(calendar(2), calendar(2)), 0, 0, null, null);
        ((EditText) form.findViewById(R.id.etDetails)).setText("   ");
        // Details made only of spaces count as empty.
        submit(form, "Please enter the Leave Details");
        // No refusal reached the server: the save script has no hits.
        assertEquals(0, server.hits("save-leave.php"));
    }

    @Test
    public void requestPtmSavesAndJoinsTheEmptyPtmList() throws Exception {
        Home home = signIn("03217654321", "secret2");
        HomePtm ptm = page(home, 3, HomePtm.class);
        waitFor(() -> ptm.rvRequests.getChildCount() == 1);
        // With an id of 0 shownText reads the row's first TextView; the "no requests" entry is a
        // request with id 0.
        assertEquals("No PTM Requests found", shownText(ptm.rvRequests.getChildAt(0), 0));
        assertEquals(0, ptm.alRequests.get(0).iRequest);
        ptm.vRoot.findViewById(R.id.fabPtm).performClick();
        Intent request = shadowOf(home).peekNextStartedActivity();
        RequestPtm form = next(home, RequestPtm.class).get();
        waitFor(() -> form.findViewById(R.id.btnSubmit).isEnabled());
        Spinner spnrStudent = form.findViewById(R.id.spnrStudent);
        // The spinner's first item is the "Select Child" prompt, so one listed child gives a count
        // of 2.
        assertEquals(2, spnrStudent.getAdapter().getCount());
        assertEquals("Select Child", spnrStudent.getAdapter().getItem(0).toString());
        assertEquals("Hamza Malik", spnrStudent.getAdapter().getItem(1).toString());
        // The date button starts at tomorrow, which is also the date dialog's earliest day.
        assertEquals(day(1), shownText(form, R.id.btnDate));

        submit(form, "Please select a Child");
        spnrStudent.setSelection(1);
        submit(form, "Please enter the Request Details");
        assertEquals(0, server.hits("save-ptm-request.php"));

        form.findViewById(R.id.btnDate).performClick();
        // The dialog fragment is tagged "Date", and its picker's minimum is tomorrow.
        DatePickerDialog dateDialog = (DatePickerDialog) ((DialogFragment) shown(form, "Date")).getDialog();
        assertEquals(day(1), format(dateDialog.getDatePicker().getMinDate()));
        set(dateDialog.getDatePicker(), 5);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> day(5).equals(shownText(form, R.id.btnDate)));
        form.findViewById(R.id.btnTime).performClick();
        TimePickerDialog timeDialog = (TimePickerDialog) ((DialogFragment) shown(form, "Time")).getDialog();
        // 14:05 shows as "14:05" on the button and is stored with ":00" seconds after the date.
        timeDialog.updateTime(14, 5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "14:05".equals(shownText(form, R.id.btnTime)));

        ((EditText) form.findViewById(R.id.etDetails)).setText("Maths homework.");
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONArray stored = server.data.getJSONArray("PtmRequests");
        assertEquals(day(5) + " 14:05:00", stored.getJSONObject(stored.length() - 1).getString("DateTime"));

        // The returned request replaces the "no requests" row.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The placeholder row has no tvStudent view, so a non-null tvStudent shows the new request
        // replaced it.
        waitFor(() -> ptm.rvRequests.getChildCount() == 1 && ptm.rvRequests.getChildAt(0).findViewById(R.id.tvStudent) != null);
        View row = ptm.rvRequests.getChildAt(0);
        assertEquals("Hamza Malik", shownText(row, R.id.tvStudent));
        assertEquals(day(5) + " 14:05:00", shownText(row, R.id.tvDateTime));
        assertEquals("Maths homework.", shownText(row, R.id.tvDetails));
    }

    @Test
    public void ptmDetailShowsCommentsAndSavesOne() {
        Home home = signIn();
        HomePtm ptm = page(home, 3, HomePtm.class);
        RecyclerView.LayoutManager rows = ptm.rvRequests.getLayoutManager();
        waitFor(() -> ptm.objAdapter.getItemCount() == 2 && rows.findViewByPosition(1) != null);

        // Request 2 (newest, first) has no comments.
        rows.findViewByPosition(0).findViewById(R.id.tvStatus).performClick();
        HomePtmDetail empty = next(home, HomePtmDetail.class).get();
        // The heading counts the comments loaded for the request, and with none the list holds a
        // single placeholder text.
        waitFor(() -> "0 Comments".equals(shownText(empty, R.id.tvHeading)));
        LinearLayout llEmpty = empty.findViewById(R.id.llComments);
        assertEquals(1, llEmpty.getChildCount());
        assertEquals("No comments yet", shownText(llEmpty.getChildAt(0), 0));

        rows.findViewByPosition(1).findViewById(R.id.tvDetails).performClick();
        HomePtmDetail detail = next(home, HomePtmDetail.class).get();
        assertEquals("Ayesha Khan", shownText(detail, R.id.tvStudent));
        assertEquals("Grade 5 (A)", shownText(detail, R.id.tvClass));
        assertEquals("Status: Approved", shownText(detail, R.id.tvStatus));
        assertEquals("2026-11-25 10:00:00", shownText(detail, R.id.tvDateTime));
        waitFor(() -> "2 Comments".equals(shownText(detail, R.id.tvHeading)));
        LinearLayout llComments = detail.findViewById(R.id.llComments);
        assertEquals("Ms. Farah Ahmed", shownText(llComments.getChildAt(0), R.id.tvUser));
        // The first comment's row is drawn on the pale yellow 0xffffffe6 background.
        assertEquals(0xffffffe6, ((ColorDrawable) llComments.getChildAt(0).getBackground()).getColor());
        assertEquals("Imran Khan", shownText(llComments.getChildAt(1), R.id.tvUser));

        EditText etComments = detail.findViewById(R.id.etComments);
        // The send button is taken as the second child of the comment box's parent, since it is
        // looked up by position.
        View btnSend = ((ViewGroup) etComments.getParent()).getChildAt(1);
        etComments.setText("  ");
        btnSend.performClick();
        assertEquals("Please enter your Comments", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.hits("save-ptm-comments.php"));

        etComments.setText("Thank you, see you then.");
        btnSend.performClick();
        waitFor(() -> "3 Comments".equals(shownText(detail, R.id.tvHeading)));
        assertEquals("Your Comments have been submitted successfully", ShadowToast.getTextOfLatestToast());
        // After a save the box is cleared and the new comment is listed first, raising the count
        // to 3.
        assertEquals("", etComments.getText().toString());
        assertEquals("Thank you, see you then.", shownText(llComments.getChildAt(0), R.id.tvComments));
    }

    /** Shows the Home page at this position (as tapping its tab does) and returns its fragment. */
    private static <T extends Fragment> T page(Home home, int iPage, Class<T> type) {
        home.vpPages.setCurrentItem(iPage);
        // The first fragment of the type wins, so this relies on Home holding one fragment of each
        // page class.
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(home.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Presses Submit, once no other snackbar shows or waits, and expects this refusal in a snackbar. */
    private static void submit(Activity form, String sRefusal) {
        // Waiting first keeps an earlier refusal's snackbar from matching the check for this one.
        waitForNoSnackbar();
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> sRefusal.equals(snackbarText(form)));
        // A refused form stays open.
        assertFalse(form.isFinishing());
    }

    /** The fragment shown under this tag, once it is there. */
    private static Fragment shown(FragmentActivity form, String sTag) {
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag(sTag) != null);
        return form.getSupportFragmentManager().findFragmentByTag(sTag);
    }

    /** Sets the picker to the day this many days from today, as a user would. */
    private static void set(DatePicker dp, int iDays) {
        Calendar cal = calendar(iDays);
        // updateDate takes a month counted from zero, matching Calendar.MONTH.
        dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar calendar(int iDays) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over months and years, so -7 on the 3rd of a month lands in the
        // previous month.
        cal.add(Calendar.DATE, iDays);
        return cal;
    }

    /** yyyy-MM-dd of the day this many days from today. */
    private static String day(int iDays) {
        return format(calendar(iDays).getTimeInMillis());
    }

    private static String format(long lMillis) {
        // The format uses the default time zone, as the date texts in the forms are expected to.
        return new SimpleDateFormat("yyyy-MM-dd").format(lMillis);
    }

    private static String shownText(Activity activity, int iId) {
        // Searching the whole decor view also reaches views outside the content layout.
        return shownText(activity.getWindow().getDecorView(), iId);
    }

    /** The text of the view with this id inside the row (0: the row's first TextView). */
    private static String shownText(View row, int iId) {
        // The result is null when no TextView is found, so a missing view fails the equality check
        // instead of throwing.
        TextView tv = iId == 0 ? firstText(row) : find(row, iId);
        return tv == null ? null : tv.getText().toString();
    }

    private static TextView firstText(View view) {
        // This descends only through first children, so a first child that is neither a TextView
        // nor a ViewGroup throws ClassCastException.
        return view instanceof TextView ? (TextView) view : firstText(((ViewGroup) view).getChildAt(0));
    }
}
