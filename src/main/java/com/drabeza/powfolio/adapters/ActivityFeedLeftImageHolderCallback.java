package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Activity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback passed from ActivityFeedAdapter.handleLeftImageLoadingForStory()
 * <p>
 * get callback that runs bindLeftImageStoryByHolder()
 */
final class ActivityFeedLeftImageHolderCallback implements GetCallback<ParseObject> {

    /**
     * the holder to be populated
     */
    private final ActivityFeedAdapter.StoryViewHolder holder;

    /**
     * the activity to be bound
     */
    private final Activity activity;

    /**
     * Constructor
     *
     * @param holder   the holder to be populated
     * @param activity the activity to be bound
     */
    ActivityFeedLeftImageHolderCallback(final ActivityFeedAdapter.StoryViewHolder holder,
                                        final Activity activity) {
        // Holder and activity are stored in that order to match the argument order of
        // bindLeftImageStoryByHolder.
        this.holder = holder;
        this.activity = activity;
    }

    /**
     * Invoked when the query finishes
     *
     * @param object the object fetched
     * @param e      an exception thrown by the query
     */
    @Override
    public void done(final ParseObject object,
                     final ParseException e) {
        // The static binder receives the fetched object and the exception unfiltered; a failed get
        // reaches it with the exception set.
        ActivityFeedAdapter.bindLeftImageStoryByHolder(holder, activity, object, e);
    }

}
