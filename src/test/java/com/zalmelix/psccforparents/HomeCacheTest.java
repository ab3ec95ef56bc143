package com.zalmelix.psccforparents;

import static com.zalmelix.psccforparents.HomePagesTest.fragment;
import static com.zalmelix.psccforparents.HomePagesTest.onlyText;
import static com.zalmelix.psccforparents.HomePagesTest.page;
import static com.zalmelix.psccforparents.HomePagesTest.row;
import static com.zalmelix.psccforparents.HomePagesTest.swipe;
import static com.zalmelix.psccforparents.HomePagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The Home pages' JSON caches: the two-minute rule and the red error. The app's own
 * System.currentTimeMillis() is the real clock here (Robolectric fakes only SystemClock), the
 * same clock File.lastModified() uses, so a cache is made stale by setting its file's time back.
 */
@Config(qualifiers = "h2000dp")
public class HomeCacheTest extends AppTestBase {

    static final String ERROR = "An ERROR occurred, please re-try";

    @Test
    public void pagesOpenedAgainWithinTwoMinutesShowTheirCacheElseRefetch() throws Exception {
        Home home = signIn();
        HomeLeaves leaves = page(home, 2);
        HomePtm ptm = fragment(home, 3);
        waitFor(() -> leaves.rvLeaves.getChildCount() == 2 && ptm.rvRequests.getChildCount() == 2);

        Home again = reopen(2);
        HomeFacebook facebook = fragment(again, 1);
        HomeLeaves leaves2 = fragment(again, 2);
        HomePtm ptm2 = fragment(again, 3);
        waitFor(() -> row(facebook.rvFacebook, R.id.tvTitle, "Winter Vacation") != null
                && leaves2.rvLeaves.getChildCount() == 2 && ptm2.rvRequests.getChildCount() == 2);
        assertEquals(1, server.hits("facebook.php"));
        assertEquals(1, server.hits("leaves.php"));
        assertEquals(1, server.hits("ptm-requests.php"));

        // Older than two minutes: the cache is shown, then the server's list replaces it.
        for (String sName : new String[]{"facebook.json", "leaves.json", "ptm.json"}) {
            assertTrue(new File(home.getFilesDir(), sName).setLastModified(System.currentTimeMillis() - 3 * 60000));
        }
        server.data.getJSONArray("Leaves").getJSONObject(1).put("Status", "Approved");
        HomeLeaves leaves3 = fragment(reopen(2), 2);
        waitFor(() -> server.hits("facebook.php") == 2 && server.hits("ptm-requests.php") == 2
                && text(leaves3.rvLeaves.getChildAt(0), R.id.tvStatus).equals("Status: Approved"));
        assertEquals(2, server.hits("leaves.php"));
        assertEquals(2, leaves3.rvLeaves.getChildCount());
    }

    @Test
    public void unreadableReplyOrCacheShowsTheRedError() throws Exception {
        Home home = signIn();
        HomeFacebook facebook = fragment(home, 1);
        waitFor(() -> row(facebook.rvFacebook, R.id.tvTitle, "Winter Vacation") != null);

        // No reply to read (the server is gone) when Leaves and PTM fetch their first list.
        server.stop();
        HomeLeaves leaves = page(home, 2);
        HomePtm ptm = fragment(home, 3);
        waitFor(() -> showsError(leaves.objSnackbar) && showsError(ptm.objSnackbar)
                && ERROR.equals(snackbarText(home)));
        assertEquals(Color.parseColor("#cc0000"), ((ColorDrawable) leaves.objSnackbar.getView().getBackground()).getColor());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());

        // A swipe refresh that fails stops its spinner as well.
        swipe(facebook.srLayout);
        swipe(leaves.srLayout);
        swipe(ptm.srLayout);
        waitFor(() -> !facebook.srLayout.isRefreshing() && !leaves.srLayout.isRefreshing() && !ptm.srLayout.isRefreshing());

        // Unreadable cache files: the same error, and the lists show their "no entries" rows.
        for (String sName : new String[]{"facebook.json", "leaves.json", "ptm.json"}) {
            assertTrue(Common.writeFile(home, sName, "{"));
        }
        Home again = reopen(2);
        HomeLeaves leaves2 = fragment(again, 2);
        HomePtm ptm2 = fragment(again, 3);
        waitFor(() -> showsError(leaves2.objSnackbar) && showsError(ptm2.objSnackbar)
                && showsError(((HomeFacebook) fragment(again, 1)).objSnackbar)
                && ERROR.equals(snackbarText(again))
                && leaves2.rvLeaves.getChildCount() == 1 && "No Leave Applications found".equals(onlyText(leaves2.rvLeaves.getChildAt(0)))
                && ptm2.rvRequests.getChildCount() == 1 && "No PTM Requests found".equals(onlyText(ptm2.rvRequests.getChildAt(0))));
    }

    /** Opens the app again: the saved session skips the login form to Home, on the given page. */
    static Home reopen(int iTab) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        App app = Robolectric.buildActivity(App.class, new Intent(context, App.class).putExtra("Tab", iTab)).setup().get();
        return next(app, Home.class).get();
    }

    static boolean showsError(Snackbar sb) {
        return ERROR.equals(((TextView) sb.getView().findViewById(R.id.snackbar_text)).getText().toString());
    }
}
