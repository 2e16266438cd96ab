/*
 * Adapter for a RecyclerView of comic issues, working either on feed rows (IssueListModel, where
 * only ISSUE_CONTENT rows are filled) or on the user's open issues (OpenIssue); the constructor
 * chosen fixes the mode for the adapter's lifetime. Each bind fills one IssueViewHolder with
 * cover, title, description, page count, ratings, reading progress and action buttons, and wires
 * taps to the reader (IssueReaderHelper), the Parse library playlist, DownloadIssueService, local
 * file deletion and the purchase link. Reading state is shared through the Engine singleton
 * (currentIssue, currentIssueListModel, nextIssueCallbacks), which the adapter's own navigation
 * callbacks use to step to neighbouring content rows. mLastClickTime debounces read and library
 * taps together, and mPreviouslyExtended keeps track of the one row expanded by a tap.
 */
package com.drabeza.powfolio.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.fragments.MainFeedFragment;
import com.drabeza.powfolio.models.IssueListModel;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.platform.DownloadIssueService;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PurchasesActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.screens.WelcomeActivity;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.CreditUtils;
import com.drabeza.powfolio.utils.FileUtils;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.LibraryUtils;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.google.android.material.button.MaterialButton;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.widget.ParseImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Both modes inflate the same issue_list_item layout and bind through the same IssueViewHolder;
 * only the data source and which controls are shown differ.
 */
public class IssuesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // VARIABLES -----------------------------------------
    // Top Variables
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Feed-mode rows, possibly mixed with non-content rows; stays null in open-issue mode, so the
     * navigation callbacks then report no neighbours.
     */
    private List<IssueListModel> mIssueList;


    // Elements
    public static final int STATE_ISSUES = 0;
    /**
     * Passed as the state argument of the second constructor; any other value binds from
     * mIssueList instead.
     */
    public static final int STATE_OPEN_ISSUES = 1;

    // Properties
    private IssueViewHolder mPreviouslyExtended;

    /**
     * Set only in the constructors, so setData cannot switch modes.
     */
    private int mCurrentState = STATE_ISSUES;
    /**
     * Open-issue rows; set only by the second constructor and read only while mCurrentState is
     * STATE_OPEN_ISSUES.
     */
    private List<OpenIssue> mOpenIssueList;
    /**
     * Holds the user's own ratings as ints keyed by issue object id; a stored 0 or a missing key
     * both mean "not rated by this user".
     */
    private SharedPreferences mSharedRatingsPreferences;
    /**
     * Shared by libraryClickEvent and onReadIssueClick, so a tap on either is ignored within 1000
     * ms of an accepted tap on the other.
     */
    private long mLastClickTime = 0;
    /**
     * Reader navigation over mIssueList: each method finds Engine's currentIssueListModel in the
     * list and scans forward or backward, skipping rows whose type is not ISSUE_CONTENT, so
     * headers or other row kinds are never opened.
     */
    private ReaderPagerAdapter.NextIssueCallbacks mNextIssueCallbacks = new ReaderPagerAdapter.NextIssueCallbacks() {
        @Override
        public void openNextIssue() {
            // Without a list or a current row there is nothing to step from, so the call does
            // nothing.
            if (mIssueList == null || Engine.getInstance().currentIssueListModel == null)
                return;

            // Start one past the current row. Example: rows [header, A, header, B] with A current
            // gives index 2; index 2 is a header and is skipped, B at 3 is opened. If the current
            // model is not in the list, indexOf returns -1 and the scan starts at 0.
            int currentIssueIndex = mIssueList.indexOf(Engine.getInstance().currentIssueListModel)+1;

            // Current row is the last one, so there is no next row to look at.
            if (currentIssueIndex >= mIssueList.size())
                return;

            for (int i = currentIssueIndex; i < mIssueList.size(); i++){
                if (mIssueList.get(i).getType() == IssueListModel.ISSUE_CONTENT) {
                    Engine.getInstance().currentIssue = mIssueList.get(i).getIssue();
                    Engine.getInstance().currentIssueListModel = mIssueList.get(i);
                    // Re-registers this callback so the newly opened issue can keep stepping
                    // through the same list.
                    Engine.getInstance().nextIssueCallbacks = this;
                    // Records the opened row index on the hosting activity; when mContext is not a
                    // TitleDetailsActivity the cast throws and the catch skips this step.
                    try{ ((TitleDetailsActivity) mContext).reloadPosition = i; } catch (Exception e){}
                    // Opened for a result with the feed's request code, so the reader returns to
                    // mContext's onActivityResult.
                    IssueReaderHelper.openIssueForResult(mIssueList.get(i).getIssue(), mContext, MainFeedFragment.READ_ISSUE_REQUEST_CODE);
                    break;
                }
            }

        }

        @Override
        public void openPrevIssue() {
            if (mIssueList == null || Engine.getInstance().currentIssueListModel == null)
                return;

            // One before the current row. Example: rows [A, header, B] with B current gives index
            // 1; the header there is skipped and A at 0 is opened. A first row or a row absent
            // from the list gives a negative start and returns at once.
            int currentIssueIndex = mIssueList.indexOf(Engine.getInstance().currentIssueListModel)-1;

            if (currentIssueIndex < 0)
                return;

            for (int i = currentIssueIndex; i >= 0; i--){
                if (mIssueList.get(i).getType() == IssueListModel.ISSUE_CONTENT){
                    Engine.getInstance().currentIssue = mIssueList.get(i).getIssue();
                    Engine.getInstance().currentIssueListModel = mIssueList.get(i);
                    Engine.getInstance().nextIssueCallbacks = this;
                    try{ ((TitleDetailsActivity) mContext).reloadPosition = i; } catch (Exception e){}
                    IssueReaderHelper.openIssueForResult(mIssueList.get(i).getIssue(), mContext, MainFeedFragment.READ_ISSUE_REQUEST_CODE);
                    break;
                }
            }

        }

        // Same backward scan as openPrevIssue, but only reports whether a content row exists
        // before the current one.
        @Override
        public boolean hasPrevIssue() {
            if (Engine.getInstance().currentIssueListModel == null || mIssueList == null)
                return false;

            int currentIssueIndex = mIssueList.indexOf(Engine.getInstance().currentIssueListModel)-1;

            if (currentIssueIndex < 0)
                return false;

            for (int i = currentIssueIndex; i >= 0; i--){
                if (mIssueList.get(i).getType() == IssueListModel.ISSUE_CONTENT){
                    return true;
                }
            }
            return false;
        }

        // Same forward scan as openNextIssue, but only reports whether a content row exists after
        // the current one.
        @Override
        public boolean hasNextIssue() {
            if (Engine.getInstance().currentIssueListModel == null || mIssueList == null)
                return false;

            int currentIssueIndex = mIssueList.indexOf(Engine.getInstance().currentIssueListModel)+1;

            if (currentIssueIndex >= mIssueList.size())
                return false;

            for (int i = currentIssueIndex; i < mIssueList.size(); i++){
                if (mIssueList.get(i).getType() == IssueListModel.ISSUE_CONTENT) {
                    return true;
                }
            }
            return false;
        }

        // Returns the next content row without opening it or changing Engine state; null when
        // there is no current row or nothing follows.
        @Override
        public IssueListModel getNextIssue() {

            if (Engine.getInstance().currentIssueListModel == null)
                return null;

            int currentIssueIndex = mIssueList.indexOf(Engine.getInstance().currentIssueListModel)+1;

            if (currentIssueIndex >= mIssueList.size())
                return null;

            for (int i = currentIssueIndex; i < mIssueList.size(); i++){
                if (mIssueList.get(i).getType() == IssueListModel.ISSUE_CONTENT) {
                    return mIssueList.get(i);
                }
            }
            return null;
        }
    };

    // INTERFACES ----------------------------------------
    public interface IssueRecyclerCallbacks {
        void didClickReadListForIssue(Issue issue);
        void addNewPlaylist();
    }

    // METHODS -------------------------------------------

    public IssuesRecyclerViewAdapter(Activity context, final List<IssueListModel> issuesList) {

        // Feed-mode constructor; mCurrentState keeps its default STATE_ISSUES and mOpenIssueList
        // stays null.
        mContext = context;
        mIssueList = issuesList;
        mLayoutInflater = LayoutInflater.from(context);

        // Mode 0 is Context.MODE_PRIVATE; the file name comes from Constants.getSharedPreferences
        // for the "GraphiteRatings" key.
        mSharedRatingsPreferences = mContext.getSharedPreferences(Constants.getSharedPreferences("GraphiteRatings"), 0);

    }

    /**
     * Open-issue constructor; mIssueList stays null, so feed-only paths such as setData and the
     * navigation callbacks see no rows.
     */
    public IssuesRecyclerViewAdapter(Activity context, final List<OpenIssue> openIssuesList, int state) {
        mOpenIssueList = openIssuesList;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mSharedRatingsPreferences = mContext.getSharedPreferences(Constants.getSharedPreferences("GraphiteRatings"), 0);

        // Callers pass STATE_OPEN_ISSUES here; STATE_ISSUES would make the adapter read the null
        // mIssueList.
        mCurrentState = state;
    }

    // -------------------------------------

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // viewType is ignored, so every row, whatever getItemViewType returns, gets the same
        // layout and holder class.
        return IssueViewHolder.create(mLayoutInflater.inflate(R.layout.issue_list_item, parent, false));

    }

    /**
     * Everything set here is reset on every bind in both branches because holders are recycled; a
     * visibility or listener set for one issue would otherwise carry over to the next issue shown
     * in that holder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Open-issue branch: no credits, links, downloads or subscription lock, only cover, text,
        // rating, progress and library controls.
        if (mCurrentState == STATE_OPEN_ISSUES){

            IssueViewHolder viewHolder = (IssueViewHolder) holder;

            Issue issue = mOpenIssueList.get(position).getIssue();

            // Without a thumbnail file the cover view keeps whatever it showed before.
            if (issue.getThumbFile() != null) {
                viewHolder.issueImageView.setParseFile(issue.getThumbFile());
                viewHolder.issueImageView.loadInBackground();
            }

            // Example: number "3" and name "Origins" give "3. Origins".
            viewHolder.issueTitleTextView.setText(String.format(Locale.getDefault(), "%s. %s", issue.getNumberToString(), issue.getIssueName()));
            viewHolder.issueDescriptionTextView.setText(issue.getDescription());
            // Page count followed by the R.string.page text, with "s" appended unless the count is
            // exactly 1; 12 pages give the count 12, the page label and "s".
            viewHolder.numberOfPagesTextView.setText(String.format("%s %s%s", issue.getPagesRawList().size(), mContext.getString(R.string.page), issue.getPagesRawList().size() != 1 ? "s" : ""));

            // Cover tap opens directly (not for a result) and registers the adapter's navigation
            // callbacks with Engine; in this mode mIssueList is null, so those callbacks report no
            // next or previous issue.
            viewHolder.issueImageView.setOnClickListener(view -> {
                Engine.getInstance().currentIssue = issue;
                Engine.getInstance().nextIssueCallbacks = mNextIssueCallbacks;
                Engine.getInstance().currentTitle = issue.getTitle();
                IssueReaderHelper.openIssue(issue, mContext, openIssueExtras());
            });

            // Tapping the row toggles the hidden detail section: collapsing restores 4 description
            // lines and the expand arrow; expanding first collapses any other expanded row, then
            // shows all lines.
            viewHolder.rootView.setOnClickListener(view -> {
                if (viewHolder.hideLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.out_bottom_animation);
                    viewHolder.hideLayout.startAnimation(animation);
                    viewHolder.hideLayout.setVisibility(View.GONE);
                    viewHolder.issueDescriptionTextView.setMaxLines(4);
                    viewHolder.expandIssueImageView.setVisibility(View.VISIBLE);
                }else {
                    // Collapse the earlier row before recording this one, so only the row expanded
                    // by the latest tap stays open.
                    compressPreviousViewHolder();
                    mPreviouslyExtended = viewHolder;

                    Animation animation = AnimationUtils.makeInChildBottomAnimation(mContext);
                    viewHolder.hideLayout.startAnimation(animation);
                    viewHolder.hideLayout.setVisibility(View.VISIBLE);
                    viewHolder.expandIssueImageView.setVisibility(View.INVISIBLE);
                    viewHolder.issueDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
                }

            });

            // The purchase button only appears when Issue reports its purchase link as valid.
            viewHolder.buyIssueButton.setVisibility(issue.isPurchaseLinkValid() ? View.VISIBLE : View.GONE);
            viewHolder.buyIssueButton.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(issue.getPurchaseLink()));
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e){ }
            });

            // Ratings
            float rating;
            // A nonzero stored int means the user rated this issue, so their own rating bar
            // replaces the average.
            if (mSharedRatingsPreferences.getInt(issue.getObjectId(), 0) != 0){
                viewHolder.issueMyRatingBar.setVisibility(View.VISIBLE);
                viewHolder.issueRatingBar.setVisibility(View.GONE);

                // Example: stored value 4 shows four stars on issueMyRatingBar and counts as a
                // positive rating below.
                rating = mSharedRatingsPreferences.getInt(issue.getObjectId(), 0);

                viewHolder.issueMyRatingBar.setRating(rating);
            } else {
                viewHolder.issueMyRatingBar.setVisibility(View.GONE);
                viewHolder.issueRatingBar.setVisibility(View.VISIBLE);

                rating = 0;
                try{
                    // Average = total / count as float division; a total of 14 over 4 ratings
                    // gives 3.5.
                    rating = (float) issue.getRatingTotal() / issue.getRatingCount();
                    viewHolder.issueRatingBar.setRating(rating);
                }catch (ArithmeticException ex){}
            }

            // The whole rating group is hidden when neither the user's rating nor the average is
            // above zero.
            if (rating <= 0) {
                viewHolder.ratingIssueLayout.setVisibility(View.GONE);
            } else {
                viewHolder.ratingIssueLayout.setVisibility(View.VISIBLE);
            }

            // A saved page number above 0 means the issue was opened before, so the open marker
            // and the progress group show.
            if (OpenIssuesHelper.getOpenIssuePageNumber(issue.getObjectId(), mContext) > 0){
                viewHolder.openIssueImageView.setVisibility(View.VISIBLE);
                viewHolder.issueProgressBar.setProgress(OpenIssuesHelper.getOpenIssuePageNumber(issue.getObjectId(), mContext));
                viewHolder.issueProgressBar.setMax(issue.getPagesRawList().size());
                viewHolder.issueProgressGroup.setVisibility(View.VISIBLE);
            }else {
                viewHolder.openIssueImageView.setVisibility(View.GONE);
                viewHolder.issueProgressGroup.setVisibility(View.GONE);
            }

            // Complete when the highest page reached is at least the page count, e.g. page 20 of a
            // 20-page issue; an issue with no pages never counts as complete.
            if (OpenIssuesHelper.getOpenIssueHighestPageNumber(issue.getObjectId(), mContext) >= issue.getPagesRawList().size() && issue.getPagesRawList().size() > 0){
                viewHolder.readingCompleteImageView.setVisibility(View.VISIBLE);
                viewHolder.openIssueImageView.setVisibility(View.GONE);
                viewHolder.issueProgressBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_layout));
            } else{
                viewHolder.readingCompleteImageView.setVisibility(View.GONE);
            }

            // The "new" badge depends only on the issue's live date as judged by PowFolioHelper.
            viewHolder.newIssueImageView.setVisibility(PowFolioHelper.isContentStillNew(issue.getLiveDate()) ? View.VISIBLE : View.GONE);

            // Read button goes through the debounced onReadIssueClick, which in this mode adds the
            // IsOpenIssue extra.
            viewHolder.readIssueButton.setOnClickListener(view -> onReadIssueClick(issue, viewHolder));

            updateLibraryButton(viewHolder, issue);

            // The weak reference lets the async open-issue callback skip its toast once the
            // activity has been collected, without keeping the activity reachable.
            final WeakReference<Context> contextWeakReference = new WeakReference<Context>(mContext);
            viewHolder.libraryButton.setOnClickListener(v -> libraryClickEvent(issue, viewHolder, contextWeakReference));

            // Open-issue rows are never locked, so the premium and lock views are always hidden
            // here.
            viewHolder.premiumButton.setVisibility(View.GONE);
            viewHolder.issueLockedBGImageView.setVisibility(View.GONE);
            viewHolder.issueLockkedFGImageView.setVisibility(View.GONE);

            // Counts are formatted with "%d" and the default locale, so digits follow the device's
            // locale.
            viewHolder.issueViewsCountTextView.setText(String.format("%d", issue.getViewCount()));
            viewHolder.issueCommentsCountTextView.setText(String.format("%d", issue.getCommentCount()));
            viewHolder.issueLikesCountTextView.setText(String.format("%d", issue.getLikeCount()));
        } else {

            IssueViewHolder viewHolder = (IssueViewHolder) holder;

            // Feed branch; only ISSUE_CONTENT rows are filled, other row types leave the holder as
            // inflated or as last bound.
            IssueListModel issueModel = mIssueList.get(position);


            if (issueModel.getType() == IssueListModel.ISSUE_CONTENT){
                Issue issue = issueModel.getIssue();

                // Webtoon issues get a different cover height, no page count, fewer description
                // lines and no page progress.
                boolean isWebtoon = issue.getReaderType().equals("webtoon");

                if (issue.getThumbFile() != null) {
                    viewHolder.issueImageView.setParseFile(issue.getThumbFile());
                    viewHolder.issueImageView.setPlaceholder(ContextCompat.getDrawable(mContext, R.drawable.image_not_loaded_placeholder_overlay));
                    // Load errors go to IssuesCoverImageCallback; the placeholder drawable stays
                    // visible until the image arrives.
                    viewHolder.issueImageView.loadInBackground(IssuesCoverImageCallback.INSTANCE);
                    ViewGroup.LayoutParams layoutParams = viewHolder.issueImageView.getLayoutParams();
                    // The cover height is set from issue_preview_width for webtoons and from
                    // issue_preview_height otherwise, changing the cover's proportions per reader
                    // type.
                    if (isWebtoon){
                        layoutParams.height = (int) mContext.getResources().getDimension(R.dimen.issue_preview_width);
                    }else{
                        layoutParams.height = (int) mContext.getResources().getDimension(R.dimen.issue_preview_height);
                    }

                }

                viewHolder.issueTitleTextView.setText(String.format(Locale.getDefault(), "%s. %s", issue.getNumberToString(), issue.getIssueName()));
                viewHolder.issueDescriptionTextView.setText(issue.getDescription());

                // Collapsed description is 2 lines for webtoons and 3 otherwise; the expand toggle
                // below restores the same counts.
                if (isWebtoon){
                    viewHolder.numberOfPagesTextView.setVisibility(View.GONE);
                    viewHolder.issueDescriptionTextView.setMaxLines(2);
                }else {
                    viewHolder.numberOfPagesTextView.setVisibility(View.VISIBLE);
                    viewHolder.numberOfPagesTextView.setText(String.format("%s %s%s", issue.getPagesRawList().size(), mContext.getString(R.string.page), issue.getPagesRawList().size() != 1 ? "s" : ""));
                    viewHolder.issueDescriptionTextView.setMaxLines(3);
                }

                // The link row shows for any non-empty purchase link, independent of
                // isPurchaseLinkValid used for the buy button.
                if (!StringUtil.isNullOrEmpty(issue.getPurchaseLink())){
                    viewHolder.linkLinearLayout.setVisibility(View.VISIBLE);
                    viewHolder.issueLinkTextView.setText(issue.getPurchaseLink());
                    viewHolder.linkLinearLayout.setOnClickListener(view -> {
                        Uri uri = Uri.parse(issue.getPurchaseLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e){
                            Toast.makeText(mContext, R.string.link_tapped_error, Toast.LENGTH_SHORT).show();
                            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newUri(mContext.getContentResolver(), "URI", uri);
                            // getSystemService may return null, so the copy is skipped rather than
                            // crashing.
                            if (clipboardManager != null) {
                                clipboardManager.setPrimaryClip(clipData);
                            }
                        }
                    });
                } else {
                    viewHolder.linkLinearLayout.setVisibility(View.GONE);
                }

                viewHolder.issueLinkTextView.setText(issue.getPurchaseLink());

                // Cover tap reads the issue; the subscription lock further down may clear this
                // listener, so that block must stay after this line.
                viewHolder.issueImageView.setOnClickListener(view -> onReadIssueClick(issue, viewHolder));

                // Same expand/collapse as the open-issue branch, but collapsing restores the
                // per-reader-type line count.
                viewHolder.rootView.setOnClickListener(view -> {
                    if (viewHolder.hideLayout.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.out_bottom_animation);
                        viewHolder.hideLayout.startAnimation(animation);
                        viewHolder.hideLayout.setVisibility(View.GONE);
                        if (isWebtoon){
                            viewHolder.issueDescriptionTextView.setMaxLines(2);
                        }else {
                            viewHolder.issueDescriptionTextView.setMaxLines(3);
                        }
                        viewHolder.expandIssueImageView.setVisibility(View.VISIBLE);
                    }else {
                        compressPreviousViewHolder();
                        mPreviouslyExtended = viewHolder;

                        Animation animation = AnimationUtils.makeInChildBottomAnimation(mContext);
                        viewHolder.hideLayout.startAnimation(animation);
                        viewHolder.hideLayout.setVisibility(View.VISIBLE);
                        viewHolder.expandIssueImageView.setVisibility(View.INVISIBLE);
                        viewHolder.issueDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
                    }
                });

                // ADD CREDITS

                int lastId = 0;
                // Credit views from an earlier bind of this holder are removed first.
                for (int i = viewHolder.hideLayout.getChildCount() - 1; i >= 0; i--) {
                    if ("credit".equals(viewHolder.hideLayout.getChildAt(i).getTag())) {
                        viewHolder.hideLayout.removeViewAt(i);
                    }
                }
                // For each credit type a label and a value TextView are added to hideLayout,
                // chained vertically: each label's top goes under the previous value's bottom, and
                // each value sits to the right of its label.
                for (String credit : CreditUtils.getCreditTypes(issue.getCredits())) {
                    TextView type = new TextView(mContext);
                    // Generated ids let ConstraintSet address the views; lastId == 0 below
                    // therefore means no credit type has been added yet.
                    type.setId(ViewCompat.generateViewId());
                    // The "credit" tag is how the removal loop above finds these views on the next
                    // bind.
                    type.setTag("credit");
                    type.setText(CreditUtils.getCreditLabelForType(credit, mContext));

                    // setTextAppearance(int) exists from API 23; older devices use the Context
                    // overload.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        type.setTextAppearance(mContext, R.style.CreditsLabelStyle);
                    } else {
                        type.setTextAppearance(R.style.CreditsLabelStyle);
                    }

                    viewHolder.hideLayout.addView(type);

                    TextView value = new TextView(mContext);
                    value.setId(ViewCompat.generateViewId());
                    value.setTag("credit");
                    value.setText(CreditUtils.getListOfCreditsToString(issue.getCreditForType(credit)));

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        value.setTextAppearance(mContext, R.style.CreditsValuesStyle);
                    } else {
                        value.setTextAppearance(R.style.CreditsValuesStyle);
                    }

                    viewHolder.hideLayout.addView(value);

                    // The set is cloned after addView so it includes the new views; cloning before
                    // adding would leave them out when applied.
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(viewHolder.hideLayout);

                    // Value column starts at the valuesGuideLine and shares its top with its
                    // label, so multi-line values grow downward beside the label.
                    constraintSet.connect(value.getId(), ConstraintSet.START, R.id.valuesGuideLine, ConstraintSet.END);
                    constraintSet.connect(value.getId(), ConstraintSet.TOP, type.getId(), ConstraintSet.TOP);
                    // End is bound to the buy button's start so long values wrap before reaching
                    // it.
                    constraintSet.connect(value.getId(), ConstraintSet.END, viewHolder.buyIssueButton.getId(), ConstraintSet.START);

                    // The first label gets no new top constraint here; each later label is placed
                    // below the previous value, which may span several lines.
                    if (lastId != 0) {
                        constraintSet.connect(type.getId(), ConstraintSet.TOP, lastId, ConstraintSet.BOTTOM);
                    }

                    // Applied per pair so the next iteration's clone already holds this pair's
                    // constraints.
                    constraintSet.applyTo(viewHolder.hideLayout);


                    ViewGroup.LayoutParams currentValueLayoutParams = value.getLayoutParams();
                    currentValueLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    // MATCH_CONSTRAINT (0dp) makes the value fill the space between the guideline
                    // and the buy button and wrap inside it.
                    currentValueLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                    value.setLayoutParams(currentValueLayoutParams);

                    // The value, not the label, is remembered because values can be taller than
                    // their labels.
                    lastId = value.getId();
                }

                // With no credits the link label keeps its layout position.
                if (lastId != 0){
                    // Move link label to be below the last IDs
                    ConstraintSet linkLabelConstraintSet = new ConstraintSet();
                    linkLabelConstraintSet.clone(viewHolder.hideLayout);

                    linkLabelConstraintSet.connect(viewHolder.linkLabelTextView.getId(), ConstraintSet.TOP, lastId, ConstraintSet.BOTTOM);

                    linkLabelConstraintSet.applyTo(viewHolder.hideLayout);

                }

                // Purchase button visibility and action match the open-issue branch.
                viewHolder.buyIssueButton.setVisibility(issue.isPurchaseLinkValid() ? View.VISIBLE : View.GONE);
                viewHolder.buyIssueButton.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(issue.getPurchaseLink()));
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e){ }
                });

                // Ratings
                float rating;
                // Rating logic matches the open-issue branch: the user's stored int wins,
                // otherwise the average total / count is shown.
                if (mSharedRatingsPreferences.getInt(issue.getObjectId(), 0) != 0){
                    viewHolder.issueMyRatingBar.setVisibility(View.VISIBLE);
                    viewHolder.issueRatingBar.setVisibility(View.GONE);

                    rating = mSharedRatingsPreferences.getInt(issue.getObjectId(), 0);

                    viewHolder.issueMyRatingBar.setRating(rating);
                }else {
                    viewHolder.issueMyRatingBar.setVisibility(View.GONE);
                    viewHolder.issueRatingBar.setVisibility(View.VISIBLE);

                    rating = 0;
                    try{
                        rating = (float) issue.getRatingTotal() / issue.getRatingCount();
                        viewHolder.issueRatingBar.setRating(rating);
                    }catch (ArithmeticException ex){}
                }

                if (rating <= 0) {
                    viewHolder.ratingIssueLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.ratingIssueLayout.setVisibility(View.VISIBLE);
                }

                // Max is set before progress so the saved page is not clamped to a max left from
                // an earlier bind.
                viewHolder.issueProgressBar.setMax(issue.getPagesRawList().size());
                // Progress appears only for a saved page above 0 and never for webtoons.
                if (OpenIssuesHelper.getOpenIssuePageNumber(issue.getObjectId(), mContext) > 0 && !isWebtoon){
                    viewHolder.openIssueImageView.setVisibility(View.VISIBLE);
                    viewHolder.issueProgressBar.setProgress(OpenIssuesHelper.getOpenIssuePageNumber(issue.getObjectId(), mContext));
                    viewHolder.issueProgressGroup.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.openIssueImageView.setVisibility(View.GONE);
                    viewHolder.issueProgressGroup.setVisibility(View.GONE);
                }

                // A finished issue turns the read button green with a check icon and dims the
                // cover to 30 % opacity; the else branch restores the normal button, full opacity
                // and progress drawable for recycled holders.
                if (OpenIssuesHelper.getOpenIssueHighestPageNumber(issue.getObjectId(), mContext) >= issue.getPagesRawList().size() && issue.getPagesRawList().size() > 0){
                    viewHolder.readIssueButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.green_color_background));
                    viewHolder.readIssueButton.setIcon(ContextCompat.getDrawable(mContext, R.drawable.check_mark_icon));
                    viewHolder.issueImageView.setAlpha(0.3f);
                    viewHolder.openIssueImageView.setVisibility(View.GONE);
                    // Finished issues use the download progress drawable instead of the reading
                    // one.
                    viewHolder.issueProgressBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.download_progress_layout));
                } else {
                    viewHolder.readIssueButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondary_button_background));
                    viewHolder.readIssueButton.setIcon(ContextCompat.getDrawable(mContext, R.drawable.read_icon));
                    viewHolder.issueImageView.setAlpha(1f);
                    viewHolder.issueProgressBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_layout));
                }

                // Same "new" badge rule as the open-issue branch.
                viewHolder.newIssueImageView.setVisibility(PowFolioHelper.isContentStillNew(issue.getLiveDate()) ? View.VISIBLE : View.GONE);

                // Options
                viewHolder.readListButton.setOnClickListener(view -> {
                    // Only records "issue" as Engine's playlist state; nothing else happens on
                    // this tap here.
                    Engine.getInstance().currentPlaylistState = "issue";
                });
                updateLibraryButton(viewHolder, issue);

                // Weak reference for the async open-issue callback, as in the open-issue branch.
                final WeakReference<Context> contextWeakReference = new WeakReference<Context>(mContext);
                viewHolder.libraryButton.setOnClickListener(v -> libraryClickEvent(issue, viewHolder, contextWeakReference));


                // An issue is treated as downloaded when a folder named by its object id exists
                // under the app's files directory.
                final File issueFileFolder = new File(mContext.getFilesDir(), issue.getObjectId());

                // Download shows while the issue's folder is missing, delete once it exists.
                viewHolder.deleteButton.setVisibility(issueFileFolder.exists() ? View.VISIBLE : View.GONE);
                viewHolder.downloadButton.setVisibility(issueFileFolder.exists() ? View.GONE : View.VISIBLE);

                // Re-enabled on every bind because a recycled holder may carry the disabled state
                // from an earlier tap.
                viewHolder.downloadButton.setEnabled(true);
                viewHolder.downloadButton.setOnClickListener(button -> {
                    // Disabled at once so repeated taps do not queue or start the same download
                    // twice.
                    button.setEnabled(false);
                    // A running service takes the issue into its queue; otherwise the service is
                    // started for this issue.
                    if (DownloadIssueService.isInstanceCreated()) {
                        // A false return means the issue is already queued, so the user is told
                        // instead of getting a second entry.
                        if (!DownloadIssueService.addToDownloadQueue(issue.getObjectId(), viewHolder.getAdapterPosition())) {
                            Toast.makeText(mContext, R.string.already_queued, Toast.LENGTH_SHORT).show();
                            button.setEnabled(false);
                        }else {
                            Toast.makeText(mContext, R.string.added_to_queue, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // The adapter position is captured at tap time, when it matches the row
                        // tapped.
                        final int reloadPosition = viewHolder.getAdapterPosition();

                        Intent startIntent = new Intent(mContext, DownloadIssueService.class);
                        startIntent.putExtra("issue_id", issue.getObjectId());
                        startIntent.putExtra("reload_position", reloadPosition);
                        // The service gets the issue id and the row position as the "issue_id" and
                        // "reload_position" extras.
                        mContext.startService(startIntent);

                        // Shows an empty progress bar with the reading drawable at once.
                        viewHolder.issueProgressGroup.setVisibility(View.VISIBLE);
                        viewHolder.issueProgressBar.setProgress(0);
                        viewHolder.issueProgressBar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_layout));
                    }
                });

                // Deletes the whole issue folder, then re-checks existence so the buttons reflect
                // the real outcome: if the folder still exists, delete stays visible.
                viewHolder.deleteButton.setOnClickListener(view -> {
                    FileUtils.deleteRecursive(issueFileFolder);
                    viewHolder.deleteButton.setVisibility(issueFileFolder.exists() ? View.VISIBLE : View.GONE);
                    viewHolder.downloadButton.setVisibility(issueFileFolder.exists() ? View.GONE : View.VISIBLE);
                });

                viewHolder.readIssueButton.setOnClickListener(view -> onReadIssueClick(issue, viewHolder));

                // Restored before the lock check because a recycled holder may have had them
                // hidden for a locked issue.
                viewHolder.readIssueButton.setVisibility(View.VISIBLE);
                viewHolder.readListButton.setVisibility(View.VISIBLE);
                viewHolder.libraryButton.setVisibility(View.VISIBLE);

                // Hide most issue parts if adult content and subscription is not active
                if (!SubscriptionHelper.checkCachedSubscriptionStatus(mContext)) {
                    // Without a cached active subscription, "MA" titles are locked: premium button
                    // and lock images show, reading and list controls hide.
                    if (issue.getTitle().getAgeRating().equals("MA")) {
                        viewHolder.premiumButton.setVisibility(View.VISIBLE);
                        viewHolder.premiumButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.premium_color_background));
                        viewHolder.issueLockedBGImageView.setVisibility(View.VISIBLE);
                        viewHolder.issueLockkedFGImageView.setVisibility(View.VISIBLE);
                        viewHolder.premiumButton.setOnClickListener(view -> {
                            // isLinked is true for an anonymous Parse user, so signed-in users go
                            // to purchases and anonymous users to the welcome screen.
                            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                Intent intent = new Intent(mContext, PurchasesActivity.class);
                                mContext.startActivity(intent);
                            }else {
                                Intent intent = new Intent(mContext, WelcomeActivity.class);
                                mContext.startActivity(intent);
                            }
                        });

                        viewHolder.readIssueButton.setVisibility(View.GONE);
                        viewHolder.readListButton.setVisibility(View.GONE);
                        viewHolder.libraryButton.setVisibility(View.GONE);
                        // Removes the cover listener set earlier in this bind, so a locked issue
                        // cannot be opened from its cover either.
                        viewHolder.issueImageView.setOnClickListener(null);
                    }else {
                        // Non-MA titles and subscribers both get the lock views hidden, resetting
                        // recycled holders.
                        viewHolder.premiumButton.setVisibility(View.GONE);
                        viewHolder.issueLockedBGImageView.setVisibility(View.GONE);
                        viewHolder.issueLockkedFGImageView.setVisibility(View.GONE);
                    }
                }else {
                    viewHolder.premiumButton.setVisibility(View.GONE);
                    viewHolder.issueLockedBGImageView.setVisibility(View.GONE);
                    viewHolder.issueLockkedFGImageView.setVisibility(View.GONE);
                }

                // Same locale-dependent "%d" counts as the open-issue branch.
                viewHolder.issueViewsCountTextView.setText(String.format("%d", issue.getViewCount()));
                viewHolder.issueCommentsCountTextView.setText(String.format("%d", issue.getCommentCount()));
                viewHolder.issueLikesCountTextView.setText(String.format("%d", issue.getLikeCount()));
            }
        }
    }

    /**
     * A failed cover load is only printed, so the placeholder stays.
     */
    public static void onCoverImageLoaded(byte[] data, ParseException e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the issue in the library: after the shared 1000 ms debounce it records the issue as
     * opened, then fetches the user's library playlist; the toggle itself happens in the fetch
     * callback.
     */
    private void libraryClickEvent(Issue issue, IssueViewHolder viewHolder, WeakReference<Context> contextWeakReference) {
        // Example: an accepted tap at 5000 ms sets mLastClickTime; a library or read tap at 5600
        // ms is dropped because 600 < 1000.
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Need to call this now to state that the issue is being opened (in a library)
        OpenIssuesHelper.updateOpenIssue(issue, Engine.getInstance().currentTitle, 0, OpenIssuesHelper.getOpenIssueHighestPageNumber(issue.getObjectId(), mContext), new IssuesOpenIssueCallback(contextWeakReference, issue));

        // Update the library
        ParseQuery<Playlist> parseQuery = ParseQuery.getQuery(Playlist.class);
        // Selects the current user's playlists of type "library"; the include calls fetch nested
        // items, issues and titles with the playlist in one query.
        parseQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        parseQuery.whereEqualTo("type", "library");
        parseQuery.include("playlistItems");
        parseQuery.include("playlistItems.publisher");
        parseQuery.include("playlistItems.title");
        parseQuery.include("playlistItems.title.genres");
        parseQuery.include("playlistItems.title.publisher");
        parseQuery.include("playlistItems.title.creator");
        parseQuery.include("playlistItems.issue");
        parseQuery.include("playlistItems.issue.title");
        parseQuery.include("playlistItems.title.title");
        parseQuery.include("playlistItems.title.title.age_rating");
        parseQuery.include("playlistItems.title.title.genres");
        parseQuery.include("playlistItems.title.title.publisher");
        parseQuery.include("playlistItems.title.title.creator");
        parseQuery.include("playlistItems.page");
        // The callback object receives this adapter, the issue and the holder so the result can be
        // applied to the tapped row.
        parseQuery.findInBackground(new IssuesLibraryFindCallback(this, issue, viewHolder));
    }

    /**
     * Caches the stored page number and confirms the opening, or shows an error while the context
     * still exists.
     */
    public static void onLibraryOpenIssueFound(WeakReference<Context> contextWeakReference, Issue issue, OpenIssue openIssue, ParseException e) {
        // A collected context means the screen is gone, so neither cache nor toast is touched.
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }
        if (e == null) {
            if (openIssue != null) {
                // The server's page number for this issue is copied into the local open-issue
                // cache; a null OpenIssue only skips the cache update, the success toast still
                // shows.
                OpenIssuesHelper.updateLocalCacheForIssue(issue, openIssue.getPageNumber(), context);
            }
            Toast.makeText(context, R.string.comic_opened, Toast.LENGTH_SHORT).show();
        } else {
            if (context != null) {
                Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggles the issue in the user's library playlist, creating the playlist if there is none,
     * then updates the library button.
     */
    public void onLibraryIssuesFound(Issue issue, IssueViewHolder viewHolder, List<Playlist> playlistList, ParseException e) {
        // On a query error nothing changes, including the library button.
        if (e == null) {
            // Only the first playlist returned is used when the user has several of type
            // "library".
            if (playlistList != null && playlistList.size() > 0) {
                // Membership comes from the local library record, not from the fetched items, so
                // the local record decides whether this tap adds or removes.
                if (LibraryUtils.isInLibrary(mContext, issue)) {
                    // Every item in that playlist pointing at this issue is deleted, so duplicate
                    // entries are all removed.
                    for (PlaylistItem item : playlistList.get(0).getPlaylistItems()) {
                        if (item.getPlaylistItemIssue() != null) {
                            if (item.getPlaylistItemIssue().getObjectId().equals(issue.getObjectId())) {
                                // deleteEventually queues the delete in the Parse SDK and sends it
                                // when a connection is available.
                                item.deleteEventually();
                            }
                        }
                    }
                    // The local record is updated right away, without waiting for the server
                    // delete.
                    LibraryUtils.updateLocalLibrary(mContext, issue, false);
                } else {
                    // New item readable by anyone and writable only by the current user.
                    PlaylistItem playlistItem = new PlaylistItem();
                    playlistItem.setPlaylistItemIssue(issue);

                    ParseACL parseACL = new ParseACL();
                    parseACL.setPublicReadAccess(true);
                    parseACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);

                    playlistItem.setACL(parseACL);

                    // The item is saved with the playlist through saveEventually, again queued
                    // when offline.
                    playlistList.get(0).addItemToPlaylist(playlistItem);
                    playlistList.get(0).saveEventually();

                    LibraryUtils.updateLocalLibrary(mContext, issue, true);
                }
            } else {
                // No library playlist yet: one is created for the current user with type
                // "library", named by upper-casing that type, and holding this issue as its first
                // item.
                Playlist playlist = new Playlist();
                playlist.setPlaylistName("library".toUpperCase());
                playlist.setPlaylistUser(ParseUser.getCurrentUser());
                playlist.setPlaylistType("library");

                ParseACL parseACL = new ParseACL();
                parseACL.setPublicReadAccess(true);
                parseACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);

                playlist.setACL(parseACL);

                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.setPlaylistItemIssue(issue);

                ParseACL playlistItemParseACL = new ParseACL();
                playlistItemParseACL.setPublicReadAccess(true);
                playlistItemParseACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);

                playlistItem.setACL(playlistItemParseACL);

                playlist.addItemToPlaylist(playlistItem);
                // A single saveEventually on the playlist is relied on to save the new item with
                // it.
                playlist.saveEventually();

                LibraryUtils.updateLocalLibrary(mContext, issue, true);
            }
            // Refreshes the icon from the local record that was just updated.
            updateLibraryButton(viewHolder, issue);
        }
    }

    /**
     * Opens the reader for a row tap, after the same 1000 ms debounce the library button uses.
     */
    private void onReadIssueClick(Issue issue, IssueViewHolder viewHolder) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Clearing these means a reader opened this way gets no next/previous navigation from this
        // adapter.
        Engine.getInstance().currentIssueListModel = null;
        Engine.getInstance().nextIssueCallbacks = null;
        // Stores the tapped row index on a TitleDetailsActivity host; other hosts make the cast
        // fail and the index is skipped.
        try{ ((TitleDetailsActivity) mContext).reloadPosition = viewHolder.getAdapterPosition(); } catch (Exception e){}
        // Open-issue rows add the IsOpenIssue extra; feed rows open without extras.
        if (mCurrentState == STATE_OPEN_ISSUES) {
            IssueReaderHelper.openIssueForResult(issue, mContext, MainFeedFragment.READ_ISSUE_REQUEST_CODE, openIssueExtras());
        } else {
            IssueReaderHelper.openIssueForResult(issue, mContext, MainFeedFragment.READ_ISSUE_REQUEST_CODE);
        }
    }

    /**
     * An open-issue row resumes the reader at the issue's saved page, as the feed's row does.
     */
    private static Bundle openIssueExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("IsOpenIssue", true);
        return extras;
    }

    /**
     * Collapses the row last expanded by a tap, if it is still expanded, and forgets it; called
     * before expanding another row.
     */
    private void compressPreviousViewHolder() {
        // Nothing has been expanded yet, or the last one was already forgotten.
        if (mPreviouslyExtended == null) return;

        // The row may already have been collapsed by tapping it directly, in which case it is not
        // animated again.
        if (mPreviouslyExtended.hideLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.out_bottom_animation);
            mPreviouslyExtended.hideLayout.startAnimation(animation);
            mPreviouslyExtended.hideLayout.setVisibility(View.GONE);
            mPreviouslyExtended.issueDescriptionTextView.setMaxLines(4);
            mPreviouslyExtended.expandIssueImageView.setVisibility(View.VISIBLE);
        }
        // Cleared in both cases so a later call does nothing until another row is expanded.
        mPreviouslyExtended = null;
    }

    /**
     * Replaces the feed rows and redraws every row; it has no effect on open-issue mode, which
     * reads mOpenIssueList.
     */
    public void setData(final List<IssueListModel> issuesList) {
        mIssueList = issuesList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // Feed mode reports each model's type; onCreateViewHolder ignores it anyway.
        if (mCurrentState != STATE_OPEN_ISSUES) {
            return mIssueList.get(position).getType();
        }

        // Open-issue rows all report the constant 2.
        return 2;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (mCurrentState != STATE_OPEN_ISSUES)
            return mIssueList != null ? mIssueList.size() : 0;
        return mOpenIssueList != null ? mOpenIssueList.size() : 0;
    }

    /**
     * Holds every view of one issue_list_item row so binding does no view lookups; built only
     * through create.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        // UI Elements
        public final View rootView;
        public final ParseImageView issueImageView;
        public final TextView issueTitleTextView;
        public final TextView issueDescriptionTextView;
        public final TextView numberOfPagesTextView;
        public final TextView issueLinkTextView;
        public final TextView linkLabelTextView;
        public final RatingBar issueRatingBar;
        public final RatingBar issueMyRatingBar;
        public final ImageButton buyIssueButton;
        /**
         * Expandable detail section; besides its layout children it receives the generated
         * "credit" TextViews on each feed bind.
         */
        public final ConstraintLayout hideLayout;
        /**
         * Declared as View but given the Group found at R.id.ratingLayout, so setting its
         * visibility shows or hides all views the Group references.
         */
        public final View ratingIssueLayout;
        public final ImageView openIssueImageView;
        public final ProgressBar issueProgressBar;
        public final ImageView readingCompleteImageView;
        public final ImageView newIssueImageView;
        public final ImageButton readListButton;
        public final ImageButton libraryButton;
        public final ImageButton downloadButton;
        public final ImageButton deleteButton;
        public final MaterialButton readIssueButton;
        /**
         * A ConstraintLayout Group: its visibility applies to the link label and link text it
         * references.
         */
        public final Group linkLinearLayout;
        public final ImageView expandIssueImageView;
        public final Group issueProgressGroup;
        public final View issueProgressBackground;
        public final MaterialButton premiumButton;
        public final ImageView issueLockedBGImageView;
        public final ImageView issueLockkedFGImageView;
        public final TextView issueViewsCountTextView;
        public final TextView issueCommentsCountTextView;
        public final TextView issueLikesCountTextView;


        // Constructors
        private IssueViewHolder(
                View rootView,
                ParseImageView issueImageView,
                TextView issueTitleTextView,
                TextView issueDescriptionTextView,
                TextView numberOfPagesTextView,
                TextView issueLinkTextView,
                TextView linkLabelTextView,
                Group ratingIssueLayout,
                ImageButton buyIssueButton,
                ConstraintLayout hideLayout,
                ImageView openIssueImageView,
                ProgressBar issueProgressBar,
                ImageView readingCompleteImageView,
                RatingBar issueRatingBar,
                RatingBar issueMyRatingBar,
                ImageView newIssueImageView,
                ImageButton readListButton,
                ImageButton libraryButton,
                Group linkLinearLayout,
                ImageView expandIssueImageView,
                Group issueProgressGroup,
                ImageButton downloadButton,
                ImageButton deleteButton,
                MaterialButton readIssueButton,
                View issueProgressBackground,
                MaterialButton premiumButton,
                ImageView issueLockedBGImageView,
                ImageView issueLockkedFGImageView,
                TextView issueViewsCountTextView,
                TextView issueCommentsCountTextView,
                TextView issueLikesCountTextView) {
            // The constructor's parameter order differs from the field order, and many parameters
            // share a type, so a misplaced argument in create would still compile and bind the
            // wrong view.
            super(rootView);
            this.rootView = rootView;
            this.issueImageView = issueImageView;
            this.issueTitleTextView = issueTitleTextView;
            this.issueDescriptionTextView = issueDescriptionTextView;
            this.numberOfPagesTextView = numberOfPagesTextView;
            this.issueLinkTextView = issueLinkTextView;
            this.linkLabelTextView = linkLabelTextView;
            this.issueRatingBar = issueRatingBar;
            this.issueMyRatingBar = issueMyRatingBar;
            this.buyIssueButton = buyIssueButton;
            this.hideLayout = hideLayout;
            this.ratingIssueLayout = ratingIssueLayout;
            this.openIssueImageView = openIssueImageView;
            this.issueProgressBar = issueProgressBar;
            this.readingCompleteImageView = readingCompleteImageView;
            this.newIssueImageView = newIssueImageView;
            this.readListButton = readListButton;
            this.libraryButton = libraryButton;
            this.downloadButton = downloadButton;
            this.deleteButton = deleteButton;
            this.readIssueButton = readIssueButton;
            this.linkLinearLayout = linkLinearLayout;
            this.expandIssueImageView = expandIssueImageView;
            this.issueProgressGroup = issueProgressGroup;
            this.issueProgressBackground = issueProgressBackground;
            this.premiumButton = premiumButton;
            this.issueLockedBGImageView = issueLockedBGImageView;
            this.issueLockkedFGImageView = issueLockkedFGImageView;
            this.issueViewsCountTextView = issueViewsCountTextView;
            this.issueCommentsCountTextView = issueCommentsCountTextView;
            this.issueLikesCountTextView = issueLikesCountTextView;
        }

        /**
         * Looks up each child by id in the inflated row and passes them to the constructor; a
         * missing id would yield a null field that later binds would dereference.
         */
        public static IssueViewHolder create(View rootView) {

            ParseImageView issueImageView = rootView.findViewById(R.id.issueImageView);
            ImageView readingCompleteImageView = rootView.findViewById(R.id.readingCompleteImageView);
            final ImageView openIssueImageView = rootView.findViewById(R.id.openIssueImageView);
            final ImageView newIssueImageView = rootView.findViewById(R.id.newIssueImageView);
            TextView issueTitleTextView = rootView.findViewById(R.id.issueTitleTextView);
            TextView issueDescriptionTextView = rootView.findViewById(R.id.issueDescriptionTextView);
            TextView numberOfPagesTextView = rootView.findViewById(R.id.numberOfPagesTextView);
            TextView issueLinkTextView = rootView.findViewById(R.id.issueLinkTextView);
            TextView linkLabelTextView = rootView.findViewById(R.id.linkLabelTextView);
            RatingBar issueRatingBar = rootView.findViewById(R.id.issueRatingBar);
            RatingBar issueMyRatingBar = rootView.findViewById(R.id.issueMyRatingBar);
            ImageButton buyIssueButton = rootView.findViewById(R.id.buyIssueButton);
            ProgressBar issueProgressBar = rootView.findViewById(R.id.issueProgressBar);
            View issueProgressBackground = rootView.findViewById(R.id.issueProgressBackground);
            ConstraintLayout hideLayout = rootView.findViewById(R.id.hideLayout);
            // The rating area is a Group, matching the constructor's Group parameter.
            Group ratingIssueLayout = rootView.findViewById(R.id.ratingLayout);
            ImageButton readListButton = rootView.findViewById(R.id.readListButton);
            ImageButton libraryButton = rootView.findViewById(R.id.libraryButton);
            ImageButton downloadButton = rootView.findViewById(R.id.downloadButton);
            ImageButton deleteButton = rootView.findViewById(R.id.deleteButton);
            MaterialButton readIssueButton = rootView.findViewById(R.id.readButton);
            Group linkLinearLayout = rootView.findViewById(R.id.linkTextViewLayout);
            ImageView expandIssueImageView = rootView.findViewById(R.id.expandImageView);
            Group issueProgressGroup = rootView.findViewById(R.id.issueProgressGroup);

            MaterialButton premiumButton = rootView.findViewById(R.id.getPremiumButton);
            ImageView issueLockedBGImageView = rootView.findViewById(R.id.issueLockedBGImageView);
            ImageView issueLockkedFGImageView = rootView.findViewById(R.id.issueLockedFGImageView);

            TextView issueViewsCountTextView = rootView.findViewById(R.id.issueViewsCountTextView);
            TextView issueCommentsCountTextView = rootView.findViewById(R.id.issueCommentsCountTextView);
            TextView issueLikesCountTextView = rootView.findViewById(R.id.issueLikesCountTextView);

            // Arguments follow the constructor's parameter order, not the field declaration order.
            return new IssueViewHolder(
                    rootView,
                    issueImageView,
                    issueTitleTextView,
                    issueDescriptionTextView,
                    numberOfPagesTextView,
                    issueLinkTextView,
                    linkLabelTextView,
                    ratingIssueLayout,
                    buyIssueButton,
                    hideLayout,
                    openIssueImageView,
                    issueProgressBar,
                    readingCompleteImageView,
                    issueRatingBar,
                    issueMyRatingBar,
                    newIssueImageView,
                    readListButton,
                    libraryButton,
                    linkLinearLayout,
                    expandIssueImageView,
                    issueProgressGroup,
                    downloadButton,
                    deleteButton,
                    readIssueButton,
                    issueProgressBackground,
                    premiumButton,
                    issueLockedBGImageView,
                    issueLockkedFGImageView,
                    issueViewsCountTextView,
                    issueCommentsCountTextView,
                    issueLikesCountTextView);
        }
    }

    /**
     * Chooses the remove or add background from the local library record, so it matches whatever
     * LibraryUtils last stored for this issue.
     */
    private void updateLibraryButton(IssueViewHolder viewHolder, Issue issue) {
        if (LibraryUtils.isInLibrary(mContext, issue)) {
            viewHolder.libraryButton.setBackgroundResource(R.drawable.button_remove);
        } else {
            viewHolder.libraryButton.setBackgroundResource(R.drawable.button_addlibrary);
        }
    }
}
