/*
 * Returns the results of a Parse Issue query to PushNotificationsHandlingActivity.onIssueLoaded
 * along with a string captured when the callback was created.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PushNotificationsHandlingActivityIssueCallback implements FindCallback<Issue> {
    public final PushNotificationsHandlingActivity activity;
    /**
     * Set once in the constructor and passed back ahead of the results, so the handler gets the
     * string that belongs to this particular query.
     */
    public final String value;

    public PushNotificationsHandlingActivityIssueCallback(PushNotificationsHandlingActivity pushNotificationsHandlingActivity, String str) {
        this.activity = pushNotificationsHandlingActivity;
        this.value = str;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // The list and error are forwarded without checks.
        this.activity.onIssueLoaded(this.value, objects, e);
    }
}
