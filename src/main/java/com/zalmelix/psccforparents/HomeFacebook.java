/*
 * Shows a scrolling list of posts that it fetches for the current account from the app's server,
 * and keeps the last good response in the local file facebook.json. FetchPostsTask posts the
 * account id, writes the returned Posts array to that file, and then starts a LoadPostsTask.
 * LoadPostsTask parses the file and merges it into the list the adapter shares. Fetched data
 * therefore always reaches the screen by way of the file. The two tasks share the snackbar, the
 * swipe flag and the loaded flag. Both need onCreateView to have run first, because it creates the
 * snackbar, adapter, list and layout manager they use.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.psccforparents.classes.FacebookPost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFacebook extends Fragment
{
    /**
     * Set in onCreateView and used by both tasks for file access and by the adapter's Glide calls.
     * It stays null until the view is created.
     */
    public Context cActivity;
    public View vRoot;

    public RecyclerView rvFacebook;
    public FacebookAdapter objAdapter;
    public ArrayList<FacebookPost> alFacebookPosts;
    public LinearLayoutManager llManager;

    public SwipeRefreshLayout srLayout;
    /**
     * True while a pull-to-refresh is in progress. When it is set, the tasks leave out their
     * snackbar or progress box because the swipe spinner already shows progress. The task that
     * ends the refresh clears it.
     */
    public boolean bSwipeRefresh = false;
    /**
     * Stops setUserVisibleHint from loading again while the fragment is live. It starts true when
     * the feature flag is "Y" because onCreateView already loads in that case. onPause resets it,
     * so becoming visible again after a pause reloads.
     */
    public boolean bPostsLoaded = false;
    public Snackbar objSnackbar;

    public HomeFacebook()
    {
        if(App.sFacebook.equalsIgnoreCase("Y")) bPostsLoaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.home_facebook, container, false);
        // The snackbar is anchored to the container rather than vRoot. It is created once here and
        // reused by every task, which is why each task constructor resets its text and colours.
        objSnackbar = Snackbar.make(container,"Refreshing ...",Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();
        srLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.srlFacebook);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        // A swipe always does a silent network fetch. The flag is set before execute() so that
        // onPreExecute sees it and skips the snackbar.
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {@Override public void onRefresh() { bSwipeRefresh = true; new FetchPostsTask(true).execute(); }});

        rvFacebook = (RecyclerView) vRoot.findViewById(R.id.rvFacebook);
        alFacebookPosts = new ArrayList<FacebookPost>();
        // The adapter keeps this same ArrayList instance. LoadPostsTask sorts and reverses
        // alFacebookPosts directly, and that reorders the adapter's data in place.
        objAdapter = new HomeFacebook.FacebookAdapter(cActivity, alFacebookPosts);
        rvFacebook.setHasFixedSize(false);
        rvFacebook.setAdapter(objAdapter);
        llManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        llManager.scrollToPosition(0);
        rvFacebook.setLayoutManager(llManager);

        // When the feature flag is anything other than "Y", no task starts, and the list stays
        // empty with no placeholder row.
        if(App.sFacebook.equalsIgnoreCase("Y"))
        {
            long lLastModified = Common.getModifiedTime(cActivity,"facebook.json");
            // Any cache at all is shown first. A cache older than App.CACHE_TIME (2 minutes) also
            // triggers a silent fetch once loaded. A non-positive time counts as no cache, so
            // posts are fetched with the blocking progress box.
            if(lLastModified > 0)
            new LoadPostsTask(System.currentTimeMillis() > lLastModified + App.CACHE_TIME).execute();
            else new FetchPostsTask(false).execute();
        }

        return vRoot;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only for a visible page whose posts are not yet loaded, and repeats the
        // cache-or-fetch choice made in onCreateView. It reads cActivity, so it relies on
        // onCreateView having set that first.
        if(isVisibleToUser && !bPostsLoaded && App.sFacebook.equalsIgnoreCase("Y"))
        {
            bPostsLoaded = true;
            long lLastModified = Common.getModifiedTime(cActivity,"facebook.json");
            if(lLastModified > 0)
            new LoadPostsTask(System.currentTimeMillis() > lLastModified + App.CACHE_TIME).execute();
            else new FetchPostsTask(false).execute();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(objSnackbar!=null) objSnackbar.dismiss();
        // Clearing the flag here means the next time the page becomes visible it reloads the
        // cache, which may trigger a fetch if the cache is stale.
        bPostsLoaded = false;
    }

    /**
     * Reads facebook.json off the main thread and merges its posts into the adapter on the main
     * thread. Posts are matched by iIndex, so existing rows are updated in place and new ones are
     * inserted. With refreshAfterLoad it then chains a silent fetch.
     */
    public class LoadPostsTask extends AsyncTask<Void, Void, String>
    {
        public boolean refreshAfterLoad = false;

        /**
         * The snackbar is only configured here, not shown. It appears in onPreExecute unless a
         * swipe refresh is running.
         */
        public LoadPostsTask(boolean refreshAfterLoad)
        {
            this.refreshAfterLoad = refreshAfterLoad;

            // The error paths change the shared snackbar's text, duration and colour, so each new
            // task restores them first.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView textView = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if(!bSwipeRefresh)
            {
                objSnackbar.show();
            }
        }

        @Override
        public String doInBackground(Void... params)
        {
            // The result is the cache file's contents. Null or an empty string is treated as no
            // data, so the merge is skipped.
            return Common.readFile(cActivity,"facebook.json");
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                if(result!=null && !result.equalsIgnoreCase(""))
                {
                    JSONArray jsArray = new JSONArray(result);

                    for(int i=0; i<jsArray.length(); i++)
                    {
                        // Each element must have Index, Title, DateTime, Details, Picture and an
                        // Attachments array. A missing key throws, which sends control to the
                        // error snackbar. Posts merged before the bad element stay in the list.
                        int iIndex = jsArray.getJSONObject(i).getInt("Index");
                        String sTitle = jsArray.getJSONObject(i).getString("Title");
                        String sDateTime = jsArray.getJSONObject(i).getString("DateTime");
                        String sDetails = jsArray.getJSONObject(i).getString("Details");
                        String sPicture = jsArray.getJSONObject(i).getString("Picture");
                        String sAttachments = jsArray.getJSONObject(i).getJSONArray("Attachments").toString();
                        FacebookPost objPost = new FacebookPost(iIndex,sTitle,sDetails,sDateTime,sPicture,sAttachments);

                        if(!objAdapter.exists(objPost))
                        {
                            // If the only row is the iIndex 0 placeholder, it is removed before
                            // the first real post goes in, so the placeholder never sits beside
                            // real posts.
                            if(objAdapter.getItemCount()==1 && alFacebookPosts.get(0).iIndex==0) objAdapter.remove(0);
                            objAdapter.add(objPost);
                        }
                        else
                        {
                            objAdapter.update(objPost);
                        }
                    }

                    // add() inserts each post at the head, so the order it leaves is discarded.
                    // The list is re-sorted by FacebookPost's natural order and then reversed, and
                    // the adapter is told that its rows moved.
                    Collections.sort(alFacebookPosts);
                    Collections.reverse(alFacebookPosts);
                    objAdapter.notifyDataSetChanged();
                    // Only ever switches reverse layout off; it never turns it on. Together with
                    // scrollToPosition(0), this keeps the first item of the re-sorted list at the
                    // top.
                    if (alFacebookPosts.size() < 5) llManager.setReverseLayout(false);
                    rvFacebook.scrollToPosition(0);
                }
                // Dismissed on success, including when the file was empty. On the error path the
                // snackbar instead stays up, indefinite and red.
                objSnackbar.dismiss();
            }
            catch(Exception e)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // A no-argument post is added when nothing was loaded, so the list never renders with
            // zero rows. For example, an empty cache on first load leaves exactly this one row.
            if(objAdapter.getItemCount()==0) objAdapter.add(new FacebookPost());
            // The swipe spinner is stopped here, after a load. A successful fetch reaches this
            // point through the LoadPostsTask it starts; a fetch that starts none stops it itself.
            if(bSwipeRefresh)
            {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // Chained only after the cached posts have been shown, so a stale cache is visible
            // first while the silent fetch runs behind it.
            if(refreshAfterLoad) new HomeFacebook.FetchPostsTask(true).execute();
        }
    }

    /**
     * Posts the account id to facebook.php off the main thread. When the reply has Status OK, it
     * stores the Posts array in facebook.json and hands off to a LoadPostsTask. Any other reply
     * shows the red error snackbar.
     */
    public class FetchPostsTask extends AsyncTask<Void, Void, String>
    {
        public ProgressBox progressBox;
        /**
         * Chooses the progress indicator. A silent fetch shows the non-blocking snackbar;
         * otherwise the progress box is used, which is dismissed in onPostExecute.
         */
        public boolean silent = false;

        public FetchPostsTask(boolean silent)
        {
            // The progress box is created for every fetch but shown only when the fetch is not
            // silent and no swipe is running.
            progressBox = ProgressBox.setup(cActivity);

            this.silent = silent;

            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView textView = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if(!bSwipeRefresh)
            {
                if (silent) objSnackbar.show();
                else progressBox.show();
            }
        }

        @Override
        public String doInBackground(Void... params)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            // Blocks on the network call. The reply string goes to onPostExecute; if it is null or
            // not JSON, the JSONObject constructor throws and the catch shows the error snackbar.
            return API.POST("facebook.php", contentValues);
        }

        @Override
        public void onPostExecute(String result)
        {
            boolean bStored = false;
            try
            {
                JSONObject jsObject = new JSONObject(result);
                if(jsObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    //store locally...
                    bStored = Common.writeFile(cActivity,"facebook.json",jsObject.getJSONArray("Posts").toString());
                    // The new LoadPostsTask re-shows the snackbar and later dismisses it, so a
                    // successful silent fetch ends its snackbar through that load. If the write
                    // fails, no load starts.
                    if(bStored) new HomeFacebook.LoadPostsTask(false).execute();
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.show();
                }
            }
            catch(Exception e)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // No load follows a failed fetch, so the swipe spinner is stopped here.
            if(!bStored && bSwipeRefresh)
            {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // Silent fetches never showed the progress box, so only a non-silent fetch that is
            // still showing it dismisses it.
            if(!silent && progressBox!=null && progressBox.isShowing()) progressBox.dismiss();
        }
    }

    /**
     * Binds posts to rows. Each row shows title, date, HTML details, an optional main picture, the
     * other photos grouped into rows of one, two or three, and one entry per non-photo attachment.
     * Click listeners open the post, a picture or an attachment.
     */
    public class FacebookAdapter extends RecyclerView.Adapter<FacebookAdapter.ViewHolder>
    {
        /**
         * Member variables.
         */
        public List<FacebookPost> posts;

        /**
         * Used for the attachment inflater and the video intent. Glide calls use the fragment's
         * cActivity instead.
         */
        public Context context;

        /**
         * ViewHolder class.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle;
            public TextView tvDetails;
            public TextView tvDateTime;
            public LinearLayout llAttachments;

            /**
             * The lookups may return null when the holder wraps the empty layout. onBindViewHolder
             * checks tvTitle for that reason before touching any view.
             */
            public ViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvDateTime = (TextView) itemView.findViewById(R.id.tvDateTime);
                tvDetails = (TextView) itemView.findViewById(R.id.tvDetails);
                llAttachments = (LinearLayout) itemView.findViewById(R.id.llAttachments);
            }
        }

        /**
         * Constructor.
         */
        public FacebookAdapter(Context context, List<FacebookPost> posts)
        {
            this.posts = posts;
            this.context = context;
        }

        /**
         * @return ViewHolder for a post, or for the empty placeholder when there are no posts
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflate the custom layout
            View itemView = inflater.inflate(R.layout.home_facebook_item, parent, false);
            // The iIndex 0 placeholder's view type gets the empty layout.
            return new ViewHolder((viewType==0)?inflater.inflate(R.layout.home_facebook_empty, parent, false):itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // A placeholder (iIndex 0) or a null entry binds nothing, so its empty layout is shown
            // as inflated.
            FacebookPost post = posts.get(position);
            // Bind the message with the ViewHolder.
            if(post == null || post.iIndex == 0) return;
            if(holder == null || holder.tvTitle==null) return;
            holder.tvTitle.setText(post.sTitle);
            // Details are rendered as HTML, so markup from the server shows as formatting, not as
            // text.
            holder.tvDetails.setText(Html.fromHtml(post.sDetails));
            holder.tvDateTime.setText(post.sDateTime);
            // The post itself rides on the view's tag, so postClickListener needs no position
            // lookup to find what was tapped.
            holder.tvDetails.setTag(post);
            holder.tvDetails.setOnClickListener(postClickListener);

            try
            {
                LayoutInflater llInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Attachment views are cleared before rebuilding, so binding the same holder again
                // does not stack duplicate pictures or files.
                holder.llAttachments.removeAllViews();

                // An empty Picture string means there is no main picture; any other value is
                // loaded as the first single-picture row.
                if(!post.sPicture.equalsIgnoreCase(""))
                {
                    LinearLayout vPicture = (LinearLayout) llInflater.inflate(R.layout.global_picture_single, null);
                    holder.llAttachments.addView(vPicture);

                    ImageView ivPicture = (ImageView) vPicture.findViewById(R.id.ivPicture);
                    GlideApp.with(cActivity).load(post.sPicture).signature(new ObjectKey(post.sPicture)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);
                    ivPicture.setContentDescription(post.sPicture);
                    ivPicture.setOnClickListener(pictureClickListener);
                }

                //now add other pictures...
                JSONArray jsAttachments = new JSONArray(post.sAttachments);
                List<String> listImages = new ArrayList<String>();
                for(int i=0; i<jsAttachments.length(); i++)
                {
                    // Only Photo and Album attachments become grid images, and any image equal to
                    // the main picture is skipped so it is not shown twice.
                    if(jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo") || jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album"))
                    {
                        if(!post.sPicture.equalsIgnoreCase(jsAttachments.getJSONObject(i).getString("Image")))
                        {
                            listImages.add(jsAttachments.getJSONObject(i).getString("Image"));
                        }
                    }
                }

                for(int i=0; i<listImages.size(); i++)
                {
                    ImageView ivPicture1 = null, ivPicture2 = null, ivPicture3 = null;
                    int iNumPictures = 1;
                    LinearLayout vPictures = (LinearLayout) llInflater.inflate(R.layout.global_picture_single, null);
                    // && binds tighter than ||, so the i == 0 tests apply only to lists of exactly
                    // two or three images, which fill one row. Otherwise rows repeat single,
                    // double, triple every six images. For 6 images, i=0 is single, i=1 takes 1–2,
                    // i=3 takes 3–5. For 4 images the rows are 0, 1–2, then 3 alone, because the
                    // triple needs i+2 < size.
                    if ((i % 6 == 1 && i + 1 < listImages.size()) || i == 0 && listImages.size() == 2)
                    {
                        vPictures = (LinearLayout) llInflater.inflate(R.layout.global_picture_double, null);
                        iNumPictures = 2;
                    }
                    else if ((i % 6 == 3 && i + 2 < listImages.size()) || i == 0 && listImages.size() == 3)
                    {
                        vPictures = (LinearLayout) llInflater.inflate(R.layout.global_picture_triple, null);
                        iNumPictures = 3;
                    }

                    // The group view is added before its ImageViews are looked up and filled, so
                    // rows appear in the order of listImages.
                    holder.llAttachments.addView(vPictures);

                    if (iNumPictures == 2)
                    {
                        ivPicture1 = (ImageView) vPictures.findViewById(R.id.ivPicture1);
                        ivPicture2 = (ImageView) vPictures.findViewById(R.id.ivPicture2);
                    }
                    else if (iNumPictures == 3)
                    {
                        ivPicture1 = (ImageView) vPictures.findViewById(R.id.ivPicture1);
                        ivPicture2 = (ImageView) vPictures.findViewById(R.id.ivPicture2);
                        ivPicture3 = (ImageView) vPictures.findViewById(R.id.ivPicture3);
                    }
                    else
                    {
                        ivPicture1 = (ImageView) vPictures.findViewById(R.id.ivPicture);
                    }

                    //load up pictures...
                    GlideApp.with(cActivity).load(listImages.get(i)).signature(new ObjectKey(listImages.get(i))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture1);
                    ivPicture1.setContentDescription(listImages.get(i));
                    ivPicture1.setOnClickListener(pictureClickListener);

                    // The extra i++ steps consume the images shown in the same row, and the for
                    // loop's own increment then moves to the first image of the next row.
                    if(iNumPictures >= 2)
                    {
                        i++;
                        GlideApp.with(cActivity).load(listImages.get(i)).signature(new ObjectKey(listImages.get(i))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture2);
                        ivPicture2.setContentDescription(listImages.get(i));
                        ivPicture2.setOnClickListener(pictureClickListener);
                    }

                    if (iNumPictures == 3)
                    {
                        i++;
                        GlideApp.with(cActivity).load(listImages.get(i)).signature(new ObjectKey(listImages.get(i))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture3);
                        ivPicture3.setContentDescription(listImages.get(i));
                        ivPicture3.setOnClickListener(pictureClickListener);
                    }
                }

                //other items are added in the same order as they were returned....
                for(int i=0; i<jsAttachments.length(); i++)
                {
                    if(!jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo") && !jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album"))
                    {
                        // The URL is lowercased only for the extension and host checks below. The
                        // click listener reads the original URL from the tagged JSON object.
                        String sFile = jsAttachments.getJSONObject(i).getString("URL").toLowerCase();
                        LinearLayout vAttachment = (LinearLayout) llInflater.inflate(R.layout.global_file_attachment, null);
                        holder.llAttachments.addView(vAttachment);

                        // The checks run in order and the first match wins. A Video type beats any
                        // extension, a YouTube host then overrides the video icon, and a Link type
                        // is checked last, so a Link whose URL ends in .pdf gets the pdf icon.
                        // Anything unmatched keeps the layout's own icon.
                        if (jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Video"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                            if(sFile.contains("youtube.com") || sFile.contains("youtu.be") || sFile.contains(".youtube.")) ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                        }
                        else if (sFile.endsWith(".pdf"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                        }
                        else if (sFile.endsWith(".zip") || sFile.endsWith(".rar"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
                        }
                        else if (sFile.endsWith(".doc") || sFile.endsWith(".docx"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                        }
                        else if (sFile.endsWith(".xls") || sFile.endsWith(".xlsx"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
                        }
                        else if (sFile.endsWith(".ppt") || sFile.endsWith(".pptx"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
                        }
                        else if (sFile.endsWith(".flv") || sFile.endsWith(".swf") || sFile.endsWith(".mpg") || sFile.endsWith(".mp4") || sFile.endsWith(".wmv") || sFile.endsWith(".3gp"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                        }
                        else if (sFile.endsWith(".wav") || sFile.endsWith(".mp3"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
                        }
                        else if (jsAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Link"))
                        {
                            ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                        }

                        ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setTag(jsAttachments.getJSONObject(i));
                        ((ImageView) vAttachment.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);

                        ((TextView) vAttachment.findViewById(R.id.tvTitle)).setText(jsAttachments.getJSONObject(i).getString("Title"));
                        ((TextView) vAttachment.findViewById(R.id.tvTitle)).setTag(jsAttachments.getJSONObject(i));
                        ((TextView) vAttachment.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);
                    }
                }
            }
            catch(Exception e){}
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so an id names a slot, not a particular post, and changes when
            // the list is re-sorted.
            return position;
        }

        public void add(FacebookPost post)
        {
            // Always inserts at index 0. LoadPostsTask re-sorts afterwards, so the order produced
            // by these inserts does not matter there.
            posts.add(0, post);
            notifyItemInserted(0);
        }

        public void add(int position, FacebookPost post)
        {
            posts.add(position, post);
            notifyItemInserted(position);
        }

        /**
         * A linear scan by iIndex, which is O(n) per call and so O(n²) for a full merge. Equality
         * of the other fields is ignored.
         */
        public boolean exists(FacebookPost post)
        {
            boolean bExists = false;

            for(int i=0; i<posts.size(); i++)
            {
                if(posts.get(i).iIndex == post.iIndex)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void remove(int iPosition)
        {
            posts.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(FacebookPost post)
        {
            // indexOf depends on FacebookPost's equals. The post must be in the list, because -1
            // would make remove throw.
            int iPosition = posts.indexOf(post);
            posts.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void update(FacebookPost post)
        {
            // If no post has the given iIndex, nothing is copied and position 0 is still reported
            // as changed.
            int iPosition = 0;
            for(int i=0; i<posts.size(); i++)
            {
                if(posts.get(i).iIndex == post.iIndex)
                {
                    posts.get(i).sTitle = post.sTitle;
                    posts.get(i).sDateTime = post.sDateTime;
                    posts.get(i).sDetails = post.sDetails;
                    posts.get(i).sPicture = post.sPicture;
                    posts.get(i).sAttachments = post.sAttachments;
                    iPosition = i;
                    break;
                }
            }
            // Fields are copied into the existing object instead of replacing it, so the list
            // keeps the same FacebookPost instances, and the tags held by bound views keep
            // pointing at them.
            notifyItemChanged(iPosition);
        }

        @Override
        public int getItemCount()
        {
            return posts.size();
        }

        /**
         * Each position is its own view type, so holders are never reused across positions. The
         * placeholder has type 0 of its own, so its empty-layout holder is never reused for a post.
         */
        @Override
        public int getItemViewType(int position) {
            return (posts.get(position).iIndex == 0) ? 0 : position + 1;
        }

        public View.OnClickListener postClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag was set in onBindViewHolder, so a tap always carries the post of the row
                // as last bound.
                FacebookPost post = (FacebookPost) v.getTag();
                Intent objIntent = new Intent(HomeFacebook.this.getActivity(),HomeFacebookPost.class);
                objIntent.putExtra("FacebookPost",post);
                startActivity(objIntent);
            }
        };

        public View.OnClickListener pictureClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent objIntent = new Intent(HomeFacebook.this.getActivity(),PictureViewer.class);
                // The picture URL travels in the content description set at bind time, and
                // PictureViewer receives it under the key "Picture".
                objIntent.putExtra("Picture",v.getContentDescription().toString());
                startActivity(objIntent);
            }
        };

        public View.OnClickListener attachmentClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The tag is the attachment's JSON object set at bind time. A missing URL or
                    // Type throws into the silent outer catch, so the tap does nothing.
                    JSONObject jsObject = (JSONObject) v.getTag();
                    String sURL = jsObject.getString("URL");
                    String sType = jsObject.getString("Type");

                    if (sType.equalsIgnoreCase("Video"))
                    {
                        Intent intent = new Intent(FacebookAdapter.this.context, VideoPlayer.class);
                        intent.putExtra("Video", sURL);
                        startActivity(intent);
                    }
                    else if(sType.equalsIgnoreCase("Link"))
                    {
                        try
                        {
                            // The inner catch covers a URL that no installed app can open, showing
                            // a toast instead of failing silently.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(cActivity,"An ERROR occurred while opening the link, please try again",Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // The local name is whatever follows the last slash, so a URL ending in
                        // /files/report.pdf maps to report.pdf in the downloads directory. Two
                        // URLs with the same final segment therefore share one local file.
                        String sName = sURL.substring(sURL.lastIndexOf("/") + 1);
                        File objFile = new File(Common.getDownloadsDir(), sName);
                        // A missing file is queued for download and is not opened yet. A later tap
                        // finds it in the downloads directory and opens it.
                        if (!objFile.exists())
                        {
                            Common.addToDownloads(context, sURL);
                        }
                        else
                        {
                            Common.openApp(cActivity, objFile.getAbsolutePath());
                        }
                    }
                }
                catch(Exception e){}
            }
        };
    }
}
