/*
 * Hosts the signed-in screens as swipeable pages with matching tabs. PAGES supplies both the tab
 * count and the titles, while PagesAdapter.getItem maps each position to a fragment class, so the
 * two must stay in the same order. onCreate attaches the adapter to the ViewPager, links the
 * TabLayout to it, and then moves to the page given by the Tab extra. Adding a page means adding a
 * title here and a case in getItem.
 */
package com.zalmelix.psccforparents;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The signed-in home: one tab per page. The "Tab" extra (default 0) picks the opening page.
 */
public class Home extends AppCompatActivity {

    /**
     * The index is the page position: 0 is HomeChilds and 5 is HomeSettings in getItem.
     */
    public static final String[] PAGES = {"Children", "Facebook", "Leaves", "PTM", "Contact", "Settings"};

    public ViewPager vpPages;
    public TabLayout tlTabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(App.APP_SCHOOL);

        vpPages = (ViewPager) findViewById(R.id.vpPages);
        tlTabs  = (TabLayout) findViewById(R.id.tlTabs);

        vpPages.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        tlTabs.setupWithViewPager(vpPages);
        // Set after the tabs are linked so the chosen tab is highlighted; ViewPager clamps an
        // out-of-range value to the first or last page.
        vpPages.setCurrentItem(getIntent().getIntExtra("Tab", 0));
    }

    /**
     * Uses the old setUserVisibleHint behaviour: the pages start loading when they become visible.
     */
    public class PagesAdapter extends FragmentPagerAdapter {

        /**
         * The one-argument super constructor is the deprecated one that selects the visible-hint
         * behaviour, and the annotation silences its warning.
         */
        @SuppressWarnings("deprecation")
        public PagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int iPosition) {
            // Called only when the FragmentManager holds no fragment for the position yet;
            // position 0 and any unexpected index fall to the default.
            switch (iPosition) {
                case 1:  return new HomeFacebook();
                case 2:  return new HomeLeaves();
                case 3:  return new HomePtm();
                case 4:  return new HomeContact();
                case 5:  return new HomeSettings();
                default: return new HomeChilds();
            }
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
