/*
 * Shows one child's exam results: a header built from the Child passed in the fragment arguments,
 * and a list of exams read from a per-student JSON cache file. onCreateView builds the header and
 * list, then starts either CacheLoadTask or ServerFetchTask. The server task writes the returned
 * exams array to the cache file and then runs a cache load, so the list is only filled from that
 * file. Both tasks share one snackbar and restyle it for progress and errors. ExamsAdapter renders
 * Exam objects, uses an Exam with iExam 0 as an empty-list placeholder, and its click listeners
 * open PdfViewer for date sheets and syllabuses.
 */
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Expects a Serializable Child under the "Child" argument key, which onCreateView reads without a
 * null check, so the arguments must be set before the view is created.
 */
public class StudentExams extends Fragment {
    public Context cActivity;
    public Child objChild;
    public View vRoot;
    /**
     * Created once per view and reused by both tasks: each task constructor resets its text and
     * colours, and the error paths restyle it.
     */
    public Snackbar objSnackbar;
    /**
     * Passed by reference to objAdapter, so sorting or changing this list changes what the adapter
     * shows.
     */
    public ArrayList<Exam> alExams;
    public RecyclerView rvExams;
    public ExamsAdapter objAdapter;

    /**
     * Removes the indefinite "Refreshing" snackbar when leaving the screen; the null check covers
     * a pause before onCreateView has created it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (objSnackbar!=null)
            objSnackbar.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_exams, container, false);
        Bundle bundle=getArguments();
        // A missing argument gives null here, and the first read of a Child field below then
        // throws.
        objChild=(Child)bundle.getSerializable("Child");
        // LENGTH_INDEFINITE keeps it visible until a task dismisses it or onPause runs.
        objSnackbar=Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity=getContext();
        // Declared final so the anonymous offset listener below can set its title.
        final CollapsingToolbarLayout ctLayout=vRoot.findViewById(R.id.ctLayout);
        // Starts blank while expanded, because the header text views below already show the name.
        ctLayout.setTitle(" ");
        AppBarLayout objAppBar = vRoot.findViewById(R.id.abLayout);
        objAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // Any offset of -5 or lower (collapsed by at least five pixels) shows the name in
                // the bar. Back above that, the title is blanked only once, since isShow records
                // whether it was shown. For example, -12 sets the name, and a later -3 clears it.
                if (verticalOffset <= -5) {
                    //show toolbar
                    ctLayout.setTitle(objChild.sName);
                    isShow = true;
                } else if (isShow) {
                    //hide toolbar
                    ctLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });
        ((TextView)ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# "+objChild.sRegistrationNo);
        ((TextView)ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass+" ("+objChild.sSection+")");
        // The picture URL is its own Glide cache signature, so a new URL loads fresh while the
        // same URL reuses the cached image.
        String sPictureURL=objChild.sPicture;
        CircularImageView civPicture=ctLayout.findViewById(R.id.civPicture);
        // The placeholder is the male image only when sGender equals "Male" ignoring case; any
        // other value gets the female image.
        GlideApp.with(getActivity())
                .load(sPictureURL)
                .signature(new ObjectKey(sPictureURL))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male")?R.mipmap.male_student:R.mipmap.female_student)
                .dontAnimate()
                .into(civPicture);
        // The status picks one accent colour for the separator, picture border and collapsed
        // scrim; any status not matched here, including other active states, falls to the last
        // branch.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")){
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")){
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")){
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }
        rvExams=(RecyclerView)vRoot.findViewById(R.id.rvExams);
        alExams=new ArrayList<>();
        // The adapter gets alExams itself, so the tasks update the displayed data by changing this
        // list and notifying the adapter.
        objAdapter=new ExamsAdapter(alExams);
        rvExams.setHasFixedSize(false);
        rvExams.setAdapter(objAdapter);
        // Both the reverse and stack-from-end flags are set; the loads later scroll to the last
        // index after filling the list.
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.scrollToPosition(0);
        rvExams.setLayoutManager(linearLayoutManager);
        // The exams cache is per student. A positive modification time means a cached file exists,
        // so it is shown at once. It is also refetched from the server when older than two
        // minutes. For example, a file written at T and opened at T+150000 is shown and then
        // refreshed silently. Without a cache the server is asked directly, behind the progress
        // box.
        long lCacheTimeExams=Common.getModifiedTime(cActivity, "exams-"+objChild.iStudent+".json");
        if (lCacheTimeExams>0)
            new CacheLoadTask(System.currentTimeMillis()>(lCacheTimeExams+App.CACHE_TIME)).execute();
        else
            new ServerFetchTask(false).execute();
        return vRoot;
    }

    /**
     * Reads the student's exam JSON file off the main thread and merges its exams into the list on
     * the main thread. When refetch is true, it then starts a silent server fetch, so stale cached
     * exams appear first and are refreshed afterwards.
     */
    public class CacheLoadTask extends AsyncTask<Void, Void, String> {
        public boolean refetch;
        public CacheLoadTask(boolean refetch){
            this.refetch=refetch;
            // Resets the shared snackbar to the normal text, duration and colours, since an
            // earlier error may have changed them.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }
        @Override
        public void onPostExecute(String sResult) {
            try {
                // A null or empty file result is not an error: the list is left unchanged and the
                // snackbar is dismissed.
                if (sResult!=null && !sResult.equalsIgnoreCase("")){
                    JSONArray jaExams=new JSONArray(sResult);
                    // Id, Title, Session, School, Class, Section, Total, Marks, Status, Comments
                    // and Subjects are required. A missing key throws, ending the loop at that
                    // exam and showing the error snackbar; exams added before it stay in the list.
                    for (int i=0; i<jaExams.length(); i++) {
                        int iExam = jaExams.getJSONObject(i).getInt("Id");
                        String sTitle = jaExams.getJSONObject(i).getString("Title");
                        String sSession = jaExams.getJSONObject(i).getString("Session");
                        String sSchool = jaExams.getJSONObject(i).getString("School");
                        String sClass = jaExams.getJSONObject(i).getString("Class");
                        String sSection = jaExams.getJSONObject(i).getString("Section");
                        String sTotal = jaExams.getJSONObject(i).getString("Total");
                        String sMarks = jaExams.getJSONObject(i).getString("Marks");
                        String sStatus = jaExams.getJSONObject(i).getString("Status");
                        String sComments = jaExams.getJSONObject(i).getString("Comments");
                        JSONArray jaSubjects = jaExams.getJSONObject(i).getJSONArray("Subjects");
                        // Optional keys have defaults: Published "Y" (arrow shown), DateSheet "N"
                        // (date sheet row hidden) and Syllabus empty (syllabus row hidden).
                        String sPublished = "Y";
                        if (jaExams.getJSONObject(i).has("Published"))
                            sPublished = jaExams.getJSONObject(i).getString("Published");
                        String sDateSheet = "N";
                        if (jaExams.getJSONObject(i).has("DateSheet"))
                            sDateSheet = jaExams.getJSONObject(i).getString("DateSheet");
                        String sSyllabus = "";
                        if (jaExams.getJSONObject(i).has("Syllabus"))
                            sSyllabus = jaExams.getJSONObject(i).getString("Syllabus");
                        Exam examObj = new Exam(iExam, sTitle, sSession, sSchool, sClass, sSection, sTotal, sMarks, sStatus, sComments, jaSubjects, sPublished, sDateSheet, sSyllabus);
                        // An exam whose iExam is already listed is skipped, and the listed copy is
                        // kept as it is.
                        if (!objAdapter.exists(examObj)) {
                            // A lone placeholder is removed before the first real exam is
                            // inserted, so it gives way to real data.
                            if (objAdapter.getItemCount() == 1 && alExams.get(0).iExam == 0)
                                objAdapter.remove(0);
                            objAdapter.add(examObj);
                        }
                    }
                    // Each add inserts at index 0, so the list is re-sorted by descending iExam,
                    // and the adapter is told so. With the reversed layout, index 0 is laid out at
                    // the end of the list.
                    Collections.sort(alExams);
                    objAdapter.notifyDataSetChanged();
                    // After the descending sort, the last index holds the lowest iExam.
                    rvExams.scrollToPosition(objAdapter.getItemCount()-1);
                }
                objSnackbar.dismiss();
            } catch (Exception e) {
                // The duration set in the constructor is still indefinite, so this message stays
                // until the next task resets the snackbar or onPause dismisses it.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Runs after success or failure: an empty list gets the placeholder exam, so the empty
            // layout is shown instead of a blank list.
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Exam());
            // The fetch starts only after the cached exams are bound, so they stay visible while
            // the silent fetch runs.
            if (refetch)
                new ServerFetchTask(true).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            objSnackbar.show();
        }

        @Override
        public String doInBackground(Void... vParam) {
            // Runs off the main thread; the name must match the file that ServerFetchTask writes
            // and onCreateView checks.
            return Common.readFile(cActivity,"exams-"+objChild.iStudent+".json");
        }
    }

    /**
     * Posts the account and student to exams.php. On an OK status, it overwrites the cache file
     * and reloads through a CacheLoadTask with refetch false, so a fetch does not lead to another
     * fetch. silent chooses the snackbar instead of the modal progress box as the progress
     * indicator.
     */
    public class ServerFetchTask extends AsyncTask<Void, Void, String> {
        public ProgressBox progressBox;
        public boolean silent;
        public ServerFetchTask(boolean silent){
            // Set up in the constructor, on the calling thread, so it exists before onPreExecute
            // shows it.
            progressBox = ProgressBox.setup(cActivity);
            this.silent=silent;
            // Same reset as in the cache task.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }
        @Override
        public String doInBackground(Void... vParam) {
            ContentValues cvPostData=new ContentValues();
            // AccountId comes from the app-wide App.sAccountId, and Student is the child's numeric
            // id.
            cvPostData.put("AccountId", App.sAccountId);
            cvPostData.put("Student", objChild.iStudent);
            return API.POST("exams.php",cvPostData);
        }

        @Override
        public void onPostExecute(String sApiResult) {
            try {
                // A null or non-JSON response throws here and goes to the catch, which shows the
                // error snackbar.
                JSONObject joApiResult=new JSONObject(sApiResult);
                if (joApiResult.getString("Status").equalsIgnoreCase("OK")){
                    JSONArray jaExams=joApiResult.getJSONArray("Exams");
                    //Overwrite cache files
                    if (Common.writeFile(cActivity, "exams-"+objChild.iStudent+".json", jaExams.toString())){
                        new CacheLoadTask(false).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // This path sets LENGTH_LONG, so the message hides itself; the exception path
                    // below keeps the indefinite duration set in the constructor.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Only non-silent runs show the progress box, so only they dismiss it; this happens
            // after success or error.
            if (!silent && progressBox != null && progressBox.isShowing())
                progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (silent)
                objSnackbar.show();
            else
                progressBox.show();
        }
    }

    /**
     * Inserts new exams at the front of the shared list and, for each exam, fills a card and
     * builds one table row per subject.
     */
    public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvTitle, tvSession, tvSchool, tvClassSection, tvMarksObtained, tvTotalMarks, tvComments;
            public LinearLayout llStatus, llDetails, llExamResult, llDateSheet, llSyllabus;
            public ImageView ivArrow;

            public ViewHolder(View v) {
                super(v);
                tvTitle=v.findViewById(R.id.tvTitle);
                tvSession=v.findViewById(R.id.tvSession);
                tvSchool=v.findViewById(R.id.tvSchool);
                tvClassSection=v.findViewById(R.id.tvClassSection);
                llStatus=v.findViewById(R.id.llStatus);
                ivArrow=v.findViewById(R.id.ivArrow);
                llDetails=v.findViewById(R.id.llDetails);
                llExamResult=v.findViewById(R.id.llExamResult);
                tvMarksObtained=v.findViewById(R.id.tvMarksObtained);
                tvTotalMarks=v.findViewById(R.id.tvTotalMarks);
                tvComments=v.findViewById(R.id.tvComments);
                llDateSheet=v.findViewById(R.id.llDateSheet);
                llSyllabus=v.findViewById(R.id.llSyllabus);
            }
        }

        public List<Exam> alExams;

        public ExamsAdapter(List<Exam> exams) {
            alExams = exams;
        }

        /**
         * Inserts at index 0, not at the end, so the adds come out in reverse order until the
         * caller sorts the list.
         */
        public void add(Exam exam) {
            alExams.add(0, exam);
            notifyItemInserted(0);
        }

        public void add(int position, Exam exam) {
            alExams.add(position, exam);
            notifyItemInserted(position);
        }

        /**
         * Linear scan that compares iExam only; the other fields are ignored.
         */
        public boolean exists(Exam exam){
            boolean exists=false;
            for (int i=0; i<alExams.size(); i++){
                if (alExams.get(i).iExam==exam.iExam){
                    exists=true;
                    break;
                }
            }
            return exists;
        }

        public void remove(Exam exam){
            // indexOf relies on equals, which Exam does not override, so only the same instance is
            // matched.
            int position=alExams.indexOf(exam);
            alExams.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position){
            alExams.remove(position);
            notifyItemRemoved(position);
        }

        @NonNull
        @Override
        public ExamsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView=inflater.inflate(R.layout.student_exams_result, parent, false);
            // Only the placeholder's view type gets the empty layout. That layout is expected to
            // lack the result views, which is why binding returns early for iExam 0.
            if (viewType==0)
                itemView=inflater.inflate(R.layout.student_exams_empty, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            final Exam exam = alExams.get(position);
            if (exam.iExam == 0)
                return;
            viewHolder.tvTitle.setText(exam.sTitle);
            viewHolder.tvSession.setText(exam.sSession);
            // The school line appears only when the exam's school differs, ignoring case, from the
            // child's current school.
            if (!objChild.sSchool.equalsIgnoreCase(exam.sSchool)) {
                viewHolder.tvSchool.setVisibility(View.VISIBLE);
                viewHolder.tvSchool.setText(exam.sSchool);
            } else {
                viewHolder.tvSchool.setVisibility(View.GONE);
            }
            viewHolder.tvClassSection.setText(exam.sClass+" ("+exam.sSection+")");
            viewHolder.tvMarksObtained.setText(exam.sMarks);
            viewHolder.tvTotalMarks.setText(exam.sTotal);
            viewHolder.tvComments.setText(exam.sComments);
            // "Pass", "Fail" and any other status each get their own fixed colour, matched
            // ignoring case.
            if (exam.sStatus.equalsIgnoreCase("Pass"))
                viewHolder.llStatus.setBackgroundColor(Color.parseColor("#00aa00"));
            else if (exam.sStatus.equalsIgnoreCase("Fail"))
                viewHolder.llStatus.setBackgroundColor(Color.parseColor("#cc0000"));
            else
                viewHolder.llStatus.setBackgroundColor(Color.parseColor("#aaaaaa"));
            // The holder is stored as the arrow's tag, so the one shared listener can find this
            // card's details panel.
            viewHolder.ivArrow.setOnClickListener(arrowClickListener);
            viewHolder.ivArrow.setTag(viewHolder);
            // Only an sPublished of "N" hides the arrow; any other value, including the default
            // "Y", shows it.
            if (exam.sPublished.equalsIgnoreCase("N"))
                viewHolder.ivArrow.setVisibility(View.GONE);
            else
                viewHolder.ivArrow.setVisibility(View.VISIBLE);
            // Subject rows are rebuilt on every bind: old rows are cleared, then one row per
            // subject is inflated, with even and odd indexes getting alternating backgrounds. Any
            // exception, such as a missing subject key or a null jaSubjects, ends the loop
            // silently and keeps the rows built so far.
            try {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder.llExamResult.removeAllViewsInLayout();
                for (int i = 0; i < exam.jaSubjects.length(); i++) {
                    TableLayout v = (TableLayout) vi.inflate(R.layout.student_exams_result_row, null);
                    viewHolder.llExamResult.addView(v);
                    v.setBackgroundColor(Color.parseColor(i % 2 == 0 ? "#f9f9f9" : "#f0f0f0"));
                    ((TextView) v.findViewById(R.id.tvSubject)).setText(exam.jaSubjects.getJSONObject(i).getString("Subject"));
                    ((TextView) v.findViewById(R.id.tvTeacher)).setText(exam.jaSubjects.getJSONObject(i).getString("Teacher"));
                    ((TextView) v.findViewById(R.id.tvMarks)).setText(exam.jaSubjects.getJSONObject(i).getString("Marks"));
                    ((TextView) v.findViewById(R.id.tvTotal)).setText(exam.jaSubjects.getJSONObject(i).getString("Total"));
                    ((TextView) v.findViewById(R.id.tvGrade)).setText(exam.jaSubjects.getJSONObject(i).getString("Grade"));
                }
            } catch (Exception e){}
            // Only "N" hides the date sheet row. Otherwise the exam id is stored as the content
            // description of both the icon and the title, so the shared listener can read it from
            // whichever one is tapped.
            if (exam.sDateSheet.equalsIgnoreCase("N")){
                viewHolder.llDateSheet.setVisibility(View.GONE);
            } else {
                viewHolder.llDateSheet.setVisibility(View.VISIBLE);
                viewHolder.llDateSheet.findViewById(R.id.ivDateSheetIcon).setContentDescription(String.valueOf(exam.iExam));
                viewHolder.llDateSheet.findViewById(R.id.tvDateSheetTitle).setContentDescription(String.valueOf(exam.iExam));
                viewHolder.llDateSheet.findViewById(R.id.ivDateSheetIcon).setOnClickListener(dateSheetClickListener);
                viewHolder.llDateSheet.findViewById(R.id.tvDateSheetTitle).setOnClickListener(dateSheetClickListener);
            }
            // An empty sSyllabus hides the row. Otherwise its value is stored as content
            // description on both views and later passed to PdfViewer as the URL.
            if (exam.sSyllabus.equalsIgnoreCase("")) {
                viewHolder.llSyllabus.setVisibility(View.GONE);
            } else {
                viewHolder.llSyllabus.setVisibility(View.VISIBLE);
                viewHolder.llSyllabus.findViewById(R.id.ivSyllabusIcon).setContentDescription(exam.sSyllabus);
                viewHolder.llSyllabus.findViewById(R.id.tvSyllabusTitle).setContentDescription(exam.sSyllabus);
                viewHolder.llSyllabus.findViewById(R.id.ivSyllabusIcon).setOnClickListener(syllabusClickListener);
                viewHolder.llSyllabus.findViewById(R.id.tvSyllabusTitle).setOnClickListener(syllabusClickListener);
            }
        }

        /**
         * The expanded state lives in the arrow's content description: "Right" means collapsed, so
         * a tap expands; any other value makes the tap collapse. A tap expands first only if the
         * layout starts the arrow as "Right".
         */
        public View.OnClickListener arrowClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ivArrow=(ImageView)v;
                ViewHolder viewHolder=(ViewHolder)ivArrow.getTag();
                if (ivArrow.getContentDescription().toString().equalsIgnoreCase("Right")) {
                    viewHolder.llDetails.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                }else{
                    viewHolder.llDetails.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        public View.OnClickListener dateSheetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sExamId=view.getContentDescription().toString();
                // The exam id comes from the tapped view's content description; for example, id 42
                // gives the query ExamId=42 and the file name "Date Sheet - 42.pdf".
                String sDownloadURL=API.getServer() + "download-datesheet.php?ExamId="+sExamId;
                String sFileName = "Date Sheet - "+sExamId+".pdf";
                Intent intent=new Intent(getActivity(), PdfViewer.class);
                intent.putExtra("Title", "Exam Date Sheet");
                intent.putExtra("URL", sDownloadURL);
                intent.putExtra("FileName", sFileName);
                StudentExams.this.startActivity(intent);
            }
        };

        public View.OnClickListener syllabusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sSyllabusURL=view.getContentDescription().toString();
                // Unlike the date sheet listener, this one passes no FileName extra, only the
                // title and the URL.
                Intent intent=new Intent(getActivity(), PdfViewer.class);
                intent.putExtra("Title", "Exam Syllabus");
                intent.putExtra("URL", sSyllabusURL);
                StudentExams.this.startActivity(intent);
            }
        };

        @Override
        public int getItemViewType(int position) {
            // Every position is its own view type, so a holder is only reused at the position it
            // was created for. The placeholder has type 0 of its own, so its holder is never
            // reused for an exam.
            return (alExams.get(position).iExam==0) ? 0 : position+1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return alExams.size();
        }
    }

    /**
     * Holds the data for one exam. compareTo orders exams by descending iExam, so Collections.sort
     * puts the highest id at index 0; for example, ids 3, 7 and 5 sort to 7, 5, 3.
     */
    public class Exam implements Serializable, Comparable<Exam>{
        public int iExam;
        public String sTitle;
        public String sSession;
        public String sSchool;
        public String sClass;
        public String sSection;
        public String sTotal;
        public String sMarks;
        public String sStatus;
        public String sComments;
        /**
         * Kept as the raw JSON array and read again on each bind to build the subject rows.
         */
        public JSONArray jaSubjects;
        public String sPublished;
        public String sDateSheet;
        public String sSyllabus;

        //To add an empty record
        public Exam() {
            // The adapter treats any exam with iExam 0 as the placeholder: binding skips it, and
            // it gets the empty layout.
            iExam=0;
            sTitle="";
            sSession="";
            sSchool="";
            sClass="";
            sSection="";
            sTotal="";
            sMarks="";
            sStatus="";
            sComments="";
            jaSubjects=null;
            sPublished="";
            sDateSheet="";
            sSyllabus="";
        }


        public Exam(int iExam, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sTotal, String sMarks, String sStatus, String sComments, JSONArray jaSubjects, String sPublished, String sDateSheet, String sSyllabus) {
            this.iExam = iExam;
            this.sTitle=sTitle;
            this.sSession=sSession;
            this.sSchool=sSchool;
            this.sClass=sClass;
            this.sSection=sSection;
            this.sTotal=sTotal;
            this.sMarks=sMarks;
            this.sStatus=sStatus;
            this.sComments=sComments;
            this.jaSubjects=jaSubjects;
            this.sPublished=sPublished;
            this.sDateSheet=sDateSheet;
            this.sSyllabus=sSyllabus;
        }

        public String getTitle() {
            return sTitle;
        }

        @Override
        public int compareTo(Exam objExam) {
            // Reversing the usual comparison gives the descending order; equal ids compare as 0,
            // so the sort keeps their relative order.
            if (this.iExam>objExam.iExam) {
                return -1;
            } else if (this.iExam==objExam.iExam) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
