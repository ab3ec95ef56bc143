/*
 * Shows one blog post in an activity: its title, date, category and HTML details, then one picture
 * row for each non-empty picture URL. The post comes from the saved state bundle when the activity
 * is recreated, or from the launching intent's "Post" extra on first launch. Each picture view
 * stores its URL as its content description, and the shared click listener reads it back to open
 * PictureViewer. Saved state always keeps the post, and keeps the video position and full-screen
 * flag only while a player object exists; back leaves full screen before closing the activity.
 */
package com.zalmelix.psccforparents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.psccforparents.classes.BlogPost;

public class HomeBlogPost extends AppCompatActivity {
    /* Global */
    public YouTubePlayer               objYtPlayer           = null;
    /**
     * When true, the back button leaves full-screen playback instead of closing the activity.
     */
    public boolean                     bFullScreen           = false;
    /**
     * Playback position in milliseconds, as written from getCurrentTimeMillis in
     * onSaveInstanceState; 0 when no position was saved.
     */
    public int                         iVideoPosition        = 0;
    /**
     * Must be non-null once onCreate has read it, because every field update below dereferences
     * it.
     */
    public BlogPost                    objBlogPost;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.home_blog_detail);

        /**************************************** Start Crashlytics **************************************/
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        // Tags crash reports with the signed-in account's id, username and type held in App.
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);
        /************************************* End Crashlytics ****************************************/

        /************************************* Start Code to override default tool bar with our toolbar ***************************************/
        Toolbar objToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);
        // Shows the up arrow, which reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /************************************* END Code to override default tool bar with our toolbar ***************************************/

        /************************************* Start Get Blog Post Details ***************************************/
        if(bundle != null)
        {
            // A non-null bundle means the activity is being recreated; these keys match those
            // written in onSaveInstanceState, and the defaults 0 and false apply when no player
            // existed at save time.
            iVideoPosition  = bundle.getInt("VideoPosition", 0);
            bFullScreen     = bundle.getBoolean("FullScreen", false);
            objBlogPost     = (BlogPost) bundle.getSerializable("Post");
        }
        else
        {
            /* Get post data from the launching intent */
            Intent intent  = getIntent();
            // On first launch the starting screen must supply the post as a Serializable "Post"
            // extra.
            objBlogPost    = (BlogPost) intent.getSerializableExtra("Post");
        }
        /************************************* Stop Get Blog Post Details ***************************************/

        /************************************* Start Fetch fields reference ***************************************/
        TextView       tvTitle                       = (TextView)       findViewById(R.id.tvTitle);
        TextView       tvDateTime                    = (TextView)       findViewById(R.id.tvDateTime);
        TextView       tvCategory                    = (TextView)       findViewById(R.id.tvCategory);
        TextView       tvDetails                     = (TextView)       findViewById(R.id.tvDetails);
        LinearLayout   llPictures                    = (LinearLayout)   findViewById(R.id.llPictures);

        // Used to inflate one picture row per image below.
        LayoutInflater objLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /************************************* Stop Fetch fields reference ***************************************/

        /************************************* Start Update fields values ***************************************/
        tvTitle.setText(objBlogPost.sTitle);
        tvDateTime.setText(objBlogPost.sDateTime);
        tvCategory.setText(objBlogPost.sCategory);
        // Details are parsed as HTML, so their tags show as formatting rather than as text.
        tvDetails.setText(Html.fromHtml( objBlogPost.sDetails));
        /**************************************** Stop Update fields values **************************************/

        /**************************************** Start Pictures **************************************/
        if(!objBlogPost.sPicture1.equalsIgnoreCase(""))
        {
            /* Inflate the layout for an item. */
            LinearLayout llPicture  = (LinearLayout)objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(llPicture);

            ImageView ivPicture     = (ImageView)   llPicture.findViewById(R.id.ivPicture);
            // The URL is kept as the content description so pictureClickListener can pass it on.
            ivPicture.setContentDescription(objBlogPost.sPicture1);

            // The URL itself is the cache signature, so a cached image is tied to that exact URL.
            // A 40% size thumbnail shows first, with the placeholder until loading ends, then a
            // cross-fade.
            GlideApp.with(this)
                    .load(objBlogPost.sPicture1)
                    .signature(new ObjectKey(objBlogPost.sPicture1))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }
        if(!objBlogPost.sPicture2.equalsIgnoreCase(""))
        {
            /* Inflate the layout for an item. */
            LinearLayout llPicture  = (LinearLayout)objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(llPicture);

            ImageView    ivPicture  = (ImageView)   llPicture.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objBlogPost.sPicture2);

            GlideApp.with(this)
                    .load(objBlogPost.sPicture2)
                    .signature(new ObjectKey(objBlogPost.sPicture2))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }
        if(!objBlogPost.sPicture3.equalsIgnoreCase(""))
        {
            /* Inflate the layout for an item. */
            LinearLayout llPicture  = (LinearLayout)objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(llPicture);

            ImageView    ivPicture  = (ImageView)   llPicture.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objBlogPost.sPicture3);

            GlideApp.with(this)
                    .load(objBlogPost.sPicture3)
                    .signature(new ObjectKey(objBlogPost.sPicture3))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }
        try
        {
            // Extra pictures after the three fixed slots; a failing getString ends the loop, and
            // rows already added, including the one being built, stay in the layout.
            for(int iIndex=0;iIndex<objBlogPost.jaPictures.length();iIndex++)
            {
                /* Inflate the layout for an item. */
                LinearLayout llPicture  = (LinearLayout)objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
                llPictures.addView(llPicture);

                ImageView    ivPicture  = (ImageView)   llPicture.findViewById(R.id.ivPicture);
                ivPicture.setContentDescription(objBlogPost.jaPictures.getString(iIndex));

                GlideApp.with(this)
                        .load(objBlogPost.jaPictures.getString(iIndex))
                        .signature(new ObjectKey(objBlogPost.jaPictures.getString(iIndex)))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPicture);
                ivPicture.setOnClickListener(pictureClickListener);
            }
        }
        catch (Exception objException)
        {

        }
        /**************************************** Stop Pictures **************************************/

        /**************************************** Start Initialize Player **************************************/
        if(!objBlogPost.sVideoUrl.contains(".mp4") && objBlogPost.sVideoUrl.contains("youtube"))
        {
            // Finds the player fragment declared in the layout under R.id.ytVideo.
            YouTubePlayerFragment objYtPlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.ytVideo);
        }
        /**************************************** Stop Initialize Player **************************************/
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items, only the up
        // arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Calls the superclass back handler directly, so the full-screen check in this class's
            // onBackPressed is skipped and the activity closes.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(bFullScreen)
        {
            // Clears the flag before asking the player to leave full screen, so the next back
            // press closes the activity.
            bFullScreen = false;
            objYtPlayer.setFullscreen(false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);

        // Video keys are read only while a player exists, matching onSaveInstanceState.
        if(objYtPlayer != null)
        {
            iVideoPosition  = bundle.getInt("VideoPosition", 0);
            bFullScreen     = bundle.getBoolean("FullScreen", false);
        }
        // The post is always re-read, since onSaveInstanceState always writes it.
        objBlogPost     = (BlogPost) bundle.getSerializable("Post");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if(objYtPlayer != null)
        {
            // Saves the current position in milliseconds so onCreate can read it back into
            // iVideoPosition.
            bundle.putInt("VideoPosition",      objYtPlayer.getCurrentTimeMillis());
            bundle.putBoolean("FullScreen",     bFullScreen);
        }
        // Saved on every pass, so a recreated activity finds the post in its bundle.
        bundle.putSerializable("Post",          objBlogPost);
    }

    /***************************** Start Listeners *********************************/
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /************** Start Go to picture viewer screen **********************************/
            Intent objIntent        = new Intent(HomeBlogPost.this.getBaseContext(), PictureViewer.class);

            // Reads back the URL stored as content description and passes it as the "Picture"
            // extra.
            objIntent.putExtra("Picture", v.getContentDescription().toString());

            startActivity(objIntent);
            /************** Stop Go to picture viewer screen **********************************/
        }
    };
    /***************************** Stop Listeners *********************************/
}
