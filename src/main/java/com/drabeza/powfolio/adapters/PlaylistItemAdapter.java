/*
 * Lists the entries of one playlist, each of which links to a page, a title, an issue or a
 * publisher. The constructor keeps only entries that pass the current user's age rating and region
 * checks. onBindViewHolder picks the image, title text and tap action from the first linked object
 * found, in the order page, title, issue, publisher, and chooses the description separately. Issue
 * rows also support deleting several entries: a long press starts an action mode, taps toggle rows
 * in mSelectedItems while mMultiSelect is set, and the menu action deletes the selection on the
 * Parse backend before refetching the current playlist. The row listeners and ActionModeCallback
 * share the flag, the selection list and the action mode.
 */
package com.drabeza.powfolio.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaylistItemAdapter extends RecyclerView.Adapter<PlaylistItemAdapter.PlaylistItemViewHolder> {
    private static final int GENERAL_ITEM = 0;
    /**
     * Rows that inflate the issue layout; GENERAL_ITEM rows use the general layout.
     */
    private static final int ISSUE_ITEM = 1;

    private List<PlaylistItem> mPlaylistListItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Activity used for inflation, image loading, starting screens and opening the reader.
     */
    private Activity mContext;
    private Picasso mPicasso;
    /**
     * Set by a long press and finished from selectItem when the last selected row is cleared.
     */
    private ActionMode mActionMode;
    /**
     * True while the action mode is open; selectItem ignores taps while it is false.
     */
    private boolean mMultiSelect = false;
    /**
     * Entries chosen for deletion; contains and remove rely on PlaylistItem equality, and
     * onBindViewHolder greys any row found here.
     */
    private List<PlaylistItem> mSelectedItems = new ArrayList<>();
    /**
     * The value "library" forces the issue layout for every row and keeps the title banner hidden
     * on issue rows.
     */
    private String mPlaylistType;


    /**
     * data must be non-null, as it is iterated. Only entries that pass both the age rating check
     * against the user's allowed ratings and the region check are copied into a new list, so later
     * removals change the adapter's list, not the caller's.
     */
    public PlaylistItemAdapter(final Activity context,
                               final List<PlaylistItem> data,
                               final String playlistType) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        mPicasso = Picasso.with(mContext);

        List<String> userMaxAgeRating = User.getMaxAgeRatingsForCurrentUser();
        mPlaylistListItems = new ArrayList<>();
        mPlaylistType = playlistType;
        for (PlaylistItem playlistItem : data) {
            if (PlaylistHelper.playlistItemAgeRatingValidation(playlistItem, userMaxAgeRating) && PlaylistHelper.userRegionIsAllowedToViewPlayListItem(playlistItem)) {
                mPlaylistListItems.add(playlistItem);
            }
        }
    }

    /**
     * The new list is shown as given, without the age and region filter the constructor applies;
     * it must allow removal, since onActionItemDeleted calls removeAll on it.
     */
    public void setNewData(List<PlaylistItem> data) {
        this.mPlaylistListItems = data;
        notifyDataSetChanged();
    }

    @Override
    public PlaylistItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ISSUE_ITEM:
                return PlaylistItemViewHolder.create(
                        mLayoutInflater.inflate(R.layout.playlistitem_issue_item_list, parent, false));
            case GENERAL_ITEM:
            default:
                return PlaylistItemViewHolder.create(
                        mLayoutInflater.inflate(R.layout.playlistitem_item_list, parent, false));
        }
    }

    /**
     * Picks only the layout; binding chooses content separately, so an entry with both a page and
     * an issue gets the issue layout but is filled by the page branch.
     */
    @Override
    public int getItemViewType(int position) {
        // If playlist type is equal to library we return it as an Issue type
        if ("library".equals(mPlaylistType)) {
            return ISSUE_ITEM;
        }
        // We search for playlist items  GENERAL and ISSUE
        if (mPlaylistListItems.get(position).getPlaylistItemIssue() != null) {
            return ISSUE_ITEM;
        } else {
            return GENERAL_ITEM;
        }
    }


    @Override
    public void onBindViewHolder(PlaylistItemViewHolder holder, int position) {

        final PlaylistItem playlistItem = mPlaylistListItems.get(position);

        // Row state is reset first because holders are recycled: the background follows the
        // current selection, and the accessory view, scale type and both listeners return to
        // defaults so a branch that sets none of them keeps nothing from an earlier row.
        if (mSelectedItems.contains(playlistItem)) {
            holder.rootView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.rootView.setBackgroundColor(Color.WHITE);
        }

        //default, only necessary to set this if the parent Title is not available
        holder.playlistItemAccessoryImageView.setVisibility(View.GONE);
        holder.playlistItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.rootView.setOnClickListener(null);
        holder.rootView.setOnLongClickListener(null);

        // Description priority: non-empty notes, then the publisher's description, then the
        // title's, then the issue's, else an empty string. This order differs from the branches
        // below, which test the title before the publisher.
        String description = (playlistItem.getPlaylistItemNotes() != null && !StringUtil.isNullOrEmpty(playlistItem.getPlaylistItemNotes())) ? playlistItem.getPlaylistItemNotes() :
                playlistItem.getPlaylistItemPublisher() != null ? playlistItem.getPlaylistItemPublisher().getDescription() :
                        playlistItem.getPlaylistItemTitle() != null ? playlistItem.getPlaylistItemTitle().getDescription() :
                                playlistItem.getPlaylistItemIssue() != null ? playlistItem.getPlaylistItemIssue().getDescription() :
                                        playlistItem.getPlaylistItemPage() != null && playlistItem.getPlaylistItemIssue() != null ? playlistItem.getPlaylistItemIssue().getDescription() :
                                                "";

        // Stays empty for a page with no issue, since no branch below fills it then.
        String textTitle = "";

        // Page entries load the page image by URL with Picasso and show it whole; a tap opens the
        // reader only when an issue is attached, reading the entry at the holder's current
        // position.
        if (playlistItem.getPlaylistItemPage() != null) {

            mPicasso.load(playlistItem.getPlaylistItemPage().getUrl()).into(holder.playlistItemImageView);
            holder.playlistItemImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (playlistItem.getPlaylistItemIssue() != null) {
                if (playlistItem.getPlaylistItemIssue().getTitle() != null) {
                    textTitle = playlistItem.getPlaylistItemIssue().getTitle().getTitleName();
                }

                holder.rootView.setOnClickListener((View v) -> IssueReaderHelper.openIssue(mPlaylistListItems.get(holder.getAdapterPosition())
                        .getPlaylistItemIssue(), mContext));
            }

        } else if (playlistItem.getPlaylistItemTitle() != null) {

            // ParseImageView starts loading only when loadInBackground is called, so the file is
            // set first.
            holder.playlistItemImageView.setParseFile(playlistItem.getPlaylistItemTitle().getFeaturedBanner());
            holder.playlistItemImageView.loadInBackground();

            textTitle += playlistItem.getPlaylistItemTitle().getTitleName();

            // The title reaches TitleDetailsActivity only through Engine.currentTitle, set before
            // the activity starts.
            holder.rootView.setOnClickListener((View v) -> {
                Engine.getInstance().currentTitle = mPlaylistListItems.get(holder.getAdapterPosition()).getPlaylistItemTitle();
                Intent intent = new Intent(mContext, TitleDetailsActivity.class);
                mContext.startActivity(intent);
            });

            if (playlistItem.getPlaylistItemTitle().getPublisher() != null) {
                // The publisher view can be null because create stores whatever findViewById
                // returns, which is null for a layout without that id.
                if (holder.playlistItemPublisherTextView != null) {
                    holder.playlistItemPublisherTextView.setText(playlistItem.getPlaylistItemTitle().getPublisher().getPublisherName());
                }
            }


        } else if (playlistItem.getPlaylistItemIssue() != null) {

            // Issue rows show the thumbnail whole, and the accessory view first gets the title's
            // logo.
            holder.playlistItemImageView.setParseFile(playlistItem.getPlaylistItemIssue().getThumbFile());
            holder.playlistItemImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.playlistItemImageView.loadInBackground();

            if (playlistItem.getPlaylistItemIssue().getTitle() != null) {
                holder.playlistItemAccessoryImageView.setParseFile(playlistItem.getPlaylistItemIssue().getTitle().getLogo());
                holder.playlistItemAccessoryImageView.loadInBackground();
                textTitle = playlistItem.getPlaylistItemIssue().getTitle().getTitleName();
            }

            // Builds the issue label. With title name "Foo", volume string "2" and number string
            // "5" the text is "Foo - VOL 2, ISSUE 5"; when getVolumeNumber is exactly 1 the volume
            // part is just "-", giving "Foo - ISSUE 5". With no title the label starts with a
            // space.
            String volumeInfo = playlistItem.getPlaylistItemIssue().getVolumeNumber() != 1d ? String.format(Locale.getDefault(),
                    "- VOL %s,",
                    playlistItem.getPlaylistItemIssue().getVolumeNumberToString()) : "-";

            textTitle = String.format(Locale.getDefault(),
                    "%s %s %s",
                    textTitle,
                    volumeInfo,
                    String.format(Locale.getDefault(),
                            "ISSUE %s",
                            playlistItem.getPlaylistItemIssue().getNumberToString()));

            // Outside library playlists the accessory view reloads with the title's featured
            // banner and becomes visible; in a library it stays hidden from the reset above.
            // mPlaylistType must be non-null here, as equalsIgnoreCase is called on it.
            if (playlistItem.getPlaylistItemIssue().getTitle() != null) {
                if (!mPlaylistType.equalsIgnoreCase("library")) {

                    holder.playlistItemAccessoryImageView.setParseFile(playlistItem.getPlaylistItemIssue().getTitle().getFeaturedBanner());
                    holder.playlistItemAccessoryImageView.loadInBackground();
                    holder.playlistItemAccessoryImageView.setVisibility(View.VISIBLE);
                }
            }


            // In multi-select a tap toggles this row; otherwise the issue is taken from the entry
            // at the holder's current position.
            holder.rootView.setOnClickListener(v -> {
                if (mMultiSelect){
                    selectItem(playlistItem, holder);
                } else {
                    Issue playlistItemIssue = mPlaylistListItems.get(holder.getAdapterPosition()).getPlaylistItemIssue();
                    // The issue is fetched first so its title is available before the reader
                    // opens. The callback does not open the reader if the fetch failed.
                    playlistItemIssue.fetchIfNeededInBackground(new PlaylistItemIssueCallback(this, playlistItemIssue));
                }


            });

            // The cast requires the row's context to be an AppCompatActivity. startActionMode runs
            // onCreateActionMode, which sets mMultiSelect, before selectItem is reached, so the
            // pressed row becomes the first selection. Returning true consumes the press so no
            // click follows.
            holder.rootView.setOnLongClickListener(view -> {
                mActionMode = ((AppCompatActivity) view.getContext()).startActionMode(actionModeCallbacks);
                selectItem(playlistItem, holder);
                return true;
            });



        } else if (playlistItem.getPlaylistItemPublisher() != null) {

            // Publisher rows show the logo whole with the publisher name, and a tap passes the
            // publisher through Engine.currentPublisher to PublisherDetailsActivity.
            holder.playlistItemImageView.setParseFile(playlistItem.getPlaylistItemPublisher().getLogo());
            holder.playlistItemImageView.loadInBackground();
            textTitle = playlistItem.getPlaylistItemPublisher().getPublisherName();
            holder.playlistItemImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            holder.rootView.setOnClickListener(view -> {
                Engine.getInstance().currentPublisher = mPlaylistListItems.get(holder.getAdapterPosition()).getPlaylistItemPublisher();
                Intent intent = new Intent(mContext, PublisherDetailsActivity.class);
                mContext.startActivity(intent);
            });

        }

        // Set for every entry; a page with no issue gets an empty title.
        holder.playlistItemTitleTextView.setText(textTitle);

        holder.playlistItemDescriptionTextView.setText(description);

        holder.playlistItemImageView.setAdjustViewBounds(true);

    }

    /**
     * Opens the fetched issue in the reader, with its title set as current.
     */
    public void onIssueLoaded(Issue playlistItemIssue, ParseObject object, ParseException e) {
        // Returns without action when the fetch reported an error; otherwise the issue's title
        // becomes Engine.currentTitle and the issue opens in the reader. The object argument is
        // not read.
        if (e != null) {
            return;
        }
        Engine.getInstance().currentTitle = playlistItemIssue.getTitle();
        IssueReaderHelper.openIssue(playlistItemIssue, mContext);
    }

    /**
     * Toggles one entry and recolours only this row, with no notify call. Removing the last entry
     * finishes the action mode and clears mMultiSelect; when mActionMode is null that step is
     * skipped and multi-select stays on.
     */
    private void selectItem(PlaylistItem playlistItem, PlaylistItemViewHolder holder) {
        if (mMultiSelect) {
            if (mSelectedItems.contains(playlistItem)) {
                mSelectedItems.remove(playlistItem);
                holder.rootView.setBackgroundColor(Color.WHITE);
                if(mSelectedItems.size() == 0){
                    if(mActionMode != null){
                        mActionMode.finish();
                        mMultiSelect = false;
                    }
                }
            } else {
                mSelectedItems.add(playlistItem);
                holder.rootView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mPlaylistListItems != null ? mPlaylistListItems.size() : 0;
    }


    /**
     * Holds a row's views; playlistItemPublisherTextView is null for a layout that lacks it.
     */
    public static class PlaylistItemViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final ParseImageView playlistItemAccessoryImageView;
        public final ParseImageView playlistItemImageView;
        public final TextView playlistItemTitleTextView;
        public final TextView playlistItemDescriptionTextView;
        public final TextView playlistItemPublisherTextView;

        private PlaylistItemViewHolder(View rootView,
                                       ParseImageView playlistItemAccessoryImageView,
                                       ParseImageView playlistItemImageView,
                                       TextView playlistItemTitleTextView,
                                       TextView playlistItemDescriptionTextView,
                                       TextView playlistItemPublisherTextView) {

            super(rootView);
            this.rootView = rootView;
            this.playlistItemAccessoryImageView = playlistItemAccessoryImageView;
            this.playlistItemImageView = playlistItemImageView;
            this.playlistItemTitleTextView = playlistItemTitleTextView;
            this.playlistItemDescriptionTextView = playlistItemDescriptionTextView;
            this.playlistItemPublisherTextView = playlistItemPublisherTextView;

        }

        public static PlaylistItemViewHolder create(View rootView) {

            ParseImageView playlistItemAccessoryImageView = rootView.findViewById(R.id.playlistItemAccessoryImageView);
            ParseImageView playlistItemImageView = rootView.findViewById(R.id.playlistItemImageView);

            TextView playlistItemTitleTextView = rootView.findViewById(R.id.playlistItemTitleTextView);

            TextView playlistItemDescriptionTextView = rootView.findViewById(R.id.playlistItemDescriptionTextView);

            TextView playlistItemPublisherTextView = rootView.findViewById(R.id.playlistItemPublisherTextView);

            return new PlaylistItemViewHolder(rootView,
                    playlistItemAccessoryImageView,
                    playlistItemImageView,
                    playlistItemTitleTextView,
                    playlistItemDescriptionTextView,
                    playlistItemPublisherTextView);

        }
    }

    /**
     * One callback instance serves every long press in this adapter.
     */
    private ActionMode.Callback actionModeCallbacks = new ActionModeCallback();

    /**
     * Inner class so it can reach the adapter's selection, list and flag.
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Turns on multi-select and adds a single delete entry; returning true lets the mode
            // start.
            mMultiSelect = true;
            menu.add(R.string.delete);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Since delete is the only item added, any item click deletes every selected entry
            // from the Parse backend in the background; the mode is not finished here.
            ParseObject.deleteAllInBackground(mSelectedItems, new PlaylistItemActionModeCallback(this, mode));

            return true;
        }

        /**
         * Drops the deleted entries from the list, ends the action mode and refetches the current
         * playlist.
         */
        public void onActionItemDeleted(ActionMode mode, ParseException e) {
            // removeAll must run before mode.finish, because finishing calls onDestroyActionMode,
            // which clears mSelectedItems; in the other order nothing would be removed.
            mPlaylistListItems.removeAll(mSelectedItems);
            mode.finish();
            // Engine.getInstance().currentPlaylist must be set, as fetchInBackground is called on
            // it.
            Engine.getInstance().currentPlaylist.fetchInBackground();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clears the flag and the selection and redraws every row so grey selection
            // backgrounds return to white.
            mMultiSelect = false;
            mSelectedItems.clear();
            notifyDataSetChanged();

        }
    }

}
