/*
 * Shows one child's Exams and Billing pages under tabs. onCreate reads the Child from the "Child"
 * extra into objChild, and PagesAdapter then builds each page and gives it that Child. Before the
 * pages exist, Crashlytics is tagged with the account id, username and type held in App's static
 * fields, so a crash on this screen carries them. The tabs take their titles from getPageTitle,
 * and so from PAGES.
 */
package com.zalmelix.psccforparents;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.psccforparents.classes.Child;

/**
 * One child's exams and billing, for the Child in the "Child" extra. Each page gets that Child
 * as its "Child" argument and draws its own collapsing header.
 */
public class Student extends AppCompatActivity {

    /**
     * The order must match getItem: index 0 is Exams and 1 is Billing, and the length sets the
     * page count.
     */
    public static final String[] PAGES = {"Exams", "Billing"};

    public Child objChild;
    public ViewPager vpPages;
    public TabLayout tlTabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Read before the adapter is set because getItem copies this field into every page; a
        // missing extra leaves it null and each page receives null.
        objChild = (Child) getIntent().getSerializableExtra("Child");

        vpPages = (ViewPager) findViewById(R.id.vpPages);
        tlTabs  = (TabLayout) findViewById(R.id.tlTabs);

        vpPages.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        // Each tab's title comes from the adapter's getPageTitle.
        tlTabs.setupWithViewPager(vpPages);
    }

    /**
     * Uses the old setUserVisibleHint behaviour, like Home.
     */
    public class PagesAdapter extends FragmentPagerAdapter {

        /**
         * The one-argument FragmentPagerAdapter constructor is deprecated, hence the suppression.
         */
        @SuppressWarnings("deprecation")
        public PagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int iPosition) {
            // Any position other than 1 gives Exams, so position 0 is StudentExams and 1 is
            // StudentBilling.
            Fragment objPage = (iPosition == 1) ? new StudentBilling() : new StudentExams();

            Bundle bArguments = new Bundle();
            // Each page gets its own Bundle, but all of them point to the same Child.
            bArguments.putSerializable("Child", objChild);
            objPage.setArguments(bArguments);

            return objPage;
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public CharSequence getPageTitle(int iPosition) {
            return PAGES[iPosition];
        }
    }
}
