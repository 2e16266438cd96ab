/*
 * Shows titles as cards with a logo, the title name and the publisher name, and on a tap asks the
 * hosting reader screen to open that title. The list is typed as ParseObject, but each item is
 * cast to Title when it is bound or tapped. Only the three reader activities handle taps, so in
 * any other host a tap does nothing.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.ReadMangaIssueActivity;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MoreLikeThisAdapter extends RecyclerView.Adapter<MoreLikeThisAdapter.MoreLikeThisViewHolder> {

    /**
     * Elements are expected to be Title, and any other ParseObject fails the cast when its row is
     * bound.
     */
    private List<? extends ParseObject> mTitleList;
    private Context mContext;

    public MoreLikeThisAdapter(List<? extends ParseObject> titleList, Context context){
        mTitleList = titleList;
        mContext = context;
    }

    @Override
    public MoreLikeThisViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_more_like_this, parent, false);
        return new MoreLikeThisViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MoreLikeThisViewHolder holder, int position) {
        // The listener is set again on each bind, so it captures the position of that bind.
        holder.bindViews(position);

        holder.itemView.setOnClickListener(v -> {
            // Each reader activity has its own openOtherTitle, so the host is matched by type and
            // cast before the call.
            if(mContext instanceof ReadSwipeableWebtoonActivity)
                ((ReadSwipeableWebtoonActivity)mContext).openOtherTitle((Title) mTitleList.get(position));
            else if (mContext instanceof ReadIssueActivity)
                ((ReadIssueActivity)mContext).openOtherTitle((Title) mTitleList.get(position));
            else if (mContext instanceof ReadMangaIssueActivity)
                ((ReadMangaIssueActivity) mContext).openOtherTitle((Title) mTitleList.get(position));

        });
    }

    @Override
    public int getItemCount() {
        return mTitleList.size();
    }

    public class MoreLikeThisViewHolder extends RecyclerView.ViewHolder {

        public final ImageView titleImageView;
        public final TextView titleTextView;
        public final TextView publisherTextView;

        public MoreLikeThisViewHolder(View view){
            super(view);

            // These ids come from the application package's R class.
            titleImageView = (ImageView) view.findViewById(com.graphite.graphitecomics.R.id.titleImageView);
            titleTextView = (TextView) view.findViewById(com.graphite.graphitecomics.R.id.titleTextView);
            publisherTextView = (TextView) view.findViewById(com.graphite.graphitecomics.R.id.publisherTextView);
        }

        public void bindViews(int position) {
            Title title = (Title) mTitleList.get(position);
            // A null entry leaves the card showing whatever it had before.
            if(title != null){
                titleTextView.setText(title.getTitleName());
                publisherTextView.setText(title.getPublisher().getPublisherName());
                // Without a logo no image load is started.
                if(title.getLogo() != null)
                    Picasso.with(mContext).load(title.getLogo().getUrl()).into(titleImageView);
            }
        }
    }
}
