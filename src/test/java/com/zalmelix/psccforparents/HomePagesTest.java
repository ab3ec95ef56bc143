/*
 * Robolectric tests that sign in, move the Home pager to each page and check what its lists,
 * attachments and buttons show and which activities or intents they start. The page helper sets
 * the pager's current item and waits until the fragment kept under the pager's tag has a view. The
 * fragment helper reads that tag directly, so a neighbouring page already attached by the pager
 * can be used without swiping to it. Server data is edited before or between steps to produce
 * empty lists, refreshes and new entries. Results of forms that Home starts for a result are fed
 * back through giveResult, and HomeCacheTest reuses the static helpers.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.zalmelix.psccforparents.classes.Child;
import com.zalmelix.psccforparents.classes.FacebookPost;
import com.zalmelix.psccforparents.classes.PtmRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The Home pages: children, Facebook posts, leaves, PTM requests and contact (settings: another class). */
@Config(qualifiers = "h2000dp")
public class HomePagesTest extends AppTestBase {

    @Test
    public void childrenPageListsTheChildrenAndOpensStudent() {
        Home home = signIn();
        HomeChilds childs = page(home, 0);
        // Rows are found by their name text rather than by position, and waiting for one known
        // name means the list has been filled from the reply before any row is read.
        waitFor(() -> row(childs.rvChilds, R.id.tvName, "Bilal Khan") != null);

        View vAyesha = row(childs.rvChilds, R.id.tvName, "Ayesha Khan");
        assertEquals("Registration No: MC-2019-012", text(vAyesha, R.id.tvRegistrationNo));
        assertEquals("Class: Grade 5 (A)", text(vAyesha, R.id.tvClassSection));
        assertEquals("Main Campus", text(vAyesha, R.id.tvSchool));

        // The click must start Student with the tapped child serialized under the "Child" extra;
        // the number checked is that child's student id from the server data.
        vAyesha.performClick();
        Child child = (Child) next(home, Student.class).get().getIntent().getSerializableExtra("Child");
        assertEquals(12, child.iStudent);
        assertEquals("Ayesha Khan", child.sName);
    }

    @Test
    public void childrenPageTakesChildrenAddedAfterItShowedNone() throws Exception {
        // ids keeps the account's original student array, so the loop can put the students back
        // one at a time after the account is emptied.
        JSONObject account = server.data.getJSONArray("Accounts").getJSONObject(0);
        JSONArray ids = account.getJSONArray("Students");
        account.put("Students", new JSONArray());
        Home home = signIn();
        HomeChilds childs = page(home, 0);
        // With no students the adapter shows a single row, and onlyText reads the "no children"
        // text from that row's first child.
        waitFor(() -> childs.rvChilds.getChildCount() == 1 && "No children found".equals(onlyText(childs.rvChilds.getChildAt(0))));

        // Home comes back after two minutes, each time with one more child on the server.
        for (int i = 0; i < ids.length(); i++) {
            account.getJSONArray("Students").put(ids.get(i));
            // Moving the cache file three minutes into the past makes it older than the two-minute
            // limit, so coming back to Home fetches the list again.
            assertTrue(new File(home.getFilesDir(), "students.json").setLastModified(System.currentTimeMillis() - 3 * 60000));
            // Pausing and resuming the Home controller is how the test leaves Home and comes back.
            homeController.pause().resume();
            // The loop counter cannot be captured by the lambda, so it is copied into a final
            // local: after the first pass one row is expected, after the second two.
            int iRows = i + 1;
            waitFor(() -> childs.rvChilds.getChildCount() == iRows);
        }
        waitFor(() -> row(childs.rvChilds, R.id.tvName, "Ayesha Khan") != null && row(childs.rvChilds, R.id.tvName, "Bilal Khan") != null);
    }

    @Test
    public void facebookPageShowsPostsAndOpensTheirParts() throws Exception {
        Home home = signIn();
        HomeFacebook facebook = page(home, 1);
        waitFor(() -> row(facebook.rvFacebook, R.id.tvTitle, "Winter Vacation") != null);
        // Attachment URLs are the server base plus "files/" plus a file name, and each picture's
        // content description holds its full URL.
        String sFiles = server.base() + "files/";

        // The main picture repeats as a Photo attachment: shown once, then the other photo.
        ViewGroup llSports = row(facebook.rvFacebook, R.id.tvTitle, "Annual Sports Day").findViewById(R.id.llAttachments);
        assertEquals(2, llSports.getChildCount());
        // The order is checked by position: the main picture first, then the other photo.
        assertEquals(sFiles + "sports-day.png", llSports.getChildAt(0).findViewById(R.id.ivPicture).getContentDescription());
        assertEquals(sFiles + "sports-day-race.png", llSports.getChildAt(1).findViewById(R.id.ivPicture).getContentDescription());

        View vFair = row(facebook.rvFacebook, R.id.tvTitle, "Science Fair 2026");
        ViewGroup llFair = vFair.findViewById(R.id.llAttachments);
        // Four attachment views: index 0 is the picture, then a video, a file and a link, told
        // apart by the resource id that icon() reads from each row's icon.
        assertEquals(4, llFair.getChildCount());
        View vVideo = llFair.getChildAt(1), vFile = llFair.getChildAt(2), vLink = llFair.getChildAt(3);
        assertEquals("Science fair highlights", text(vVideo, R.id.tvTitle));
        assertEquals(R.mipmap.video, icon(vVideo));
        assertEquals("Project guidelines", text(vFile, R.id.tvTitle));
        assertEquals(R.mipmap.pdf, icon(vFile));
        assertEquals(R.mipmap.link, icon(vLink));

        // Details starts HomeFacebookPost with the whole post serialized under "FacebookPost".
        vFair.findViewById(R.id.tvDetails).performClick();
        FacebookPost post = (FacebookPost) next(home, HomeFacebookPost.class).get().getIntent().getSerializableExtra("FacebookPost");
        assertEquals("Science Fair 2026", post.sTitle);

        // A picture opens PictureViewer with the picture's URL in the "Picture" extra, and a
        // video's title opens VideoPlayer with the "Video" extra.
        llFair.getChildAt(0).findViewById(R.id.ivPicture).performClick();
        assertEquals(sFiles + "science-fair.png", next(home, PictureViewer.class).get().getIntent().getStringExtra("Picture"));

        vVideo.findViewById(R.id.tvTitle).performClick();
        assertEquals(sFiles + "science-fair.mp4", next(home, VideoPlayer.class).get().getIntent().getStringExtra("Video"));

        // A file not yet in Downloads is queued there; one already there is opened.
        vFile.findViewById(R.id.tvTitle).performClick();
        // The shadow DownloadManager records enqueued requests, so a count of 1 and the request's
        // URI show the file was queued rather than opened.
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(sFiles + "science-fair-guide.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("Downloading science-fair-guide.pdf ...", ShadowToast.getTextOfLatestToast());

        // Robolectric keeps the public Downloads apart from the external storage; on a device it lies inside.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // An empty file is created where Common.getDownloadsDir() points, so the next click finds
        // the file already there.
        File file = new File(Common.getDownloadsDir(), "science-fair-guide.pdf");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        vFile.findViewById(R.id.ivIcon).performClick();
        // A file that is present is opened with ACTION_VIEW on a URI ending in its name; the
        // request count still at 1 shows no second download was queued.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/science-fair-guide.pdf"));
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void facebookSwipeRefreshRefetchesAndStopsRefreshing() throws Exception {
        // No posts at first, so the page shows its "no posts" row until the posts come.
        JSONArray posts = server.data.getJSONArray("Posts");
        // The original posts array is kept and put back after the first fetch, so later edits go
        // to the same objects the server replies with.
        server.data.put("Posts", new JSONArray());
        Home home = signIn();
        HomeFacebook facebook = page(home, 1);
        waitFor(() -> facebook.rvFacebook.getChildCount() == 1 && "No posts found".equals(onlyText(facebook.rvFacebook.getChildAt(0))));
        server.data.put("Posts", posts);
        swipe(facebook.srLayout);
        waitFor(() -> !facebook.srLayout.isRefreshing() && row(facebook.rvFacebook, R.id.tvTitle, "Winter Vacation") != null);
        // Two hits: the first load when the page opened and the swipe.
        assertEquals(2, server.hits("facebook.php"));

        // Editing the title in place changes the next reply, so finding the new title proves the
        // swipe read the server again.
        posts.getJSONObject(0).put("Title", "Winter Vacation extended");
        swipe(facebook.srLayout);
        waitFor(() -> !facebook.srLayout.isRefreshing()
                && row(facebook.rvFacebook, R.id.tvTitle, "Winter Vacation extended") != null);
        // Three hits: the first load and the two swipes.
        assertEquals(3, server.hits("facebook.php"));
    }

    @Test
    public void leavesAndPtmListTheEntriesAndTakeNewOnesAtTheTop() throws Exception {
        Home home = signIn();
        HomeLeaves leaves = page(home, 2);
        // The two seeded leaves are listed, newest first.
        waitFor(() -> leaves.rvLeaves.getChildCount() == 2);
        View vTop = leaves.rvLeaves.getChildAt(0);
        assertEquals("Bilal Khan", text(vTop, R.id.tvStudent));
        assertEquals("Grade 2 (B)", text(vTop, R.id.tvClass));
        assertEquals("2026-12-18 / 2026-12-19", text(vTop, R.id.tvDate));
        assertEquals("Status: Pending", text(vTop, R.id.tvStatus));
        // The older leave carries a picture attachment at index 0 and a titled file attachment at
        // index 1.
        ViewGroup llNote = leaves.rvLeaves.getChildAt(1).findViewById(R.id.llAttachments);
        assertEquals("Status: Approved", text(leaves.rvLeaves.getChildAt(1), R.id.tvStatus));
        assertEquals(server.base() + "files/doctor-note.png", llNote.getChildAt(0).findViewById(R.id.ivPicture).getContentDescription());
        assertEquals("Medical certificate", text(llNote.getChildAt(1), R.id.tvTitle));

        // The button starts LeaveApplication for a result; the test skips that form, posts the
        // leave itself and passes back the reply's "Leaves" array as the result.
        leaves.vRoot.findViewById(R.id.fabLeave).performClick();
        JSONObject saved = new JSONObject(API.POST("save-leave.php", values("Students", "15",
                "FromDate", "2026-12-28", "ToDate", "2026-12-28", "Details", "Dentist")));
        giveResult(home, LeaveApplication.class, "Leaves", saved.getJSONArray("Leaves").toString());
        // A third row whose date is the new leave's shows the entry was inserted at index 0.
        waitFor(() -> leaves.rvLeaves.getChildCount() == 3);
        assertEquals("2026-12-28", text(leaves.rvLeaves.getChildAt(0), R.id.tvDate));

        HomePtm ptm = page(home, 3);
        waitFor(() -> ptm.rvRequests.getChildCount() == 2);
        vTop = ptm.rvRequests.getChildAt(0);
        assertEquals("Bilal Khan", text(vTop, R.id.tvStudent));
        assertEquals("2026-12-23 09:30:00", text(vTop, R.id.tvDateTime));
        assertEquals("Status: Pending", text(vTop, R.id.tvStatus));
        vTop.findViewById(R.id.tvDetails).performClick();
        // The row's details open HomePtmDetail with the request serialized under "PtmRequest"; the
        // newest request has id 2.
        PtmRequest request = (PtmRequest) next(home, HomePtmDetail.class).get().getIntent().getSerializableExtra("PtmRequest");
        assertEquals(2, request.iRequest);

        ptm.vRoot.findViewById(R.id.fabPtm).performClick();
        saved = new JSONObject(API.POST("save-ptm-request.php", values("Student", "12",
                "DateTime", "2026-12-30 11:00:00", "Details", "Mathematics")));
        // A PTM form answers with a single "Request" object, where the leave form answers with a
        // "Leaves" array.
        giveResult(home, RequestPtm.class, "Request", saved.getJSONObject("Request").toString());
        waitFor(() -> ptm.rvRequests.getChildCount() == 3);
        assertEquals("Ayesha Khan", text(ptm.rvRequests.getChildAt(0), R.id.tvStudent));
        assertEquals("2026-12-30 11:00:00", text(ptm.rvRequests.getChildAt(0), R.id.tvDateTime));
    }

    @Test
    public void secondAccountShowsGraduatedBorderAndNoEntriesRows() throws Exception {
        Home home = signIn("03217654321", "secret2");
        HomeChilds childs = page(home, 0);
        waitFor(() -> row(childs.rvChilds, R.id.tvName, "Zara Malik") != null);
        CircularImageView civZara = row(childs.rvChilds, R.id.tvName, "Zara Malik").findViewById(R.id.civPicture);
        // The graduated child's picture border is drawn in green.
        assertEquals(Color.parseColor("#00bb00"), civZara.pBorder.getColor());

        // The Facebook page is still visited, and the zero hit count below shows it made no
        // request for this account.
        page(home, 1); // the account has no Facebook page to load
        HomeLeaves leaves = page(home, 2);
        HomePtm ptm = fragment(home, 3);
        waitFor(() -> leaves.rvLeaves.getChildCount() == 1 && ptm.rvRequests.getChildCount() == 1);
        assertEquals("No Leave Applications found", onlyText(leaves.rvLeaves.getChildAt(0)));
        assertEquals("No PTM Requests found", onlyText(ptm.rvRequests.getChildAt(0)));
        assertEquals(0, server.hits("facebook.php"));

        // The first leave takes the place of the "no entries" row.
        leaves.vRoot.findViewById(R.id.fabLeave).performClick();
        // values first puts AccountId 101; the later "AccountId", "102" pair overwrites it,
        // because ContentValues keeps the last value put for a key.
        JSONObject saved = new JSONObject(API.POST("save-leave.php", values("AccountId", "102", "Students", "22",
                "FromDate", "2026-12-28", "ToDate", "2026-12-28", "Details", "Dentist")));
        giveResult(home, LeaveApplication.class, "Leaves", saved.getJSONArray("Leaves").toString());
        // The "no entries" row has no tvDate view, so a non-null tvDate shows the single row is
        // now a real leave.
        waitFor(() -> leaves.rvLeaves.getChildCount() == 1 && leaves.rvLeaves.getChildAt(0).findViewById(R.id.tvDate) != null);
        assertEquals("2026-12-28", text(leaves.rvLeaves.getChildAt(0), R.id.tvDate));
    }

    @Test
    public void contactPageMailsFeedbackAndHoldsTheMapAndMenu() {
        Home home = signIn();
        HomeContact contact = page(home, 4);

        contact.vRoot.findViewById(R.id.fabEmail).performClick();
        // The feedback button starts a chooser that wraps an ACTION_SEND intent carrying the
        // address and subject.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("info@acme-software.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Acme School for Parents App - Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The map is there, also after the app was left and resumed; onMapReady (the office marker)
        // needs Google Play services, absent here.
        assertTrue(contact.getChildFragmentManager().findFragmentById(R.id.fMap) instanceof SupportMapFragment);
        // The map fragment is looked up again after pause and resume to show it is still attached.
        homeController.pause().resume();
        assertTrue(contact.getChildFragmentManager().findFragmentById(R.id.fMap) instanceof SupportMapFragment);
        assertEquals("About", ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.iAbout).getTitle());
    }

    // ---- helpers

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Home home, int iPage) {
        // The tag has the form "android:switcher:<pager id>:<position>"; it returns null until the
        // pager has made that page's fragment, and the unchecked cast only fails where the caller
        // uses the result.
        return (T) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPages + ":" + iPage);
    }

    /** Swipes the pager to the page and returns its fragment. */
    static <T extends Fragment> T page(Home home, int iPage) {
        // The fragment and its view appear only after the pager has run its fragment transaction,
        // so the helper waits for both.
        home.vpPages.setCurrentItem(iPage);
        waitFor(() -> fragment(home, iPage) != null && fragment(home, iPage).getView() != null);
        return fragment(home, iPage);
    }

    static String onlyText(View vRow) {
        // This assumes the row is a ViewGroup whose first child is a TextView, as the "no entries"
        // rows are.
        return ((TextView) ((ViewGroup) vRow).getChildAt(0)).getText().toString();
    }

    static int icon(View vAttachment) {
        // The shadow drawable keeps the resource id it was created from, which lets a test compare
        // icons by resource.
        return shadowOf(((ImageView) vAttachment.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Does what a swipe does: shows the spinner and calls the layout's refresh listener. */
    static void swipe(SwipeRefreshLayout srl) throws Exception {
        // The refresh listener is kept in a private field, so it is read by reflection. Refreshing
        // is turned on first, as a real swipe would do, so tests can check that the page turns the
        // spinner off.
        Field fListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        fListener.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) fListener.get(srl)).onRefresh();
    }

    static ContentValues values(String... sPairs) {
        ContentValues cv = new ContentValues();
        // AccountId defaults to "101" and later pairs override it; arguments are taken as key then
        // value, so an odd count throws on the last key.
        cv.put("AccountId", "101");
        for (int i = 0; i < sPairs.length; i += 2) cv.put(sPairs[i], sPairs[i + 1]);
        return cv;
    }

    /** Answers the activity Home started for a result with RESULT_OK and the extra, as that activity would. */
    static void giveResult(Home home, Class<? extends Activity> type, String sExtra, String sValue) {
        // Takes the next activity Home started for a result, fails if its class is not the
        // expected one, then delivers RESULT_OK with the one string extra.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(sExtra, sValue));
    }

}
