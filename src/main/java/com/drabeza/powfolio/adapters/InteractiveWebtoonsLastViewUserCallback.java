package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.User;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * get callback of InteractiveWebtoonsAdapter.WebtoonsLastViewHolder
 * <p>
 * done() hands the passed user and the fetched user to holder.onUserLoaded()
 */
final class InteractiveWebtoonsLastViewUserCallback implements GetCallback<User> {

    /**
     * Reference to the holder to be refreshed when user document is loaded
     */
    private final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder;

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
    InteractiveWebtoonsLastViewUserCallback(final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder,
                                            final User user) {

        // The user given here is kept apart from the fetched one, so the holder receives both the
        // object it asked about and the one returned.
        this.holder = holder;
        this.user = user;

    }

    /**
     * Invoked when the user document is retrieved
     *
     * @param user1 the user document
     * @param e     an Exception thrown by the query
     */
    @Override
    public void done(final User user1, final ParseException e) {
        // The stored user is passed first and the fetched user second; swapping them would change
        // which object the holder treats as the request.
        holder.onUserLoaded(user, user1, e);
    }

}
