/*
 * Returns true, meaning the download should not start, when the issue or context is null, the
 * issue has no pages, or the current user's or issue's object id is empty.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.ParseUser;

abstract public class DownloadIssueHelper {
    public static boolean downloadPreconditionsInvalidated(Issue addingIssue, Context context) {
        return addingIssue == null || context == null ||
                addingIssue.getPagesUsingFetch() == null ||
                addingIssue.getPages().size() == 0 ||
                StringUtil.isNullOrEmpty(ParseUser.getCurrentUser().getObjectId()) ||
                StringUtil.isNullOrEmpty(addingIssue.getObjectId());
    }
}
