/*
 * Shows the account's PTM requests in a swipe-to-refresh list, filling it first from a cached JSON
 * file and then from the server. onCreateView starts either RequestCacheLoader, which merges the
 * file's entries into alRequests through PtmAdapter, or RequestFetcher, which posts the account
 * id, writes the returned Requests array to that same file and then starts a RequestCacheLoader to
 * display it. Both loaders share one snackbar and the bSwipeRefresh flag, which together decide
 * whether progress appears as a snackbar, a progress box or the swipe spinner. A request created
 * in RequestPtm comes back through onActivityResult and is added to the list directly, and tapping
 * a row opens HomePtmDetail.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.psccforparents.classes.PtmRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePtm extends Fragment {
    /**
     * Backing list shared with objAdapter. It is sorted in place after each merge, and a lone
     * entry with iRequest 0 is the placeholder for an empty list.
     */
    public ArrayList<PtmRequest> alRequests;
    public boolean bSwipeRefresh = false;
    public Context cActivity;
    public LinearLayoutManager llManager;
    public PtmAdapter objAdapter;
    /**
     * Created once in onCreateView and reused by both loaders, whose constructors reset its text,
     * duration and colours before each use.
     */
    public Snackbar objSnackbar;
    public RecyclerView rvRequests;
    public SwipeRefreshLayout srLayout;
    public View vRoot;

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code is the one the floating button uses when it starts RequestPtm. A result
        // that fails to parse leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == App.PTM_REQUEST) {
            try {
                // The extra must be a JSON object with the same six keys as the cached entries; a
                // missing key throws and the catch below drops the result.
                JSONObject json = new JSONObject(intent.getStringExtra("Request"));
                PtmRequest ptmRequest = new PtmRequest(json.getInt("Id"), json.getString("Student"), json.getString("Class"), json.getString("Details"), json.getString("DateTime"), json.getString("Status"));
                // Replace the "empty" placeholder entry, if shown
                if (this.objAdapter.getItemCount() == 1 && this.alRequests.get(0).iRequest == 0) {
                    this.objAdapter.remove(0);
                }
                this.objAdapter.add(ptmRequest);
                // The adapter holds this same list object, so sorting here also reorders what the
                // adapter shows, and it is told so.
                Collections.sort(this.alRequests);
                this.objAdapter.notifyDataSetChanged();
                // Reverse layout is only ever turned off here, so with 5 or more entries the
                // current setting is kept.
                if (this.alRequests.size() < 5) {
                    this.llManager.setReverseLayout(false);
                }
                // Jumps to the first position so the sorted list is seen from its start.
                this.rvRequests.scrollToPosition(0);
            } catch (Exception e) {
            }
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching, as the fragment manager adds the returned view itself.
        vRoot = layoutInflater.inflate(R.layout.home_ptm, viewGroup, false);
        // The bar stays until dismissed, either in onPause or when a load finishes.
        objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        // Stored for the loaders, which read and write the cache file and build their progress box
        // with it.
        cActivity = getContext();
        srLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.srlRequests);
        // The swipe spinner cycles through these four colours.
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // This flag stops the loaders from also showing the snackbar or progress box while
                // the swipe spinner runs. RequestCacheLoader, or a failed RequestFetcher, clears it.
                bSwipeRefresh = true;
                // Passing true makes the fetch report through the snackbar rather than the
                // progress box, though with the flag set it shows neither.
                new RequestFetcher(true).execute();
            }
        });
        rvRequests = (RecyclerView) vRoot.findViewById(R.id.rvRequests);
        alRequests = new ArrayList<>();
        // The adapter keeps this list object itself, so later changes made through either one are
        // seen by both.
        objAdapter = new PtmAdapter(cActivity, alRequests);
        rvRequests.setHasFixedSize(false);
        rvRequests.setAdapter(objAdapter);
        // The list is not reversed at first.
        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        llManager.scrollToPosition(0);
        rvRequests.setLayoutManager(llManager);
        ((FloatingActionButton) vRoot.findViewById(R.id.fabPtm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RequestPtm.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Clears any activities above an existing RequestPtm instead of stacking a second
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result arrives in onActivityResult under the same request code.
                startActivityForResult(intent, App.PTM_REQUEST);
            }
        });
        // Show the cached list; refresh from the server if the cache is older than 2 minutes
        long modifiedTime = Common.getModifiedTime(cActivity, "ptm.json");
        if (modifiedTime > 0) {
            // A stale cache is still shown at once; the argument is true only once the current
            // time passes modifiedTime + App.CACHE_TIME, and then the loader starts a fetch after
            // it.
            new RequestCacheLoader(System.currentTimeMillis() > modifiedTime + App.CACHE_TIME).execute();
        } else {
            // With nothing cached there is nothing to show, so the fetch runs with the blocking
            // progress box (false).
            new RequestFetcher(false).execute();
        }
        return vRoot;
    }

    public void onPause() {
        super.onPause();
        // The bar is indefinite while loading, so leaving the screen dismisses it explicitly.
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    /**
     * Binds the shared request list to rows. Its add, remove and update helpers change that list
     * and notify the RecyclerView of each change.
     */
    public class PtmAdapter extends RecyclerView.Adapter<PtmAdapter.ViewHolder> {
        public Context context;
        public List<PtmRequest> items;
        /**
         * Opens the detail screen for the request stored in the tapped view's tag; HomePtmDetail
         * reads it back with getSerializableExtra under the same key.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                PtmRequest ptmRequest = (PtmRequest) view.getTag();
                Intent intent = new Intent(getActivity(), HomePtmDetail.class);
                intent.putExtra("PtmRequest", ptmRequest);
                startActivity(intent);
            }
        };

        public PtmAdapter(Context context, List<PtmRequest> list) {
            this.items = list;
            this.context = context;
        }

        public int getItemCount() {
            return this.items.size();
        }

        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        /**
         * Each position gets its own view type. A holder is therefore reused only for the same
         * position, and the placeholder's type 0, whose holder gets the empty-list layout below,
         * is never reused as a request row.
         */
        public int getItemViewType(int i) {
            return this.items.get(i).iRequest == 0 ? 0 : i + 1;
        }

        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.home_ptm_item, viewGroup, false);
            // The placeholder's view type gets the empty layout instead.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.home_ptm_empty, viewGroup, false);
            }
            return new ViewHolder(view);
        }

        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            PtmRequest ptmRequest = this.items.get(i);
            // Placeholder rows are skipped, and the tvStudent check also skips any holder whose
            // layout lacks the request views.
            if (ptmRequest.iRequest != 0 && viewHolder != null && viewHolder.tvStudent != null) {
                viewHolder.tvStudent.setText(ptmRequest.sStudent);
                viewHolder.tvClass.setText(ptmRequest.sClass);
                viewHolder.tvStatus.setText(Html.fromHtml("<b>Status: </b>" + ptmRequest.sStatus));
                viewHolder.tvDateTime.setText(ptmRequest.sDateTime);
                viewHolder.tvDetails.setText(Html.fromHtml(ptmRequest.sDetails));
                // The tag carries the request to clickListener, which reads it back with getTag.
                viewHolder.tvStatus.setTag(ptmRequest);
                viewHolder.tvStatus.setOnClickListener(this.clickListener);
                viewHolder.tvDetails.setTag(ptmRequest);
                viewHolder.tvDetails.setOnClickListener(this.clickListener);
            }
        }

        public void add(int i, PtmRequest ptmRequest) {
            this.items.add(i, ptmRequest);
            notifyItemInserted(i);
        }

        public void add(PtmRequest ptmRequest) {
            // New entries go to the front; callers sort the list afterwards.
            this.items.add(0, ptmRequest);
            notifyItemInserted(0);
        }

        public boolean exists(PtmRequest ptmRequest) {
            // Matches on iRequest alone, so a freshly parsed object with an existing id counts as
            // present.
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).iRequest == ptmRequest.iRequest) {
                    return true;
                }
            }
            return false;
        }

        public void remove(int i) {
            this.items.remove(i);
            notifyItemRemoved(i);
        }

        public void remove(PtmRequest ptmRequest) {
            int position = this.items.indexOf(ptmRequest);
            this.items.remove(position);
            notifyItemRemoved(position);
        }

        public void update(PtmRequest ptmRequest) {
            int position = 0;
            int index = 0;
            // Copies the text fields onto the entry with the same iRequest, keeping that object
            // and its position in the list.
            while (index < this.items.size()) {
                if (this.items.get(index).iRequest != ptmRequest.iRequest) {
                    index++;
                    continue;
                }
                this.items.get(index).sStudent = ptmRequest.sStudent;
                this.items.get(index).sClass = ptmRequest.sClass;
                this.items.get(index).sDetails = ptmRequest.sDetails;
                this.items.get(index).sDateTime = ptmRequest.sDateTime;
                this.items.get(index).sStatus = ptmRequest.sStatus;
                position = index;
                break;
            }
            notifyItemChanged(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvStudent, tvClass, tvDetails, tvDateTime, tvStatus;

            public ViewHolder(View view) {
                super(view);
                // findViewById yields null for any id missing from the inflated layout, which the
                // null check in onBindViewHolder relies on.
                this.tvStudent = (TextView) view.findViewById(R.id.tvStudent);
                this.tvClass = (TextView) view.findViewById(R.id.tvClass);
                this.tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
                this.tvDetails = (TextView) view.findViewById(R.id.tvDetails);
                this.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            }
        }
    }

    /**
     * Reads ptm.json off the main thread, then on the main thread adds entries with new ids,
     * updates those already listed, sorts, and may chain a fetch.
     */
    public class RequestCacheLoader extends AsyncTask<Void, Void, String> {
        public boolean fetchAfter = false;

        public RequestCacheLoader(boolean fetchAfter) {
            this.fetchAfter = fetchAfter;
            // Restores the normal text, duration and colours, since an earlier error may have
            // changed them.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        public String doInBackground(Void... params) {
            // The file read runs on the background thread; everything after it touches views and
            // so stays in onPostExecute.
            return Common.readFile(cActivity, "ptm.json");
        }

        public void onPostExecute(String result) {
            try {
                // A null or empty read skips the merge but still dismisses the bar, adds the
                // placeholder if the list is empty and ends any swipe.
                if (!(result == null || result.equalsIgnoreCase(""))) {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PtmRequest ptmRequest = new PtmRequest(jsonArray.getJSONObject(i).getInt("Id"), jsonArray.getJSONObject(i).getString("Student"), jsonArray.getJSONObject(i).getString("Class"), jsonArray.getJSONObject(i).getString("Details"), jsonArray.getJSONObject(i).getString("DateTime"), jsonArray.getJSONObject(i).getString("Status"));
                        if (!objAdapter.exists(ptmRequest)) {
                            // The placeholder must go before the first real entry is added, or it
                            // would stay in the list beside real rows.
                            if (objAdapter.getItemCount() == 1 && alRequests.get(0).iRequest == 0) {
                                objAdapter.remove(0);
                            }
                            objAdapter.add(ptmRequest);
                        } else {
                            objAdapter.update(ptmRequest);
                        }
                    }
                    Collections.sort(HomePtm.this.alRequests);
                    objAdapter.notifyDataSetChanged();
                    if (HomePtm.this.alRequests.size() < 5) {
                        HomePtm.this.llManager.setReverseLayout(false);
                    }
                    HomePtm.this.rvRequests.scrollToPosition(0);
                }
                objSnackbar.dismiss();
            } catch (Exception e) {
                // The duration set in the constructor stays indefinite, so this error bar remains
                // until onPause or the next load.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // An empty list after the merge gets a no-argument PtmRequest as the placeholder row.
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new PtmRequest());
            }
            if (bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }
            if (this.fetchAfter) {
                // Runs only after this merge, so the stale cache is already on screen when the
                // network result arrives.
                new RequestFetcher(true).execute();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            // During a swipe the spinner is the only progress shown.
            if (!bSwipeRefresh) {
                objSnackbar.show();
            }
        }
    }

    public class RequestFetcher extends AsyncTask<Void, Void, String> {
        /**
         * Built at construction from cActivity, so a fetcher can only be made after onCreateView
         * has set that context.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar = false;

        public RequestFetcher(boolean useSnackbar) {
            this.useSnackbar = useSnackbar;
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        public String doInBackground(Void... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            // API.POST sends the account id and returns the reply as a string, which onPostExecute
            // parses.
            return API.POST("ptm-requests.php", contentValues);
        }

        public void onPostExecute(String result) {
            boolean writeFile = false;
            try {
                JSONObject json = new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    // Data is displayed only through the file: after a successful write a cache
                    // loader reads it back, and a failed write leaves the list unchanged.
                    writeFile = Common.writeFile(cActivity, "ptm.json", json.getJSONArray("Requests").toString());
                    if (writeFile) {
                        // Passing false stops that loader from starting another fetch, which would
                        // otherwise repeat without end.
                        new RequestCacheLoader(false).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // The parse-failure path below keeps the indefinite duration.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // No RequestCacheLoader follows a failed fetch to stop the swipe spinner, so it stops
            // here.
            if (!writeFile && bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }
            // The progress box is shown only when useSnackbar is false, so only then is it
            // dismissed.
            if (!this.useSnackbar) {
                if (this.progressBox != null && this.progressBox.isShowing()) {
                    this.progressBox.dismiss();
                }
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            // Without a swipe, a snackbar-mode fetch shows the shared bar and any other fetch
            // shows the blocking progress box.
            if (!bSwipeRefresh) {
                if (this.useSnackbar) {
                    objSnackbar.show();
                } else {
                    this.progressBox.show();
                }
            }
        }
    }
}
