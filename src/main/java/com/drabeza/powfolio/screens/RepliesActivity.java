/*
 * Shows one comment with its replies and lets a logged-in, non-anonymous user post a reply.
 * onCreate reads the "commentId" extra and loadComment queries that comment. onCommentLoaded
 * stores it as the parent, fetches its issue for the title bar through onIssueFetched, binds the
 * views and queries the replies. onRepliesLoaded puts the parent at index 0 of the reply list and
 * builds the RecyclerView. postComment shows a new reply at index 1 at once and takes it out again
 * if the background save fails.
 */
package com.drabeza.powfolio.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.CommentsAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.widget.CustomItemDecoration;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RepliesActivity extends BaseActivity {

  private static final String TAG = "RepliesActivity";

  private RecyclerView mRepliesRV;
  private EditText mLeaveCommentEditText;
  private ImageButton mSendImageButton;
  private ImageView mProfileImageView;

  /**
   * The parent comment, set in onCommentLoaded; loadReplies and postComment both point new queries
   * and replies at it.
   */
  private Comment mCurrentComment;

  /**
   * Index 0 holds the parent comment, with the replies after it, newest first.
   */
  private List<Comment> mRepliesList;
  private CommentsAdapter mRepliesAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_replies);

    setToolbar();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
    // Get the comment id
    if (getIntent() != null) {
      // Views are bound only later, in onCommentLoaded, once the comment has arrived.
      loadComment(getIntent().getStringExtra("commentId"));
    } else {
      Toast.makeText(this, "Error loading replies, please try again", Toast.LENGTH_LONG).show();
    }
  }

  private void findViews() {
    mRepliesRV = (RecyclerView) findViewById(R.id.repliesRV);
    mProfileImageView = (ImageView) findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
    mSendImageButton = (ImageButton) findViewById(R.id.sendImageButton);
    mLeaveCommentEditText = (EditText) findViewById(com.graphite.graphitecomics.R.id.leaveCommentEditText);
  }

  private void loadViews() {
      User user = (User) ParseUser.getCurrentUser();
      if (user.getProfileImage() != null) {
          // Picasso loads the avatar cropped to 150×150 and shows the default drawable while it
          // loads.
          Picasso.with(PowFolio.getAppContext())
                  .load(user.getProfileImage().getUrl())
                  .placeholder(R.drawable.user_image_default)
                  .resize(150, 150).centerCrop().into(mProfileImageView);
      } else {
          mProfileImageView.setImageResource(R.drawable.user_image_default);
      }

      // Send starts disabled; the text watcher enables it once the field holds any text.
      mSendImageButton.setEnabled(false);
      mSendImageButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Log.d(TAG,mLeaveCommentEditText.getText().toString());
              postComment();
          }
      });

      mLeaveCommentEditText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              // Not Used
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
              if (!mLeaveCommentEditText.getText().toString().equals("")) {
                  mSendImageButton.setEnabled(true);
                  mSendImageButton.setImageResource(R.drawable.button_comments_send);
              } else {
                  mSendImageButton.setEnabled(false);
                  mSendImageButton.setImageResource(R.drawable.button_comments_send_inactive);
              }
          }

          @Override
          public void afterTextChanged(Editable s) {
              // Not Used
          }
      });


  }

  private void loadComment(String commentId) {
    ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
    // An objectId match yields at most one comment, and including "user" loads its author in the
    // same query.
    query.whereEqualTo("objectId", commentId);
    query.include("user");
    // With CACHE_THEN_NETWORK, Parse may call the callback twice, first with cached and then with
    // network results.
    query.orderByDescending("createdAt");

    // Setup caching
    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    // 24 hours
    query.setMaxCacheAge(86400000L);
    // An empty result shows nothing; on error nothing is shown.
    query.findInBackground(new RepliesActivityParentCommentCallback(this));
  }

  /**
   * Shows the loaded parent comment, fetches its issue for the title bar and loads the replies.
   */
  public void onCommentLoaded(List<Comment> comment, com.parse.ParseException e) {
    // Only the first result is used, and an empty list or an error leaves the screen unbound.
    if (e == null && comment != null && !comment.isEmpty()) {
      mCurrentComment = comment.get(0);
      // The issue pointer may be unfetched, so it is fetched in the background just for the title
      // bar.
      Issue issue = (Issue) mCurrentComment.get("issue");
      if (issue != null) {
        issue.fetchIfNeededInBackground(new RepliesActivityGetCallback(this));
      }
      // Binding happens here so the views exist before the replies callback fills them.
      findViews();
      loadViews();
      loadReplies();
    }
  }

  /**
   * Shows the fetched issue's name and number in the title bar.
   */
  public void onIssueFetched(Issue retrievedIssue, ParseException e2) {
    if (e2 != null || retrievedIssue == null) {
      return;
    }
    // Builds a title such as "Replies - Pilot #3".
    getSupportActionBar().setTitle("Replies - " + retrievedIssue.getIssueName() + " #" + retrievedIssue.getNumberToString());
  }

  private void loadReplies() {
    ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
    // Replies are matched by their pointer to the parent, newest first, with each author included.
    query.whereEqualTo("parentComment", mCurrentComment);
    query.include("user");
    query.orderByDescending("createdAt");

    // Setup caching
    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    // 24 hours
    query.setMaxCacheAge(86400000L);
    // Under CACHE_THEN_NETWORK this callback can fire twice, and each time it rebuilds the list
    // and the adapter.
    query.findInBackground(new RepliesActivityRepliesCallback(this));
  }

  /**
   * Shows the replies below their parent comment.
   */
  public void onRepliesLoaded(List<Comment> comments, com.parse.ParseException e) {
    if (e == null) {
      mRepliesList = comments;
      // The parent goes in at index 0 so it heads the feed above its replies.
      mRepliesList.add(0, mCurrentComment);
      loadRepliesFeed();
    }
  }

  private void loadRepliesFeed() {
    // A new adapter is built on each call, and a divider decoration is added each time as well.
    mRepliesAdapter = new CommentsAdapter(this, mRepliesList);
    LinearLayoutManager mCommentsLayoutManager = new LinearLayoutManager(this);

    CustomItemDecoration dividerItemDecoration = new CustomItemDecoration(mRepliesRV.getContext(), R.drawable.divider);
    mRepliesRV.addItemDecoration(dividerItemDecoration);
    mRepliesRV.setLayoutManager(mCommentsLayoutManager);
    mRepliesRV.setAdapter(mRepliesAdapter);
  }

  private void postComment() {
      String message = mLeaveCommentEditText.getText().toString();

      if ((message == null) || (message.length() == 0)) {
          return;
      }

      // Only logged-in, non-anonymous users can reply
      User currentUser = (User) ParseUser.getCurrentUser();
      // Anonymous Parse users cannot reply, and nothing tells them why.
      if ((currentUser == null) || (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))) {
          return;
      }

      Comment comment = new Comment();
      comment.put("parentComment", mCurrentComment);
      comment.put("user", currentUser);
      comment.put("message", message);

      // Add comment to list under the parent comment, which stays first, and refresh view
      mRepliesList.add(1, comment);
      mRepliesAdapter.notifyItemInserted(1);
      // Clear edit text
      mLeaveCommentEditText.setText("");

      // Save in background
      comment.saveInBackground(new SaveCallback() {
          @Override
          public void done(com.parse.ParseException e) {
              if (e != null) {
                  // The reply's current index is looked up rather than assumed to be 1, and the
                  // list is only changed if the reply is still in it.
                  int index = mRepliesList.indexOf(comment);
                  if (index >= 0) {
                      mRepliesList.remove(index);
                      mRepliesAdapter.notifyItemRemoved(index);
                  }
                  Toast.makeText(RepliesActivity.this, "Error posting reply, please try again", Toast.LENGTH_LONG).show();
              }
          }
      });
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes the activity; any other item returns false, leaving it
            // unhandled here.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return false;
    }
}
