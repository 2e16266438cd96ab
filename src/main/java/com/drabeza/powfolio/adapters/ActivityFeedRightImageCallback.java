package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Callback passed from ActivityFeedAdapter.handleRightImageLoadingForStory()
 * <p>
 * find query callback that runs onRightImageStoryLoaded()
 */
final class ActivityFeedRightImageCallback implements FindCallback<PlaylistItem> {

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
    ActivityFeedRightImageCallback(final ActivityFeedAdapter adapter,
                                   final Activity activity,
                                   final ActivityFeedAdapter.StoryViewHolder holder) {
        // The adapter, activity and holder are fixed when the query starts, so the result is
        // applied to the holder captured here even if that holder has since been rebound to
        // another row.
        this.adapter = adapter;
        this.activity = activity;
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param stories the list of objects found by the query
     * @param e       an exception thrown by the query
     */
    @Override
    public void done(final List<PlaylistItem> stories,
                     final ParseException e) {
        // Both the found list and the exception are forwarded unchecked, so the adapter must
        // handle a failed query as well as an empty or null list.
        adapter.onRightImageStoryLoaded(activity, holder, stories, e);
    }

}
