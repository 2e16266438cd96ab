package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Activity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Callback passed from ActivityFeedAdapter.handleLeftImageLoadingForStory()
 * <p>
 * get callback that runs bindLeftImageStoryByActivity()
 */
final class ActivityFeedLeftImageActivityCallback implements GetCallback<ParseObject> {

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
     * @param activity the activity to be bound
     * @param holder   the holder to be populated
     */
    ActivityFeedLeftImageActivityCallback(final Activity activity,
                                          final ActivityFeedAdapter.StoryViewHolder holder) {
        // Activity comes before holder here, matching bindLeftImageStoryByActivity, which is the
        // reverse of the holder-first callback.
        this.activity = activity;
        this.holder = holder;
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
        // Object and exception go straight to the static binder, so it must handle a null object
        // when the get fails.
        ActivityFeedAdapter.bindLeftImageStoryByActivity(activity, holder, object, e);
    }

}
