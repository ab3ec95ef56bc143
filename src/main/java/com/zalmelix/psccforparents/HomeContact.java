/*
 * Shows a contact screen in a fragment: a collapsing header whose title appears only near full
 * collapse, an app bar that refuses drag gestures, a floating button that opens an email chooser
 * with a preset recipient and subject, and a map with one marker. The map fragment is removed in
 * onPause and a new one is added in onResume; both the first setup and the re-added fragment
 * register this class as the map callback, so onMapReady places the marker and camera each time a
 * map becomes ready.
 */
package com.zalmelix.psccforparents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HomeContact extends Fragment implements OnMapReadyCallback {

    /* Global - Views */
    public View          vRoot;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeContact() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /*************** Start Inflate layout *****************************/
        vRoot = inflater.inflate(R.layout.home_contact,container, false);
        /*************** Stop Inflate layout *****************************/

        setHasOptionsMenu(true);

        /*************** Start Set Title *****************************/
        CollapsingToolbarLayout objCtLayout    = (CollapsingToolbarLayout) vRoot.findViewById(R.id.ctLayout);
        // A single space keeps the expanded header free of visible title text until the scroll
        // listener sets one.
        objCtLayout.setTitle(" ");

        AppBarLayout objAbLayout               = (AppBarLayout) vRoot.findViewById(R.id.abLayout);
        objAbLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean            titleShown               = false;
            // -1 means not yet measured; the total scroll range is read once, on the first offset
            // callback.
            int                scrollRange              = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The offset i runs from 0 (expanded) to minus the scroll range (collapsed).
                // Example: with range 400, offset -260 leaves 140, which is at most 150, so the
                // title shows; offset -200 leaves 200, which hides it if shown.
                if (scrollRange + i <= 150) {
                    /* show title */
                    objCtLayout.setTitle("Contact Us");
                    titleShown              = true;
                } else if (titleShown) {
                    /* hide title */
                    objCtLayout.setTitle(" ");
                    // The title is reset only after it was shown, so later offsets in the expanded
                    // range do not set it again.
                    titleShown              = false;
                }
            }
        });
        /*************** Stop Set Title *****************************/

        /*************** Start Disable dragging appbar *****************************/
        CoordinatorLayout.LayoutParams objLayoutParams = (CoordinatorLayout.LayoutParams) objAbLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();

        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                // Returning false refuses drag gestures that start on the app bar itself.
                return false;
            }
        });

        // Replaces the app bar's layout behaviour with this non-draggable one.
        objLayoutParams.setBehavior(behavior);
        /*************** Stop Disable dragging appbar *****************************/

        /*************** Start Assign on Click Listener to fab *****************************/
        FloatingActionButton fabEmail = (FloatingActionButton) vRoot.findViewById(R.id.fabEmail);

        // Builds a plain-text send intent with recipient and subject filled in and an empty body,
        // shown through a chooser so the user picks the mail app.
        fabEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /* Create the Intent */
                final Intent objIntent  = new Intent(android.content.Intent.ACTION_SEND);

                /* Set the MIME type */
                objIntent.setType("text/plain");

                /* Add the recipients */
                objIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@acme-software.example" });

                /* Add the subject */
                objIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Acme School for Parents App - Feedback");

                /* Add the message */
                objIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                /* Send it off to the Activity Chooser */
                startActivity(Intent.createChooser(objIntent, "Send Feedback Email"));
            }
        });
        /*************** Stop Assign on Click Listener to fab *****************************/

        /*************** Start Setup map *****************************/
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
        // The map loads asynchronously; onMapReady below runs once it is ready.
        mapFragment.getMapAsync(this);
        /*************** Stop Setup map *****************************/

        return vRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        // The menu is cleared first so only this fragment's items show while it is active.
        menuInflater.inflate(R.menu.home_about, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The map fragment is removed on every pause and added back in onResume. The lookup can
        // return null after that, hence the check.
        SupportMapFragment objMapFragment =  (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
        if(objMapFragment != null)
        {
            // Removing the map on pause leads onResume to build a fresh map fragment.
            getChildFragmentManager().beginTransaction().remove(objMapFragment).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Adds back the map fragment that onPause removed; the first resume still has the one
        // from the layout.
        if(getChildFragmentManager().findFragmentById(R.id.fMap) == null)
        {
            SupportMapFragment objMapFragment = SupportMapFragment.newInstance();
            // The new map is attached at R.id.fMap, the same id that onPause and onResume look up.
            getChildFragmentManager().beginTransaction().add(R.id.fMap, objMapFragment).commit();
            // Registered again because the new fragment has its own map, which needs the marker
            // and camera set anew.
            objMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Fixed office coordinates used for both the marker and the camera target.
        LatLng officeLocation = new LatLng(31.471607, 74.259788);

        /* Marker Options */
        MarkerOptions objMarkerOptions  = new MarkerOptions();

        /* Initialize */
        objMarkerOptions.position(officeLocation);
        objMarkerOptions.title("Acme Software");
        objMarkerOptions.snippet("Lahore, Pakistan");
        // Uses a custom marker image from resources instead of the default pin.
        objMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));

        /* Adding a Marker to the Map */
        googleMap.addMarker(objMarkerOptions);

        /* Move the camera to the office location and zoom in */
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(officeLocation, 14.0f));

        /* Enable Gestures */
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        // Enables every gesture, which also covers the zoom and rotate settings above.
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Turns on the compass control for when the map is rotated.
        googleMap.getUiSettings().setCompassEnabled(true);
    }
}
