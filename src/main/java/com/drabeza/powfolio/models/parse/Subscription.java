/*
 * Reads a stored Subscription record: the subscribing user, when it was created, how long it stays
 * valid, when it was last processed and where it came from. Date getters return null for unset
 * fields, while the source is turned into an empty string when missing.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Subscription")
public class Subscription extends ParseObject {
    public static final String SUBSCRIPTION_CREATED_AT = "createdAt";
    public static final String SUBSCRIPTION_VALID_UNTIL = "validUntil";
    public static final String SUBSCRIPTION_USER = "user";
    public static final String SUBSCRIPTION_LAST_PROCESSED = "lastProcessed";
    public static final String SUBSCRIPTION_SOURCE = "source";

    public Date getSubscriptionCreatedAt() {
        return getDate(SUBSCRIPTION_CREATED_AT);
    }

    public Date getSubscriptionValidUntil() {
        return getDate(SUBSCRIPTION_VALID_UNTIL);
    }

    public Date getSubscriptionLastProcessed() {
        return getDate(SUBSCRIPTION_LAST_PROCESSED);
    }

    public ParseUser getSubscriptionUser() {
        return getParseUser(SUBSCRIPTION_USER);
    }

    /**
     * A missing or empty source yields an empty string, so callers can compare it with string
     * values without a null check.
     */
    public String getSubscriptionSource() {
        String source = getString(SUBSCRIPTION_SOURCE);

        if (StringUtil.isNullOrEmpty(source)) {
            return "";
        }
        return getString(SUBSCRIPTION_SOURCE);
    }
}
