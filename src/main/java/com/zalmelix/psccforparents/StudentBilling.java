/*
 * Shows a child's fee vouchers in a collapsing-header screen and lets the parent expand fee
 * details, pay online or open a voucher PDF. onCreateView fills the header from the Child in the
 * fragment arguments. It then either loads the per-student JSON cache file through CacheLoadTask
 * or fetches from the server through ServerFetchTask. ServerFetchTask never fills the list itself:
 * it writes the server's Vouchers array to that cache file and chains a CacheLoadTask. So the
 * adapter is only ever filled by parsing the file. Both tasks share one snackbar, and every pause
 * arms a silent server refresh on the next resume.
 */
package com.zalmelix.psccforparents;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.psccforparents.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentBilling extends Fragment
{
    //region Declarations ...

    public View vRoot;

    //Class members ...
    public Context cActivity;
    /**
     * The same list instance is handed to BillingAdapter, so sorting or editing it here changes
     * what the adapter shows without any copy.
     */
    public ArrayList<Voucher> alVouchers;

    //Variables ...
    public Child objChild;
    /**
     * bPayOnline is cleared at the start of each cache parse and set again whenever an unpaid
     * voucher row is bound. bSentToPayment is set by every onPause and consumed by onResume.
     */
    public boolean bPayOnline = false, bSentToPayment = false;

    //Views ...
    public Snackbar objSnackbar;
    /**
     * objSnackbar is created in onCreateView, and both task constructors restyle it immediately,
     * so no task may be constructed before onCreateView has run.
     */
    public RecyclerView rvBilling;

    //Adapters ...
    public BillingAdapter objAdapter;

    public DownloadManager dManager;

    //endregion

    //region Activity Cycle ...

    public StudentBilling()
    {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_billing, container, false);

        //Fetch data bundled with fragment arguments ...
        objChild = (Child) getArguments().getSerializable("Child");

        //Initialize variables ...
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        // Both tasks read cActivity for file access and the progress box, so it is assigned before
        // either task is started below.
        cActivity = getContext();

        //Customize toolbar ...
        CollapsingToolbarLayout toolbar = vRoot.findViewById(R.id.ctLayout);
        // A single space keeps the expanded header free of a bar title until the offset listener
        // below swaps in the student's name.
        toolbar.setTitle(" ");
        //Show the student's name as toolbar title once the app bar starts collapsing
        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses, so the listener toggles the title around a small threshold.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean titleShown = false;
            public int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(scrollRange == -1)
                {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // The title appears as soon as the bar has moved 5 pixels: an offset of -4 keeps
                // it blank, while -5 shows the name.
                if(verticalOffset <= -5)
                {
                    toolbar.setTitle(objChild.sName);
                    titleShown = true;
                }
                else if(titleShown)
                {
                    toolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });
        //Fill data in the toolbar
        TextView tvStudentName = toolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        TextView tvStudentRegNo = toolbar.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClassSection = toolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");
        // The signature keys Glide's cache on the picture URL, so a changed URL loads a fresh
        // image. Any gender other than "Male", compared case-insensitively, gets the female
        // placeholder.
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView)toolbar.findViewById(R.id.civPicture));

        // Status strings are matched case-insensitively against these exact spellings. Any status
        // that matches none of them falls to the orange default branch, which colours the
        // separator, photo border and collapsed scrim alike.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            toolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            toolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            toolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            toolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        //Initialize class members ...
        rvBilling = vRoot.findViewById(R.id.rvBilling);
        alVouchers = new ArrayList<>();
        // The adapter wraps alVouchers directly, so the tasks can sort that list and then notify
        // the adapter.
        objAdapter = new BillingAdapter(alVouchers);

        //Setup RecyclerView with Adapter ...
        rvBilling.setHasFixedSize(false);
        rvBilling.setAdapter(objAdapter);

        //Bottom to top scrolling
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        llm.setStackFromEnd(true);
        // Reverse layout lays rows out from end to start, and stack-from-end anchors the content
        // to the end of the view. CacheLoadTask scrolls to the last index after each load to match
        // this orientation.
        llm.setReverseLayout(true);
        llm.scrollToPosition(0);
        rvBilling.setLayoutManager(llm);

        //Check if cache exists
        long lastModified = Common.getModifiedTime(cActivity, "billing-" + objChild.iStudent + ".json");
        //Fetch billing from cache if available
        if(lastModified > 0)
        {
            // A cache older than two minutes is still shown first, and then a silent server refresh
            // follows. A fresher cache is shown with no network call.
            new CacheLoadTask(System.currentTimeMillis() > lastModified + App.CACHE_TIME).execute();
        }
        //Else fetch billing from server
        else
        {
            // With no cache the fetch is not silent, so a blocking ProgressBox shows instead of
            // the snackbar. On success it chains a CacheLoadTask that actually fills the list.
            new ServerFetchTask(false).execute();
        }

        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);


        return vRoot;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onPause sets this flag unconditionally, so returning from any pause, not only from
        // PayOnline, fetches fresh vouchers. The first resume after creation finds it false and
        // makes no extra request.
        if(bSentToPayment)
        {
            //Fetch fresh vouchers for child
            new ServerFetchTask(true).execute();
            bSentToPayment = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // An indefinite snackbar would otherwise stay on screen over whatever the user switches
        // to.
        if(objSnackbar != null)
        {
            objSnackbar.dismiss();
        }

        bSentToPayment = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    //endregion

    //region Tasks ...

    //region Cache Load Task ...

    public class CacheLoadTask extends AsyncTask<Void, Void, String>
    {
        /**
         * When true, a silent server fetch starts after the cache is displayed. ServerFetchTask
         * always chains CacheLoadTask(false), so this chain ends after one refresh.
         */
        public final boolean refreshAfterLoad;

        public CacheLoadTask(boolean refreshAfterLoad)
        {
            this.refreshAfterLoad = refreshAfterLoad;

            // Resets the snackbar's text and duration, and its colours to navy and white, since an
            // earlier error may have changed them.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // The snackbar is shown for the duration of the file read and is dismissed in
            // onPostExecute only if parsing succeeds.
            objSnackbar.show();
        }

        /**
         * Runs on a worker thread. AsyncTask hands the returned file contents to onPostExecute on
         * the main thread.
         */
        @Override
        public String doInBackground(Void... params)
        {
            //Fetch cached items
            return Common.readFile(cActivity, "billing-" + objChild.iStudent + ".json");
        }

        @Override
        public void onPostExecute(String sCache)
        {
            // The flag is cleared before rows are rebound, so binding an unpaid voucher can set it
            // again.
            bPayOnline = false;

            //Parse Cache to objects ...
            try
            {
                // A null or empty file skips parsing entirely. The snackbar is still dismissed,
                // and the empty-list placeholder logic below still runs.
                if(sCache != null && !sCache.equalsIgnoreCase(""))
                {
                    JSONArray jaVouchers = new JSONArray(sCache);
                    for(int i = 0; i < jaVouchers.length(); i++)
                    {
                        // Each get call throws if its key is missing or of the wrong type. That
                        // aborts the whole loop into the catch, and vouchers already added before
                        // the bad entry stay in the list.
                        int iVoucher  = jaVouchers.getJSONObject(i).getInt("Id");
                        String sVoucherNo = jaVouchers.getJSONObject(i).getString("VoucherNo");
                        String sTitle = jaVouchers.getJSONObject(i).getString("Title");
                        String sSession = jaVouchers.getJSONObject(i).getString("Session");
                        String sSchool = jaVouchers.getJSONObject(i).getString("School");
                        String sClass = jaVouchers.getJSONObject(i).getString("Class");
                        String sSection = jaVouchers.getJSONObject(i).getString("Section");
                        String sIssueDate = jaVouchers.getJSONObject(i).getString("IssueDate");
                        String sDueDate = jaVouchers.getJSONObject(i).getString("DueDate");
                        String sPaidDate = jaVouchers.getJSONObject(i).getString("PaidDate");
                        String sConcession = jaVouchers.getJSONObject(i).getString("Concession");
                        String sAmount = jaVouchers.getJSONObject(i).getString("Amount");
                        String sFine = jaVouchers.getJSONObject(i).getString("Fine");
                        String sDefaulter = jaVouchers.getJSONObject(i).getString("Defaulter");
                        JSONArray jaFeeDetails = jaVouchers.getJSONObject(i).getJSONArray("FeeDetails");

                        Voucher objVoucher = new Voucher(iVoucher, sVoucherNo, sTitle, sSession, sSchool, sClass, sSection, sIssueDate, sDueDate, sPaidDate, sConcession, sAmount, sFine, sDefaulter, jaFeeDetails);
                        // Duplicates are detected by id alone. A voucher already on screen keeps
                        // its old fields even if the refreshed cache carries new values for it,
                        // such as a paid date.
                        if(objAdapter.exists(objVoucher))
                        {
                            continue;
                        }
                        else
                        {
                            // A single item with id 0 is the placeholder added when a previous
                            // load found nothing. For example, if a silent refresh then brings 3
                            // vouchers, the first new voucher removes the placeholder before it is
                            // inserted.
                            if(objAdapter.getItemCount() == 1 && (alVouchers.get(0).iVoucher == 0))
                            {
                                objAdapter.remove(0);
                            }
                            // add inserts at index 0, so vouchers arrive in reverse file order.
                            // The sort after the loop fixes the final order.
                            objAdapter.add(objVoucher);
                        }
                    }

                    // This reorders the list the adapter shares directly, so the adapter is told.
                    // It runs after all inserts.
                    Collections.sort(alVouchers);
                    objAdapter.notifyDataSetChanged();
                    // With reverse layout, the last index after the descending sort is the lowest
                    // voucher id.
                    rvBilling.scrollToPosition(objAdapter.getItemCount() - 1);
                }
                // Reached only when every entry parsed without throwing.
                objSnackbar.dismiss();
            }
            catch(Exception ex)
            {
                // Duration is still indefinite from the constructor, so this error stays visible
                // until dismissed, for example by onPause.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            //If it is found out to be empty?
            if(objAdapter.getItemCount() == 0)
            {
                // Runs even after a parse error. The empty Voucher has id 0 and an empty voucher
                // number, which the adapter maps to the empty-state layout.
                objAdapter.add(new Voucher());
            }

            if(refreshAfterLoad)
            {
                // Started only after the cached list is on screen, so the user sees cached data
                // while the network request runs.
                new ServerFetchTask(true).execute();
            }
        }
    }

    //endregion

    //region Server Fetch Task ...

    public class ServerFetchTask extends AsyncTask<Void, Void, String>
    {
        /**
         * The ProgressBox is built in the constructor, which runs on the calling thread, and is
         * shown in onPreExecute only for non-silent fetches.
         */
        public final ProgressBox progressBox;
        /**
         * Chooses the indicator: true uses the shared snackbar, while false uses the blocking
         * progress box.
         */
        public final boolean silentRefresh;

        public ServerFetchTask(boolean silentRefresh)
        {
            this.progressBox = ProgressBox.setup(cActivity);
            this.silentRefresh = silentRefresh;

            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params)
        {
            ContentValues cvPostData = new ContentValues();
            // The request identifies the account and the student. The same student id also names
            // the cache file used by both tasks.
            cvPostData.put("AccountId", App.sAccountId);
            cvPostData.put("Student", objChild.iStudent);

            // The raw response string goes to onPostExecute. A response that doesn't parse as JSON
            // throws there and lands in the catch.
            return API.POST("billing.php", cvPostData);
        }

        @Override
        public void onPostExecute(String sResponse)
        {
            try
            {
                JSONObject jorBilling = new JSONObject(sResponse);
                // Status is compared case-insensitively to "OK". Any other value is treated as a
                // server-side error.
                if(jorBilling.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Only the Vouchers array is cached, and the list is reloaded only when the
                    // write succeeds. This keeps the screen and the file in step.
                    if(Common.writeFile(cActivity, "billing-" + objChild.iStudent + ".json", jorBilling.getJSONArray("Vouchers").toString()))
                    {
                        //Load data from cache using another task
                        new CacheLoadTask(false).execute();
                    }
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // In this branch the error is shortened to a long-duration snackbar. The catch
                    // branch below keeps the indefinite duration set in the constructor.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch(Exception ex)
            {
                // Covers both a response that doesn't parse and a missing Status or Vouchers key.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // In silent mode no progress box was shown. The snackbar from a successful silent
            // fetch is dismissed by the chained CacheLoadTask.
            if(!silentRefresh && progressBox != null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Silent refreshes keep the list usable behind a snackbar, while a first load blocks
            // with the progress box.
            if(silentRefresh)
            {
                objSnackbar.show();
            }
            else
            {
                progressBox.show();
            }
        }
    }

    //endregion

    //endregion

    //region Adapters ...

    //region Billing Adapter ..

    public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.ViewHolder>
    {
        //region Declarations ...

        //Click handler(s) ...
        public View.OnClickListener onPayClickListener = new View.OnClickListener()
        {
            // The voucher number comes from the content description set in onBindViewHolder. On
            // returning from PayOnline, the pause/resume cycle triggers a silent refresh that
            // reloads paid status.
            @Override
            public void onClick(View v)
            {
                //Retrieve VoucherNo from ContentDescription
                String sVoucherNo = v.getContentDescription().toString();
                Intent iPayOnline = new Intent(getActivity(), PayOnline.class);
                iPayOnline.putExtra("VoucherNo", sVoucherNo);
                startActivity(iPayOnline);
            }
        };

        /**
         * Expanded state is stored in the arrow's content description. Any value other than
         * "Right" is treated as expanded, so that click collapses the details.
         */
        public View.OnClickListener arrowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImageView ivArrow = (ImageView) v;
                // The holder arrives through the view tag that onBindViewHolder sets on the arrow.
                ViewHolder objHolder = (ViewHolder) ivArrow.getTag();

                if(ivArrow.getContentDescription().toString().equalsIgnoreCase("Right"))
                {
                    objHolder.llDetails.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                }
                else
                {
                    objHolder.llDetails.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        public View.OnClickListener downloadClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens here when the permission check fails. For a voucher numbered
                // F-102, the viewer receives download-fee.php?FeeId=F-102 on the API server and
                // the file name "Fee Voucher - F-102.pdf".
                if(Common.checkWritePermission(cActivity, getActivity()))
                {
                    String sVoucherNo = v.getContentDescription().toString();
                    String sFeeVoucherURL = API.getServer() + "download-fee.php?FeeId=" + sVoucherNo;
                    String sFileName = "Fee Voucher - " + sVoucherNo + ".pdf";

                    Intent iPdfViewer = new Intent(getActivity(), PdfViewer.class);
                    iPdfViewer.putExtra("Title", "Fee Voucher");
                    iPdfViewer.putExtra("URL", sFeeVoucherURL);
                    iPdfViewer.putExtra("FileName", sFileName);
                    startActivity(iPdfViewer);
                }
            }
        };

        /**
         * This is the fragment's alVouchers instance, so add and remove here and the fragment's
         * sort act on one list.
         */
        public final List<Voucher> vouchers;

        //endregion

        public BillingAdapter(List<Voucher> vouchers)
        {
            this.vouchers = vouchers;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a row is only ever recycled into the same
            // position. The placeholder has type 0 of its own, which onCreateViewHolder gives
            // the empty layout, so its holder is never reused for a voucher.
            return vouchers.get(position).sVoucherNo.equalsIgnoreCase("") ? 0 : position + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            //Decide which layout to use based on number of vouchers ...
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // The voucher card is inflated first and replaced only for view type 0, which
            // getItemViewType reserves for the placeholder.
            View view  = layoutInflater.inflate(R.layout.student_billing_voucher, parent, false);
            // A voucher with an empty voucher number is the placeholder added when the list is
            // empty, so its view type gets the empty-state layout instead of a voucher card.
            if(viewType == 0)
            {
                view = layoutInflater.inflate(R.layout.student_billing_empty, parent, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position)
        {
            // The placeholder has an empty voucher number, so binding stops before any holder
            // field is touched.
            final Voucher voucher = vouchers.get(position);

            //Fill voucher data ...
            if (voucher.sVoucherNo.equalsIgnoreCase(""))
                return;
            // A non-empty paid date marks the voucher as paid: it gets a green number and no pay
            // button. Unpaid vouchers show the button.
            if (!voucher.sPaidDate.equalsIgnoreCase(""))
            {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#009900"));
                holder.btnPay.setVisibility(View.GONE);
            }
            else
            {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#333333"));
                holder.btnPay.setVisibility(View.VISIBLE);
                bPayOnline = true;
            }

            // This runs after the paid or unpaid colouring, so a defaulter voucher's number is red
            // even when it has been paid.
            if (voucher.sDefaulter.equalsIgnoreCase("Y"))
            {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#990000"));
                holder.llVoucher.setBackgroundColor(Color.parseColor("#bb0000"));
            }
            else
            {
                holder.llVoucher.setBackgroundColor(Color.parseColor("#e6e6e6"));
            }

            holder.tvVoucherNo.setText(voucher.sVoucherNo);

            // The school row appears only when the voucher's school differs from the child's
            // current school.
            if (!objChild.sSchool.equalsIgnoreCase(voucher.sSchool))
            {
                holder.llSchool.setVisibility(View.VISIBLE);
                holder.tvSchool.setText(voucher.sSchool);
            }
            else
            {
                holder.llSchool.setVisibility(View.GONE);
            }

            holder.tvClassSection.setText(voucher.sClass + " (" + voucher.sSection + ")");
            holder.tvSession.setText(voucher.sSession);

            holder.tvTitle.setText(voucher.sTitle);
            holder.tvAmount.setText("Rs " + voucher.sAmount);

            holder.tvDueDate.setText(voucher.sDueDate);
            holder.tvIssueDate.setText(voucher.sIssueDate);
            // Both the headline amount and the total show the voucher's Amount field.
            holder.tvTotalAmount.setText("Rs " + voucher.sAmount);

            // An empty concession string hides its row, and any other text is shown as given.
            if (voucher.sConcession.equalsIgnoreCase(""))
            {
                holder.llConcession.setVisibility(View.GONE);
            }
            else
            {
                holder.llConcession.setVisibility(View.VISIBLE);
                holder.tvConcession.setText(voucher.sConcession);
            }

            if (voucher.sPaidDate.equalsIgnoreCase(""))
            {
                holder.llPaidDate.setVisibility(View.GONE);
            }
            else
            {
                holder.llPaidDate.setVisibility(View.VISIBLE);
                holder.tvPaidDate.setText(voucher.sPaidDate);
            }

            // Only the exact string "0" hides the fine row. A fine of "" or "0.00" still shows,
            // for example as "Rs 0.00".
            if (voucher.sFine.equalsIgnoreCase("0"))
            {
                holder.llFine.setVisibility(View.GONE);
            }
            else
            {
                holder.llFine.setVisibility(View.VISIBLE);
                holder.tvFine.setText("Rs " + voucher.sFine);
            }

            //Associated click listners ...
            holder.ivArrow.setOnClickListener(arrowClickListener);
            // Rebinding updates the tag, so a recycled arrow always toggles the holder it now
            // belongs to.
            holder.ivArrow.setTag(holder);

            //Load feedetails ...
            try
            {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                //Clear layout so that rows are not duplicated
                holder.llVoucherDetails.removeAllViewsInLayout();

                // Parsed vouchers always carry a fee array, because getJSONArray throws instead of
                // returning null. An exception part-way leaves the rows built so far, and the
                // empty catch swallows it.
                for (int i = 0; i < voucher.jaFeeDetails.length(); i++)
                {
                    // Inflating with a null parent means the row's layout params come from addView
                    // on the details container.
                    TableLayout tlRow = (TableLayout) layoutInflater.inflate(R.layout.student_billing_voucher_row, null);
                    holder.llVoucherDetails.addView(tlRow);

                    // Rows alternate shades: row 0 is the lighter #f9f9f9 and row 1 the darker
                    // #f0f0f0.
                    String sColor = (i % 2 == 0) ? "#f9f9f9" : "#f0f0f0";
                    tlRow.setBackgroundColor(Color.parseColor(sColor));

                    TextView tvCategory = tlRow.findViewById(R.id.tvCategory);
                    tvCategory.setText(voucher.jaFeeDetails.getJSONObject(i).getString("Category"));

                    // The comments line is shown only when the fee entry has non-empty comments,
                    // and hidden otherwise.
                    if (!voucher.jaFeeDetails.getJSONObject(i).getString("Comments").equalsIgnoreCase(""))
                    {
                        TextView tvComments = tlRow.findViewById(R.id.tvComments);
                        tvComments.setText(voucher.jaFeeDetails.getJSONObject(i).getString("Comments"));
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.GONE);
                    }

                    TextView tvAmount = tlRow.findViewById(R.id.tvAmount);
                    tvAmount.setText("Rs " + voucher.jaFeeDetails.getJSONObject(i).getString("Amount"));
                }
            } catch (Exception ex)
            {
            }

            //Associate click listeners
            holder.ivFile.setContentDescription(voucher.sVoucherNo);
            // The voucher number travels to the download and pay listeners through these content
            // descriptions, so one shared listener serves every row.
            holder.tvFile.setContentDescription(voucher.sVoucherNo);
            holder.btnPay.setContentDescription(voucher.sVoucherNo);
            holder.ivFile.setOnClickListener(downloadClickListener);
            holder.tvFile.setOnClickListener(downloadClickListener);
            holder.btnPay.setOnClickListener(onPayClickListener);
        }

        @Override
        public int getItemCount()
        {
            return vouchers.size();
        }

        //Useful helper methods
        public void add(Voucher voucher)
        {
            // Insertion at the head is why CacheLoadTask sorts the list after its loop.
            vouchers.add(0, voucher);
            notifyItemInserted(0);
        }
        public void add(int iPosition, Voucher voucher)
        {
            vouchers.add(iPosition, voucher);
            notifyItemInserted(iPosition);
        }
        /**
         * Voucher does not override equals, so the match is by identity. A voucher not in the list
         * gives index -1, and the remove call then throws.
         */
        public void remove(Voucher voucher)
        {
            int iPosition = vouchers.indexOf(voucher);
            vouchers.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        public void remove(int iPosition)
        {
            vouchers.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        /**
         * A linear scan matching on id only, which is the key CacheLoadTask uses to skip
         * duplicates.
         */
        public boolean exists(Voucher objVoucher)
        {
            boolean bReturn = false;
            for(int i = 0; i < vouchers.size(); i++)
            {
                if(vouchers.get(i).iVoucher == objVoucher.iVoucher)
                {
                    bReturn = true;
                    break;
                }
            }
            return  bReturn;
        }

        //region ViewHolder ...

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            //Views ...
            public LinearLayout llVoucher;

            //Views ...
            public TextView tvVoucherNo;
            public TextView tvTitle;
            public TextView tvSchool;
            public TextView tvClassSection;
            public TextView tvSession;
            public TextView tvAmount;
            public TextView tvDueDate;
            public Button btnPay;
            public ImageView ivArrow;
            public LinearLayout llDetails, llSchool;
            public LinearLayout llVoucherDetails;
            public LinearLayout llConcession;
            public LinearLayout llPaidDate;
            public LinearLayout llFine;
            public TextView tvConcession;
            public TextView tvIssueDate;
            public TextView tvPaidDate;
            public TextView tvFine;
            public TextView tvTotalAmount;
            public ImageView ivFile;
            public TextView tvFile;


            /**
             * onBindViewHolder returns before touching any of these fields for the placeholder, so
             * only the voucher layout needs to carry these ids.
             */
            public ViewHolder(View itemView)
            {
                super(itemView);

                //Initialize views ...
                llVoucher = itemView.findViewById(R.id.llVoucher);
                tvVoucherNo = itemView.findViewById(R.id.tvVoucherNo);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvSchool = itemView.findViewById(R.id.tvSchool);
                tvClassSection = itemView.findViewById(R.id.tvClassSection);
                tvSession = itemView.findViewById(R.id.tvSession);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvDueDate = itemView.findViewById(R.id.tvDueDate);
                btnPay = itemView.findViewById(R.id.btnPay);
                ivArrow = itemView.findViewById(R.id.ivArrow);
                llDetails = itemView.findViewById(R.id.llDetails);
                llSchool = itemView.findViewById(R.id.llSchool);
                llVoucherDetails = itemView.findViewById(R.id.llVoucherDetails);
                llConcession = itemView.findViewById(R.id.llConcession);
                llPaidDate = itemView.findViewById(R.id.llPaidDate);
                llFine = itemView.findViewById(R.id.llFine);
                tvConcession = itemView.findViewById(R.id.tvConcession);
                tvIssueDate = itemView.findViewById(R.id.tvIssueDate);
                tvPaidDate = itemView.findViewById(R.id.tvPaidDate);
                tvFine = itemView.findViewById(R.id.tvFine);
                tvTotalAmount = itemView.findViewById(R.id.tvTotalAmount);
                ivFile = itemView.findViewById(R.id.ivFile);
                tvFile = itemView.findViewById(R.id.tvFile);
            }
        }

        //endregion
    }

    //endregion

    //endregion

    //region Helper Models ...

    //region Voucher ..

    public class Voucher implements Serializable,Comparable<Voucher>
    {
        //Vouchers properties ...

        public int iVoucher = 0;
        /**
         * The empty-string defaults are what mark the no-argument instance as the placeholder:
         * getItemViewType and onBindViewHolder test for an empty voucher number.
         */
        public String sVoucherNo = "", sTitle = "", sSession = "", sSchool = "", sClass = "", sSection = "", sIssueDate = "", sDueDate = "", sPaidDate = "", sConcession = "", sAmount = "", sFine = "", sDefaulter = "";
        /**
         * Stays null only for the placeholder, which is never read past the early return in
         * onBindViewHolder.
         */
        public JSONArray jaFeeDetails = null;

        //Orders vouchers by iVoucher in descending order

        @Override
        public int compareTo(Voucher oCompareVoucher)
        {
            // Comparing id 9 with id 5 returns -1, so after Collections.sort the list runs 9 then
            // 5. Equal ids compare as 0.
            return (iVoucher > oCompareVoucher.iVoucher) ?  -1 : (iVoucher == oCompareVoucher.iVoucher) ? 0 : 1;
        }

        //Constructor ..
        public Voucher() {}
        /**
         * The cache parser calls this with every field read from one JSON voucher entry, including
         * its fee detail array.
         */
        public Voucher(int iVoucher, String sVoucherNo, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sIssueDate, String sDueDate, String sPaidDate, String sConcession, String sAmount, String sFine, String sDefaulter, JSONArray jaFeeDetails)
        {
            this.iVoucher = iVoucher;
            this.sVoucherNo = sVoucherNo;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sIssueDate = sIssueDate;
            this.sDueDate = sDueDate;
            this.sPaidDate = sPaidDate;
            this.sConcession = sConcession;
            this.sAmount = sAmount;
            this.sFine = sFine;
            this.sDefaulter = sDefaulter;
            this.jaFeeDetails = jaFeeDetails;
        }

        public String getTitle()
        {
            return sTitle;
        }
    }

    //endregion

    //endregion
}
