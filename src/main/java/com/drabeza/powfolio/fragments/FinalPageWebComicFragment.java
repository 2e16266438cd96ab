/*
 * Builds the closing page of a web comic reader: the current issue's thumbnail, a like count and
 * toggle, a link to the next issue and a row of recommended titles. The issue comes from the host
 * ReadWebComicActivity, once, in onCreate; if it is null, only the tap handler and the feedback
 * form are set up. The inflated layout sits inside a FrameLayout that serves as the fragment's
 * view, so onConfigurationChanged can swap the layout and bind it again without replacing that
 * view. mLiked and likeCount hold the like state, which loadViews fills in and likeIssue changes.
 */
package com.drabeza.powfolio.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.MoreLikeThisAdapter;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadWebComicActivity;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.parse.ParseException;
import com.parse.ui.widget.ParseImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FinalPageWebComicFragment extends Fragment {

    private Issue mCurrentIssue;

    private TextView mReadNextTextView, mLikesTextView;
    private ImageButton mLikeIssueButton;
    private ParseImageView mCurrentIssueImageView, mNextIssueImageView;
    private RecyclerView mMoreLikeThisRecyclerView;
    private ImageView mNextImageView;
    private FrameLayout mFrameLayout;
    private View mRootView;

    private boolean mLiked;
    private int likeCount;
    /**
     * A count is shown only when it is above this: 11 shows, while 10 or fewer stays hidden.
     */
    private int MIN_LIKES_SHOW = 10;

    public static Fragment newInstance() {
        return new FinalPageWebComicFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The host must be a ReadWebComicActivity.
        mCurrentIssue = ((ReadWebComicActivity) Objects.requireNonNull(getActivity())).getIssue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){

        mFrameLayout = new FrameLayout(Objects.requireNonNull(getActivity()));
        mRootView = inflater.inflate(R.layout.fragment_final_page_webcomic_issue,
                parent,
                false);
        mFrameLayout.addView(mRootView);
        findViews(mRootView);
        loadViews();
        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // The old layout is thrown away and a fresh one is inflated for the new configuration.
        // findViews must run before loadViews, because loadViews reads the fields; loadViews also
        // runs the like and recommendation queries again.
        mFrameLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            mRootView = inflater.inflate(R.layout.fragment_final_page_webcomic_issue, null);
            mFrameLayout.addView(mRootView);
        }
        // Keeps this fragment instance when the host activity is re-created.
        setRetainInstance(true);
        findViews(mRootView);
        loadViews();
    }

    private void findViews(View rootView) {

        mReadNextTextView = rootView.findViewById(R.id.nextTextView);
        mLikeIssueButton = rootView.findViewById(R.id.imageButton);
        mCurrentIssueImageView = rootView.findViewById(R.id.issuePreviewImageView);
        mNextIssueImageView = rootView.findViewById(R.id.nextIssueImageView);
        mMoreLikeThisRecyclerView = rootView.findViewById(R.id.moreLikeThisRV);
        mNextImageView = rootView.findViewById(R.id.lastNextImageView);
        mLikesTextView = rootView.findViewById(com.graphite.graphitecomics.R.id.likesTextView);
    }

    private void loadViews() {

        // A tap on the page toggles the reader's controls through the Engine callbacks, when they
        // are set.
        mRootView.setOnClickListener(v -> {
            if (Engine.getInstance().viewPagerControlCallbacks != null) {
                Engine.getInstance().viewPagerControlCallbacks.toggle();
            }
        });
        if (mCurrentIssue != null) {
            mCurrentIssueImageView.setParseFile(mCurrentIssue.getThumbFile());
            mCurrentIssueImageView.loadInBackground();

            // The count stays hidden until the query returns more than MIN_LIKES_SHOW, and it
            // stays hidden on error.
            mLikesTextView.setVisibility(View.INVISIBLE);
            PowFolioHelper.getLikesForIssue(mCurrentIssue, (count, e) -> {
                if (e == null) {
                    if (count > MIN_LIKES_SHOW) {
                        // likeCount is stored only when the count is shown; otherwise it stays 0,
                        // and likeIssue never writes the text.
                        likeCount = count;
                        mLikesTextView.setVisibility(View.VISIBLE);
                        mLikesTextView.setText(String.valueOf(count));
                    }
                }
            });

            // With no next issue, the read-next text, the thumbnail and the arrow are hidden.
            Issue nextIssue = ((ReadWebComicActivity) Objects.requireNonNull(getActivity())).getNextIssue();
            if (nextIssue != null) {
                mReadNextTextView.setEnabled(true);
                mReadNextTextView.setVisibility(View.VISIBLE);
                mNextIssueImageView.setParseFile(nextIssue.getThumbFile());
                mNextIssueImageView.loadInBackground();
                mNextIssueImageView.setVisibility(View.VISIBLE);
                mReadNextTextView.setOnClickListener(v -> {
                    ((ReadWebComicActivity) getActivity()).swipeNextIssue();
                });
            } else {
                mReadNextTextView.setVisibility(View.INVISIBLE);
                mNextIssueImageView.setVisibility(View.INVISIBLE);
                mNextImageView.setVisibility(View.INVISIBLE);
            }
            mReadNextTextView.setOnClickListener(v -> ((ReadWebComicActivity) getActivity()).swipeNextIssue());
            mNextImageView.setOnClickListener(v -> ((ReadWebComicActivity) getActivity()).swipeNextIssue());
            // The button stays disabled until the liked state is known. That state comes from the
            // local cache if one exists, else from the server, where a result above 0 means liked.
            mLikeIssueButton.setEnabled(false);
            mLiked = false;
            if (PowFolioHelper.checkIsCachedIssueLike(Objects.requireNonNull(getContext()))) {
                mLikeIssueButton.setEnabled(true);
                if (PowFolioHelper.getCacheIsLikedIssue(mCurrentIssue, getContext())) {
                    mLiked = true;
                    mLikeIssueButton.setImageResource(R.drawable.complete_comic_liked_icon_grey);
                } else {
                    mLiked = false;
                    mLikeIssueButton.setImageResource(R.drawable.complete_comic_like_icon_grey);
                }
            } else {
                PowFolioHelper.getIsLikedForIssue(mCurrentIssue, (result, e) -> {
                    // The button is enabled again whatever the result.
                    mLikeIssueButton.setEnabled(true);
                    if (result > 0) {
                        mLiked = true;
                        mLikeIssueButton.setImageResource(R.drawable.complete_comic_liked_icon_grey);
                    } else {
                        mLiked = false;
                        mLikeIssueButton.setImageResource(R.drawable.complete_comic_like_icon_grey);
                    }
                });
            }

            mLikeIssueButton.setOnClickListener(v -> likeIssue());

            // Recommendations load only when there is a current issue, since they are looked up by
            // its title.
            getRecommendedTitles();
        }

        // The feedback form is offered even when there is no issue.
        PowFolioHelper.showFeedbackForm(Objects.requireNonNull(getActivity()));
    }

    private void getRecommendedTitles() {

        // A callback object holding this fragment is passed; the public overload takes the
        // playlists and the error.
        PowFolioHelper.fetchRecommendedTitlesFor(mCurrentIssue.getTitle(), new FinalPageRecommendedTitlesCallback(this));
    }

    /**
     * Shows the titles of the first recommended playlist that the user's region and age ratings
     * allow.
     */
    public void getRecommendedTitles(List<Playlist> playlists, ParseException e) {
        // On error the row stays empty. Only the first playlist is read, so the list must hold at
        // least one. Items must pass the region check and then the age check, and they keep their
        // order.
        if (e == null) {

            List<Title> titles = new ArrayList<>();
            List<String> maxAgeRatingList = User.getMaxAgeRatingsForCurrentUser();
            for (PlaylistItem playlistItem : playlists.get(0).getPlaylistItems()) {
                if (PlaylistHelper.userRegionIsAllowedToViewPlayListItem(playlistItem)) {
                    if (PlaylistHelper.playlistItemAgeRatingValidation(playlistItem, maxAgeRatingList)) {
                        titles.add(playlistItem.getPlaylistItemTitle());
                    }
                }
            }
            mMoreLikeThisRecyclerView.setAdapter(new MoreLikeThisAdapter(titles, getContext()));
            mMoreLikeThisRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    private void likeIssue() {

        // The state is flipped before it is saved, so setIsLikedIssue gets the new value. The
        // shown count is the stored count plus or minus one: with likeCount 15, liking shows 16
        // and unliking shows 14.
        mLiked = !mLiked;
        PowFolioHelper.setIsLikedIssue(mCurrentIssue, mLiked, getActivity());
        if (mLiked) {
            if (likeCount > MIN_LIKES_SHOW) {
                mLikesTextView.setText(String.valueOf(likeCount + 1));
            }
            mLikeIssueButton.setImageResource(R.drawable.complete_comic_liked_icon_grey);
        } else {
            if (likeCount > MIN_LIKES_SHOW) {
                mLikesTextView.setText(String.valueOf(likeCount - 1));
            }
            mLikeIssueButton.setImageResource(R.drawable.complete_comic_like_icon_grey);
        }
    }
}
