/*
 * Exercises IssueReaderHelper.openIssue for an anonymous US user with no subscription. A free
 * issue opens a reader, a premium issue and a region-locked issue each show a dialog and start
 * nothing, and a preview issue opens with its preview pages. With the looper in PAUSED mode,
 * posted work runs only while Backend.idleUntil waits, so every result is read after such a wait.
 * The helper stores the opened issue on the shared Engine, which is cleared after each test.
 */
package com.drabeza.powfolio.utils;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gates of opening an issue, for an anonymous user in the US without a subscription. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IssueReaderHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void clearEngine() {
        // openIssue leaves the issue, and possibly its title, on the Engine singleton; clearing
        // both keeps later tests independent.
        Engine.getInstance().currentIssue = null;
        Engine.getInstance().currentTitle = null;
    }

    @Test
    public void premiumAndRegionLockedIssuesStayClosedAndAPreviewOpensItsPreviewPages() throws Exception {
        // A reader opens the issues that follow, as when issue 1 is read to its end.
        IssueReaderHelper.openIssue(load("issComic01"), mApp);
        // A one-slot array lets the polling lambda keep the intent it finds.
        Intent[] first = new Intent[1];
        Backend.idleUntil(() -> null != (first[0] = shadowOf(mApp).getNextStartedActivity()), 20);
        // The later calls pass this reader as the context, so their starts are recorded on the
        // reader's shadow.
        ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class, first[0]).setup().get();

        IssueReaderHelper.openIssue(load("issComic02"), reader);
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog(), 10);
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) premium.findViewById(android.R.id.message)).getText().toString().contains("Premium"));
        // Dismissed so the next dialog can be told apart from this one.
        premium.dismiss();
        assertNull(shadowOf(reader).getNextStartedActivity());

        // The region check reads the issue's locks, so they come with the issue (as My World loads them).
        IssueReaderHelper.openIssue(ParseQuery.getQuery(Issue.class).include("title").include("regionLocks").get("issLocked1"), reader);
        // Waits until the latest dialog differs from the premium one, which shows that the region
        // check has answered.
        Backend.idleUntil(() -> premium != ShadowDialog.getLatestDialog(), 10);
        assertEquals("We're sorry.  This content is restricted in your area.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(reader).getNextStartedActivity());

        // A preview issue opens, and afterwards its page list holds two pages.
        Issue preview = load("issComic03");
        IssueReaderHelper.openIssue(preview, reader);
        Intent[] started = new Intent[1];
        Backend.idleUntil(() -> null != (started[0] = shadowOf(reader).getNextStartedActivity()), 20);
        assertEquals(ReadIssueActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(2, preview.getPages().size());
        assertNotNull(Engine.getInstance().currentIssue);
    }

    private static Issue load(String issueId) throws Exception {
        // Loads the title and the title's publisher along with the issue, since the gates read
        // them.
        return ParseQuery.getQuery(Issue.class).include("title").include("title.publisher").get(issueId);
    }
}
