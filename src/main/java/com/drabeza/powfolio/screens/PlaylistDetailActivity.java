/*
 * Shows a playlist's header and a grid of its items. The playlist comes from the Engine
 * singleton's currentPlaylist when one is set. Otherwise the current user's "library" playlist is
 * queried with its nested items, filtered by the user's allowed age ratings, and stored back in
 * Engine. loadViews then chooses the layout by type. Library playlists get a collapsed header.
 * Other types get a cover image or collage, a follow button and a share button. Items in the
 * user's own "user" playlists can be deleted by swiping. When no library playlist is found, only
 * an empty, collapsed header is shown.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.PlaylistItemAdapter;
import com.drabeza.powfolio.adapters.SpacesItemDecoration;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.LibraryUtils;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SwipeHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlaylistDetailActivity extends BaseActivity {

    /**
     * Every part of loadViews reads this field, so it must be set before loadViews is called.
     */
    private Playlist mCurrentPlaylist;

    private CollapsingToolbarLayout mCollapsingToolbar;
    private AppBarLayout mAppBarLayout;

    private ParseImageView mPlaylistPreviewImageView;
    private TextView mPlaylistTitleTextView;
    private TextView mPlaylistDescriptionTextView;
    private TextView mFollowerNumbersTextView;
    private ImageView mIconFollowersImageView;
    private MaterialButton mPlaylistFollowButton;
    private ImageButton mShareButton;
    private RecyclerView mPlaylistItemsRecyclerView;

    private GridLayoutManager mGridLayoutManager;
    private PlaylistItemAdapter mPlaylistItemAdapter;
    /**
     * These are the four collage cells used when a playlist has no image of its own but has at
     * least four items.
     */
    public ImageView playlist01ImageView;
    public ImageView playlist02ImageView;
    public ImageView playlist03ImageView;
    public ImageView playlist04ImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        setToolbar();

        // A playlist set by another screen, such as NewReadListActivity, is shown directly and no
        // query runs.
        if (Engine.getInstance().currentPlaylist != null) {
            mCurrentPlaylist = Engine.getInstance().currentPlaylist;
            findViews();

            loadViews();
        } else {
            ParseQuery<Playlist> query = ParseQuery.getQuery(Playlist.class);
            // The includes return the pointed-to objects with the query itself, so later calls
            // such as getTitle().getAgeRating() and the item image getters have data without
            // further fetches.
            query.include("playlistItems");
            query.include("playlistItems.publisher");

            query.include("playlistItems.title");
            query.include("playlistItems.title.genres");
            query.include("playlistItems.title.publisher");
            query.include("playlistItems.title.creator");
            query.include("playlistItems.title.category");


            query.include("playlistItems.issue");
            query.include("playlistItems.issue.title");
            query.include("playlistItems.issue.title");
            query.include("playlistItems.issue.title.age_rating");
            query.include("playlistItems.issue.title.genres");
            query.include("playlistItems.issue.title.publisher");
            query.include("playlistItems.issue.title.creator");
            query.include("playlistItems.issue.title.category");


            query.include("playlistItems.page");

            // This returns only the current user's library playlist. The callback object holds
            // this activity, and onCreateLookupDone takes the list or error.
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.whereEqualTo("type", "library");

            query.findInBackground(new PlaylistDetailActivityFindCallback(this));
        }
    }

    /**
     * Shows the user's library playlist, filtered by age rating, or the empty quick-reads state.
     */
    public void onCreateLookupDone(List<Playlist> objects, ParseException e) {
        // Only the first match is used. An error and an empty result both lead to the empty state,
        // and the exception itself is ignored.
        if (objects != null && objects.size() != 0) {
            Playlist playlist = objects.get(0);
            // The explicit iterator allows removal while walking the list. For example, with
            // allowed ratings {A, T}, an item whose issue's title is rated M is dropped. An item
            // with neither an issue nor a title is kept.
            Iterator<PlaylistItem> it = playlist.getPlaylistItems().iterator();
            while (it.hasNext()) {
                PlaylistItem item = it.next();
                if (item.getPlaylistItemIssue() != null) {
                    if (!User.getMaxAgeRatingsForCurrentUser().contains(item.getPlaylistItemIssue().getTitle().getAgeRating())) {
                        it.remove();
                    }
                }
                if (item.getPlaylistItemTitle() != null) {
                    if (!User.getMaxAgeRatingsForCurrentUser().contains(item.getPlaylistItemTitle().getAgeRating())) {
                        it.remove();
                    }
                }
            }
            // The filtered playlist, with its items list already shortened, is shared through
            // Engine so later screens see the same items.
            Engine.getInstance().currentPlaylist = playlist;
            mCurrentPlaylist = playlist;
            findViews();

            loadViews();
        } else {
            // findViews must run first because noPlaylist uses mAppBarLayout.
            findViews();

            noPlaylist();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout manager is still null in the empty state. Re-reading the column count lets
        // the grid follow a resource value that may differ by configuration.
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.genre_recycler_view_columns));
        }
    }

    private void findViews() {

        mCollapsingToolbar = findViewById(R.id.collapsing_toolbar);
        mPlaylistPreviewImageView = findViewById(R.id.playlistPreviewImageView);
        mPlaylistTitleTextView = findViewById(R.id.playlistTitleTextView);
        mPlaylistDescriptionTextView = findViewById(R.id.playlistDescriptionTextView);
        mFollowerNumbersTextView = findViewById(R.id.followerNumbersTextView);
        mIconFollowersImageView = findViewById(R.id.iconFollowersImageView);
        mPlaylistFollowButton = findViewById(R.id.playlistFollowButton);
        mShareButton = findViewById(com.graphite.graphitecomics.R.id.shareButton);
        mPlaylistItemsRecyclerView = findViewById(R.id.playlistDetailsRecyclerView);
        mAppBarLayout = findViewById(R.id.appBarLayoutPlaylist);

        playlist01ImageView = findViewById(R.id.readList01ImageView);
        playlist02ImageView = findViewById(R.id.readList02ImageView);
        playlist03ImageView = findViewById(R.id.readList03ImageView);
        playlist04ImageView = findViewById(R.id.readList04ImageView);
    }

    private void noPlaylist() {

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.menu_my_quick_reads));
        // The header collapses without animation, since there is nothing to show in it.
        mAppBarLayout.setExpanded(false, false);
    }

    private void loadViews() {

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Algorithmic playlists store a key as their name, and it is mapped to localized text. An
        // algorithmic name other than the two keys leaves the title and texts unset.
        if (mCurrentPlaylist.getPlaylistType().equals("algorithmic")) {
            if (mCurrentPlaylist.getPlaylistName().equals("weekly_recommendations")) {
                setTitle(getString(R.string.weekly_recommendations));
                mPlaylistTitleTextView.setText(getString(R.string.weekly_recommendations));
                mPlaylistDescriptionTextView.setText(getString(R.string.weekly_recommendations_desc));
            } else if (mCurrentPlaylist.getPlaylistName().equals("new_releases")) {
                setTitle(getString(R.string.new_releases));
                mPlaylistTitleTextView.setText(getString(R.string.new_releases));
                mPlaylistDescriptionTextView.setText(getString(R.string.new_releases_desc));
            }
        } else {
            setTitle(mCurrentPlaylist.getPlaylistName());
            mPlaylistTitleTextView.setText(mCurrentPlaylist.getPlaylistName());
            mPlaylistDescriptionTextView.setText(mCurrentPlaylist.getPlaylistShortDescr());
        }

        mFollowerNumbersTextView.setText(String.valueOf(mCurrentPlaylist.getPlaylistFollowerCount()));

        // The column count comes from resources, and onConfigurationChanged updates it later.
        // Items are spaced by 8 through SpacesItemDecoration.
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), getResources().getInteger(R.integer.genre_recycler_view_columns));
        mPlaylistItemsRecyclerView.addItemDecoration(new SpacesItemDecoration(8));
        mPlaylistItemsRecyclerView.setLayoutManager(mGridLayoutManager);

        switch (mCurrentPlaylist.getPlaylistType()) {
            case "library":
                // This overrides any title set above. The header is collapsed and its height
                // shrunk to the theme's action bar size, or to 0 if that attribute cannot be
                // resolved.
                setTitle(getString(R.string.menu_my_quick_reads));

                mAppBarLayout.setExpanded(false);
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    layoutParams.height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                } else {
                    layoutParams.height = 0;
                }
                mAppBarLayout.setLayoutParams(layoutParams);

                mShareButton.setVisibility(View.GONE);
                mPlaylistFollowButton.setVisibility(View.GONE);
                mPlaylistPreviewImageView.setVisibility(View.GONE);
                mPlaylistTitleTextView.setVisibility(View.GONE);

                // On both onCreate paths Engine's playlist is the one shown here, so these are the
                // same items given to the adapter below.
                if (Engine.getInstance().currentPlaylist != null) {
                    LibraryUtils.updateLocalLibrary(this, Engine.getInstance().currentPlaylist.getPlaylistItems());
                }

                mPlaylistItemAdapter = new PlaylistItemAdapter(this, mCurrentPlaylist.getPlaylistItems(), "library");
                break;
            default:
                // A cover is picked in order: the playlist's own image; otherwise, with four or
                // more items, the first four item images in the four collage cells (item 0 to cell
                // 01, 1 to 04, 2 to 03, 3 to 02); otherwise, with one to three items, the first
                // item's image in the preview view. An empty playlist gets no cover.
                if (mCurrentPlaylist.getPlaylistImage() != null) {
                    mPlaylistPreviewImageView.setVisibility(View.VISIBLE);
                    mPlaylistPreviewImageView.setParseFile(mCurrentPlaylist.getPlaylistImage());
                } else {
                    if (mCurrentPlaylist.getPlaylistItems().size() >= 4) {
                        Picasso.with(this)
                                .load(mCurrentPlaylist.getPlaylistItems().get(0).getPlaylistItemImage().getUrl())
                                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                .into(playlist01ImageView);
                        Picasso.with(this)
                                .load(mCurrentPlaylist.getPlaylistItems().get(1).getPlaylistItemImage().getUrl())
                                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                .into(playlist04ImageView);
                        Picasso.with(this)
                                .load(mCurrentPlaylist.getPlaylistItems().get(2).getPlaylistItemImage().getUrl())
                                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                .into(playlist03ImageView);
                        Picasso.with(this)
                                .load(mCurrentPlaylist.getPlaylistItems().get(3).getPlaylistItemImage().getUrl())
                                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                .into(playlist02ImageView);
                    } else if (mCurrentPlaylist.getPlaylistItems().size() > 0) {
                        Picasso.with(this)
                                .load(mCurrentPlaylist.getPlaylistItems().get(0).getPlaylistItemImage().getUrl())
                                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                .into(mPlaylistPreviewImageView);
                    }
                }
                // This loads the ParseFile set on the preview view and runs for every non-library
                // playlist.
                mPlaylistPreviewImageView.loadInBackground();

                mPlaylistFollowButton.setVisibility(View.VISIBLE);
                mShareButton.setVisibility(View.VISIBLE);
                mShareButton.setOnClickListener(v -> sharePlaylist());
                // The button starts in the not-following state until doesFollowPlaylist answers.
                // On click the button's tag is read as an integer: a tag of 0 passes true to
                // followPlaylist and any other value passes false. Both callbacks redraw the
                // button with the returned state.
                PowFolioHelper.setFollowButtonState(mPlaylistFollowButton, false, PlaylistDetailActivity.this);
                PowFolioHelper.doesFollowPlaylist(mCurrentPlaylist, isFollowingThisPlaylist -> PowFolioHelper.setFollowButtonState(mPlaylistFollowButton, isFollowingThisPlaylist, PlaylistDetailActivity.this));
                mPlaylistFollowButton.setOnClickListener(v -> PowFolioHelper.followPlaylist(mCurrentPlaylist, (Integer.valueOf(mPlaylistFollowButton.getTag().toString()) == 0), isFollowingThisPlaylist -> PowFolioHelper.setFollowButtonState(mPlaylistFollowButton, isFollowingThisPlaylist, PlaylistDetailActivity.this)));

                // The adapter is given "library" for the library case and an empty mode string
                // otherwise.
                mPlaylistItemAdapter = new PlaylistItemAdapter(this, mCurrentPlaylist.getPlaylistItems(), "");
                break;
        }
        mPlaylistItemsRecyclerView.setAdapter(mPlaylistItemAdapter);


        // Swipe-to-delete is attached only to "user" playlists whose owner's object id matches the
        // current user's.
        if (mCurrentPlaylist.getPlaylistType().equals("user") && (mCurrentPlaylist.getPlaylistUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {

            new SwipeHelper(this, mPlaylistItemsRecyclerView) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder,
                                                      List<UnderlayButton> underlayButtons,
                                                      int itemPos) {
                    underlayButtons.add(new UnderlayButton(
                            "Delete",
                            0,
                            Color.parseColor("#FF3C30"),
                            new UnderlayButtonClickListener() {
                                @Override
                                public void onClick(int pos) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistDetailActivity.this);
                                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        // The server delete runs in the background without
                                        // waiting. The item at the swiped position is removed
                                        // locally at once, and the adapter is given the shortened
                                        // list.
                                        mCurrentPlaylist.getPlaylistItems().get(itemPos).deleteInBackground();
                                        mCurrentPlaylist.getPlaylistItems().remove(itemPos);
                                        mPlaylistItemAdapter.setNewData(mCurrentPlaylist.getPlaylistItems());
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton(R.string.cancel_label, (dialog, which) -> {
                                        dialog.dismiss();
                                    });
                                    builder.setTitle(getResources().getString(R.string.delete_item_from_read_list));
                                    builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this_item_from_the_read_list));
                                    builder.show();
                                }
                            }
                    ));
                }
            }.attachSwipe();
        }

        // A one-element array lets the lambda keep a value across calls. The total scroll range is
        // read on the first offset change and cached from then on.
        int[] totalScrollRange = {-1};
        mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            if (totalScrollRange[0] == -1) {
                totalScrollRange[0] = appBarLayout.getTotalScrollRange();
            }

            // The title's opacity follows the collapse. For example, with a range of 300 and an
            // offset of -150, alpha is 0.5, and it reaches 1 when fully collapsed.
            float alphaPercentage = (float) Math.abs(verticalOffset) / totalScrollRange[0];
            toolbar.appBarTitleTextView.setAlpha(alphaPercentage);
        });
    }

    private void sharePlaylist() {
        // The link joins a fixed base, the "pl/" segment and the playlist's object id.
        String linkUrl = String.format(Locale.getDefault(), "%s%s%s", "https://links.example/",
                "pl/", mCurrentPlaylist.getObjectId());

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject names the playlist, and the system chooser lets the user pick the app that
        // sends it.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "Check out (%s) in PanelReader.", mCurrentPlaylist.getPlaylistName()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_this_title)));
    }
}
