/*
 * Shows a fixed layout inside a FrameLayout wrapper owned by the fragment. On a configuration
 * change it inflates the layout again into the same wrapper, so the resource variant for the new
 * configuration is picked up without rebuilding the fragment's view.
 */
package com.drabeza.powfolio.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.drabeza.powfolio.R;

import java.util.Objects;

public class PostFinalPageFragment extends Fragment {

    public static Fragment newInstance() {
        return new PostFinalPageFragment();
    }

    // Rotation support variables
    private FrameLayout mFrameLayout;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {

        // Rotation Support
        mFrameLayout = new FrameLayout(Objects.requireNonNull(getActivity()));

        mRootView = inflater.inflate(R.layout.fragment_post_final_page, container, false);

        mFrameLayout.addView(mRootView);

        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old child is cleared first so the wrapper holds exactly one inflated layout.
        mFrameLayout.removeAllViews();


        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent returns the layout unattached; the next line adds it to the
        // wrapper.
        mRootView = inflater.inflate(R.layout.fragment_post_final_page, null);
        mFrameLayout.addView(mRootView);

        // The instance is marked as retained on every configuration change.
        setRetainInstance(true);

    }

}
