/*
 * Shows one featured Title as a slide: its banner or logo, plus an optional name, publisher and
 * rating strip. newInstance stores the Title as a Serializable argument, onCreate reads it back,
 * and onCreateView binds it. The title's featured action decides what a tap on the image does.
 * Each tap hands its target to the next screen through the shared Engine singleton before starting
 * that screen.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.parse.ui.widget.ParseImageView;

import java.util.Objects;

public class MainSliderFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the Title and onCreate reads it.
     */
    private static final String TITLE = "Title";

    private ParseImageView mTitleImageView;
    private TextView mTitleNameTextView;
    private TextView mPublisherTextView;
    private RatingBar mTitleRatingBar;
    private View mBottomTitleLayout;

    /**
     * Set only from the arguments, so the fragment must be built with newInstance before loadViews
     * can bind it.
     */
    private Title mCurrentTitle;

    public MainSliderFragment() {
        // Required empty public constructor
    }

    public static MainSliderFragment newInstance(Title title) {
        MainSliderFragment fragment = new MainSliderFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(TITLE, title);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentTitle = (Title) getArguments().getSerializable(TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_main_slider_framgent, container, false);

        findViews(view);

        loadViews();

        view.setOnClickListener(mOnRootClickListener);

        return view;
    }

    /**
     * A tap on the slide outside the image opens title details with a plain startActivity and no
     * request code.
     */
    private View.OnClickListener mOnRootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), TitleDetailsActivity.class);
            Engine.getInstance().currentTitle = mCurrentTitle;

            startActivity(intent);
        }
    };

    private void findViews (View view) {
        mTitleImageView = (ParseImageView)view.findViewById(com.graphite.graphitecomics.R.id.titleImageView);
        mTitleNameTextView = (TextView)view.findViewById(com.graphite.graphitecomics.R.id.titleIssueTextView);
        mPublisherTextView = (TextView)view.findViewById(com.graphite.graphitecomics.R.id.publisherTextView);
        mTitleRatingBar = (RatingBar)view.findViewById(R.id.ratingLayout);
        mBottomTitleLayout = view.findViewById(R.id.bottomTitleLayout);
    }

    private void loadViews () {
        // Prefers the featured banner and falls back to the logo. If the title has neither, the
        // image is left unset.
        if (mCurrentTitle.getFeaturedBanner() != null) {
            mTitleImageView.setParseFile(mCurrentTitle.getFeaturedBanner());
            mTitleImageView.loadInBackground();
        } else if (mCurrentTitle.getLogo() != null) {
            mTitleImageView.setParseFile(mCurrentTitle.getLogo());
            mTitleImageView.loadInBackground();
        }

        // Any action other than the two named ones is handled the same way as "goToTitle".
        switch (mCurrentTitle.getFeaturedAction()) {
            case "goToPublisher" :
                mBottomTitleLayout.setVisibility(View.GONE);

                // Sets the shared current publisher, then opens the publisher screen. The title
                // strip is hidden for this action.
                mTitleImageView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), PublisherDetailsActivity.class);
                    Engine.getInstance().currentPublisher = mCurrentTitle.getPublisher();

                    Objects.requireNonNull(getActivity()).startActivity(intent);
                });

                break;
            case "goToCategory" :
                mBottomTitleLayout.setVisibility(View.GONE);

                mTitleImageView.setOnClickListener(v -> {
                    // Switches the Engine to the category named by the action value, then
                    // recreates the activity so it rebuilds for that category.
                    Engine.getInstance().switchToCategory(mCurrentTitle.getFeaturedActionValue());

                    Objects.requireNonNull(getActivity()).recreate();
                });

                break;
            case "goToTitle" :
            default:
                mBottomTitleLayout.setVisibility(View.VISIBLE);

                mTitleNameTextView.setText(mCurrentTitle.getTitleName());
                mPublisherTextView.setText(mCurrentTitle.getPublisher().getPublisherName());

                mTitleImageView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), TitleDetailsActivity.class);
                    Engine.getInstance().currentTitle = mCurrentTitle;

                    // Uses the feed's READ_ISSUE_REQUEST_CODE, which MainFeedFragment handles by
                    // doing nothing.
                    Objects.requireNonNull(getActivity()).startActivityForResult(intent, MainFeedFragment.READ_ISSUE_REQUEST_CODE);
                });

                float rating = 0;
                try {
                    // Average rating is total divided by count. A total of 18 over 4 ratings gives
                    // 4.5.
                    rating = (float) mCurrentTitle.getRatingTotal()/mCurrentTitle.getRatingCount();
                } catch (ArithmeticException ex) { }
                // The rating bar is null-checked before use. If it is absent, the computed rating
                // is simply not shown.
                if (mTitleRatingBar != null) mTitleRatingBar.setRating(rating);
                break;
        }
    }
}
