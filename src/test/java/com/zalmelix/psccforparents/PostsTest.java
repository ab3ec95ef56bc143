/*
 * Checks the two post detail screens. For HomeFacebook's list in Home, the test adds a video
 * attachment to the server's second post and opens posts by title through the open helper. It then
 * reads the detail HTML, the pictures and the file rows, including the clicks that start
 * PictureViewer or VideoPlayer. The blog test builds a BlogPost directly, starts HomeBlogPost with
 * it, and checks its fields, styled text, picture list and video fragment. Pictures are identified
 * by their content description, which holds each image URL.
 */
package com.zalmelix.psccforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.zalmelix.psccforparents.classes.BlogPost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PostsTest extends AppTestBase {

    @Test
    public void facebookPostShowsDetailsPicturesAndAttachments() throws Exception {
        // Appending to the second post's attachments gives it a fourth file row, checked last
        // below.
        server.data.getJSONArray("Posts").getJSONObject(1).getJSONArray("Attachments").put(new JSONObject()
                .put("Type", "Video").put("URL", "https://www.youtube.com/watch?v=fair").put("Title", "On YouTube"));
        Home home = signIn();
        // Moves the pager to its second page; the HomeFacebook fragment is then looked up among
        // the attached fragments.
        home.vpPages.setCurrentItem(1);
        HomeFacebook facebook = (HomeFacebook) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFacebook).findFirst().get();
        // Three posts are expected from the server's data.
        waitFor(() -> facebook.objAdapter.getItemCount() == 3);

        // Sports Day: its main picture is also its first attachment photo.
        HomeFacebookPost post = open(home, facebook, "Annual Sports Day");
        assertEquals("Annual Sports Day", text(post, R.id.tvTitle));
        assertEquals("2026-11-05 11:00:00", text(post, R.id.tvDateTime));
        // The details are loaded as base64 data, so they are decoded before the HTML is searched.
        ShadowWebView.LoadData loaded = shadowOf(post.wvDetails).getLastLoadData();
        String sHtml = new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(sHtml.contains("<p>Congratulations to <i>Green House</i>, winner of the annual sports day!</p>"));
        List<String> pictures = new ArrayList<>();
        LinearLayout llAttachments = post.findViewById(R.id.llAttachments);
        for (int i = 0; i < llAttachments.getChildCount(); i++) {
            pictures.add(llAttachments.getChildAt(i).findViewById(R.id.ivPicture).getContentDescription().toString());
        }
        // The shared picture is shown once, so the list holds two pictures, not three.
        assertEquals(List.of(server.base() + "files/sports-day.png", server.base() + "files/sports-day-race.png"), pictures);
        // Tapping the second picture passes its own URL, not the main picture's.
        llAttachments.getChildAt(1).findViewById(R.id.ivPicture).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(PictureViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.base() + "files/sports-day-race.png", intent.getStringExtra("Picture"));

        // Science Fair: a picture and four file rows, each with its icon.
        HomeFacebookPost fair = open(home, facebook, "Science Fair 2026");
        LinearLayout llFiles = fair.findViewById(R.id.llAttachments);
        // One picture plus four file rows makes five children.
        assertEquals(5, llFiles.getChildCount());
        assertEquals(server.base() + "files/science-fair.png", llFiles.getChildAt(0).findViewById(R.id.ivPicture).getContentDescription().toString());
        // Icons and titles follow the rows after the picture; the last row is the attachment added
        // at the start of the test.
        int[] icons = {R.mipmap.video, R.mipmap.pdf, R.mipmap.link, R.mipmap.youtube};
        String[] titles = {"Science fair highlights", "Project guidelines", "Science fair results", "On YouTube"};
        for (int i = 0; i < 4; i++) {
            View row = llFiles.getChildAt(i + 1);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            // getCreatedFromResId gives the resource the drawable was made from, so each icon is
            // checked by its id.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        }
        // The first file row is the video, so tapping its title opens VideoPlayer with the file
        // URL.
        llFiles.getChildAt(1).findViewById(R.id.tvTitle).performClick();
        intent = shadowOf(fair).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.base() + "files/science-fair.mp4", intent.getStringExtra("Video"));
    }

    @Test
    public void blogPostShowsItsFieldsPicturesAndVideoSlot() throws Exception {
        String sFiles = server.base() + "files/";
        BlogPost blogPost = new BlogPost(7, "Parents' Day", "Events", "2026-12-01 10:00:00", "Summary",
                "<p>Join us on <b>Parents' Day</b>.</p>", sFiles + "ayesha.png", sFiles + "bilal.png", "",
                "https://www.youtube.com/watch?v=parents", 0, new JSONArray(),
                new JSONArray().put(sFiles + "hamza.png").put(sFiles + "zara.png"), "");
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());   // as App does before any screen
        // The explicit component lets Robolectric start HomeBlogPost with this intent and its Post
        // extra.
        Intent start = new Intent(Intent.ACTION_MAIN).setClassName("com.zalmelix.psccforparents", HomeBlogPost.class.getName());
        HomeBlogPost blog = Robolectric.buildActivity(HomeBlogPost.class, start.putExtra("Post", blogPost)).setup().get();

        assertEquals("Parents' Day", text(blog, R.id.tvTitle));
        assertEquals("2026-12-01 10:00:00", text(blog, R.id.tvDateTime));
        assertEquals("Events", text(blog, R.id.tvCategory));
        CharSequence details = ((TextView) blog.findViewById(R.id.tvDetails)).getText();
        // The HTML is rendered as styled text: the tags are gone and the bold part becomes a
        // single StyleSpan.
        assertEquals("Join us on Parents' Day.", details.toString().trim());
        assertEquals(1, ((Spanned) details).getSpans(0, details.length(), StyleSpan.class).length);

        LinearLayout llPictures = blog.findViewById(R.id.llPictures);
        List<String> pictures = new ArrayList<>();
        for (int i = 0; i < llPictures.getChildCount(); i++) {
            pictures.add(llPictures.getChildAt(i).findViewById(R.id.ivPicture).getContentDescription().toString());
        }
        assertEquals(List.of(sFiles + "ayesha.png", sFiles + "bilal.png", sFiles + "hamza.png", sFiles + "zara.png"), pictures);
        // Waits until the last picture has been requested from the server before tapping one.
        waitFor(() -> server.hits("files/zara.png") > 0);
        // Index 2 is the first picture from the array, so its URL is the one passed to
        // PictureViewer.
        llPictures.getChildAt(2).findViewById(R.id.ivPicture).performClick();
        Intent intent = shadowOf(blog).getNextStartedActivity();
        assertEquals(PictureViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(sFiles + "hamza.png", intent.getStringExtra("Picture"));

        // The video slot is a framework Fragment, read through the deprecated getFragmentManager.
        @SuppressWarnings("deprecation")
        android.app.Fragment ytVideo = blog.getFragmentManager().findFragmentById(R.id.ytVideo);
        assertNotNull(ytVideo);
        assertEquals("Video", ((TextView) ((ViewGroup) ytVideo.getView()).getChildAt(0)).getText().toString());
    }

    /** Taps the post's text in the Facebook list and starts the post screen it opens. */
    private static HomeFacebookPost open(Home home, HomeFacebook facebook, String sTitle) {
        int iRow = 0;
        while (!facebook.alFacebookPosts.get(iRow).sTitle.equals(sTitle)) iRow++;
        // An effectively final copy is needed because the lambda below cannot capture the changing
        // iRow.
        int iPosition = iRow;
        // Scrolling makes the list bind the row, which waitFor then finds through the layout
        // manager.
        facebook.rvFacebook.scrollToPosition(iPosition);
        waitFor(() -> facebook.llManager.findViewByPosition(iPosition) != null);
        facebook.llManager.findViewByPosition(iPosition).findViewById(R.id.tvDetails).performClick();
        return next(home, HomeFacebookPost.class).get();
    }

}
