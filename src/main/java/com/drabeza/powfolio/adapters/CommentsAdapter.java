/*
 * Shows comments as cards with the author's avatar and name, the text, a relative creation time
 * and up and down vote counts. In some hosts each card also gets a reply count and a link to the
 * replies screen. The host Context picks the layout for each row and decides whether the reply
 * controls show. Binding a row disables both vote icons and starts an asynchronous vote status
 * lookup through PowFolioHelper, and a successful result enables them again. A vote click goes
 * through PowFolioHelper with a callback object built from the holder and the comment, and the
 * holder's vote handlers clear the cached status, reload it and read both counts back from the
 * server.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.ReadMangaIssueActivity;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.drabeza.powfolio.screens.RepliesActivity;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The list is kept by reference, not copied, so addComment changes the caller's list as well.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private Context mContext;
    private List<Comment> mCommentList;
    /**
     * One formatter serves every row, built with the device locale so the relative times read in
     * that language.
     */
    private PrettyTime mPrettyTime;

    public CommentsAdapter(Context context, List<Comment> commentList){
        mContext = context;
        mCommentList = commentList;
        mPrettyTime = new PrettyTime(Locale.getDefault());
    }

    /**
     * Inserts at index 0 so the newest comment shows first, then redraws the whole list. Row 0
     * always gets view type 0, so the new comment uses the full comment card.
     */
    public void addComment(Comment comment){
        mCommentList.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the full comment card and any other type inflates the reply card, as
        // chosen by getItemViewType.
        if(viewType==0){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_comment, parent, false);
            return new CommentViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_comment_reply, parent, false);
            return new CommentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        Comment comment = mCommentList.get(position);
        holder.bindViews(comment);
    }

    @Override
    public int getItemCount() {
        return mCommentList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Inside the comments screen or any of the three reader screens, every row is type 0. In
        // any other host only row 0 is type 0, so a list of four gives the types 0, 1, 1, 1.
        if(mContext instanceof CommentsActivity
                || mContext instanceof ReadSwipeableWebtoonActivity
                || mContext instanceof ReadMangaIssueActivity
                || mContext instanceof ReadIssueActivity
                || position == 0){
            return 0;
        }else{
            return 1;
        }
    }

    /**
     * An inner, non-static class, so it reads the adapter's Context and formatter directly.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView mRepliesCommentTextView;
        private ImageView mRepliesImageView;
        private ImageView mThumbUpImageView;
        private ImageView mThumbDownImageView;
        private ImageView mProfileImageView;
        private TextView mUsernameTextView;
        private TextView mCommentTextView;
        private TextView mThumbsUpTextView;
        private TextView mThumbsDownTextView;
        private TextView mRepliesCountTextView;
        private TextView mCreatedAtTextView;

        public CommentViewHolder(View view) {
            super(view);
            mRepliesCommentTextView = (TextView) view.findViewById(R.id.showRepliesTextView);
            mRepliesImageView = (ImageView) view.findViewById(R.id.repliesImageView);
            mThumbUpImageView = (ImageView) view.findViewById(R.id.thumbUpImageView);
            mThumbDownImageView = (ImageView) view.findViewById(R.id.thumbDownImageView);
            // These three ids come from the application package's R class, not from
            // com.drabeza.powfolio.R.
            mProfileImageView = (ImageView) view.findViewById(com.graphite.graphitecomics.R.id.profileImageView);
            mUsernameTextView = (TextView) view.findViewById(com.graphite.graphitecomics.R.id.userNameTextView);
            mCommentTextView = (TextView) view.findViewById(com.graphite.graphitecomics.R.id.commentTextView);
            mThumbsUpTextView = (TextView) view.findViewById(R.id.thumbsUpTextView);
            mThumbsDownTextView = (TextView) view.findViewById(R.id.thumbsDownTextView);
            mRepliesCountTextView = (TextView) view.findViewById(R.id.repliesTextView);
            mCreatedAtTextView = (TextView) view.findViewById(R.id.createdAtTextView);
        }

        /**
         * Every view is set again for the given comment because a recycled holder still shows the
         * previous row.
         */
        public void bindViews(Comment comment){
            User user = comment.getCommentUser();
            ParseFile profileFile = user.getProfileImage();
            // With no profile file the default image is set directly. With one, Picasso shows the
            // default while it loads a 150 by 150 center-cropped copy.
            if (profileFile != null){
                Picasso.with(PowFolio.getAppContext())
                        .load(profileFile.getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(mProfileImageView);
            }else{
                mProfileImageView.setImageResource(R.drawable.user_image_default);
            }
            mUsernameTextView.setText(user.getUsername());
            mCommentTextView.setText(comment.getComment());
            mThumbsUpTextView.setText(String.valueOf(comment.getUpVoteCount()));
            mThumbsDownTextView.setText(String.valueOf(comment.getDownVoteCount()));
            mCreatedAtTextView.setText(String.format(Locale.getDefault(), "%s",
                    mPrettyTime.format(comment.getCreatedAt())));
            // Both icons stay disabled until onCommentVoteStatusLoaded gets a status without an
            // error, so neither can be tapped before the current vote is known.
            mThumbUpImageView.setEnabled(false);
            // 1 marks an up-vote, and its callback object is built from this holder and the
            // comment.
            mThumbUpImageView.setOnClickListener(view -> PowFolioHelper.setCommentVoteStatus(1, comment,
                    new CommentsAdapterVoteCountCallback(this, comment)));
            mThumbDownImageView.setEnabled(false);
            // -1 marks a down-vote, which uses a callback type of its own.
            mThumbDownImageView.setOnClickListener(view -> PowFolioHelper.setCommentVoteStatus(-1, comment,
                    new CommentsAdapterVoteUpdateCallback(this, comment)));

            // The icons are set for every status, including 0, once the lookup returns, so a
            // recycled holder doesn't keep the previous comment's icons.
            getCommentVoteStatus(comment);

            // The reply count and the show-replies link appear only in the comments screen and the
            // swipeable webtoon reader. Other hosts hide them.
            if(mContext instanceof CommentsActivity ||
                    mContext instanceof ReadSwipeableWebtoonActivity) {
                mRepliesCountTextView.setText(String.valueOf(comment.getReplyCount()));
                mRepliesCommentTextView.setText(mContext.getString(R.string.show_x_replies, comment.getReplyCount()));
                mRepliesCommentTextView.setOnClickListener(view -> {
                    openCommentReplies(comment.getObjectId());
                });
                mRepliesImageView.setOnClickListener(view -> {
                    openCommentReplies(comment.getObjectId());
                });
            }else{
                mRepliesCountTextView.setVisibility(View.GONE);
                mRepliesImageView.setVisibility(View.GONE);
                // findViewById returns null when the inflated layout has no view with that id,
                // hence this check.
                if (mRepliesCommentTextView != null)
                    mRepliesCommentTextView.setVisibility(View.GONE);
            }

        }

        /**
         * Reloads the vote status after an up-vote and shows both counts as the server stored them.
         */
        public void onCommentVoteCounted(Comment comment, Integer voteStatus, ParseException e) {
            PowFolioHelper.clearCommentVoteStatusCache(comment);
            getCommentVoteStatus(comment);
            showStoredVoteCounts(comment);
        }

        /**
         * Reloads the vote status after a down-vote and shows both counts as the server stored them.
         */
        public void onCommentVoteUpdated(Comment comment, Integer voteStatus, ParseException e) {
            PowFolioHelper.clearCommentVoteStatusCache(comment);
            getCommentVoteStatus(comment);
            showStoredVoteCounts(comment);
        }

        /**
         * SetCommentVote recounts the comment's votes, so both counts are read back from the
         * server once it returns.
         */
        private void showStoredVoteCounts(Comment comment) {
            // Fetches a fresh copy by objectId instead of reading the fields of the comment passed
            // in. On an error the counts already shown stay as they are.
            ParseQuery.getQuery(Comment.class).getInBackground(comment.getObjectId(), (stored, e) -> {
                if (null == e) {
                    mThumbsUpTextView.setText(String.valueOf(stored.getUpVoteCount()));
                    mThumbsDownTextView.setText(String.valueOf(stored.getDownVoteCount()));
                }
            });
        }

        /**
         * Opens the replies screen and passes the comment's objectId under the "commentId" extra.
         */
        private void openCommentReplies(String commentId){
            Intent intent = new Intent(mContext, RepliesActivity.class);
            intent.putExtra("commentId", commentId);
            mContext.startActivity(intent);
        }

        private void getCommentVoteStatus(Comment comment){
            // The result arrives through a callback object built from this holder.
            PowFolioHelper.getCommentVoteStatus(comment, new CommentsAdapterVoteStatusCallback(this));
        }

        /**
         * Shows the user's current vote on the icons and enables voting, unless the lookup failed.
         */
        public void onCommentVoteStatusLoaded(Integer voteStatus, ParseException e) {
            // On an error the icons keep their images and stay disabled. Otherwise the sign
            // decides: 1 lights the up icon, -1 lights the down icon and 0 lights neither. Each
            // branch sets both icons.
            if(e==null){
                if(voteStatus>0){
                    mThumbUpImageView.setImageResource(R.drawable.icon_comments_vote_up_active);
                    mThumbDownImageView.setImageResource(R.drawable.icon_comments_vote_down);
                }else if (voteStatus<0){
                    mThumbDownImageView.setImageResource(R.drawable.icon_comments_vote_down_active);
                    mThumbUpImageView.setImageResource(R.drawable.icon_comments_vote_up);
                }else{
                    mThumbUpImageView.setImageResource(R.drawable.icon_comments_vote_up);
                    mThumbDownImageView.setImageResource(R.drawable.icon_comments_vote_down);
                }
                mThumbUpImageView.setEnabled(true);
                mThumbDownImageView.setEnabled(true);
            }
        }

    }

}
