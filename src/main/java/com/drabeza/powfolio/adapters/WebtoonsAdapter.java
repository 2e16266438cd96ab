/*
 * Drives a vertically scrolling reader for one issue. Item 0 is an episode header, items 1 to N
 * show the issue's N page images, and item N + 1 is a completion card. Page holders are bound by
 * position and download their image through a separate Picasso instance for each bind, whose
 * downloader is told whether the page is encrypted; a blurred thumbnail from the parallel
 * thumbnail list stays on top until the full image arrives. The header and completion holders read
 * the shared mCurrentIssue when they are constructed. The completion card then starts background
 * requests for likes, subscription state, comments, recommendations, the next issue, the external
 * link and the read position, and updates its views as each result returns.
 */
package com.drabeza.powfolio.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.ExternalLink;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.CustomDownloader;
import com.drabeza.powfolio.utils.FileUtils;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The host must be a ReadSwipeableWebtoonActivity, because both the page holders and the
 * completion card cast the context to it to toggle the reader on a tap.
 */
public class WebtoonsAdapter  extends RecyclerView.Adapter<WebtoonsAdapter.WebtoonsViewHolder>{

    private static final String TAG = "WebtoonsAdapter";

    /**
     * Starts activities, finishes the reader from the completion card and supplies the fragment
     * manager for the title overflow dialog.
     */
    private FragmentActivity mContext;
    private static final int FIRST_PAGE = 0;
    private static final int WEBTOON_PAGE = 1;
    private static final int LAST_PAGE = 2;
    /**
     * Shared by every holder; null until setIssue is called, and while it is null getItemCount
     * returns 0.
     */
    private Issue mCurrentIssue;
    /**
     * Read by page position with the same index as the issue's pages, so it must hold at least as
     * many entries as the issue has pages.
     */
    private List<Page> mThumbs;

    public WebtoonsAdapter(FragmentActivity context, List<Page> thumbs) {
        mContext = context;
        mThumbs = thumbs;
    }

    /**
     * Replaces the issue and refreshes every item; the header and completion holders read the
     * issue only in their constructors, so such a holder that gets reused keeps what it loaded
     * from the earlier issue.
     */
    public void setIssue(Issue currentIssue) {
        mCurrentIssue = currentIssue;
        notifyDataSetChanged();
    }

    /**
     * Maps each view type to its layout; FIRST_PAGE and any other value fall to the else branch
     * and get the header card.
     */
    @NonNull
    @Override
    public WebtoonsAdapter.WebtoonsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == WEBTOON_PAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_webtoon, parent, false);
            return new WebtoonsPagesViewHolder(view);
        } else if (viewType == LAST_PAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_completed_comic, parent, false);
            return new WebtoonsLastViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_webtoon_first, parent, false);
            return new WebtoonsAdapter.WebtoonsFirstViewHolder(view);
        }
    }

    /**
     * With 5 pages, position 0 gives FIRST_PAGE, positions 1 to 5 give WEBTOON_PAGE and position 6
     * gives LAST_PAGE; the last-page test runs first and reads mCurrentIssue's pages, so it relies
     * on the issue having been set.
     */
    @Override
    public int getItemViewType(int position) {
        // the first card takes position 0, so the last card sits at pages + 1
        if (position == mCurrentIssue.getPages().size() + 1) {
            return LAST_PAGE;
        } else if (position == 0) {
            return FIRST_PAGE;
        } else {
            return WEBTOON_PAGE;
        }
    }

    /**
     * Only page holders are filled here; the header and completion holders do all their work in
     * their constructors.
     */
    @Override
    public void onBindViewHolder(@NonNull WebtoonsAdapter.WebtoonsViewHolder holder, int position) {
        // Compares the exact runtime class, so a subclass of WebtoonsPagesViewHolder would not be
        // bound.
        if(holder.getClass() == WebtoonsPagesViewHolder.class) {
            ((WebtoonsPagesViewHolder) holder).bindViews(mContext, position);
        }
    }

    /**
     * Adds the header and completion cards to the page count, so 5 pages give 7 items; with no
     * issue or no page list the count is 0, and no item exists to have its view type asked for.
     */
    @Override
    public int getItemCount() {
        if(mCurrentIssue != null && mCurrentIssue.getPages() != null) {
            return mCurrentIssue.getPages().size() + 2;
        } else {
            return 0;
        }
    }

    /**
     * Common base so the adapter can return header, page and completion holders through one
     * generic type.
     */
    public static class WebtoonsViewHolder extends RecyclerView.ViewHolder {
        public WebtoonsViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Non-static so it can read the adapter's mContext and mCurrentIssue.
     */
    public class WebtoonsFirstViewHolder extends WebtoonsViewHolder {
        public WebtoonsFirstViewHolder(View itemView) {
            super(itemView);

            TextView textView = itemView.findViewById(R.id.firstPageEpisode);
            // Fills the header once, at creation, with the episode label built from the episode_x
            // string and the issue number as text.
            String ep = mContext.getResources().getString(R.string.episode_x, mCurrentIssue.getNumberToString());
            textView.setText(ep);
        }
    }

    /**
     * Completion card shown after the last page, with the issue's cover and title, like and
     * subscribe controls, a comment preview, recommendations, the next issue and the title's
     * external link; each part is filled by its own background request.
     */
    public class WebtoonsLastViewHolder extends WebtoonsViewHolder {
        private ConstraintLayout mNextIssueCoversLayout;
        private ImageView mNextIssueCoverImageView;
        private TextView mNextIssueName;
        private TextView mIssueInfoTitleName;
        private ConstraintLayout mSingleIssueCoversLayout;
        private TextView mSubscribeTextView;
        private TextView mSubscribedTextView;
        private ImageView mSubscribedImageView;
        /**
         * Mirrors the subscribe control on screen; it is set from the cache or the server and
         * flipped by the two tap handlers.
         */
        private boolean mSubscribed;
        private ConstraintLayout mExternalLinkLayout;
        private TextView mExternalLinkTextView;
        private ParseImageView mExternalLinkImageView;
        private ParseImageView mExternalLinkBG;
        private TextView mCommentTextView;
        private TextView mUserNameTextView;
        private ImageView mLikeButton;
        private ImageView mProfileImageView;
        private RecyclerView mComentsRV;
        private TabLayout mCommentsTabLayout;
        /**
         * Whether the current user likes the issue; it decides the icon and which way likeIssue
         * moves the count.
         */
        private boolean liked;
        private RecyclerView mMoreLikeThisRecyclerView;
        /**
         * Threshold: any count above -1 counts as loaded, so a count of 0 is still shown.
         */
        private int MIN_LIKES_SHOW = -1;
        private TextView mCommentsTextView;
        /**
         * Local copy of the displayed like total, adjusted by likeIssue without fetching it again.
         */
        private int likeCount;
        private TextView mLikesTextView;

        /**
         * Everything is loaded here because onBindViewHolder never binds this holder; each
         * background callback writes into this holder's views when it returns.
         */
        public WebtoonsLastViewHolder(@NonNull View itemView) {
            super(itemView);

            mNextIssueCoversLayout = itemView.findViewById(R.id.nextIssueCoversLayout);
            ImageView issueInfoCoverImageView = itemView.findViewById(R.id.issueInfoCoverImageView);
            mNextIssueCoverImageView = itemView.findViewById(R.id.nextIssueCoverImageView);
            mNextIssueName = itemView.findViewById(R.id.nextIssueNameTextView);
            mIssueInfoTitleName = itemView.findViewById(R.id.issueInfoTitleNameTextView);
            TextView issueInfoIssueNameTextView = itemView.findViewById(R.id.issueInfoIssueNameTextView);
            mSingleIssueCoversLayout = itemView.findViewById(R.id.singleIssueCoversLayout);
            ConstraintLayout premiumLayout = itemView.findViewById(R.id.premiumLayout);
            mSubscribeTextView = itemView.findViewById(R.id.subscribeTextView);
            mSubscribedTextView = itemView.findViewById(R.id.subscribedTextView);
            mSubscribedImageView = itemView.findViewById(R.id.subscribedImageView);
            ImageView shareImageView = itemView.findViewById(R.id.shareImageView);
            mExternalLinkLayout = itemView.findViewById(R.id.externalLinkLayout);
            mExternalLinkTextView = itemView.findViewById(R.id.externalLinkTextView);
            mExternalLinkImageView = itemView.findViewById(R.id.externalLinkImageView);
            mExternalLinkBG = itemView.findViewById(R.id.externalLinkBG);
            ImageView commentsImageView  = itemView.findViewById(R.id.commentsImageView);
            mCommentTextView = itemView.findViewById(R.id.commentTextView);
            mUserNameTextView = itemView.findViewById(R.id.userNameTextView);
            mProfileImageView = itemView.findViewById(R.id.profileImageView);
            ConstraintLayout pinnedCommentLayout = itemView.findViewById(R.id.pinnedComment);
            ImageView userProfileImageView = itemView.findViewById(R.id.userProfileImageView);
            ConstraintLayout replyCtaLayout = itemView.findViewById(R.id.replyCTA);
            TextView leaveCommentEditText = itemView.findViewById(R.id.leaveCommentEditText);
            mComentsRV = itemView.findViewById(R.id.commentsRV);
            mCommentsTabLayout = itemView.findViewById(R.id.commentsTabLayout);
            likeCount = 0;
            mLikesTextView = itemView.findViewById(R.id.likesTextView);
            // Hidden until the like count loads; if the request fails, the count stays hidden.
            mLikesTextView.setVisibility(View.INVISIBLE);
            PowFolioHelper.getLikesForIssue(mCurrentIssue, (like, e) -> {
                if(e == null) {
                    // Any non-negative count passes the -1 threshold, so 0 shows "0" and 12 shows
                    // "12".
                    if(like > MIN_LIKES_SHOW) {
                        likeCount = like;
                        mLikesTextView.setVisibility(View.VISIBLE);
                        mLikesTextView.setText(String.valueOf(like));
                    }
                }
            });
            mLikeButton = itemView.findViewById(R.id.likeImageView);
            // Disabled until the liked state is known, so a tap can't toggle from the default
            // false before the real state arrives.
            mLikeButton.setEnabled(false);
            liked = false;
            // A cached liked state is used without a server call; otherwise the server is asked
            // and its answer is cached for next time.
            if(PowFolioHelper.checkIsCachedIssueLike(mContext)) {
                mLikeButton.setEnabled(true);
                if(PowFolioHelper.getCacheIsLikedIssue(mCurrentIssue, mContext)) {
                    liked = true;
                    mLikeButton.setImageResource(R.drawable.complete_comic_icon_liked);
                } else {
                    liked = false;
                    mLikeButton.setImageResource(R.drawable.complete_comic_icon_like);
                }
            } else {
                PowFolioHelper.getIsLikedForIssue(mCurrentIssue, (like, e) -> {
                    mLikeButton.setEnabled(true);

                    // update the heart icon
                    Log.d(TAG, "likes count: " + like);
                    // A count above 0 means the current user has liked this issue.
                    if(like > 0) {
                        liked = true;
                        mLikeButton.setImageResource(R.drawable.complete_comic_icon_liked);
                    } else {
                        liked = false;
                        mLikeButton.setImageResource(R.drawable.complete_comic_icon_like);
                    }
                    // Stores the answer so the next completion card can skip the request.
                    PowFolioHelper.cacheIsLikedIssue(liked, mCurrentIssue, mContext);
                });
            }

            // The comments icon, the reply area and the comment field all open the same full
            // comments screen.
            commentsImageView.setOnClickListener(v -> loadCommentsForIssue());
            mLikeButton.setOnClickListener(v -> likeIssue());
            shareImageView.setOnClickListener(v -> onShareClicked());
            // Tapping the card outside its controls toggles the reader; the cast requires the host
            // to be ReadSwipeableWebtoonActivity.
            itemView.setOnClickListener(v -> {
                ((ReadSwipeableWebtoonActivity) mContext).toggle();
            });

            mCommentsTextView = itemView.findViewById(R.id.commentsTextView);
            // With no pinned comment the whole pinned block is hidden; otherwise the comment is
            // fetched and shown by onNewCommentLoaded, then its author by onUserLoaded.
            if(mCurrentIssue.getPinnedComment() != null) {

                mCurrentIssue.getPinnedComment().fetchIfNeededInBackground(new WebtoonsLastViewHolderCommentCallback(this));

            } else {
                pinnedCommentLayout.setVisibility(View.GONE);
            }

            // The current user is cast to User and dereferenced, so a logged-in user is needed
            // here; without a profile image the default avatar is used.
            User user = (User) ParseUser.getCurrentUser();
            if(user.getProfileImage() != null) {
                Picasso.with(PowFolio.getAppContext()).load(user.getProfileImage().getUrl()).placeholder(R.drawable.user_image_default).resize(150, 150).centerCrop().into(userProfileImageView);
            } else {
                userProfileImageView.setImageResource(R.drawable.user_image_default);
            }
            replyCtaLayout.setOnClickListener(v -> loadCommentsForIssue());
            leaveCommentEditText.setOnClickListener(v -> loadCommentsForIssue());
            // Starts with tab 0 (newest first); picking a tab reloads the preview in that order,
            // and reselecting the same tab does nothing.
            loadComments(0);
            mCommentsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    loadComments(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            mMoreLikeThisRecyclerView = itemView.findViewById(R.id.recommendedRecyclearView);
            getRecommendedTitles();
            // Reaching this card counts as finishing the issue, so the stored read position is
            // moved to the last page.
            updateOpenIssue();

            // Asks the helper to show its feedback form from the host activity.
            PowFolioHelper.showFeedbackForm(mContext);

            // show the current issue's title, name and cover
            mCurrentIssue.getTitle().fetchIfNeededInBackground(new WebtoonsLastViewHolderObjectCallback(this));
            // Shown as "#" plus number and name, so issue 3 named "Begin" gives "#3 Begin".
            issueInfoIssueNameTextView.setText("#" + mCurrentIssue.getNumberToString() + " " + mCurrentIssue.getIssueName());
            Picasso.with(mContext).load(mCurrentIssue.getThumbFile().getUrl()).placeholder(
                    R.drawable.image_not_loaded_placeholder_overlay).into(issueInfoCoverImageView);

            // attempt to get the next issue
            setUpNextIssue();


            // The premium block is always hidden on this card.
            premiumLayout.setVisibility(View.GONE);

            setUpSubscribed();

            setUpExternalLink();
        }

        /**
         * Shows the fetched pinned comment's text and fetches its author.
         */
        public void onNewCommentLoaded(Comment pinnedComment, ParseException e) {
            // Returns without changes on an error or an empty result, leaving the pinned block as
            // laid out.
            if(e != null || pinnedComment == null) {
                return;
            }
            User commentUser = pinnedComment.getCommentUser();

            // The comment text is shown at once; the name and avatar wait for the author fetch.
            commentUser.fetchIfNeededInBackground(new WebtoonsLastViewHolderUserCallback(this, commentUser));
            mCommentTextView.setText(pinnedComment.getComment());
        }

        /**
         * Shows the pinned comment author's name and avatar, or the default image.
         */
        public void onUserLoaded(User commentUser, User object1, ParseException e1) {
            // On error the name and avatar are left unchanged.
            if(e1 != null) {
                return;
            }
            if(commentUser.getProfileImage() != null) {
                Picasso.with(PowFolio.getAppContext()).load(commentUser.getProfileImage().getUrl()).placeholder(R.drawable.user_image_default).resize(150, 150).centerCrop().into(mProfileImageView);
            } else {
                mProfileImageView.setImageResource(R.drawable.user_image_default);
            }
            mUserNameTextView.setText(commentUser.getUsername());
        }

        /**
         * Shows the fetched title's name.
         */
        public void onNewObjectLoaded(ParseObject object, ParseException e) {
            // Reads the name through mCurrentIssue's title rather than from the callback argument.
            mIssueInfoTitleName.setText(mCurrentIssue.getTitle().getTitleName());
        }

        private void onShareClicked() {
            // The shared link is a fixed prefix, then "i/", then the issue's object id; the
            // subject line names the issue and its title.
            String shareUrl = String.format(Locale.getDefault(), "%s%s%s",
                    "https://share.example/", "i/", mCurrentIssue.getObjectId());

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,  String.format(Locale.getDefault(),
                    "Check out (%s) from (%s) in Inkwell.", mCurrentIssue.getIssueName(),
                    mCurrentIssue.getTitle().getTitleName()));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

            // Wrapped in a chooser so the user picks the sharing app each time.
            mContext.startActivity(Intent.createChooser(sendIntent,
                    mContext.getString(R.string.share_this_title)));
        }

        private void setUpNextIssue() {
            // Asks for at most one issue after the current one; the result goes to
            // onNextIssueLoaded.
            PowFolioHelper.fetchNextIssuesFor(mCurrentIssue, 1,
                    new WebtoonsLastViewHolderNextIssueCallback(this));
        }

        /**
         * Shows the next issue's cover and label, or offers the title page when there is none.
         */
        public void onNextIssueLoaded(List<Issue> nextIssues, ParseException e) {
            if(e == null) {
                // With no later issue, the next-issue block is swapped for the single-issue block,
                // which on a tap fetches the title and opens its details page.
                if(nextIssues.size() == 0) {
                    mNextIssueCoversLayout.setVisibility(View.GONE);
                    mSingleIssueCoversLayout.setVisibility(View.VISIBLE);
                    mSingleIssueCoversLayout.setOnClickListener(v -> {
                        mCurrentIssue.getTitle().fetchIfNeededInBackground(new WebtoonsLastViewHolderLoadedObjectCallback(this));

                    });
                } else {
                    // The first returned issue's cover and "#number name" label fill the
                    // next-issue block.
                    mNextIssueCoversLayout.setVisibility(View.VISIBLE);
                    mSingleIssueCoversLayout.setVisibility(View.GONE);
                    Picasso.with(mContext).load(nextIssues.get(0).getThumbFile().getUrl()).placeholder(
                            R.drawable.image_not_loaded_placeholder_overlay).into(mNextIssueCoverImageView);
                    mNextIssueName.setText("#" + nextIssues.get(0).getNumberToString() + " " + nextIssues.get(0).getIssueName());
                }
            }
        }

        /**
         * Opens the fetched title's details and finishes the reader.
         */
        public void onLoadedObject(ParseObject object, ParseException e1) {
            // Called for the single-issue block; stores the title in Engine's shared state before
            // starting the details screen, then finishes the reader so it is removed from the back
            // stack.
            Intent intent = new Intent(mContext, TitleDetailsActivity.class);
            Engine.getInstance().currentTitle = mCurrentIssue.getTitle();
            mContext.startActivity(intent);
            mContext.finish();
        }

        /**
         * All three controls start hidden and the state starts unsubscribed while the real state
         * is unknown; exactly one state is then made visible.
         */
        private void setUpSubscribed() {
            mSubscribeTextView.setVisibility(View.GONE);
            mSubscribedTextView.setVisibility(View.GONE);
            mSubscribedImageView.setVisibility(View.GONE);
            mSubscribed = false;


            // A cached answer for this title is applied at once; otherwise the server is asked,
            // and unlike the like state, that answer is not cached here.
            if(PowFolioHelper.checkIsCachedSubscribedTitle(mContext, mCurrentIssue.getTitle())) {
                if(PowFolioHelper.getCacheIsSubscribedTitle(mCurrentIssue.getTitle(), mContext)) {
                    mSubscribed = true;
                    mSubscribeTextView.setVisibility(View.GONE);
                    mSubscribedTextView.setVisibility(View.VISIBLE);
                    mSubscribedImageView.setVisibility(View.VISIBLE);

                } else {
                    mSubscribed = false;
                    mSubscribeTextView.setVisibility(View.VISIBLE);
                    mSubscribedTextView.setVisibility(View.GONE);
                    mSubscribedImageView.setVisibility(View.GONE);
                }
            } else {
                // not cached, ask the server
                PowFolioHelper.getIsSubscribedTitle(mCurrentIssue.getTitle(), (like, e) -> {

                    // A count above 0 means the user is subscribed to the title.
                    if(like > 0) {
                        mSubscribed = true;

                        mSubscribeTextView.setVisibility(View.GONE);
                        mSubscribedTextView.setVisibility(View.VISIBLE);
                        mSubscribedImageView.setVisibility(View.VISIBLE);

                    } else {
                        mSubscribed = false;
                        mSubscribeTextView.setVisibility(View.VISIBLE);
                        mSubscribedTextView.setVisibility(View.GONE);
                        mSubscribedImageView.setVisibility(View.GONE);
                    }
                });
            }


            // then set up listeners
            mSubscribeTextView.setOnClickListener(view -> {
                // Both handlers update the UI at once without waiting for the helper's result; the
                // helper gets the application context, not the activity.
                mSubscribed = true;
                PowFolioHelper.setSubscribedTitle(mCurrentIssue.getTitle(), mSubscribed, PowFolio.getAppContext());

                mSubscribeTextView.setVisibility(View.GONE);
                mSubscribedTextView.setVisibility(View.VISIBLE);
                mSubscribedImageView.setVisibility(View.VISIBLE);

            });

            mSubscribedTextView.setOnClickListener(view -> {
                mSubscribed = false;
                PowFolioHelper.setSubscribedTitle(mCurrentIssue.getTitle(), mSubscribed, PowFolio.getAppContext());

                mSubscribeTextView.setVisibility(View.VISIBLE);
                mSubscribedTextView.setVisibility(View.GONE);
                mSubscribedImageView.setVisibility(View.GONE);
            });
        }

        /**
         * Opens the full comments screen in issue mode at page 0; the issue itself is not put in
         * the intent.
         */
        private void loadCommentsForIssue() {
            Intent intent = new Intent(mContext, CommentsActivity.class);
            intent.putExtra("commentsFor", CommentsActivity.COMMENTS_ISSUE);
            intent.putExtra("commentsPageNo", 0);
            mContext.startActivity(intent);
        }

        /**
         * Builds the preview query for the current issue's comments; sortIndex 0 sorts newest
         * first and any other index sorts by vote total.
         */
        private void loadComments(int sortIndex) {
            ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
            if(mCurrentIssue != null) {
                query.whereEqualTo("issue", mCurrentIssue);
            }
            // The pinned comment is shown in its own block, so it is left out of the preview.
            if(mCurrentIssue != null && mCurrentIssue.getPinnedComment() != null) {
                query.whereNotEqualTo("objectId", mCurrentIssue.getPinnedComment().getObjectId());
            }
            // Fetches each comment's user with it, so the preview can show authors without more
            // requests.
            query.include("user");
            if(sortIndex == 0) {
                // Show newest first
                query.orderByDescending("createdAt");
            } else {
                // Show most liked (vote total) first
                query.orderByDescending("voteTotal");
            }
            // With cache-then-network the callback can run twice, once with cached results up to a
            // day old and once with the network results, so onCommentsLoaded must cope with repeat
            // calls.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
            // Only three comments are previewed, so the count shown is at most 3.
            query.setLimit(3);

            query.findInBackground(new WebtoonsLastViewHolderCommentsCallback(this));
        }

        /**
         * Shows the previewed comments and their count; the sort tabs are hidden when there are none.
         */
        public void onCommentsLoaded(List<Comment> comments, ParseException e) {
            if(e == null){
                // A new adapter and layout manager are set on every result, replacing the previous
                // preview.
                CommentsAdapter adapter = new CommentsAdapter(mContext, comments);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                mComentsRV.setLayoutManager(linearLayoutManager);
                mComentsRV.setAdapter(adapter);
                // Hides the sort tabs when the preview is empty; nothing here shows them again.
                if(comments.size() == 0) {
                    mCommentsTabLayout.setVisibility(View.GONE);
                }
                // This is the size of the preview list, not the issue's total comment count.
                mCommentsTextView.setText(String.valueOf(comments.size()));
            }
        }

        /**
         * Flips the liked state, saves it through the helper and updates the icon at once; the
         * count moves by one in the same direction, so 4 becomes 5 on a like and goes back to 4 on
         * an unlike.
         */
        private void likeIssue() {
            liked = !liked;
            PowFolioHelper.setIsLikedIssue(mCurrentIssue, liked, mContext);

            if(liked) {
                // likeCount starts at 0, which already passes the -1 threshold, so the text is
                // updated even if the count request failed and the view is still invisible.
                if(likeCount > MIN_LIKES_SHOW) {
                    likeCount++;
                    mLikesTextView.setText(String.valueOf(likeCount));
                }
                mLikeButton.setImageResource(R.drawable.complete_comic_icon_liked);
            } else {
                if(likeCount > MIN_LIKES_SHOW) {
                    likeCount--;
                    mLikesTextView.setText(String.valueOf(likeCount));
                }
                mLikeButton.setImageResource(R.drawable.complete_comic_icon_like);
            }
        }

        /**
         * If the title has no external link, the whole link block is hidden; otherwise the link is
         * fetched and styled in onExternalLinkLoaded.
         */
        private void setUpExternalLink() {
            Title title = mCurrentIssue.getTitle();
            if(title.getExternalLink() != null) {
                title.getExternalLink().fetchIfNeededInBackground(new WebtoonsLastViewHolderExternalLinkCallback(this));
            } else {
                mExternalLinkLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Styles and shows the external link from its own icon, colours and text, or from defaults
         * chosen by its URL's domain.
         */
        public void onExternalLinkLoaded(ExternalLink externalLink, ParseException e) {
            // On error the block keeps the visibility it was given in the layout.
            if(e == null) {
                mExternalLinkLayout.setVisibility(View.VISIBLE);

                // Default appearance before the link details are applied
                mExternalLinkTextView.setText(mContext.getString(R.string.discover_more_about_this_title));
                mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_chevron);
                // The icon stays invisible unless a custom icon loads or the URL is non-empty; a
                // URL that matches no listed domain shows this chevron.
                mExternalLinkImageView.setAlpha(0f);
                mExternalLinkLayout.setBackgroundColor(Color.parseColor("#0074FF"));
                // The background image is revealed only after a custom background file finishes
                // loading.
                mExternalLinkBG.setAlpha(0f);
                mExternalLinkTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

                // get external link details
                // load data from external link (if exists) otherwise load defaults
                final String url = externalLink.getUrl();

                // A custom icon takes priority; otherwise the icon is picked by the first domain
                // substring found in the URL, in the fixed order shown.
                ParseFile externalLinkIcon = externalLink.getIcon();
                if(externalLinkIcon != null) {
                    mExternalLinkImageView.setParseFile(externalLinkIcon);
                    mExternalLinkImageView.loadInBackground(new WebtoonsLastViewHolderImageCallback(this));
                } else if(!StringUtil.isNullOrEmpty(url)) {
                    // default images based on url
                    if(url.contains("patreon.com")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_patreon);
                    } else if(url.contains("kickstarter.com")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_kickstarter);
                    } else if(url.contains("instagram.com")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_instagram);
                    } else if(url.contains("facebook.com")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_facebook);
                    } else if(url.contains("twitter.com")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_twitter);
                    } else if(url.contains("linktr.ee")) {
                        mExternalLinkImageView.setImageResource(R.drawable.external_link_icon_linktree);
                    }
                    // Reached for any non-empty URL, so a URL that matches no listed domain makes
                    // the default chevron visible.
                    mExternalLinkImageView.setAlpha(1.0f);
                }

                // The custom background image loads over the background colour, which is set
                // further down.
                ParseFile externalLinkBGImage = externalLink.getBackgroundImage();
                if(externalLinkBGImage != null) {
                    mExternalLinkBG.setParseFile(externalLinkBGImage);
                    mExternalLinkBG.loadInBackground(new WebtoonsLastViewHolderImageDataCallback(this));
                }

                // Each style property is chosen the same way: the link's own value if it is set,
                // else a default for the first matching domain, else the default set above.
                String externalLinkTextColor = externalLink.getTextColor();
                if(externalLinkTextColor != null) {
                    // Custom colour strings go through Color.parseColor, which throws
                    // IllegalArgumentException for text it can't parse.
                    mExternalLinkTextView.setTextColor(Color.parseColor(externalLinkTextColor));
                } else if(!StringUtil.isNullOrEmpty(url)) {
                    // default text color based on url
                    if(url.contains("patreon.com")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    } else if(url.contains("kickstarter.com")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    } else if(url.contains("instagram.com")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    } else if(url.contains("facebook.com")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    } else if(url.contains("twitter.com")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    } else if(url.contains("linktr.ee")) {
                        mExternalLinkTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    mExternalLinkTextView.setAlpha(1.0f);
                }

                // A URL containing "kickstarter.com" with no custom colour, for example, gets the
                // kickstarter colour resource.
                String externalLinkBGColor = externalLink.getBackgroundColor();
                if(externalLinkBGColor != null) {
                    mExternalLinkLayout.setBackgroundColor(Color.parseColor(externalLinkBGColor));
                } else if(!StringUtil.isNullOrEmpty(url)) {
                    // default background color based on url
                    if(url.contains("patreon.com")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_patreon));
                    } else if(url.contains("kickstarter.com")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_kickstarter));
                    } else if(url.contains("instagram.com")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_instagram));
                    } else if(url.contains("facebook.com")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_facebook));
                    } else if(url.contains("twitter.com")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_twitter));
                    } else if(url.contains("linktr.ee")) {
                        mExternalLinkLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                                R.color.external_link_bg_linktree));
                    }
                    mExternalLinkImageView.setAlpha(1.0f);
                }

                String externalLinkText = externalLink.getDisplayText();
                // There is no default text for linktr.ee, so such links keep the generic "discover
                // more" text unless they set their own.
                if(externalLinkText != null) {
                    mExternalLinkTextView.setText(externalLinkText);
                } else if(!StringUtil.isNullOrEmpty(url)) {
                    // default text based on url
                    if(url.contains("patreon.com")) {
                        mExternalLinkTextView.setText(mContext.getString(R.string.external_link_patreon_text));
                    } else if(url.contains("kickstarter.com")) {
                        mExternalLinkTextView.setText(mContext.getString(R.string.external_link_kickstarter_text));
                    } else if(url.contains("instagram.com")) {
                        mExternalLinkTextView.setText(mContext.getString(R.string.external_link_instagram_text));
                    } else if(url.contains("facebook.com")) {
                        mExternalLinkTextView.setText(mContext.getString(R.string.external_link_facebook_text));
                    } else if(url.contains("twitter.com")) {
                        mExternalLinkTextView.setText(mContext.getString(R.string.external_link_twitter_text));
                    }
                    mExternalLinkImageView.setAlpha(1.0f);
                }

                // setup onclick listener if url is populated
                if(!StringUtil.isNullOrEmpty(url)) {
                    // Only a non-empty URL makes the block clickable.
                    final String clickUrl;
                    if(url.contains("http://") || url.contains("https://")) {
                        clickUrl = url;
                    } else {
                        clickUrl = "http://" + url;
                    }
                    // Opens the link in whatever app handles the view intent.
                    mExternalLinkLayout.setOnClickListener(view -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(clickUrl));
                        mContext.startActivity(i);
                    });
                }
            }
        }

        /**
         * Reveals the custom link icon once it has loaded.
         */
        public void onImageLoaded(byte[] d, ParseException err) {
            // Called when the custom icon's load finishes; it makes the icon visible.
            mExternalLinkImageView.setAlpha(1.0f);
        }

        /**
         * Reveals the custom link background once it has loaded.
         */
        public void onImageDataLoaded(byte[] dataimage, ParseException errimage) {
            // Called when the custom background's load finishes; it makes the background image
            // visible.
            mExternalLinkBG.setAlpha(1.0f);
        }

        /**
         * Recommendations come from playlists for the issue's title and are handled in
         * onRecommendedTitlesLoaded.
         */
        private void getRecommendedTitles() {
            PowFolioHelper.fetchRecommendedTitlesFor(mCurrentIssue.getTitle(), new WebtoonsLastViewHolderTitlesCallback(this));
        }

        /**
         * Lists the titles of the first recommended playlist that the user's region and age ratings
         * allow.
         */
        public void onRecommendedTitlesLoaded(List<Playlist> recommendedPLs, ParseException e) {
            // On error the recommendation list is left as it is.
            if(e == null) {
                List<Title> recommendedTitles = new ArrayList<>();
                List<String> allowedAgeRatings = User.getMaxAgeRatingsForCurrentUser();
                // Only the first returned playlist is used. Items are kept only if the user's
                // region and allowed age ratings permit them, and, as on the final page, only
                // items with a title (the title list can't show an issue item).
                for(PlaylistItem playlistItem : recommendedPLs.get(0).getPlaylistItems()) {
                    if(PlaylistHelper.userRegionIsAllowedToViewPlayListItem(playlistItem) &&
                            PlaylistHelper.playlistItemAgeRatingValidation(playlistItem,
                                    allowedAgeRatings) && null != playlistItem.getPlaylistItemTitle()) {
                        recommendedTitles.add(playlistItem.getPlaylistItemTitle());
                    }
                }

                // A title tap opens details, read-now opens the title's first issue, the overflow
                // button opens the title menu, and a publisher tap does nothing; each callback
                // returns null because the adapter's callback type requires a return value.
                mMoreLikeThisRecyclerView.setAdapter(new TitlesListAdapter(
                        title -> {
                            openTitle(title);
                            return null;
                        },
                        publisher -> null,
                        title -> {
                            readNowClicked(title);
                            return null;
                        },
                        title -> {
                            titleMoreClicked(title);
                            return null;
                        }
                ));

                // The filtered titles go to the adapter just set; requireNonNull throws at once if
                // no adapter is attached.
                mMoreLikeThisRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                ((TitlesListAdapter) Objects.requireNonNull(mMoreLikeThisRecyclerView.getAdapter())).setData(
                        recommendedTitles, true, false);
            }
        }

        /**
         * Unlike the single-issue tap, this keeps the reader open beneath the details screen.
         */
        private void openTitle(Title currentTitle) {
            Intent intent = new Intent(mContext, TitleDetailsActivity.class);
            Engine.getInstance().currentTitle = currentTitle;
            mContext.startActivity(intent);
        }

        /**
         * Loads one issue of the chosen title; onReadNowTitlesLoaded opens it or reports an error.
         */
        private void readNowClicked(Title currentTitle) {
            PowFolioHelper.loadIssues(currentTitle, 1, new WebtoonsLastViewHolderReadNowCallback(this, currentTitle));

        }

        /**
         * Opens the title's first issue in the reader, or shows an error toast.
         */
        public void onReadNowTitlesLoaded(Title currentTitle, List<Issue> readListIssues, ParseException e) {
            // An error, a null list or an empty list all show the same toast.
            if(e != null || readListIssues == null || readListIssues.size() <= 0) {
                Toast.makeText(mContext, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
            } else {
                // Engine's shared current issue and title are set before the reader helper opens
                // the issue.
                Engine.getInstance().currentIssue = readListIssues.get(0);
                Engine.getInstance().currentTitle = currentTitle;
                IssueReaderHelper.openIssue(readListIssues.get(0), mContext);
            }
        }

        private void titleMoreClicked(Title currentTitle) {
            // The dialog is created without arguments, so the chosen title is recorded only in
            // Engine's shared state before the dialog is shown.
            Engine.getInstance().currentTitle = currentTitle;

            TitleOverflowDialogFragment titleOverflowDialogFragment = new TitleOverflowDialogFragment();
            titleOverflowDialogFragment.show(mContext.getSupportFragmentManager(), null);
        }

        /**
         * Records the issue as read to its end, using the page count as the page number, so a
         * 20-page issue stores 20.
         */
        private void updateOpenIssue() {

            int pageNumber = mCurrentIssue.getPages().size();

            // The local cache is written before the reads in the next call, which look up the
            // current and highest stored page for this issue by its object id.
            OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue, pageNumber, mContext);
            OpenIssuesHelper.updateOpenIssue(
                    mCurrentIssue,
                    mCurrentIssue.getTitle(),
                    OpenIssuesHelper.getOpenIssuePageNumber(mCurrentIssue.getObjectId(), mContext),
                    OpenIssuesHelper.getOpenIssueHighestPageNumber(mCurrentIssue.getObjectId(), mContext),
                    new WebtoonsLastViewHolderOpenIssueCallback(this));
        }

        /**
         * Writes the server's page number to the local cache once the open issue is stored.
         */
        public void onOpenIssueUpdated(OpenIssue openIssue, ParseException e) {
            // On success the server's page number replaces the local value, so the two agree.
            if(e == null) {
                OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue,
                        openIssue.getPageNumber(), mContext);
            }
        }
    }


    /**
     * Shows one page image, covered by a blurred thumbnail and a progress bar until the full image
     * loads.
     */
    public class WebtoonsPagesViewHolder extends WebtoonsViewHolder {
        /**
         * Shadows the adapter's mContext and is set only in bindViews; the tap handler reads this
         * field.
         */
        Context mContext;
        private ImageView mPlaceHolderImageView;
        private ProgressBar mImageLoadingProgressBar;
        private ImageView mWebtoonImageView;
        private ImageView mThumbImageView;
        /**
         * Rebuilt on every bind, each time with a 64 MB disk cache in the app's cache directory.
         */
        private OkHttpClient mOkHttpClient;
        int mPosition;
        /**
         * Picasso's shared default instance, used for thumbnails.
         */
        private Picasso sPicasso;
        /**
         * Instance built for the current bind, with a downloader given the page's encryption flag
         * and key; it is kept so a rebind can cancel it and shut it down before creating the next
         * one.
         */
        private Picasso mPagePicasso;
        /**
         * Set when the blurred thumbnail has loaded; it decides whether the thumbnail fades out or
         * is hidden at once when the page arrives.
         */
        private boolean thumbReady;

        public WebtoonsPagesViewHolder(View view) {
            super(view);
            thumbReady = false;
            view.setOnClickListener(v -> ((ReadSwipeableWebtoonActivity) mContext).toggle());
            findViews(view);
        }

        /**
         * Adapter position p maps to page p - 1 because the header takes position 0, so position 1
         * shows page 0.
         */
        public void bindViews(Context context, int position) {
            mContext = context;
            mPosition = position - 1;
            // HTTP client with a 64 MB disk cache for the page downloader
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // 1024*1024*64 is 67,108,864 bytes.
            builder.cache(new Cache(mContext.getCacheDir(), 1024*1024*64));
            mOkHttpClient = builder.build();
            sPicasso = Picasso.with(mContext);
            loadImage();
        }

        private void findViews(View view) {
            mImageLoadingProgressBar = view.findViewById(R.id.imageLoadingProgressBar);
            mPlaceHolderImageView = view.findViewById(R.id.placeHolderImageView);
            mThumbImageView = view.findViewById(R.id.thumbImageView);
            mWebtoonImageView = view.findViewById(R.id.webtoonImageView);
        }

        /**
         * Resets to the loading state first, with the thumbnail opaque, the placeholder visible
         * but transparent and the progress bar shown, since the holder may still show a previous
         * page.
         */
        private void loadImage() {
            mThumbImageView.setAlpha(1f);
            mPlaceHolderImageView.setVisibility(View.VISIBLE);
            mPlaceHolderImageView.setAlpha(0f);
            mImageLoadingProgressBar.setVisibility(View.VISIBLE);

            String imageUrl = getImageUrl();
            String thumbImageUrl = getThumbImageUrl();
            Log.d(TAG, thumbImageUrl);

            // The blur is applied only to the thumbnail request; a thumbnail error leaves the
            // placeholder and progress bar as they were.
            if(!FileUtils.isFileCached(mContext, imageUrl) || mCurrentIssue == null) {
                // load thumb image only if full issue img is not in CACHE
                sPicasso.load(thumbImageUrl)
                        .transform(new BlurTransformation(mContext))
                        .into(mThumbImageView,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // A loaded thumbnail replaces the placeholder.
                                        if (mPlaceHolderImageView != null) {
                                            mPlaceHolderImageView.setVisibility(View.GONE);
                                        }
                                        thumbReady = true;
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                }
                        );
            }
            // The previous page request on this holder is cancelled and its instance shut down
            // before the next is built, so a late result from it can't land in the recycled view.
            if (mPagePicasso != null) {
                mPagePicasso.cancelRequest(mWebtoonImageView);
                mPagePicasso.shutdown();
                mPagePicasso = null;
            }
            // The downloader gets this page's own encryption flag and password, so each page can
            // be handled differently.
            if (mCurrentIssue != null) {
                // show full width image
                Picasso picasso = mPagePicasso = new Picasso.Builder(mContext)
                        .downloader(new CustomDownloader(mOkHttpClient,
                                mCurrentIssue.getPages().get(mPosition).isEncrypted(),
                                mCurrentIssue.getPages().get(mPosition).getEncPass(), mContext))
                        .build();
                // Both memory policies skip Picasso's memory cache for reading and for writing, so
                // each bind goes through the downloader and the OkHttp disk cache.
                picasso.load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(mWebtoonImageView,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                if (mImageLoadingProgressBar != null) {
                                    mImageLoadingProgressBar.setVisibility(View.GONE);
                                }
                                if (mPlaceHolderImageView != null) {
                                    mPlaceHolderImageView.setVisibility(View.GONE);
                                }
                                // If the thumbnail was shown, it fades to transparent over 500 ms;
                                // otherwise it is hidden at once.
                                if(thumbReady) {
                                    ObjectAnimator fader = ObjectAnimator.ofFloat(mThumbImageView, "alpha", 0F);
                                    fader.setDuration(500);
                                    fader.start();
                                } else {
                                    mThumbImageView.setAlpha(0F);
                                }
                                // The instance is shut down after either outcome, since it serves
                                // only this one request.
                                picasso.shutdown();
                            }

                            @Override
                            public void onError() {
                                picasso.shutdown();
                            }
                        });
            }
        }

        private String getImageUrl() {
            String imageUrl = null;
            // Returns null when the page has no URL.
            if (mCurrentIssue.getPages() != null
                    && !StringUtil.isNullOrEmpty(
                    mCurrentIssue.getPages().get(mPosition).getUrl())) {
                imageUrl = mCurrentIssue.getPages().get(mPosition).getUrl();
            }

            if (imageUrl != null) {
                // JPEG 2000 extensions are rewritten to .jpg, so "p1.jp2" and "p1.jpf" both become
                // "p1.jpg".
                imageUrl = imageUrl.replace(".jp2", ".jpg").replace(".jpf", ".jpg");
            }
            return imageUrl;
        }

        private String getThumbImageUrl() {
            String thumbImageUrl;

            // Reads the thumbnail list by the same index as the pages.
            thumbImageUrl = Utils.getCompatibleImageUrl(mThumbs.get(mPosition).getUrl());
            // A compatible URL ending "p1_max.jpg" becomes "p1_max_thumb.jpg" here and then
            // "p1_thumb.jpg" below; replace changes every ".jpg" in the string, not only the last.
            thumbImageUrl = thumbImageUrl.replace(".jpg", "_thumb.jpg");
            thumbImageUrl = thumbImageUrl.replace("_max", "");

            return thumbImageUrl;
        }
    }

}
