/*
 * A RecyclerView holder for a header row that keeps the root view, the title text view and the
 * underline view as final fields. Instances come only from create, which looks the two children up
 * by id once so binding does not search the layout again.
 */
package com.drabeza.powfolio.models;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.graphite.graphitecomics.R;

public class ListingHeaderViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView headerTitleTextView;
    public final View headerUnderlineView;

    /**
     * Private so that create is the only entry point and the child lookups always happen.
     */
    private ListingHeaderViewHolder(View rootView, TextView headerTitleTextView, View headerUnderlineView) {
        super(rootView);
        this.rootView = rootView;
        this.headerTitleTextView = headerTitleTextView;
        this.headerUnderlineView = headerUnderlineView;
    }

    public static ListingHeaderViewHolder create(View rootView) {
        // findViewById returns null when the inflated layout lacks the id, and the null would then
        // be stored in the final field.
        TextView headerTitleTextView = rootView.findViewById(R.id.headerTitleTextView);
        View headerUnderlineView = rootView.findViewById(R.id.headerUnderlineView);

        return new ListingHeaderViewHolder(rootView, headerTitleTextView, headerUnderlineView);
    }
}
