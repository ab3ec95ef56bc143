/*
 * Exercises paying a voucher and saving a picture. On a student's billing list, btnPay is offered
 * only on the unpaid voucher. It opens PayOnline, whose menu leads to PdfViewer and whose button
 * opens the payment web view; with no network PayOnline finishes at once with a toast. The picture
 * viewer queues a DownloadManager request only once storage permission is held and the file is not
 * already in the downloads folder. withText and withDescription walk a view tree depth-first
 * through the shared child helper.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Paying a voucher online, and the picture viewer's download to the phone. */
public class PayTest extends AppTestBase {

    /**
     * Only the unpaid voucher 2612012 shows btnPay; the paid 2611012 hides it.
     */
    @Test
    public void payOnlineOffersTheVoucherPdfAndBlinqAndNeedsInternet() {
        Student student = StudentTest.openChild(signIn(), "Ayesha Khan");
        RecyclerView rvBilling = find(student.getWindow().getDecorView(), R.id.rvBilling);
        // Both billing rows must be bound before row can find the vouchers.
        waitFor(() -> rvBilling.getChildCount() == 2);
        View btnPay = row(rvBilling, R.id.tvVoucherNo, "2612012").findViewById(R.id.btnPay);
        assertEquals(View.VISIBLE, btnPay.getVisibility());
        assertEquals(View.GONE, row(rvBilling, R.id.tvVoucherNo, "2611012").findViewById(R.id.btnPay).getVisibility());
        btnPay.performClick();
        PayOnline pay = next(student, PayOnline.class).get();
        assertFalse(pay.isFinishing());

        // The download item builds the download-fee.php URL from the voucher number and names the
        // file after it: 2612012 gives "Fee Voucher - 2612012.pdf".
        shadowOf(pay).clickMenuItem(R.id.iDownload);
        Intent iPdf = shadowOf(pay).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), iPdf.getComponent().getClassName());
        assertEquals(API.getServer() + "download-fee.php?FeeId=2612012", iPdf.getStringExtra("URL"));
        assertEquals("Fee Voucher - 2612012.pdf", iPdf.getStringExtra("FileName"));

        withText(pay.getWindow().getDecorView(), "Pay via Blinq").performClick();
        PayViaBlinq blinq = next(pay, PayViaBlinq.class).get();
        // The web view loads the server's pay page with the same voucher number as its query.
        assertEquals(API.getServer() + "pay-blinq.php?VoucherNo=2612012", shadowOf(blinq.wvPayment).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) student.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared only after the first PayOnline, so just the second meets the
        // offline check.
        shadowOf(cm).setActiveNetworkInfo(null);
        btnPay.performClick();
        PayOnline offline = next(student, PayOnline.class).get();
        // With no network, PayOnline finishes itself at once and explains why in a toast.
        assertTrue(offline.isFinishing());
        assertEquals("Internet is required to perform this action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void pictureViewerShowsThePictureAndDownloadsItOnce() throws Exception {
        Home home = signIn();
        String sPicture = server.base() + "files/sports-day.png";
        RecyclerView rvFacebook = find(home.getWindow().getDecorView(), R.id.rvFacebook);
        waitFor(() -> withDescription(rvFacebook, sPicture) != null);
        withDescription(rvFacebook, sPicture).performClick();
        PictureViewer viewer = next(home, PictureViewer.class).get();

        TouchImageView ivPicture = viewer.findViewById(R.id.ivPicture);
        // The loaded picture is shown through a TransitionDrawable, whose second layer is the
        // bitmap.
        waitFor(() -> ivPicture.getDrawable() instanceof TransitionDrawable);
        assertTrue(((TransitionDrawable) ivPicture.getDrawable()).getDrawable(1) instanceof BitmapDrawable);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without storage permission the first tap only requests it and queues no download.
        shadowOf(viewer).clickMenuItem(R.id.iDownload);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the tap queues one request for the picture's URL, and the toast names the
        // file from the URL's last segment.
        shadowOf(viewer).clickMenuItem(R.id.iDownload);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(sPicture), shadowOf(downloads.getRequest(0)).getUri());
        assertEquals("Downloading sports-day.png ...", ShadowToast.getTextOfLatestToast());

        File fDownloads = Common.getDownloadsDir();
        // mkdirs is tried only when the folder is missing, so either way the folder exists
        // afterwards.
        assertTrue(fDownloads.isDirectory() || fDownloads.mkdirs());
        // A file of the same name in the downloads folder makes the viewer refuse a second
        // download, so the request count stays at 1.
        assertTrue(new File(fDownloads, "sports-day.png").createNewFile());
        shadowOf(viewer).clickMenuItem(R.id.iDownload);
        assertEquals("This Picture is already Downloaded on Phone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }

    /**
     * Returns the first TextView, depth-first, whose whole text equals sText, or null. Unlike
     * findViewsWithText, this needs an exact, case-sensitive match.
     */
    public static View withText(View view, String sText) {
        if (view instanceof TextView && sText.equals(((TextView) view).getText().toString())) return view;
        return child(view, v -> withText(v, sText));
    }

    /**
     * String.valueOf turns a missing description into "null", so a view with no description never
     * matches a real URL.
     */
    public static View withDescription(View view, String sDescription) {
        if (sDescription.equals(String.valueOf(view.getContentDescription()))) return view;
        return child(view, v -> withDescription(v, sDescription));
    }

    /**
     * Applies search to each direct child in order and returns the first non-null result; a view
     * that is not a group yields null. The recursion comes from search calling back into withText
     * or withDescription.
     */
    private static View child(View view, java.util.function.Function<View, View> search) {
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = search.apply(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
