package com.zalmelix.psccforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.psccforparents.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's children from the cached "students.json". It shows the cache first and
 * refreshes from the server when the file is older than two minutes. A Child with iStudent 0 is a
 * placeholder meaning "no students".
 */
public class HomeChilds extends Fragment {
    /* Views */
    public View                        vRoot;
    public RecyclerView                rvChilds;
    public ChildAdapter                objAdapter;
    public Snackbar                    objSnackbar;

    /* Activity */
    public Context                     cActivity;

    /* List of students */
    public ArrayList<Child>            alChilds;

    /* Flag to check whether loading of the students list has started */
    public boolean                     loadStarted           = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /*************** Start Inflate layout *****************************/
        vRoot    = inflater.inflate(R.layout.home_childs, container, false);
        /*************** Stop Inflate layout *****************************/

        /*************** Start Getting Views References *****************************/
        rvChilds   = (RecyclerView) vRoot.findViewById(R.id.rvChilds);
        // The snackbar is attached to the container and stays up until a task or onPause dismisses
        // it.
        objSnackbar= Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity  = getContext();
        /*************** Stop Getting Views References *****************************/

        /*************** Start Initialize array list *****************************/
        alChilds   = new ArrayList<Child>();
        // The adapter shares the alChilds list rather than a copy. onCreateViewHolder and
        // onPostExecute read alChilds directly, so both always see adapter changes.
        objAdapter = new ChildAdapter(alChilds);
        /*************** Stop  Initialize array list *****************************/

        /*************** Start Create and attach adapter to recycler view *****************************/
        rvChilds.setAdapter(objAdapter);
        /*************** Stop Create and attach adapter to recycler view *****************************/

        /*************** Start Create layout manager for recyclerview *****************************/
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        objLayoutManager.scrollToPosition(0);
        rvChilds.setLayoutManager(objLayoutManager);
        /*************** Stop Create layout manager for recyclerview *****************************/

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(objSnackbar != null)
        {
            objSnackbar.dismiss();
        }
        loadStarted = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on resume only when items exist, the placeholder included; the first load comes
        // from setUserVisibleHint. App.CACHE_TIME is two minutes. For example, a file written at T
        // and resumed at T+150000 gives true, so a server fetch follows the cache read.
        if(objAdapter.getItemCount() > 0)
        {
            // Student data already exists
            long    lFileModifiedTime       = Common.getModifiedTime(cActivity, "students.json");
            long    lCurrentTime            = System.currentTimeMillis();
            new LoadStudentsTask((lCurrentTime > lFileModifiedTime + App.CACHE_TIME)).execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // loadStarted stops repeated visible hints from starting duplicate loads. onPause clears
        // it so the next visible hint loads again.
        if(isVisibleToUser && !loadStarted)
        {
            loadStarted                             = true;

            long    lFileModifiedTime               = Common.getModifiedTime(cActivity, "students.json");
            // A modified time of 0 or less is treated as no cached file, so the first load comes
            // from the server.
            if(lFileModifiedTime > 0)
            {
                // Student data already exists
                long    lCurrentTime                = System.currentTimeMillis();
                new LoadStudentsTask((lCurrentTime > lFileModifiedTime + App.CACHE_TIME)).execute();
            }
            else
            {
                // First Time Login
                new FetchStudentsTask().execute();
            }
        }
    }

    /* Students List and Details Load Task */
    public class LoadStudentsTask extends AsyncTask<Void, Void, String> {

        /* Global objects */
        public final boolean   fetchFromServer;

        /**
         * The constructor restores the shared snackbar's text, duration and colours after an
         * error, so it must run on the main thread after onCreateView has created objSnackbar.
         */
        public LoadStudentsTask(boolean fetchFromServer)
        {
            /*************** Start Initialize *****************************/
            this.fetchFromServer    = fetchFromServer;
            /*************** Stop Initialize *****************************/

            /*************** Start set snackbar color *****************************/
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

            TextView    objSnackbarText    = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
            objSnackbarText.setTextColor(Color.parseColor("#ffffff"));
            /*************** Stop set snackbar color *****************************/
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            /*************** Start Show Snackbar *****************************/
            objSnackbar.show();
            /*************** Stop  Show Snackbar *****************************/
        }

        @Override
        public String doInBackground(Void... objObjects)
        {
            return Common.readFile(cActivity, "students.json");
        }

        @Override
        public void onPostExecute(String sResponse)
        {
            try {
                // A null or empty file skips parsing and just hides the snackbar.
                if(sResponse != null && !sResponse.equalsIgnoreCase(""))
                {
                    /*************** Start read data from file *****************************/
                    JSONArray jaStudents   = new JSONArray(sResponse);

                    for(int iIndex=0;iIndex<jaStudents.length();iIndex++)
                    {
                        /************** Start Create student object *******************************/
                        int      iStudent            = Integer.valueOf(jaStudents.getJSONObject(iIndex).getString("Id"));
                        String   sName               = jaStudents.getJSONObject(iIndex).getString("Name");
                        String   sRegistrationNo     = jaStudents.getJSONObject(iIndex).getString("RegistrationNo");
                        String   sClass              = jaStudents.getJSONObject(iIndex).getString("Class");
                        String   sSection            = jaStudents.getJSONObject(iIndex).getString("Section");
                        String   sSchool             = jaStudents.getJSONObject(iIndex).getString("School");
                        String   sGender             = jaStudents.getJSONObject(iIndex).getString("Gender");
                        String   sStatus             = jaStudents.getJSONObject(iIndex).getString("Status");
                        String   sPicture            = jaStudents.getJSONObject(iIndex).getString("Picture");

                        // Nested objects are kept as JSON strings. A missing key throws and ends
                        // the loop, but students added before it stay.
                        String   sPersonalInfo       = jaStudents.getJSONObject(iIndex).getJSONObject("PersonalInfo").toString();
                        String   sEmergencyInfo      = jaStudents.getJSONObject(iIndex).getJSONObject("EmergencyInfo").toString();
                        String   sFatherInfo         = jaStudents.getJSONObject(iIndex).getJSONObject("FatherInfo").toString();
                        String   sMotherInfo         = jaStudents.getJSONObject(iIndex).getJSONObject("MotherInfo").toString();

                        Child objChild               = new Child(iStudent, sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo);
                        /************** Stop Create student object *******************************/

                        /************** Start Add student to adapter *******************************/
                        if (!objAdapter.exists(objChild)) {
                            // The placeholder is dropped before the first real student is
                            // inserted, so it never sits beside real rows.
                            if(objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0)
                            {
                                objAdapter.remove(0);
                            }
                            // add inserts at position 0, so the file order is reversed on screen.
                            // The last JSON entry ends up first.
                            objAdapter.add(objChild);
                        }
                        else
                        {
                            objAdapter.update(iStudent, sPersonalInfo, sFatherInfo, sMotherInfo);
                        }
                        /************** Stop Add student to adapter *******************************/
                    }
                    // The list scrolls to the last row, which holds the first JSON entry.
                    rvChilds.scrollToPosition(objAdapter.getItemCount()-1);
                    /*************** Stop read data from file *****************************/
                }

                /*************** Start Hide Snackbar *****************************/
                objSnackbar.dismiss();
                /*************** Stop  Hide Snackbar *****************************/
            }
            catch (Exception objException)
            {
                // On a parse failure the snackbar turns red and shows this message for a long
                // duration instead of hiding.
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // The placeholder keeps the list from being blank: with no students, the empty layout
            // is shown.
            if(objAdapter.getItemCount() == 0) {
                objAdapter.add(new Child());
            }

            // The server fetch starts only after the cache is shown, so cached data appears first.
            // FetchStudentsTask reloads with false, so it never chains another fetch.
            if(fetchFromServer)
            {
                /*************** Start Refresh details from server *****************************/
                new FetchStudentsTask().execute();
                /*************** Stop Refresh details from server *****************************/
            }
        }
    }

    /* Students List and Details Fetch Task */
    public class FetchStudentsTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... objObjects)
        {
            /*************** Start Parameters to pass to server api *****************************/
            ContentValues objParameters    = new ContentValues();

            objParameters.put("AccountId",    App.sAccountId);
            /*************** Stop Parameters to pass to server api *****************************/

            return API.POST("students.php", objParameters);
        }

        @Override
        public void onPostExecute(String sResponse)
        {
            try
            {
                // Any exception is swallowed, including one from a null or non-JSON response, and
                // the current list stays.
                JSONObject  joResponse    = new JSONObject(sResponse);

                // Only Status "OK", in any case, rewrites the file and reloads. Any other status
                // leaves the list unchanged.
                if(joResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    /*************** Save each student detail to file **********************************/
                    if(Common.writeFile(cActivity, "students.json", joResponse.getJSONArray("Students").toString()))
                    {
                        /*************** Load students using update  ***********************/
                        new LoadStudentsTask(false).execute();
                        /*************** Load students using update ***********************/
                    }
                    /*************** Save each student detail to file **********************************/
                }
            }
            catch (Exception objException)
            {

            }
        }
    }

    /* Students list adapter using recycler view */
    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {

        /* Global Objects */
        public final List<Child>    items;

        public ChildAdapter(List<Child> items) {
            this.items      = items;
        }

        public void add(Child objChild)
        {
            items.add(0, objChild);
            notifyItemInserted(0);
        }

        public void add(int iIndex, Child objChild)
        {
            items.add(iIndex, objChild);
            notifyItemInserted(iIndex);
        }

        /**
         * Equality here is by iStudent alone, so two objects with the same id count as the same
         * student.
         */
        public boolean exists(Child objChild)
        {
            boolean    bFound       = false;
            /************* Start Loop to find the student **********************/
            for(int iIndex=0; iIndex<items.size(); iIndex++)
            {
                if(items.get(iIndex).iStudent == objChild.iStudent)
                {
                    bFound      = true;
                    break;
                }
            }
            /************* Stop Loop to find the student **********************/

            return bFound;
        }

        public void remove(Child objChild)
        {
            /* Get the index */
            int    iIndex       = items.indexOf(objChild);

            // The object must already be in the list. A missing object gives index -1, and
            // removing it throws.
            items.remove(iIndex);
            notifyItemRemoved(iIndex);
        }

        public void remove(int iIndex)
        {
            items.remove(iIndex);
            notifyItemRemoved(iIndex);
        }

        public void update(int iStudent, String sPersonalInfo, String sFatherInfo, String sMotherInfo)
        {
            /* Falls back to the first item when the student is not found */
            int    iIndex           = 0;

            /************* Start Loop to find the student **********************/
            for(int iPosition=0; iPosition<items.size(); iPosition++)
            {
                if(items.get(iPosition).iStudent == iStudent)
                {
                    iIndex      = iPosition;
                    break;
                }
            }
            /************* Stop Loop to find the student **********************/

            items.get(iIndex).sPersonalInfo = sPersonalInfo;
            items.get(iIndex).sFatherInfo   = sFatherInfo;
            items.get(iIndex).sMotherInfo   = sMotherInfo;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The placeholder has its own view type, so its empty-layout holder is never reused for a
         * student.
         */
        @Override
        public int getItemViewType(int position) {
            return (items.get(position).iStudent == 0) ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Child    objChild     = items.get(position);

            // The placeholder binds no data, since its view comes from the empty layout.
            if(objChild.iStudent == 0)
            {
                return;
            }

            holder.tvName.setText(objChild.sName);
            holder.tvRegistrationNo.setText("Registration No: "+objChild.sRegistrationNo);
            holder.tvClassSection.setText("Class: "+objChild.sClass+" ("+objChild.sSection+")");
            holder.tvSchool.setText(objChild.sSchool);

            GlideApp.with(HomeChilds.this.getActivity())
                    .load(objChild.sPicture)
                    .signature(new ObjectKey(objChild.sPicture))
                    .thumbnail(0.3f)
                    .placeholder((objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student))
                    .dontAnimate()
                    .into(holder.civPicture);

            // Status strings are compared case-insensitively. Any unmatched status gets the grey
            // border.
            if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
            {
                holder.civPicture.setBorderColor(Color.parseColor("#1e2830"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                holder.civPicture.setBorderColor(Color.parseColor("#00bb00"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            {
                holder.civPicture.setBorderColor(Color.parseColor("#cc0000"));
            }
            else
            {
                holder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            /* Inflate the layout for an item. */
            LayoutInflater objLayoutInflater = LayoutInflater.from(parent.getContext());
            View           vItem             = objLayoutInflater.inflate(R.layout.home_childs_item, parent, false);

            // The placeholder's view type gets the empty layout.
            if(viewType == 0)
            {
                vItem   = objLayoutInflater.inflate(R.layout.home_childs_empty, parent, false);
            }
            return new ViewHolder(vItem);
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /* Views */
            public TextView              tvName;
            public TextView              tvRegistrationNo;
            public TextView              tvClassSection;
            public TextView              tvSchool;
            public CircularImageView     civPicture;

            public ViewHolder(View itemView) {
                super(itemView);

                /* Initialize Views */
                tvName             = (TextView)          itemView.findViewById(R.id.tvName);
                tvRegistrationNo   = (TextView)          itemView.findViewById(R.id.tvRegistrationNo);
                tvClassSection     = (TextView)          itemView.findViewById(R.id.tvClassSection);
                tvSchool           = (TextView)          itemView.findViewById(R.id.tvSchool);
                civPicture         = (CircularImageView) itemView.findViewById(R.id.civPicture);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                /* Get position of the row */
                int    iPosition     = ViewHolder.this.getAdapterPosition();

                // NO_POSITION occurs while the adapter has pending changes. A click at that moment
                // is ignored.
                if(iPosition != RecyclerView.NO_POSITION)
                {
                    Child     objChild     = ChildAdapter.this.items.get(iPosition);

                    // The placeholder (id 0) does nothing on click. Child is passed as an extra,
                    // so it must be serializable.
                    if(objChild.iStudent > 0) {
                        /************** Start Create Intent to view details of student **********************/
                        Intent objIntent = new Intent(HomeChilds.this.getActivity(), Student.class);

                        objIntent.putExtra("Child", objChild);
                        /************** Stop  Create Intent to view details of student **********************/

                        /************** Start Go to student details Activity **********************/
                        HomeChilds.this.startActivity(objIntent);
                        /************** Stop  Go to student details Activity **********************/
                    }
                }
            }
        }
    }
}
