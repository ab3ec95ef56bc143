// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the library can't be had here).
// A framework fragment showing a plain black "Video" slot; it plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class YouTubePlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout flSlot = new FrameLayout(inflater.getContext());
        flSlot.setBackgroundColor(Color.BLACK);

        TextView tvVideo = new TextView(inflater.getContext());
        tvVideo.setText("Video");
        tvVideo.setTextColor(Color.WHITE);
        flSlot.addView(tvVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return flSlot;
    }
}
