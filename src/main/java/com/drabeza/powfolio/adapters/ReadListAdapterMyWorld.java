/*
 * Shows a list of playlists as RecyclerView rows with each playlist's name, short description and
 * an image picked for the current age rating. Rows whose playlist is in the selection list are
 * shaded light gray, and all others are white. A tap either toggles that row's selection while
 * selection mode is on, or puts the tapped playlist into the shared Engine instance and opens
 * PlaylistDetailActivity. Binding, the click handler and selectItem share the selection list and
 * the mode flag. Selection mode turns itself off once the last selected playlist is removed.
 */
package com.drabeza.powfolio.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.PlaylistDetailActivity;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.drabeza.powfolio.widget.StagSansBookTextView;
import com.drabeza.powfolio.widget.StagSansLightTextView;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ReadListAdapterMyWorld extends RecyclerView.Adapter<ReadListAdapterMyWorld.ViewHolder> {
    private final List<Playlist> mPlaylistList;
    private Activity mContext;
    /**
     * Membership is tested with List.contains and List.remove, so Playlist.equals decides whether
     * a row counts as selected.
     */
    private List<Playlist> mSelectedItems = new ArrayList<>();
    private boolean mSelectionState = false;

    public ReadListAdapterMyWorld(List<Playlist> playlistList,
                                  Activity context) {
        mPlaylistList = playlistList;
        mContext = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ParseImageView readListImageView;
        final StagSansBookTextView readListTitleTextView;
        final StagSansLightTextView readListDescriptionTextView;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.readlist_item, parent, false));
            rootView = itemView;
            readListImageView = itemView.findViewById(R.id.readListImageView);
            readListTitleTextView = itemView.findViewById(R.id.readListTitleTextView);
            readListDescriptionTextView = itemView.findViewById(R.id.readListDescriptionTextView);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Playlist playlist = mPlaylistList.get(holder.getAdapterPosition());
        // Both branches set a color because holders are recycled: a row that was shaded for an
        // earlier playlist would otherwise stay gray.
        if (mSelectedItems.contains(playlist)) {
            holder.rootView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.rootView.setBackgroundColor(Color.WHITE);
        }
        holder.readListTitleTextView.setText(playlist.getPlaylistName());
        holder.readListImageView.setVisibility(View.VISIBLE);

        // Clears the recycled row's old picture before the image lookup, so the previous
        // playlist's image is not shown while the callback is pending.
        holder.readListImageView.setParseFile(null);
        PlaylistHelper.getPlaylistImageForCurrentAgeRating(playlist, (file, e) -> {
            // If the lookup fails, a bundled drawable is loaded through Picasso instead of a file;
            // otherwise the returned file is set and fetched in the background.
            if (e != null) {
                Picasso.with(mContext).load(R.drawable.title_background_shadow).into(holder.readListImageView);
            } else {

                holder.readListImageView.setParseFile(file);
                holder.readListImageView.loadInBackground();
            }
        });


        holder.readListDescriptionTextView.setText(playlist.getPlaylistShortDescr());
        // The decision is made when the row is tapped, not when it is bound, so a change of
        // mSelectionState affects rows already on screen.
        holder.rootView.setOnClickListener((View view) -> {
            if (mSelectionState) {
                selectItem(playlist, holder);
            } else {
                Intent intent = new Intent(mContext, PlaylistDetailActivity.class);
                // The playlist goes to the detail screen through the Engine singleton rather than
                // as an intent extra. It is looked up again by the holder's position at tap time.
                Engine.getInstance().currentPlaylist = mPlaylistList.get(holder.getAdapterPosition());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Toggles one playlist and recolors its row directly, without notifying the adapter. Nothing
     * happens unless selection mode is on.
     */
    private void selectItem(Playlist playlist, ViewHolder holder) {
        if (mSelectionState) {
            if (mSelectedItems.contains(playlist)) {
                mSelectedItems.remove(playlist);
                holder.rootView.setBackgroundColor(Color.WHITE);
                // Once the last selection is removed the mode ends, so the next tap opens the
                // detail screen instead of selecting.
                if (mSelectedItems.size() == 0) {
                    mSelectionState = false;
                }
            } else {
                mSelectedItems.add(playlist);
                holder.rootView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows.
        return mPlaylistList != null ? mPlaylistList.size() : 0;
    }

}
