/*
 * Checks the current user's list of allowed age ratings and the region checks of issues and titles
 * by setting fields on local objects and calling the rule methods directly.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The age-rating and region rules that every title query and the readers rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {

    @Test
    public void maxAgeRatingsGrowWithTheUsersRating() {
        User user = (User) ParseUser.getCurrentUser();
        user.setMaxAgeRating("T");
        // The list holds every rating up to the user's own, in order: T gives A and T, and MA
        // gives all five.
        assertEquals(Arrays.asList("A", "T"), User.getMaxAgeRatingsForCurrentUser());
        user.setMaxAgeRating("MA");
        assertEquals(Arrays.asList("A", "T", "T+", "PA", "MA"), User.getMaxAgeRatingsForCurrentUser());
        // An empty rating does not mean none: the list stops at PA.
        user.setMaxAgeRating("");
        assertEquals(Arrays.asList("A", "T", "T+", "PA"), User.getMaxAgeRatingsForCurrentUser());
    }

    @Test
    public void regionLocksBlockOnlyTheRegionsTheyName() {
        Issue issue = ParseObject.create(Issue.class);
        // With ALL_BUT_US_CA, a reader in the US may read and a reader in DE may not.
        issue.put(Issue.REGION_LOCKS, Collections.singletonList(region("ALL_BUT_US_CA")));
        ParseUser user = ParseUser.getCurrentUser();

        user.put(User.REGION, "US");
        assertTrue(issue.userRegionIsAllowedToReadIssue());
        user.put(User.REGION, "DE");
        assertFalse(issue.userRegionIsAllowedToReadIssue());

        // ALL blocks every region, the US included.
        issue.put(Issue.REGION_LOCKS, Collections.singletonList(region("ALL")));
        user.put(User.REGION, "US");
        assertFalse(issue.userRegionIsAllowedToReadIssue());

        Title title = ParseObject.create(Title.class);
        // A lock naming one region blocks only that region: RU is refused and UA is allowed.
        title.put(Title.REGION_LOCKS, Collections.singletonList(region("RU")));
        user.put(User.REGION, "RU");
        assertFalse(title.userRegionIsAllowedToReadTitle());
        user.put(User.REGION, "UA");
        assertTrue(title.userRegionIsAllowedToReadTitle());
    }

    /**
     * Builds an unsaved Region with only its region code set, which is all the checks above read.
     */
    private static Region region(String code) {
        Region region = ParseObject.create(Region.class);
        region.put("region", code);
        return region;
    }
}
