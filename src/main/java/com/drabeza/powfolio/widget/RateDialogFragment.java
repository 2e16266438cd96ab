/*
 * A dialog for rating the current title. It can be pre-filled with an existing TitleRating, and
 * saves the rating as soon as the user picks a value. The rating and a serializable success
 * callback travel through the fragment arguments set by newInstance and are read back in onCreate.
 * onCreateDialog inflates the layout, finds the views, and only then fills them and attaches the
 * rating listener. The save runs in the background. On success the callback fires and the dialog
 * closes. On failure the change is reverted and the bar is enabled again.
 */
package com.drabeza.powfolio.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.TitleRating;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.Serializable;

public class RateDialogFragment extends DialogFragment {
    /**
     * These keys name the argument entries. onCreate and newInstance use the same text written as
     * literal strings, so a change here must be made there as well.
     */
    private static final String CURRENT_RATING = "currentRating";
    private static final String RATE_CALLBACK = "rateCallbacks";
    private RateTitleCallbacks mOnRateTitleCallbacks;
    private RatingBar mRateTitleBar;
    private EditText mReviewEditText;
    private TitleRating mTitleRating;

    /**
     * Serializable because the callback is stored in the arguments Bundle through putSerializable
     * along with the rating.
     */
    public interface RateTitleCallbacks extends Serializable {
        void onRateSuccess(TitleRating titleRating);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.mTitleRating = (TitleRating) getArguments().getSerializable("currentRating");
            this.mOnRateTitleCallbacks = (RateTitleCallbacks) getArguments().getSerializable("rateCallbacks");
        }
    }

    /**
     * Either argument may be null. A null rating means a new TitleRating is created on the first
     * pick, and a null callback means success only closes the dialog.
     */
    public static RateDialogFragment newInstance(TitleRating currentRating, RateTitleCallbacks rateTitleCallbacks) {
        RateDialogFragment fragment = new RateDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentRating", currentRating);
        args.putSerializable("rateCallbacks", rateTitleCallbacks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.rating_dialog_layout, null);
        findViews(view);
        loadViews();
        builder.setView(view);
        return builder.create();
    }

    private void findViews(View view) {
        this.mReviewEditText = (EditText) view.findViewById(R.id.reviewEditText);
        this.mRateTitleBar = (RatingBar) view.findViewById(R.id.rateTitleBar);
    }

    /**
     * The saved rating and review are filled in before the listener is attached, so setting the
     * initial value does not itself start a save.
     */
    private void loadViews() {
        this.mRateTitleBar.setEnabled(true);
        if (this.mTitleRating != null) {
            this.mRateTitleBar.setRating(this.mTitleRating.getRating());
            this.mReviewEditText.setText(this.mTitleRating.getReview());
        }
        // Picking a rating saves it right away and closes the dialog
        this.mRateTitleBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (Engine.getInstance().currentTitle != null) {
                    // Disabling the bar stops further picks from starting a second save while this
                    // one is running.
                    RateDialogFragment.this.mRateTitleBar.setEnabled(false);
                    if (RateDialogFragment.this.mTitleRating == null) {
                        RateDialogFragment.this.mTitleRating = new TitleRating();
                    }
                    // The cast drops any fraction. For example, a half-star value of 3.5 is stored
                    // as 3.
                    RateDialogFragment.this.mTitleRating.setRating((int) rating);
                    RateDialogFragment.this.mTitleRating.setRatingTitle(Engine.getInstance().currentTitle);
                    RateDialogFragment.this.mTitleRating.setUser((User) ParseUser.getCurrentUser());
                    // The review is read at the moment a rating is picked, so text typed in the
                    // box afterwards is not part of this save.
                    RateDialogFragment.this.mTitleRating.setReview(RateDialogFragment.this.mReviewEditText.getText().toString());
                    // The success callback fires and the dialog closes once the save has finished;
                    // on failure the bar is enabled again so the user can retry.
                    RateDialogFragment.this.mTitleRating.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                // Drop the unsaved change so a retry's previous rating is the stored one.
                                RateDialogFragment.this.mTitleRating.revert();
                                RateDialogFragment.this.mRateTitleBar.setEnabled(true);
                                return;
                            }
                            // The title screen clears Engine's title if it closed during the save.
                            if (RateDialogFragment.this.mOnRateTitleCallbacks != null && Engine.getInstance().currentTitle != null) {
                                RateDialogFragment.this.mOnRateTitleCallbacks.onRateSuccess(RateDialogFragment.this.mTitleRating);
                            }
                            // The fragment may already be detached when the background save
                            // returns. dismissAllowingStateLoss allows closing after the
                            // activity's state has been saved.
                            if (RateDialogFragment.this.isAdded()) {
                                RateDialogFragment.this.dismissAllowingStateLoss();
                            }
                        }
                    });
                    return;
                }
                // Closes at once when there is no current title to rate.
                RateDialogFragment.this.dismiss();
            }
        });
    }
}
