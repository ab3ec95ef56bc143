/*
 * Shows the parent's leave records in a swipe-to-refresh list and keeps the server's list in the
 * cache file "leaves.json", so the last copy appears before the network answers. FetchLeavesTask
 * posts the account id to "leaves.php", writes the returned "Leaves" array to that file and then
 * starts a LoadLeavesTask, which reads the file and merges each record into LeavesAdapter by Id. A
 * stale cache is shown first and then refetched, while a missing cache is fetched straight away.
 * The tasks share one Snackbar, the bSwipeRefresh flag and the adapter's list, and a Leave with Id
 * 0 stands in for an empty list. Records sent back by LeaveApplication are added without a server
 * round trip.
 */
package com.zalmelix.psccforparents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.psccforparents.classes.Leave;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeLeaves extends Fragment {
    public View vRoot;
    public Context cActivity;
    public RecyclerView rvLeaves;
    public LeavesAdapter objAdapter;
    public SwipeRefreshLayout srLayout;
    /**
     * Set only by the swipe listener; both tasks read it in onPreExecute, and whichever task stops
     * the spinner resets it to false.
     */
    public boolean bSwipeRefresh = false;
    public LinearLayoutManager llManager;
    public Snackbar objSnackbar;
    /**
     * The same list object the adapter holds, so the adapter's add, remove and update change it,
     * and Collections.sort on it reorders what the adapter shows once notifyDataSetChanged runs.
     */
    public ArrayList<Leave> alLeaves;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_leaves, container, false);
        // One snackbar, anchored to the container, is reused by every task, and each task's
        // constructor resets its text, duration and colours before showing it.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        srLayout = vRoot.findViewById(R.id.srlLeaves);
        srLayout.setColorSchemeColors(
                Color.parseColor("#bb0000"),
                Color.parseColor("#ff9900"),
                Color.parseColor("#00bb00"),
                Color.parseColor("#0000bb")
        );
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While the swipe spinner is showing, the tasks skip both the snackbar and the
                // progress box. LoadLeavesTask, or a failed FetchLeavesTask, clears this flag and
                // stops the spinner.
                bSwipeRefresh = true;
                new FetchLeavesTask(true).execute();
            }
        });

        rvLeaves = vRoot.findViewById(R.id.rvLeaves);
        alLeaves = new ArrayList<>();
        objAdapter = new LeavesAdapter(cActivity, alLeaves);
        rvLeaves.setHasFixedSize(false);
        rvLeaves.setAdapter(objAdapter);

        FloatingActionButton fab = vRoot.findViewById(R.id.fabLeave);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View startedView) {
                Intent iIntent = new Intent(HomeLeaves.this.getActivity(), LeaveApplication.class);
                iIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                iIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(iIntent, App.LEAVE_APPLICATION);
            }
        });

        llManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        llManager.scrollToPosition(0);
        rvLeaves.setLayoutManager(llManager);

        // Show the cached list first; refetch from the server if the cache is older than 2 minutes
        long lModifiedTime = Common.getModifiedTime(cActivity, "leaves.json");
        if (lModifiedTime > 0) {
            // A cache modified before now minus App.CACHE_TIME counts as stale: it is still shown,
            // and bRequire makes the load task start a fetch once it finishes.
            long lOffset = System.currentTimeMillis() - App.CACHE_TIME;
            boolean bRequire = (lModifiedTime < lOffset);

            new LoadLeavesTask(bRequire).execute();
        } else {
            // With no cache file there is nothing to show yet, so this first fetch uses the
            // progress box instead of the snackbar.
            new FetchLeavesTask(false).execute();
        }

        return vRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The request code is the one passed when the floating button opens
            // LeaveApplication.
            if (requestCode == App.LEAVE_APPLICATION) {
                try {
                    // The "Leaves" extra is a JSON array with the same fields as the cached list;
                    // a missing extra or field lands in the empty catch, keeping any records
                    // already added from earlier entries.
                    JSONArray jArray = new JSONArray(data.getStringExtra("Leaves"));

                    for (int i = 0; i < jArray.length(); i++) {
                        int iLeave = jArray.getJSONObject(i).getInt("Id");
                        String sStudent = jArray.getJSONObject(i).getString("Student");
                        String sClass = jArray.getJSONObject(i).getString("Class");
                        String sFromDate = jArray.getJSONObject(i).getString("FromDate");
                        String sToDate = jArray.getJSONObject(i).getString("ToDate");
                        String sDetails = jArray.getJSONObject(i).getString("Details");
                        String sStatus = jArray.getJSONObject(i).getString("Status");
                        String sAttachments = jArray.getJSONObject(i).getJSONArray("Attachments").toString();

                        Leave objLeave = new Leave(iLeave, sStudent, sClass, sDetails, sFromDate, sToDate, sStatus, sAttachments);

                        // Drop the "no leaves" placeholder before adding a real entry
                        if (objAdapter.getItemCount() == 1 && alLeaves.get(0).iLeave == 0) {
                            objAdapter.remove(0);
                        }

                        objAdapter.add(objLeave);
                    }

                    // add inserts each record at index 0, so the list is re-sorted by Leave's own
                    // ordering, redrawn as a whole and scrolled back to the first row.
                    Collections.sort(alLeaves);
                    objAdapter.notifyDataSetChanged();
                    if (alLeaves.size() < 5) {
                        llManager.setReverseLayout(false);
                    }

                    rvLeaves.scrollToPosition(0);
                } catch (Exception eError) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    /**
     * Posts the account id to the server off the main thread and, on success, hands the saved file
     * to a LoadLeavesTask; the constructor flag picks the snackbar (true) or the progress box
     * (false).
     */
    public class FetchLeavesTask extends AsyncTask<Void, Void, String> {
        /**
         * Created when the task is constructed, before the constructor body runs, so the dialog
         * exists by the time onPreExecute shows it.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar;

        public FetchLeavesTask(boolean snackbar) {
            useSnackbar = snackbar;

            // Restores the normal text, duration and colours because the error paths change them.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            View sbView = objSnackbar.getView();
            View sbText = sbView.findViewById(R.id.snackbar_text);

            sbView.setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) sbText).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids) {
            ContentValues objRequest = new ContentValues();
            objRequest.put("AccountId", App.sAccountId);

            // Returns the raw response text; all parsing waits for onPostExecute on the main
            // thread.
            return API.POST("leaves.php", objRequest);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (!bSwipeRefresh) {
                if (useSnackbar) {
                    objSnackbar.show();
                } else {
                    progressBox.show();
                }
            }
        }

        @Override
        public void onPostExecute(String sResult) {
            boolean bSaved = false;
            try {
                JSONObject jObject = new JSONObject(sResult);
                // Only a "Status" of OK, in any letter case, leads to saving; any other value
                // shows a red message that lasts Snackbar.LENGTH_LONG.
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    String sLeaves = jObject.getJSONArray("Leaves").toString();

                    // The new list replaces the cache file, and LoadLeavesTask reads it back so
                    // the merge code runs in one place; passing false keeps that load from
                    // starting another fetch.
                    bSaved = Common.writeFile(cActivity, "leaves.json", sLeaves);
                    if (bSaved) {
                        new LoadLeavesTask(false).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception eError) {
                // A response that isn't JSON or lacks a field lands here, and the red message
                // keeps the indefinite duration set in the constructor.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // No LoadLeavesTask follows a failed fetch to stop the swipe spinner, so it stops here.
            if (!bSaved && bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // The progress box is used only when the snackbar isn't; in snackbar mode the snackbar
            // is left for the following LoadLeavesTask to reset and dismiss, or it shows the
            // error.
            if (!useSnackbar) {
                if (progressBox != null) {
                    if (progressBox.isShowing()) {
                        progressBox.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Reads leaves.json in the background and merges it into the adapter: unknown Ids are
     * inserted, known Ids are updated in place, then the list is sorted, and the placeholder is
     * added if no rows remain.
     */
    public class LoadLeavesTask extends AsyncTask<Void, Void, String> {
        /**
         * When true, a snackbar-mode FetchLeavesTask starts after the cached list has been shown.
         */
        public boolean refetch;

        public LoadLeavesTask(boolean fetch) {
            refetch = fetch;

            // Clears any red error state an earlier task left on the shared snackbar, just as
            // FetchLeavesTask's constructor does.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            View sbView = objSnackbar.getView();
            View sbText = sbView.findViewById(R.id.snackbar_text);

            sbView.setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) sbText).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids) {
            return Common.readFile(cActivity, "leaves.json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (!bSwipeRefresh) {
                objSnackbar.show();
            }
        }

        @Override
        public void onPostExecute(String sResult) {
            try {
                // A null or empty result skips parsing but still dismisses the snackbar, leaving
                // the placeholder check below to decide what is shown.
                if (sResult != null && !sResult.equalsIgnoreCase("")) {
                    JSONArray jArray = new JSONArray(sResult);

                    for (int i = 0; i < jArray.length(); i++) {
                        int iLeave = jArray.getJSONObject(i).getInt("Id");
                        String sStudent = jArray.getJSONObject(i).getString("Student");
                        String sClass = jArray.getJSONObject(i).getString("Class");
                        String sFromDate = jArray.getJSONObject(i).getString("FromDate");
                        String sToDate = jArray.getJSONObject(i).getString("ToDate");
                        String sDetails = jArray.getJSONObject(i).getString("Details");
                        String sStatus = jArray.getJSONObject(i).getString("Status");
                        String sAttachments = jArray.getJSONObject(i).getJSONArray("Attachments").toString();

                        Leave objLeave = new Leave(iLeave, sStudent, sClass, sDetails, sFromDate, sToDate, sStatus, sAttachments);

                        // Records are matched by Id only. Example: if Id 42 is already listed, its
                        // fields are overwritten in place by update, while a new Id 43 is inserted
                        // at the top before the sort.
                        if (!objAdapter.exists(objLeave)) {
                            // Drop the "no leaves" placeholder before adding a real entry
                            if (objAdapter.getItemCount() == 1 && alLeaves.get(0).iLeave == 0) {
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objLeave);
                        } else {
                            objAdapter.update(objLeave);
                        }
                    }

                    Collections.sort(alLeaves);
                    objAdapter.notifyDataSetChanged();
                    if (alLeaves.size() < 5) {
                        llManager.setReverseLayout(false);
                    }

                    rvLeaves.scrollToPosition(0);
                }

                // Reached only when parsing succeeds; a parse failure instead turns the snackbar
                // into a red error.
                objSnackbar.dismiss();
            } catch (Exception eError) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Empty placeholder entry shown when there are no leaves
            if (objAdapter.getItemCount() == 0) {
                // After an empty cache, or a failed parse with no rows, this Id 0 entry makes
                // getItemViewType pick the empty layout.
                objAdapter.add(new Leave());
            }

            if (bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // Runs last, after the spinner is cleared, so a stale cache is first shown and then
            // replaced by a snackbar-mode fetch; that fetch's own load passes false, which ends
            // the chain.
            if (refetch) {
                new FetchLeavesTask(true).execute();
            }
        }
    }

    /**
     * Binds the shared list of Leave records; its add, remove and update methods change the list
     * directly and send RecyclerView the matching notification.
     */
    public class LeavesAdapter extends RecyclerView.Adapter<LeavesAdapter.ViewHolder> {
        public List<Leave> leaves;
        public Context context;

        public LeavesAdapter(Context context, List<Leave> leaves) {
            this.leaves = leaves;
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Example: the placeholder gives 0, a leave at position 0 gives 1 and one at position 3
         * gives 4, so onCreateViewHolder needs to test only for 0.
         */
        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so holders are never shared between positions.
            // The placeholder has type 0 of its own, so its empty-layout holder is never reused
            // for a leave.
            return (leaves.get(position).iLeave == 0) ? 0 : position + 1;
        }

        @Override
        public LeavesAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            View view = inflater.inflate(R.layout.home_leaves_item, viewGroup, false);

            // The placeholder entry's (Id 0) view type gets the empty layout instead of the item
            // layout.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.home_leaves_empty, viewGroup, false);
            }

            return new LeavesAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final LeavesAdapter.ViewHolder viewHolder, final int i) {
            final Leave objLeave = leaves.get(i);

            // Placeholder rows bind nothing, and the tvStudent check skips any holder whose layout
            // has no student view.
            if (objLeave.iLeave != 0) {
                if (viewHolder != null) {
                    if (viewHolder.tvStudent != null) {

                        viewHolder.tvStudent.setText(objLeave.sStudent);
                        viewHolder.tvClass.setText(objLeave.sClass);
                        viewHolder.tvStatus.setText(Html.fromHtml("<b>Status: </b>" + objLeave.sStatus));
                        viewHolder.tvDetails.setText(Html.fromHtml(objLeave.sDetails));
                        // Example: a from date "A" and a to date "B" show "A / B", while two
                        // strings that match ignoring case show only the from date.
                        viewHolder.tvDate.setText(objLeave.sFromDate + (objLeave.sFromDate.equalsIgnoreCase(objLeave.sToDate) ? "" : " / " + objLeave.sToDate));

                        try {
                            LinearLayout llAttachments = viewHolder.llAttachments;
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            // Removes attachment views from an earlier bind, because this holder's
                            // rows are rebuilt on every bind.
                            llAttachments.removeAllViews();

                            // Each attachment is a JSON object with "URL" and "Type"; Type "P" in
                            // any case becomes a picture, and anything else becomes a file row
                            // that also needs "Title". A malformed entry stops the loop in the
                            // empty catch, and the attachments added before it stay shown.
                            JSONArray jArray = new JSONArray(objLeave.sAttachments);
                            for (int j = 0; j < jArray.length(); j++) {
                                String sPicture = jArray.getJSONObject(j).getString("URL");

                                if (jArray.getJSONObject(j).getString("Type").equalsIgnoreCase("P")) {
                                    LinearLayout lView = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                                    llAttachments.addView(lView);

                                    ImageView ivPicture = lView.findViewById(R.id.ivPicture);
                                    // The URL serves as both the source and the cache signature;
                                    // thumbnail(0.2f) shows a copy at a fifth of the size first,
                                    // with the placeholder mipmap until anything loads.
                                    GlideApp.with(cActivity).
                                            load(sPicture).
                                            signature(new ObjectKey(sPicture)).
                                            thumbnail(0.2f).
                                            placeholder(R.mipmap.placeholder).
                                            transition(DrawableTransitionOptions.withCrossFade()).
                                            into(ivPicture);
                                    // pictureClickListener reads the URL back from the content
                                    // description, so these two must stay in step.
                                    ivPicture.setContentDescription(sPicture);
                                    ivPicture.setOnClickListener(pictureClickListener);
                                } else {
                                    LinearLayout lView = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
                                    llAttachments.addView(lView);

                                    // The icon is chosen by the URL's ending, and other endings
                                    // keep the layout's default icon; the whole attachment object
                                    // goes into the tag so fileClickListener can read its URL.
                                    if (sPicture.endsWith(".pdf")) {
                                        ((ImageView) lView.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                                    } else if (sPicture.endsWith(".doc") || sPicture.endsWith(".docx")) {
                                        ((ImageView) lView.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                                    }
                                    ((ImageView) lView.findViewById(R.id.ivIcon)).setTag(jArray.getJSONObject(j));
                                    ((ImageView) lView.findViewById(R.id.ivIcon)).setOnClickListener(fileClickListener);

                                    ((TextView) lView.findViewById(R.id.tvTitle)).setText(jArray.getJSONObject(j).getString("Title"));
                                    ((TextView) lView.findViewById(R.id.tvTitle)).setTag(jArray.getJSONObject(j));
                                    ((TextView) lView.findViewById(R.id.tvTitle)).setOnClickListener(fileClickListener);
                                }
                            }
                        } catch (Exception eError) {
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return leaves.size();
        }

        public void add(Leave objLeave) {
            // New entries go to position 0, and callers sort the list afterwards to get the final
            // order.
            leaves.add(0, objLeave);
            notifyItemInserted(0);
        }

        public void add(int iIndex, Leave objLeave) {
            leaves.add(iIndex, objLeave);
            notifyItemInserted(iIndex);
        }

        /**
         * A linear scan that compares Ids only, so two Leave objects with the same Id count as the
         * same record.
         */
        public boolean exists(Leave objLeave) {
            boolean bExists = false;

            for (int i = 0; i < leaves.size(); i++) {
                if (leaves.get(i).iLeave == objLeave.iLeave) {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void remove(Leave objLeave) {
            int iIndex = leaves.indexOf(objLeave);
            leaves.remove(iIndex);

            notifyItemRemoved(iIndex);
        }

        public void remove(int iIndex) {
            leaves.remove(iIndex);
            notifyItemRemoved(iIndex);
        }

        /**
         * Copies the fields into the existing object instead of replacing it, so the row keeps its
         * position and only that row is rebound.
         */
        public void update(Leave objLeave) {
            int iIndex = 0;

            for (int i = 0; i < leaves.size(); i++) {
                if (leaves.get(i).iLeave == objLeave.iLeave) {
                    leaves.get(i).sStudent = objLeave.sStudent;
                    leaves.get(i).sClass = objLeave.sClass;
                    leaves.get(i).sFromDate = objLeave.sFromDate;
                    leaves.get(i).sToDate = objLeave.sToDate;
                    leaves.get(i).sDetails = objLeave.sDetails;
                    leaves.get(i).sStatus = objLeave.sStatus;
                    leaves.get(i).sAttachments = objLeave.sAttachments;
                    iIndex = i;
                    break;
                }
            }

            notifyItemChanged(iIndex);
        }

        /**
         * Looks up every item view by id; on a layout without one of those views, the matching
         * field is null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvStudent;
            public TextView tvClass;
            public TextView tvStatus;
            public TextView tvDetails;
            public TextView tvDate;
            public LinearLayout llAttachments;

            public ViewHolder(View view) {
                super(view);

                tvStudent = view.findViewById(R.id.tvStudent);
                tvClass = view.findViewById(R.id.tvClass);
                tvDate = view.findViewById(R.id.tvDate);
                tvStatus = view.findViewById(R.id.tvStatus);
                tvDetails = view.findViewById(R.id.tvDetails);
                llAttachments = view.findViewById(R.id.llAttachments);
            }
        }

        /**
         * Opens PictureViewer with the URL taken from the clicked image's content description.
         */
        public View.OnClickListener pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeLeaves.this.getActivity(), PictureViewer.class);
                intent.putExtra("Picture", v.getContentDescription().toString());

                startActivity(intent);
            }
        };

        // Opens a downloaded attachment, or queues it for download
        public View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag is the attachment's JSON object, set when the row was bound.
                    String sPictureURL = ((JSONObject) v.getTag()).getString("URL");

                    // The local file name is derived from the URL, so an earlier download of the
                    // same URL is opened instead of queued again; any exception is swallowed and
                    // the click does nothing.
                    File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sPictureURL));
                    if (file.exists()) {
                        Common.openApp(cActivity, file.getAbsolutePath());
                    } else {
                        Common.addToDownloads(context, sPictureURL);
                    }
                } catch (Exception eError) {
                }
            }
        };
    }
}
