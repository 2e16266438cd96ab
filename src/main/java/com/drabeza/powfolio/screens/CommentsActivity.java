/*
 * Shows a comment thread for an issue, a page, a title or a publisher, chosen by an intent code,
 * with the target object read from Engine's shared current fields. onCreate resolves the target,
 * then findViews and loadViews run. loadViews, which runs again on every resume, queries the
 * comments in the background, sets up the comment composer depending on whether the current Parse
 * user is anonymous, wires the sort tabs and loads an issue's pinned comment. Loaded comments are
 * kept in mCommentsList, which the tabs reorder in place before the adapter is rebuilt. Posting
 * builds a Comment linked to the current target objects, adds it through the adapter at once and
 * saves it in the background.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.CommentsAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.Utils;
import com.drabeza.powfolio.widget.CustomItemDecoration;
import com.google.android.material.tabs.TabLayout;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentsActivity extends BaseActivity {
  /**
   * Intent extra keys: COMMENTS_FOR holds one of the four COMMENTS_* codes below, and
   * COMMENTS_PAGE_NO holds an index into the current issue's pages.
   */
  public static final String COMMENTS_FOR = "commentsFor";
  public static final String COMMENTS_PAGE_NO = "commentsPageNo";

  /**
   * Codes for COMMENTS_FOR. Any other value, including the -1 default when the extra is absent,
   * matches no case, so no target field is set and loadComments runs with no target filter.
   */
  public static final int COMMENTS_ISSUE = 0;
  public static final int COMMENTS_PAGE = 1;
  public static final int COMMENTS_TITLE = 2;
  public static final int COMMENTS_PUBLISHER = 3;

  /**
   * Tab positions handled by sortComments: position 0 sorts by creation time, newest first, and
   * position 1 sorts by vote total.
   */
  private static final int SORT_LASTEST = 0;
  private static final int SORT_TREDING = 1;

  private static final String TAG = "CommentsActivity";

  private RecyclerView mRecylerView;
  private CommentsAdapter mCommentsAdapter;
  private List<Comment> mCommentsList;
  private Issue mCurrentIssue;
  private ImageView mProfileImageView;
  private ImageButton mSendImageButton;
  private EditText mLeaveCommentEditText;
  private Title mCurrentTitle;
  private TabLayout mTabLayout;
  private Publisher mCurrentPublisher;
  private ConstraintLayout mLeaveCommentLayout;
  private ConstraintLayout mPinnedCommentLayout;
  private TextView mPinnedCommentText;
  private TextView mPinnedUserNameTextView;
  private ImageView mPinnedProfileImageView;
  private TextView mShowRepliesTextView;
  private TextView mThumbsUpTextView;
  private TextView mThumbsDownTextView;
  private TextView mRepliesCountTextView;
  private TextView mCreatedAtTextView;
  private PrettyTime mPrettyTime;
  private Page mCurrentPage;
  /**
   * Page index from the intent, or -1 when it is absent. postComment attaches a page only when
   * this is 0 or more.
   */
  private int mPageNo;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comments);
    setToolbar();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
    mPrettyTime = new PrettyTime(Locale.getDefault());
    if (getIntent() != null) {
      switch (getIntent().getIntExtra(COMMENTS_FOR, -1)) {
        case COMMENTS_ISSUE:
          // The target comes from Engine's current fields, not from the intent, so it is whatever
          // Engine holds when this screen is created. A null issue leaves the action bar title
          // unset and mCurrentIssue null.
          mCurrentIssue = Engine.getInstance().currentIssue;
          if (mCurrentIssue != null) {
            getSupportActionBar().setTitle(
                getResources().getString(R.string.comments_x, mCurrentIssue.getIssueName()));
          }
          break;
        case COMMENTS_PAGE:
          mCurrentIssue = Engine.getInstance().currentIssue;
          if (mCurrentIssue != null) {
            getSupportActionBar().setTitle(
                getResources().getString(R.string.comments_x, mCurrentIssue.getIssueName()));
            // The page is picked by index, and the default of 0 selects the first page when
            // COMMENTS_PAGE_NO is absent.
            mCurrentPage = mCurrentIssue.getPages().get(getIntent().getIntExtra(COMMENTS_PAGE_NO, 0));
          }
          break;
        case COMMENTS_TITLE:
          mCurrentTitle = Engine.getInstance().currentTitle;
          // As in the issue cases, the action bar title is set only when Engine has a current title.
          if (mCurrentTitle != null) {
            getSupportActionBar().setTitle(
                getResources().getString(R.string.comments_x, mCurrentTitle.getTitleName()));
          }
          break;
        case COMMENTS_PUBLISHER:
          mCurrentPublisher = Engine.getInstance().currentPublisher;
          getSupportActionBar().setTitle(
              getResources().getString(R.string.comments_x, mCurrentPublisher.getPublisherName()));
          break;
      }

      // This is read for every target type, not only pages. For example, an issue launch that
      // carries a page number of 2 still makes postComment attach page 2 of the current issue,
      // although loadComments filters by page only in the COMMENTS_PAGE case.
      mPageNo = getIntent().getIntExtra(COMMENTS_PAGE_NO, -1);
    }

    // findViews must come first because loadViews and the listeners it installs use the view
    // fields.
    findViews();
    loadViews();
  }

  @Override protected void onResume() {
    super.onResume();
    // Re-queries the comments and the pinned comment each time the user returns, for example from
    // the replies screen. On first start, both onCreate and this method call loadViews, so two
    // loads are issued.
    loadViews();
  }

  private void findViews() {
    mRecylerView = findViewById(com.graphite.graphitecomics.R.id.commentsRV);
    mProfileImageView = findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
    mSendImageButton = findViewById(R.id.sendImageButton);
    mLeaveCommentEditText = findViewById(com.graphite.graphitecomics.R.id.leaveCommentEditText);
    mLeaveCommentLayout = findViewById(R.id.leaveCommentConstraintLayout);
    mTabLayout = findViewById(com.graphite.graphitecomics.R.id.commentsTabLayout);
    mPinnedCommentLayout = findViewById(R.id.pinnedCommentLayout);
    mPinnedCommentText = findViewById(R.id.pinnedCommentTextView);
    mPinnedUserNameTextView = findViewById(R.id.pinnedUserNameTextView);
    mPinnedProfileImageView = findViewById(R.id.pinnedProfileImageView);
    mShowRepliesTextView = findViewById(R.id.showRepliesTextView);
    mThumbsUpTextView = findViewById(R.id.thumbsUpTextView);
    mThumbsDownTextView = findViewById(R.id.thumbsDownTextView);
    mRepliesCountTextView = findViewById(R.id.repliesTextView);
    mCreatedAtTextView = findViewById(R.id.createdAtTextView);
  }

  private void loadViews() {
    loadComments();
    // The result is cast to User and dereferenced without a null check, so a current user,
    // anonymous or not, must exist when the screen loads.
    User user = (User) ParseUser.getCurrentUser();


    if (user.getProfileImage() != null) {
      Picasso.with(PowFolio.getAppContext())
          .load(user.getProfileImage().getUrl())
          .placeholder(R.drawable.user_image_default)
          .resize(150, 150)
          .centerCrop()
          .into(mProfileImageView);
    } else {
      mProfileImageView.setImageResource(R.drawable.user_image_default);
    }

    // The button starts disabled. For signed-in users, the text watcher below turns it on only
    // while the field is non-empty.
    mSendImageButton.setEnabled(false);

    mSendImageButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.d(TAG, mLeaveCommentEditText.getText().toString());
        postComment();
      }
    });

    // Anonymous users get no composer: the text field and send button are hidden, and tapping the
    // composer area opens a dialog whose OK opens WelcomeActivity.
    if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
      mLeaveCommentLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
          builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            startActivity(new Intent(CommentsActivity.this, WelcomeActivity.class));
            dialog.dismiss();
          });
          builder.setNegativeButton(R.string.cancel_label, (dialog, which) -> {
            dialog.dismiss();
          });

          builder.setTitle(getResources().getString(R.string.login_or_signup));
          builder.setMessage(getResources().getString(
              R.string.in_order_to_leave_a_message_please_login_or_sign_up));

          builder.show();
        }
      });

      mLeaveCommentEditText.setVisibility(View.GONE);
      mSendImageButton.setVisibility(View.GONE);
      mProfileImageView.setImageResource(R.drawable.comment_signup_cta_icon);
    } else {
      mLeaveCommentEditText.setVisibility(View.VISIBLE);
      mSendImageButton.setVisibility(View.VISIBLE);
      mLeaveCommentEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Tests the field's whole text, not just the change. Typing "a" enables the button and
          // deleting it back to "" disables it. Only the empty string counts as empty, so text
          // made only of spaces still enables sending.
          if (!mLeaveCommentEditText.getText().toString().equals("")) {
            mSendImageButton.setEnabled(true);
            mSendImageButton.setImageResource(R.drawable.button_comments_send);
          } else {
            mSendImageButton.setEnabled(false);
            mSendImageButton.setImageResource(R.drawable.button_comments_send_inactive);
          }
        }

        @Override public void afterTextChanged(Editable s) {
        }
      });
    }

    // Choosing a tab reorders the comments already loaded; it does not run a new query.
    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        sortComments(tab.getPosition());
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    loadPinnedComment();
  }

  private void loadPinnedComment() {
    // Only issue and page screens set mCurrentIssue, so title and publisher screens, like issues
    // without a pinned comment, hide the pinned layout.
    if (mCurrentIssue != null && mCurrentIssue.getPinnedComment() != null) {

      // Each fetchIfNeededInBackground loads the object only if its data isn't present yet. The
      // pinned comment's text, counts and time are set as soon as it arrives, while the avatar and
      // user name wait for the nested fetch of its author.
      mCurrentIssue.getPinnedComment().fetchIfNeededInBackground(new GetCallback<Comment>() {
        @Override public void done(Comment comment, ParseException e) {
          // On a fetch error, comment may be null, so nothing is filled in.
          if (e != null || comment == null) {
            return;
          }
          User commentUser = comment.getCommentUser();
          commentUser.fetchIfNeededInBackground(new GetCallback<User>() {
            @Override public void done(User user, ParseException e) {
              if (e != null) {
                return;
              }
              if (commentUser.getProfileImage() != null) {
                Picasso.with(PowFolio.getAppContext())
                    .load(commentUser.getProfileImage().getUrl())
                    .placeholder(R.drawable.user_image_default)
                    .resize(150, 150)
                    .centerCrop()
                    .into(mPinnedProfileImageView);
              } else {
                mPinnedProfileImageView.setImageResource(R.drawable.user_image_default);
              }

              mPinnedUserNameTextView.setText(commentUser.getUsername());
            }
          });
          mPinnedCommentText.setText(comment.getComment());

          mShowRepliesTextView.setOnClickListener(view -> {
            showPinnedCommentReplies(mCurrentIssue.getPinnedComment().getObjectId());
          });

          // The same reply count from the issue's pinned reference fills both the "show replies"
          // label and the replies counter.
          mShowRepliesTextView.setText(getResources().getString(R.string.show_x_replies,
              mCurrentIssue.getPinnedComment().getReplyCount()));
          mRepliesCountTextView.setText(mCurrentIssue.getPinnedComment().getReplyCount() + "");
          mThumbsUpTextView.setText(comment.getUpVoteCount() + "");
          mThumbsDownTextView.setText(comment.getDownVoteCount() + "");
          // PrettyTime turns the creation time into a relative phrase in the device locale, such
          // as "3 hours ago" in English for a comment made three hours earlier.
          mCreatedAtTextView.setText(
              String.format(Locale.getDefault(), "%s", mPrettyTime.format(comment.getCreatedAt())));
        }
      });
    } else {
      mPinnedCommentLayout.setVisibility(View.GONE);
    }
  }

  private void showPinnedCommentReplies(String objectId) {
    // RepliesActivity gets only the comment's object id, under the "commentId" extra.
    Intent intent = new Intent(this, RepliesActivity.class);
    intent.putExtra("commentId", objectId);
    startActivity(intent);
  }

  private void loadComments() {
    // Each non-null target field adds an equality filter. A page screen sets both the issue and
    // the page, so it gets only comments that match both.
    ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
    if (mCurrentPublisher != null) {
      query.whereEqualTo("publisher", mCurrentPublisher);
    }
    if (mCurrentTitle != null) {
      query.whereEqualTo("title", mCurrentTitle);
    }
    if (mCurrentIssue != null) {
      query.whereEqualTo("issue", mCurrentIssue);
    }
    if (mCurrentPage != null) {
      query.whereEqualTo("page", mCurrentPage);
    }
    // include("user") brings each comment's author back with it. Newest-first order matches tab 0,
    // the first tab.
    query.include("user");
    query.orderByDescending("createdAt");
    // With CACHE_THEN_NETWORK, Parse can answer twice, first from the cache and then from the
    // network, so one load may call the find callback twice.
    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    // one day
    query.setMaxCacheAge(86400000L);
    // On error, mCommentsList keeps its previous value and may stay null. Sorting is skipped
    // until a load succeeds.
    query.findInBackground(new CommentsActivityFindCallback(this));
  }

  /**
   * Keeps the loaded comments and rebuilds the feed; an error leaves the previous list.
   */
  public void onCommentsLoaded(List<Comment> comments, ParseException e) {
    if (e == null) {
      // The list is kept by reference. sortComments sorts this same list in place, and the adapter
      // is built over it.
      mCommentsList = comments;
      loadCommentsFeed();
    }
  }

  private void sortComments(int index) {
    // Tab selections made before the first successful load do nothing.
    if (mCommentsList == null) {
      return;
    }
    switch (index) {
      case SORT_LASTEST:
        // Comparing o2 to o1 reverses the natural order, which gives newest first.
        Collections.sort(mCommentsList,
            (o1, o2) -> o2.getCreatedAt().compareTo(o1.getCreatedAt()));
        break;
      case SORT_TREDING:
        Collections.sort(mCommentsList,
            (o1, o2) -> Utils.compareIntDesc(o1.getVoteTotalCount(), o2.getVoteTotalCount()));
    }
    // The feed is rebuilt only once an adapter exists, which means after a load has completed.
    if (mCommentsAdapter != null) {
      loadCommentsFeed();
    }
  }

  private void loadCommentsFeed() {
    // An empty result hides the sort tabs; this method never sets them visible.
    if (mCommentsList.size() == 0) {
      mTabLayout.setVisibility(View.GONE);
    }
    // Each call creates a new adapter and layout manager over mCommentsList instead of updating
    // the existing adapter.
    mCommentsAdapter = new CommentsAdapter(this, mCommentsList);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    CustomItemDecoration customItemDecoration =
        new CustomItemDecoration(mRecylerView.getContext(), R.drawable.divider);
    mRecylerView.addItemDecoration(customItemDecoration);
    mRecylerView.setLayoutManager(llm);
    mRecylerView.setAdapter(mCommentsAdapter);
  }

  private void postComment() {
    String comment = mLeaveCommentEditText.getText().toString();

    // Follows the same empty rule as the text watcher, so a tap with an empty field posts nothing.
    if (comment == null || comment.length() == 0) {
      return;
    }

    User currentUser = (User) ParseUser.getCurrentUser();

    // only signed-in, non-anonymous users can post
    if (currentUser != null && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

      // The publisher and title come from explicit targets first, and otherwise from the issue's
      // title and that title's publisher. An issue comment is therefore also linked to its title
      // and publisher, and it matches the title and publisher filters in loadComments.
      Comment commentObject = new Comment();
      if (mCurrentPublisher != null) {
        commentObject.put("publisher", mCurrentPublisher);
      } else if (mCurrentIssue != null) {
        Title title = mCurrentIssue.getTitle();
        if (title != null) {
          Publisher publisher = title.getPublisher();
          if (publisher != null) {
            commentObject.put("publisher", publisher);
          }
        }
      }

      if (mCurrentTitle != null) {
        commentObject.put("title", mCurrentTitle);
      } else if (mCurrentIssue != null) {
        Title title = mCurrentIssue.getTitle();
        if (title != null) {
          commentObject.put("title", title);
        }
      }
      if (mCurrentIssue != null) {
        commentObject.put("issue", mCurrentIssue);
      }

      // mPageNo alone decides whether a page is attached, and the page is read from mCurrentIssue,
      // so a current issue is needed whenever a page number was passed.
      if (mPageNo >= 0) {
        commentObject.put("page", mCurrentIssue.getPages().get(mPageNo));
      }

      commentObject.put("user", currentUser);

      commentObject.put("message", comment);
      if (mCommentsAdapter != null) {
        // The comment is shown before the save finishes. A failed save restores the text and
        // reloads the comments.
        mCommentsAdapter.addComment(commentObject);
      }
      // Clearing the field fires the text watcher, which disables the send button again.
      mLeaveCommentEditText.setText("");

      commentObject.saveInBackground(new SaveCallback() {
        @Override public void done(ParseException e) {
          if (e != null) {
            Log.e(TAG, "Comment save failed", e);
            // Restores the local string captured before the field was cleared.
            mLeaveCommentEditText.setText(comment);
            loadComments();
          }
        }
      });
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar Up arrow closes this screen. Any other item returns false, so it is left
      // unhandled here.
      case android.R.id.home:
        finish();
        return true;
      default:
        return false;
    }
  }
}
