/*
 * Fills a RecyclerView with a mixed list of header rows and playlist cards, each wrapped in a
 * ListingItem whose item type picks the layout. getItemViewType hands that type to
 * onCreateViewHolder, which inflates the header layout or the card layout, and onBindViewHolder
 * casts the holder back and fills it. A card shows the playlist's own image, a grid of its first
 * four entries' images or a single entry image, plus a title and a description. Tapping a card
 * stores the playlist in the Engine singleton before opening PlaylistDetailActivity. setNewData
 * can swap the list at any time and redraws every row.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.ListingHeader;
import com.drabeza.powfolio.models.ListingHeaderViewHolder;
import com.drabeza.powfolio.models.ListingItem;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PlaylistDetailActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PlaylistFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items shown, in display order. A null list counts as empty in getItemCount, but
     * isHeaderAtPosition calls get on it directly, so callers must not use that method while the
     * list is null.
     */
    private List<ListingItem> mPlaylistList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Last column count given to the constructor or setSpanCount; setSpanCount reads the old value
     * to size its refresh, while card widths come from the playlist_adapter_span integer resource
     * instead.
     */
    private int mSpanCount;


    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it appear
     * only when rows are rebound.
     */
    public PlaylistFeedAdapter(Context context, List<ListingItem> data, int spanCount) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mPlaylistList = data;
        this.mContext = context;
        this.mSpanCount = spanCount;
    }

    /**
     * Swaps in a new list and redraws everything; null is accepted and shows no rows.
     */
    public void setNewData(List<ListingItem> data){
        this.mPlaylistList = data;
        notifyDataSetChanged();
    }

    /**
     * Rebinds positions from 0 up to, but not including, the larger of the old and new counts;
     * going from 2 to 3 columns refreshes positions 0 to 2, and going from 3 to 1 also refreshes
     * positions 0 to 2.
     */
    public void setSpanCount(int spanCount) {
        int oldSpanCount = mSpanCount;
        int range = Math.max(oldSpanCount, spanCount);
        mSpanCount = spanCount;
        notifyItemRangeChanged(0, range);
    }

    // View types 0 and 1 are headers, every other type is a playlist card
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ListingItem.VIEW_TYPE_HEADER:
            case ListingItem.VIEW_TYPE_HEADER_FEATURED:
                return ListingHeaderViewHolder.create(
                        mLayoutInflater.inflate(R.layout.publisher_list_item_header, parent, false));
            default:
                return PlaylistViewHolder.create(mLayoutInflater.inflate(R.layout.discover_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type is the value getItemViewType returned for this position, so a header
        // type means the item must be a ListingHeader for the cast below to succeed, and a card
        // type must wrap a Playlist or null. Any other type gets a card holder from
        // onCreateViewHolder but no binding here.
        switch (holder.getItemViewType()) {
            case ListingItem.VIEW_TYPE_HEADER:
            case ListingItem.VIEW_TYPE_HEADER_FEATURED:
                ListingHeaderViewHolder headerViewHolder = (ListingHeaderViewHolder) holder;
                ListingHeader listingHeader = (ListingHeader) mPlaylistList.get(position);
                adjustHeaderViewHolder(headerViewHolder, listingHeader);
                bindHeaderViewHolder(headerViewHolder, listingHeader);
                break;

            case ListingItem.VIEW_TYPE_ITEM:
            case ListingItem.VIEW_TYPE_FEATURE_ITEM:
                PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
                bindPlaylistViewHolder(playlistViewHolder, (Playlist) mPlaylistList.get(position).getListItem());
                // Colours are applied after the content on every bind, since a recycled holder
                // keeps the colours of the item it showed before.
                adjustPlaylistViewHolder(playlistViewHolder, mPlaylistList.get(position));
        }
    }

    /**
     * Each getter returns a colour resource id, resolved through ContextCompat against the
     * adapter's context; all three are set on every bind so no colour carries over from a recycled
     * header.
     */
    private void adjustHeaderViewHolder(ListingHeaderViewHolder playlistHeaderViewHolder, ListingHeader listingHeader) {
        playlistHeaderViewHolder.headerUnderlineView.setBackgroundColor(ContextCompat.getColor(mContext, listingHeader.getHeaderUnderlineColor()));
        playlistHeaderViewHolder.rootView.setBackgroundColor(ContextCompat.getColor(mContext, listingHeader.getBackgroundColor()));
        playlistHeaderViewHolder.headerTitleTextView.setTextColor(ContextCompat.getColor(mContext, listingHeader.getTextColor()));
    }

    /**
     * The title and the description get the same text colour, and like the background it comes
     * from the wrapping ListingItem, not from the Playlist.
     */
    private void adjustPlaylistViewHolder(PlaylistViewHolder playlistViewHolder, ListingItem listingItem) {
        // Apply background color
        playlistViewHolder.rootView.setBackgroundColor(ContextCompat.getColor(mContext, listingItem.getBackgroundColor()));
        playlistViewHolder.playlistTitleTextView.setTextColor(ContextCompat.getColor(mContext, listingItem.getTextColor()));
        playlistViewHolder.playlistDescriptionTextView.setTextColor(ContextCompat.getColor(mContext, listingItem.getTextColor()));

    }

    private void bindHeaderViewHolder(final ListingHeaderViewHolder holder, ListingHeader listingItem) {
        holder.headerTitleTextView.setText(listingItem.getHeaderText());
    }

    /**
     * Set Playlist card information
     *
     * @param playlistViewHolder Holds the playlist card View
     * @param playlist           Specific Playlist to set properties to rootView
     */
    private void bindPlaylistViewHolder(final PlaylistViewHolder playlistViewHolder, final Playlist playlist) {

        // Each card gets an equal share of the whole screen width: a 1080 px screen with a span
        // resource of 3 gives 360 px per card. The divisor comes from the playlist_adapter_span
        // resource, so it must not be 0. The layout params object is changed in place.
        ViewGroup.LayoutParams params = playlistViewHolder.rootView.getLayoutParams();
        final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int spanCount = mContext.getResources().getInteger(R.integer.playlist_adapter_span);
        params.width = screenWidth / spanCount;

        // A null playlist goes to the last branch, which blanks the card and drops its click
        // handler.
        if (playlist != null) {

            // clean
            playlistViewHolder.playlistImageView.setImageDrawable(null);
            // All five image views are emptied before loading because a recycled card would
            // otherwise keep the previous playlist's pictures until the new downloads finish or
            // fail.
            playlistViewHolder.playlist01ImageView.setImageDrawable(null);
            playlistViewHolder.playlist02ImageView.setImageDrawable(null);
            playlistViewHolder.playlist03ImageView.setImageDrawable(null);
            playlistViewHolder.playlist04ImageView.setImageDrawable(null);

            // Image choice, first match wins: the playlist's own image in the large view; else,
            // with four or more entries, a grid of the first four entries' images; else the first
            // entry's image in the large view, or the placeholder if there are no entries.
            if (playlist.getPlaylistImage() != null) {
                playlistViewHolder.playlistImageView.setVisibility(View.VISIBLE);
                playlistViewHolder.playlist01ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist02ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist03ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist04ImageView.setVisibility(View.GONE);

                Picasso.with(mContext).load(playlist.getPlaylistImage().getUrl())
                        .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                        .into(playlistViewHolder.playlistImageView);

            } else if (playlist.getPlaylistItems().size() >= 4) {
                // INVISIBLE rather than GONE keeps the large view's layout space while the four
                // small views show the grid.
                playlistViewHolder.playlistImageView.setVisibility(View.INVISIBLE);
                playlistViewHolder.playlist01ImageView.setVisibility(View.VISIBLE);
                playlistViewHolder.playlist02ImageView.setVisibility(View.VISIBLE);
                playlistViewHolder.playlist03ImageView.setVisibility(View.VISIBLE);
                playlistViewHolder.playlist04ImageView.setVisibility(View.VISIBLE);

                // Entries map to views out of numeric order: entry 0 goes to view 01, entry 1 to
                // view 04, entry 2 to view 03 and entry 3 to view 02. Entries past index 3 are not
                // shown, and each of the four must have an image, since getUrl is called on it
                // without a check.
                Picasso
                        .with(mContext)
                        .load(playlist.getPlaylistItems().get(0).getPlaylistItemImage().getUrl())
                        .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                        .into(playlistViewHolder.playlist01ImageView);

                Picasso
                        .with(mContext)
                        .load(playlist.getPlaylistItems().get(1).getPlaylistItemImage().getUrl())
                        .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                        .into(playlistViewHolder.playlist04ImageView);

                Picasso
                        .with(mContext)
                        .load(playlist.getPlaylistItems().get(2).getPlaylistItemImage().getUrl())
                        .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                        .into(playlistViewHolder.playlist03ImageView);

                Picasso
                        .with(mContext)
                        .load(playlist.getPlaylistItems().get(3).getPlaylistItemImage().getUrl())
                        .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                        .into(playlistViewHolder.playlist02ImageView);

            } else {
                playlistViewHolder.playlistImageView.setVisibility(View.VISIBLE);
                playlistViewHolder.playlist01ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist02ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist03ImageView.setVisibility(View.GONE);
                playlistViewHolder.playlist04ImageView.setVisibility(View.GONE);
                // A playlist with three entries and no image of its own shows the first entry's
                // image alone; with no entries the placeholder is set directly instead of through
                // Picasso.
                if (playlist.getPlaylistItems().size() > 0) {
                    Picasso
                            .with(mContext)
                            .load(playlist.getPlaylistItems().get(0).getPlaylistItemImage().getUrl())
                            .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                            .into(playlistViewHolder.playlistImageView);
                } else {
                    playlistViewHolder.playlistImageView.setImageResource(R.drawable.image_not_loaded_placeholder_overlay);
                }
            }

                // Algorithmic playlists take their texts from string resources: the name
                // "new_releases" selects the new releases strings and any other name the weekly
                // recommendation strings. getPlaylistType, and on this path getPlaylistName, must
                // be non-null since equals is called on them.
                if (playlist.getPlaylistType().equals("algorithmic")){
                    if (playlist.getPlaylistName().equals("new_releases")){
                        playlistViewHolder.playlistTitleTextView.setText(mContext.getString(R.string.new_releases));
                        playlistViewHolder.playlistDescriptionTextView.setText(mContext.getString(R.string.new_releases_desc));
                    } else {
                        playlistViewHolder.playlistTitleTextView.setText(mContext.getString(R.string.weekly_recommendations));
                        playlistViewHolder.playlistDescriptionTextView.setText(mContext.getString(R.string.weekly_recommendations_desc));
                    }

                } else {
                    // Any other playlist type shows its stored name and short description.
                    playlistViewHolder.playlistTitleTextView.setText(playlist.getPlaylistName());
                    playlistViewHolder.playlistDescriptionTextView.setText(playlist.getPlaylistShortDescr());
                }

            // A new listener replaces the old one on each bind. It looks the playlist up by the
            // holder's adapter position at click time, so a card that has moved opens the playlist
            // now at its position; NO_POSITION, reported while the holder has no position, ends
            // the click.
            playlistViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = playlistViewHolder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Playlist clickedPlaylist = (Playlist) mPlaylistList.get(adapterPosition).getListItem();
                    if (clickedPlaylist == null) {
                        return;
                    }
                    // The playlist reaches the next screen only through the shared
                    // Engine.currentPlaylist field, set before the activity starts; the intent
                    // carries no extras.
                    Engine.getInstance().currentPlaylist = clickedPlaylist;
                    Intent intent = new Intent(mContext, PlaylistDetailActivity.class);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // With no playlist, all images are hidden, the texts are emptied and the click is removed.
            playlistViewHolder.playlistImageView.setVisibility(View.GONE);
            playlistViewHolder.playlist01ImageView.setVisibility(View.GONE);
            playlistViewHolder.playlist02ImageView.setVisibility(View.GONE);
            playlistViewHolder.playlist03ImageView.setVisibility(View.GONE);
            playlistViewHolder.playlist04ImageView.setVisibility(View.GONE);
            playlistViewHolder.rootView.setOnClickListener(null);
            playlistViewHolder.playlistTitleTextView.setText("");
            playlistViewHolder.playlistDescriptionTextView.setText("");
        }
    }


    /**
     * True for both header types; the position must lie within the list, since get is called
     * directly.
     */
    public boolean isHeaderAtPosition(int position) {
        final int type = mPlaylistList.get(position).getItemType();
        return type == ListingItem.VIEW_TYPE_HEADER || type == ListingItem.VIEW_TYPE_HEADER_FEATURED;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty so the view can be attached before data arrives.
        return mPlaylistList != null ? mPlaylistList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is returned unchanged, so ListingItem decides both the layout
        // onCreateViewHolder inflates and the cast onBindViewHolder makes.
        return mPlaylistList.get(position).getItemType();
    }


    /**
     * Keeps a card's views so each bind skips the lookups: one large image, four small grid
     * images, a title and a description.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView playlistTitleTextView;
        public final TextView playlistDescriptionTextView;
        public final ImageView playlistImageView;
        public final ImageView playlist01ImageView;
        public final ImageView playlist02ImageView;
        public final ImageView playlist03ImageView;
        public final ImageView playlist04ImageView;


        private PlaylistViewHolder(View rootView, TextView playlistTitleTextView, TextView playlistDescriptionTextView,
                                   ImageView playlistImageView, ImageView playlist01ImageView, ImageView playlist02ImageView,
                                   ImageView playlist03ImageView, ImageView playlist04ImageView) {
            super(rootView);
            this.rootView = rootView;
            this.playlistTitleTextView = playlistTitleTextView;
            this.playlistDescriptionTextView = playlistDescriptionTextView;
            this.playlistImageView = playlistImageView;
            this.playlist01ImageView = playlist01ImageView;
            this.playlist02ImageView = playlist02ImageView;
            this.playlist03ImageView = playlist03ImageView;
            this.playlist04ImageView = playlist04ImageView;
        }

        /**
         * Finds each child view once per inflated card. Two of the ids come from the R class of
         * another package rather than this app's R; findViewById gives null for an id the layout
         * lacks, and binding would then fail on that view.
         */
        public static PlaylistViewHolder create(View rootView) {

            ImageView playlistImageView = rootView.findViewById(com.graphite.graphitecomics.R.id.readListImageView);
            ImageView playlist01ImageView = rootView.findViewById(R.id.readList01ImageView);
            ImageView playlist02ImageView = rootView.findViewById(R.id.readList02ImageView);
            ImageView playlist03ImageView = rootView.findViewById(R.id.readList03ImageView);
            ImageView playlist04ImageView = rootView.findViewById(R.id.readList04ImageView);

            TextView playlistTitleTextView = rootView.findViewById(com.graphite.graphitecomics.R.id.readListTitleTextView);
            TextView playlistDescriptionTextView = rootView.findViewById(R.id.readListDescriptionTextView);

            return new PlaylistViewHolder(rootView,
                    playlistTitleTextView,
                    playlistDescriptionTextView,
                    playlistImageView,
                    playlist01ImageView,
                    playlist02ImageView,
                    playlist03ImageView,
                    playlist04ImageView);
        }
    }
}
