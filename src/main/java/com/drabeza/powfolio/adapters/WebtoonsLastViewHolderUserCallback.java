package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.User;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * get callback of WebtoonsAdapter.WebtoonsLastViewHolder
 * <p>
 * runs onUserLoaded() with the passed user and the fetched user
 */
final class WebtoonsLastViewHolderUserCallback implements GetCallback<User> {

    /**
     * Reference to the holder to be refreshed when user document is loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * the user passed on to the holder
     */
    private final User user;

    /**
     * Constructor
     *
     * @param holder the holder of the user data that can only be populated after the query
     * @param user   the user passed on to the holder
     */
    WebtoonsLastViewHolderUserCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder,
                                       final User user) {
        // The given user is kept so the holder receives it together with the fetched user.
        this.holder = holder;
        this.user = user;
    }

    /**
     * Invoked when the user document is retrieved
     *
     * @param user1 the user document
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final User user1, final ParseException e) {
        // The stored user comes first and the fetched user second.
        holder.onUserLoaded(user, user1, e);
    }

}
