/*
 * Shows the current user's own read lists in a bottom sheet so that an item can be added to one of
 * them. onViewCreated wires a button that opens NewReadListActivity and installs a ReadListAdapter
 * whose click handler adds the item through PlaylistHelper and then closes the sheet. It then
 * starts the Parse query. The query runs in the background with a ReadListPlaylistsCallback built
 * on this fragment, and the public loadPlaylists overload pushes a result list into the adapter.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.ReadListAdapter;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.screens.NewReadListActivity;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Objects;

public class ReadListDialogFragment extends BottomSheetDialogFragment {

    private RecyclerView mRecyclerView;

    public static ReadListDialogFragment newInstance() {
        return new ReadListDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Button newReadListButton = view.findViewById(R.id.newReadListButton);
        newReadListButton.setOnClickListener(button -> {
            Objects.requireNonNull(getActivity()).startActivity(new Intent(getActivity(), NewReadListActivity.class));
        });

        mRecyclerView = view.findViewById(R.id.readListRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is attached before loadPlaylists runs, because the result overload casts
        // getAdapter() to ReadListAdapter and requireNonNull throws if no adapter is attached.
        mRecyclerView.setAdapter(new ReadListAdapter((playlist) -> {
            PlaylistHelper.addItemToPlaylist(getContext(), playlist);
            dismiss();
            return null;
        }));

        loadPlaylists();
    }

    private void loadPlaylists() {
        // Matches playlists owned by the signed-in user whose type is "user" and whose age rating
        // is in the current user's allowed set, newest update first. The include calls fetch each
        // playlist item's issue, title, publisher and page in the same query.
        final ParseQuery<Playlist> query = ParseQuery.getQuery(Playlist.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("type", "user");
        query.include("playlistItems.issue");
        query.include("playlistItems.title");
        query.include("playlistItems.publisher");
        query.include("playlistItems.page");
        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
        query.orderByDescending("updatedAt");

        query.findInBackground(new ReadListPlaylistsCallback(this));
    }

    /**
     * Shows the loaded read lists; on an error the adapter keeps its data.
     */
    public void loadPlaylists(List<Playlist> objects, ParseException e) {
        if (e == null) {
            ((ReadListAdapter) Objects.requireNonNull(mRecyclerView.getAdapter())).setData(objects);
        }
    }
}
