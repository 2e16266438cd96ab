/*
 * Covers the shared rules in PowFolioHelper, some run purely in memory and some against the Parse
 * server. These are the access rules by login and cached subscription, the mapping between age
 * ratings and seek-bar positions, and grouping and sorting issues by volume. It also covers liking
 * an issue, both server row and cache, and the password-reset flow. The server calls answer
 * through callbacks, so each call is wrapped in an Answer that Backend.idleUntil waits on. Each
 * test logs out afterwards so no user carries into the next.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shared rules of PowFolioHelper that reading, the title page, likes and accounts rest on. */
@RunWith(RobolectricTestRunner.class)
public class PowFolioHelperTest {
    private static final String EMAIL = "reader@example.com";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void premiumIssuesOpenOnlyWithAValidSubscription() throws Exception {
        // No access rule set, so the issue is free and opens for anyone.
        Issue free = ParseObject.create(Issue.class);
        Issue premium = ParseObject.create(Issue.class);
        premium.put(Issue.ACCESS_RULE, Issue.ACCESS_RULE_SUBSCRIBER);
        Issue members = ParseObject.create(Issue.class);
        members.put(Issue.ACCESS_RULE, Issue.ACCESS_RULE_LOGGED_IN);

        assertTrue(PowFolioHelper.canOpenIssueWithRule(free));
        assertFalse(PowFolioHelper.canOpenIssueWithRule(premium));
        assertFalse(PowFolioHelper.canOpenIssueWithRule(members));

        // Logging in opens logged-in issues but not premium ones.
        ParseUser.logIn("reader", "reader-pass-1");
        assertFalse(PowFolioHelper.canOpenIssueWithRule(premium));
        assertTrue(PowFolioHelper.canOpenIssueWithRule(members));
        // A cached subscription date 60000 ms ahead of now is enough to open premium issues.
        mContext.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE)
                .edit().putLong("readersubscription_validUntilDate", System.currentTimeMillis() + 60000).commit();
        assertTrue(PowFolioHelper.canOpenIssueWithRule(premium));
    }

    @Test
    public void ageRatingsMapToTheSeekBarAndBack() {
        // List order is the progress: 0 maps to "A" and 4 to "MA", in both directions.
        List<String> ratings = Arrays.asList("A", "T", "T+", "PA", "MA");
        for (int progress = 0; progress < ratings.size(); progress++) {
            assertEquals(ratings.get(progress), PowFolioHelper.getStringRatingForProgress(progress));
            assertEquals(progress, PowFolioHelper.getProgressForRating(ratings.get(progress)));
        }
        // A missing rating maps to progress 3, which is "PA".
        assertEquals(3, PowFolioHelper.getProgressForRating(null));
    }

    @Test
    public void issuesAreGroupedByVolumeAndSortedBothWays() {
        List<Issue> issues = new ArrayList<>();
        // Pairs of volume and issue number, deliberately out of order.
        for (double[] volumeAndNumber : new double[][]{{2, 4}, {1, 2}, {2, 3}, {1, 1}}) {
            Issue issue = ParseObject.create(Issue.class);
            issue.put(Issue.VOLUME_NUMBER, volumeAndNumber[0]);
            issue.put(Issue.NUMBER, volumeAndNumber[1]);
            issues.add(issue);
        }
        // Only the third argument changes between these calls: true gives volumes ascending, false
        // gives them descending.
        assertEquals(Arrays.asList(1d, 2d), PowFolioHelper.getListVolumesForTitle(issues, true, true));
        assertEquals(Arrays.asList(2d, 1d), PowFolioHelper.getListVolumesForTitle(issues, false, true));
        // Ascending, volume 2 begins with issue 3; descending, it begins with issue 4.
        assertEquals(3d, PowFolioHelper.sortIssueList(issues, null, true, true, null, mContext)
                .get(2d).get(0).getIssue().getNumber(), 0);
        assertEquals(4d, PowFolioHelper.sortIssueList(issues, null, false, true, null, mContext)
                .get(2d).get(0).getIssue().getNumber(), 0);
        // With the fourth argument false, all four issues fall under the single key 0.
        assertEquals(4, PowFolioHelper.sortIssueList(issues, null, true, false, null, mContext).get(0d).size());
    }

    @Test
    public void aLikeIsStoredOnTheServerAndCached() throws Exception {
        ParseUser user = ParseUser.logIn("reader", "reader-pass-1");
        Issue issue = ParseObject.createWithoutData(Issue.class, "issWebtn02");
        String where = "{\"issue\":{\"__type\":\"Pointer\",\"className\":\"Issue\",\"objectId\":\"issWebtn02\"},"
                + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}";

        PowFolioHelper.setIsLikedIssue(issue, true, mContext);
        // Waits for the local cache to report the like; the server row is checked after that.
        Backend.idleUntil(() -> PowFolioHelper.getCacheIsLikedIssue(issue, mContext), 20);
        // The where clause matches rows by Parse pointers to both the issue and the user.
        assertEquals(1, Backend.find("IssueLike", where).length());

        PowFolioHelper.setIsLikedIssue(issue, false, mContext);
        Backend.idleUntil(() -> !PowFolioHelper.getCacheIsLikedIssue(issue, mContext), 20);
        assertEquals(0, Backend.find("IssueLike", where).length());
    }

    @Test
    public void aResetTokenWorksOnlyWhenRightAndOnlyOnce() throws Exception {
        String token = requestToken();
        // A wrong token is answered with an error, and the correct one with TRUE.
        assertNotNull(answer(callback -> PowFolioHelper.validatePasswordResetRequest(EMAIL, "wrong" + token, callback)).error);
        assertEquals(Boolean.TRUE, answer(callback -> PowFolioHelper.validatePasswordResetRequest(EMAIL, token, callback)).result);

        Answer reset = answer(callback -> PowFolioHelper.resetPassword(EMAIL, token, "reader-pass-2", callback));
        assertNull(reset.error);
        assertEquals("reader", ParseUser.logIn("reader", "reader-pass-2").getUsername());
        // The token is used up once the reset succeeds, so a second reset with it fails.
        assertNotNull(answer(callback -> PowFolioHelper.resetPassword(EMAIL, token, "reader-pass-3", callback)).error);

        // A new request gives a new token that works, and it restores the original password for
        // the other tests.
        String again = requestToken();
        assertNull(answer(callback -> PowFolioHelper.resetPassword(EMAIL, again, "reader-pass-1", callback)).error);
    }

    /** Asks for a reset mail and reads its token from the server's log, as a user reads the mail. */
    private String requestToken() throws Exception {
        assertNull(answer(callback -> PowFolioHelper.requestPasswordReset(EMAIL, callback)).error);
        // Reads the stub Parse server's log file, relative to the working directory the tests run
        // in.
        String log = new String(Files.readAllBytes(Paths.get("stubs/parse-server/.data/server.log")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("password reset token for " + Pattern.quote(EMAIL) + ": (\\S+)").matcher(log);
        String token = null;
        // Keeps the last match, so the newest token wins over any earlier ones still in the log.
        while (matcher.find()) {
            token = matcher.group(1);
        }
        return token;
    }

    /**
     * Collects a callback's result and error; done marks that the callback ran.
     */
    private static final class Answer {
        Boolean result;
        ParseException error;
        boolean done;
    }

    private interface Call {
        void run(FunctionCallback<Boolean> callback);
    }

    /**
     * Runs the call with a callback that fills an Answer, then waits, with a limit of 20, until
     * the callback has run.
     */
    private static Answer answer(Call call) {
        Answer answer = new Answer();
        call.run((result, e) -> {
            answer.result = result;
            answer.error = e;
            answer.done = true;
        });
        Backend.idleUntil(() -> answer.done, 20);
        return answer;
    }
}
