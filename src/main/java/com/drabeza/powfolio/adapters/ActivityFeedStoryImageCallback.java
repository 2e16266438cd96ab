package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Callback passed from ActivityFeedAdapter.handleStoryImageLoading()
 * <p>
 * find query callback that runs onStoryImageLoaded()
 */
final class ActivityFeedStoryImageCallback implements FindCallback<PlaylistItem> {

    /**
     * the adapter to invoke when the query finishes
     */
    private final ActivityFeedAdapter adapter;

    /**
     * the activity to be bound
     */
    private final Activity activity;

    /**
     * the holder to be populated
     */
    private final ActivityFeedAdapter.StoryViewHolder holder;

    /**
     * Constructor
     *
     * @param adapter  the adapter to invoke when the query finishes
     * @param activity the activity to be bound
     * @param holder   the holder to be populated
     */
    ActivityFeedStoryImageCallback(final ActivityFeedAdapter adapter,
                                   final Activity activity,
                                   final ActivityFeedAdapter.StoryViewHolder holder) {
        // The activity and holder are captured at request time; by the time the query returns, the
        // holder may already show a different row.
        this.adapter = adapter;
        this.activity = activity;
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param images the objects found by the query
     * @param e      an exception thrown by the query
     */
    @Override
    public void done(final List<PlaylistItem> images,
                     final ParseException e) {
        // Success and failure both go to the adapter, which must check the exception and cope with
        // a null or empty image list.
        adapter.onStoryImageLoaded(activity, holder, images, e);
    }

}
