/*
 * Tests the Student screen opened from a child's row on Home. It covers the exams page with
 * results and the date sheet and syllabus links that go through PdfViewer, and the billing page of
 * vouchers. It also checks how both pages cache their lists in files and refetch them. PdfViewer
 * saves the fetched file in the app's files folder and hands it to a viewer by content URI, or
 * shows an error toast and saves nothing. The helpers are public so other test classes can use
 * them, as PayTest does with openChild.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class StudentTest extends AppTestBase {

    /**
     * Of the three exam rows, the first term carries results, details and links. Its status colour
     * differs from the monthly test's, and the final term has no arrow to expand.
     */
    @Test
    public void examsShowResultsAndOpenTheDateSheetAndSyllabus() throws Exception {
        Student student = openChild(signIn(), "Ayesha Khan");
        RecyclerView rvExams = find(student.getWindow().getDecorView(), R.id.rvExams);
        waitFor(() -> rvExams.getChildCount() == 3);

        View vFirst = row(rvExams, R.id.tvTitle, "First Term Examination");
        assertEquals("2026-27", text(vFirst, R.id.tvSession));
        assertEquals("257", text(vFirst, R.id.tvMarksObtained));
        // The status colour is read from the row's ColorDrawable background.
        assertEquals(0xff00aa00, colour(vFirst.findViewById(R.id.llStatus)));
        assertEquals(0xffcc0000, colour(row(rvExams, R.id.tvTitle, "November Monthly Test").findViewById(R.id.llStatus)));
        assertEquals(View.GONE, row(rvExams, R.id.tvTitle, "Final Term Examination").findViewById(R.id.ivArrow).getVisibility());

        View vDetails = vFirst.findViewById(R.id.llDetails);
        // The arrow toggles llDetails: one tap shows it and a second tap hides it.
        vFirst.findViewById(R.id.ivArrow).performClick();
        assertEquals(View.VISIBLE, vDetails.getVisibility());
        ViewGroup llResult = vFirst.findViewById(R.id.llExamResult);
        assertEquals(3, llResult.getChildCount());
        assertEquals("Mathematics", text(llResult.getChildAt(1), R.id.tvSubject));
        assertEquals("B", text(llResult.getChildAt(1), R.id.tvGrade));
        vFirst.findViewById(R.id.ivArrow).performClick();
        assertEquals(View.GONE, vDetails.getVisibility());

        vFirst.findViewById(R.id.tvDateSheetTitle).performClick();
        Intent iDateSheet = shadowOf(student).getNextStartedActivity();
        assertEquals("Exam Date Sheet", iDateSheet.getStringExtra("Title"));
        // The URL and the file name both come from the exam id: ExamId 1 gives "Date Sheet -
        // 1.pdf".
        assertEquals(API.getServer() + "download-datesheet.php?ExamId=1", iDateSheet.getStringExtra("URL"));
        assertEquals("Date Sheet - 1.pdf", iDateSheet.getStringExtra("FileName"));

        PdfViewer pdf = Robolectric.buildActivity(PdfViewer.class, iDateSheet).setup().get();
        // PdfViewer finishes after saving the file and starting a viewer, so waiting on
        // isFinishing waits for the download.
        waitFor(pdf::isFinishing);
        File fPdf = new File(pdf.getFilesDir(), "Date Sheet - 1.pdf");
        // ISO-8859-1 maps each byte to one char, so the header check reads the raw bytes.
        assertTrue(new String(Files.readAllBytes(fPdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent iView = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iView.getAction());
        assertEquals("application/pdf", iView.getType());
        // The file is shared through a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content", iView.getData().getScheme());
        assertEquals(pdf.getPackageName() + ".provider", iView.getData().getAuthority());

        vFirst.findViewById(R.id.tvSyllabusTitle).performClick();
        Intent iSyllabus = shadowOf(student).getNextStartedActivity();
        assertEquals(server.base() + "files/syllabus-first-term.pdf", iSyllabus.getStringExtra("URL"));
        // Without FileName, the saved file takes the URL's last segment, as checked below.
        assertNull(iSyllabus.getStringExtra("FileName"));
        PdfViewer syllabus = Robolectric.buildActivity(PdfViewer.class, iSyllabus).setup().get();
        waitFor(syllabus::isFinishing);
        assertTrue(new File(syllabus.getFilesDir(), "syllabus-first-term.pdf").length() > 0);
    }

    /**
     * Removing Schedule after the list is shown makes the date sheet fetch fail, so PdfViewer
     * finishes with an error toast and leaves no file.
     */
    @Test
    public void pdfViewerSaysSoWhenTheFetchFails() throws Exception {
        Student student = openChild(signIn(), "Ayesha Khan");
        RecyclerView rvExams = find(student.getWindow().getDecorView(), R.id.rvExams);
        waitFor(() -> rvExams.getChildCount() == 3);
        server.data.getJSONArray("Exams").getJSONObject(0).remove("Schedule"); // now answered 404

        // The icon beside the date sheet title opens the same PdfViewer.
        row(rvExams, R.id.tvTitle, "First Term Examination").findViewById(R.id.ivDateSheetIcon).performClick();
        PdfViewer pdf = next(student, PdfViewer.class).get();
        waitFor(pdf::isFinishing);
        assertEquals("An ERROR occurred while downloading the file, please re-try", ShadowToast.getTextOfLatestToast());
        Intent iNext = shadowOf(pdf).getNextStartedActivity(); // App's own permission request, not a viewer
        // Any following intent must not be a viewer; no intent at all also passes.
        assertNotEquals(Intent.ACTION_VIEW, iNext == null ? null : iNext.getAction());
        assertFalse(new File(pdf.getFilesDir(), "Date Sheet - 1.pdf").exists());
    }

    @Test
    public void billingShowsVouchersAndOpensTheVoucherPdfOnceAllowed() {
        Student student = openChild(signIn(), "Ayesha Khan");
        RecyclerView rvBilling = find(student.getWindow().getDecorView(), R.id.rvBilling);
        waitFor(() -> rvBilling.getChildCount() == 2);

        View vUnpaid = row(rvBilling, R.id.tvVoucherNo, "2612012");
        assertEquals("Rs 9200", text(vUnpaid, R.id.tvAmount));
        assertEquals("2026-12-10", text(vUnpaid, R.id.tvDueDate));
        // The unpaid voucher shows its fine and concession and hides the paid date; the paid one
        // shows its date and hides the concession.
        assertEquals(View.VISIBLE, vUnpaid.findViewById(R.id.llFine).getVisibility());
        assertEquals("Rs 500", text(vUnpaid, R.id.tvFine));
        assertEquals("Sibling concession, 10% of tuition", text(vUnpaid, R.id.tvConcession));
        assertEquals(View.GONE, vUnpaid.findViewById(R.id.llPaidDate).getVisibility());
        View vPaid = row(rvBilling, R.id.tvVoucherNo, "2611012");
        assertEquals(View.VISIBLE, vPaid.findViewById(R.id.llPaidDate).getVisibility());
        assertEquals("2026-11-08", text(vPaid, R.id.tvPaidDate));
        assertEquals(View.GONE, vPaid.findViewById(R.id.llConcession).getVisibility());

        vUnpaid.findViewById(R.id.ivArrow).performClick();
        assertEquals(View.VISIBLE, vUnpaid.findViewById(R.id.llDetails).getVisibility());
        ViewGroup llFees = vUnpaid.findViewById(R.id.llVoucherDetails);
        // Three fee lines, with the late fee last at index 2.
        assertEquals(3, llFees.getChildCount());
        assertEquals("Late Fee", text(llFees.getChildAt(2), R.id.tvCategory));
        assertEquals("Rs 500", text(llFees.getChildAt(2), R.id.tvAmount));

        vUnpaid.findViewById(R.id.tvFile).performClick();
        // Without storage permission, the file link only requests it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(student).getLastRequestedPermission().requestedPermissions[0]);
        // Drains every started intent, each of which must be the permission request, so no
        // PdfViewer starts.
        for (Intent i; (i = shadowOf(student).getNextStartedActivity()) != null; )
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the icon beside the same link opens PdfViewer with the
        // voucher's download URL.
        vUnpaid.findViewById(R.id.ivFile).performClick();
        Intent iVoucher = shadowOf(student).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), iVoucher.getComponent().getClassName());
        assertEquals(API.getServer() + "download-fee.php?FeeId=2612012", iVoucher.getStringExtra("URL"));
        assertEquals("Fee Voucher - 2612012.pdf", iVoucher.getStringExtra("FileName"));
    }

    @Test
    public void pagesShowTheirCacheAndRefetchOnlyAfterTwoMinutes() {
        Home home = signIn();
        Student student = openChild(home, "Ayesha Khan");
        waitFor(() -> shown(student)); // no cache yet: the rows come from each page's one fetch
        Student again = openChild(home, "Ayesha Khan");
        waitFor(() -> shown(again)); // a fresh cache: the rows come from the files, with no fetch to follow
        // Two openings but one fetch each, because the second opening read the files.
        assertEquals(1, server.hits("exams.php"));
        assertEquals(1, server.hits("billing.php"));

        // The app compares its System.currentTimeMillis() with File.lastModified(): both are the
        // real clock here (app classes are not instrumented), so files aged by three minutes refetch.
        long lOld = System.currentTimeMillis() - 180000;
        File fExams = new File(home.getFilesDir(), "exams-12.json");
        File fBilling = new File(home.getFilesDir(), "billing-12.json");
        // Ageing both files by three minutes, past the two-minute limit, forces the next opening
        // to fetch.
        assertTrue(fExams.setLastModified(lOld));
        assertTrue(fBilling.setLastModified(lOld));
        Student stale = openChild(home, "Ayesha Khan");
        // A refetch rewrites each file, so a modified time more than a minute past lOld shows the
        // write happened.
        waitFor(() -> shown(stale) && fExams.lastModified() > lOld + 60000 && fBilling.lastModified() > lOld + 60000);
        assertEquals(2, server.hits("exams.php"));
        assertEquals(2, server.hits("billing.php"));

        // Stale caches that held none: the "none found" rows give way to the fetched ones.
        assertTrue(Common.writeFile(home, "exams-12.json", "[]") && fExams.setLastModified(lOld));
        assertTrue(Common.writeFile(home, "billing-12.json", "[]") && fBilling.setLastModified(lOld));
        Student emptied = openChild(home, "Ayesha Khan");
        waitFor(() -> shown(emptied) && server.hits("exams.php") == 3 && server.hits("billing.php") == 3);
        // The session text shows that the fetched rows replaced the empty-cache rows.
        assertEquals("2026-27", text(row(find(emptied.getWindow().getDecorView(), R.id.rvExams), R.id.tvTitle, "First Term Examination"), R.id.tvSession));
    }

    @Test
    public void unreadableCacheOrReplyShowsTheRedError() {
        Home home = signIn();
        // Both pages share one snackbar slot, so both caches are made unreadable.
        assertTrue(Common.writeFile(home, "exams-12.json", "[{\"Id\": 1, \"Title\""));
        // An object where a list is expected is unreadable too.
        assertTrue(Common.writeFile(home, "billing-12.json", "{}"));
        Student student = openChild(home, "Ayesha Khan");
        waitFor(() -> "An ERROR occurred, please re-try".equals(snackbarText(student)));
        assertEquals(0xffcc0000, snackbarColour(student));
        // A cache that fails to parse shows the error without any fetch.
        assertEquals(0, server.hits("exams.php") + server.hits("billing.php"));

        // With the server stopped, the other child's page gets no usable reply and must show the
        // same error and colour.
        server.stop();
        Student offline = openChild(home, "Bilal Khan");
        waitFor(() -> "An ERROR occurred, please re-try".equals(snackbarText(offline)));
        assertEquals(0xffcc0000, snackbarColour(offline));
    }

    /** Taps the child's row on Home's Children page and starts the Student it opens. */
    public static Student openChild(Home home, String sName) {
        // Waits for both child rows, clicks the one with the matching name, and returns the
        // Student it started.
        RecyclerView rvChilds = find(home.getWindow().getDecorView(), R.id.rvChilds);
        waitFor(() -> rvChilds.getChildCount() == 2);
        row(rvChilds, R.id.tvName, sName).performClick();
        return next(home, Student.class).get();
    }

    public static int colour(View v) {
        // The background must be a plain ColorDrawable; any other kind throws ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Both pages show their rows. */
    public static boolean shown(Student student) {
        View vDecor = student.getWindow().getDecorView();
        // Three exam rows and two billing rows make up the server's full data set here.
        return ((RecyclerView) find(vDecor, R.id.rvExams)).getChildCount() == 3
                && ((RecyclerView) find(vDecor, R.id.rvBilling)).getChildCount() == 2;
    }

    public static int snackbarColour(Student student) {
        // The colour is taken from the grandparent of the view that snackbar returns, which holds
        // the bar's background.
        return colour((View) snackbar(student.getWindow().getDecorView()).getParent().getParent());
    }
}
