/*
 * Lists genres by their localized names and reports a tapped genre to the hosting Context,
 * provided that Context implements GenreListAdapterCallbacks. The list may be null, which shows no
 * rows. setNewData swaps in a new list and redraws all rows.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Genre;

import java.util.List;

public class GenreListAdapter extends RecyclerView.Adapter<GenreListAdapter.GenreViewHolder>{

    @Nullable
    private List<Genre> mGenreList;
    private Context mContext;
    private GenreListAdapterCallbacks mGenreListAdapterCallbacks;

    public GenreListAdapter(Context context, @Nullable List<Genre> genreList) {
        mContext = context;
        mGenreList = genreList;
        // A Context that doesn't implement the interface leaves the callback null, so taps are
        // ignored and construction still succeeds.
        try {
            mGenreListAdapterCallbacks = (GenreListAdapterCallbacks) context;
        }catch (ClassCastException e){
        }
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.genre_list_item, parent, false);
        return GenreViewHolder.create(view);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        // This is only reached when getItemCount is above zero, so the list is non-null here.
        Genre genre = mGenreList.get(position);
        holder.genreNameTextView.setText(genre.getLocalizedGenreName());

        holder.rootView.setOnClickListener(v -> {
            if(mGenreListAdapterCallbacks != null)
                mGenreListAdapterCallbacks.onGenreClick(genre);
        });
    }

    @Override
    public int getItemCount() {
        return mGenreList != null ? mGenreList.size() : 0;
    }

    /**
     * Replaces the reference without copying it. Passing null leaves the list showing no rows.
     */
    public void setNewData(List<Genre> genres) {
        mGenreList = genres;
        notifyDataSetChanged();
    }

    public interface GenreListAdapterCallbacks {
        void onGenreClick(Genre genre);
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        @NonNull public final View rootView;
        @NonNull public final TextView genreNameTextView;

        /**
         * The name view is looked up once here, so binding needs no lookups.
         */
        public static GenreViewHolder create(@NonNull View itemView) {
            TextView genreNameTextView = (TextView) itemView.findViewById(R.id.genreNameTextView);

            return new GenreViewHolder(itemView, genreNameTextView);
        }

        public GenreViewHolder(@NonNull View rootView, @NonNull TextView genreNameTextView) {
            super(rootView);
            this.rootView = rootView;
            this.genreNameTextView = genreNameTextView;
        }
    }
}
