/*
 * Shows a dialog that sets the user's maximum age rating and offers sign-up, login, terms and
 * privacy links. The user picks a rating by dragging the seek bar or tapping one of five icons;
 * this saves the rating on the current user in the background and sends a local
 * "broadcastChangeAgeRating" broadcast. The confirm button then reloads the main feed if it is
 * shown and closes the dialog. Sign-up and login open for a result, and a sign-up that comes back
 * asking for login opens the login screen.
 */
package com.drabeza.powfolio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.screens.LoginActivity;
import com.drabeza.powfolio.screens.SignUpActivity;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.parse.ParseUser;

import java.util.Objects;

public class FirstPopUpDialogFragment extends DialogFragment {

    /**
     * The distinct codes tell onActivityResult which screen returned; only the sign-up result is
     * acted on.
     */
    private static final int REQUEST_CODE_SIGNUP = 100;
    private static final int REQUEST_CODE_LOGIN = 200;

    private ImageButton mCloseButton;

    private TextView mTermsTextView;
    private TextView mPrivacyPolicyTextView;

    private TextView mSignUpTextView;
    private TextView mLoginTextView;

    private ImageView mImageViewAll, mImageViewT, mImageViewTPlus, mImageViewPG, mImageViewMa;

    private SeekBar mAgeRatingSeekBar;

    private Button mSetAgeRatingButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dialog_first_popup, container, false);
        // The transparent window background lets the layout's own shape show, and the title bar is
        // removed.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        findViews(rootView);
        loadViews();
        return  rootView;
    }

    private void findViews(View rootView) {

        mCloseButton = rootView.findViewById(R.id.closeImageButton);
        mImageViewAll = rootView.findViewById(R.id.imageViewAll);
        mImageViewT = rootView.findViewById(R.id.imageViewT);
        mImageViewTPlus = rootView.findViewById(R.id.imageViewTPlus);
        mImageViewPG = rootView.findViewById(R.id.imageViewPG);
        mImageViewMa = rootView.findViewById(R.id.imageViewMa);
        mAgeRatingSeekBar = rootView.findViewById(R.id.ageSettingsSeekBar);
        mTermsTextView = rootView.findViewById(R.id.termsTextView);
        mPrivacyPolicyTextView = rootView.findViewById(R.id.privacyPolicyTextView);
        mLoginTextView = rootView.findViewById(R.id.loginTextView);
        mSignUpTextView = rootView.findViewById(R.id.signUpTextView);
        mSetAgeRatingButton = rootView.findViewById(R.id.setAgeRatingButton);
    }

    private void loadViews() {

        // Closing keeps the rating as last saved and does not reload the feed.
        mCloseButton.setOnClickListener(v -> {
            dismiss();
        });
        mTermsTextView.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));
            startActivity(browserIntent);
        });
        mPrivacyPolicyTextView.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
            startActivity(browserIntent);
        });
        mSignUpTextView.setOnClickListener(v -> {
            // Sign-up opens for a result so that onActivityResult can go on to login.
            startActivityForResult(new Intent(getActivity(), SignUpActivity.class), REQUEST_CODE_SIGNUP);
        });
        mLoginTextView.setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQUEST_CODE_LOGIN);
        });

        // All five icons share one handler, which reads the seek bar position from the icon's tag.
        mImageViewAll.setOnClickListener(this::updateSeekBar);
        mImageViewT.setOnClickListener(this::updateSeekBar);
        mImageViewTPlus.setOnClickListener(this::updateSeekBar);
        mImageViewPG.setOnClickListener(this::updateSeekBar);
        mImageViewMa.setOnClickListener(this::updateSeekBar);
        mAgeRatingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Runs for icon taps as well as drags, since fromUser is not checked, so every change
            // of position saves and broadcasts. A signed-in current user is needed here.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                User user = (User) ParseUser.getCurrentUser();
                user.setMaxAgeRating(PowFolioHelper.getStringRatingForProgress(progress));
                ParseUser.getCurrentUser().saveInBackground();

                // Receivers registered for this action within the app are told that the rating
                // changed.
                Intent intent = new Intent("broadcastChangeAgeRating");
                LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).sendBroadcast(intent);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSetAgeRatingButton.setOnClickListener(v -> {
            // The feed reloads, with false, only when a MainFeedFragment is in the mainContent
            // container; the dialog closes either way.
            Fragment fragment = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.mainContent);
            if (fragment != null) {
                if (fragment instanceof MainFeedFragment) {
                    ((MainFeedFragment) fragment).loadMainFeedTitles(false);
                }
            }
            dismiss();
        });
    }

    /**
     * Sign-up's "Log in" returns with redirectLogin; the login screen opens then, as from the
     * welcome screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGNUP && resultCode == Activity.RESULT_OK && null != data
                && data.getBooleanExtra("redirectLogin", false)) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQUEST_CODE_LOGIN);
        }
    }

    // The tapped rating icon carries its seek bar position as its tag
    private void updateSeekBar(View v) {

        // The tag must be a String that holds an int, or this throws. Tapping the icon tagged "2"
        // sets progress 2, which fires onProgressChanged. Tapping the icon for the current
        // position changes nothing, as setProgress does not report a value that is unchanged.
        int seekBarValue = Integer.parseInt((String) v.getTag());
        mAgeRatingSeekBar.setProgress(seekBarValue);
    }
}
