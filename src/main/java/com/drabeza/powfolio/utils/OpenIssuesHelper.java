package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Title;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.List;

/**
 * Fast class to manage and show everything related to open issues
 */

public abstract class OpenIssuesHelper {
    /** USED PARSE FUNCTIONS **/
    public static final String FUNCTION_UPDATE_OPEN_ISSUE = "UpdateOpenIssue";

    /**
     * Update the local list of openIssues
     * @param openIssues
     * @param context
     */
    public static void updateLocalOpenIssues(List<OpenIssue> openIssues, Context context) {
        if(context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE).edit();
        // A null or empty list clears both page keys for every issue; a non-empty list only
        // overwrites entries, so issues absent from it keep their old values.
        if (openIssues == null || 0 == openIssues.size()) {
            editor.clear().apply();
            return;
        }

        for(OpenIssue issue : openIssues) {
            // Keys are the object ID plus a suffix, e.g. "abc" gives "abcpageNumber" and
            // "abchighestPageNumber" in one file.
            editor.putInt(issue.getIssue().getObjectId() + "pageNumber", issue.getPageNumber());
            editor.putInt(issue.getIssue().getObjectId() + "highestPageNumber", issue.getHighestPageNumber());
        }
        editor.apply();
    }

    /**
     * Update the local highest page numbers of the read issues
     * @param readIssues
     * @param context
     */
    public static void updateLocalReadIssues(List<OpenIssue> readIssues, Context context) {
        if(context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE).edit();
        // A null list throws here, unlike updateLocalOpenIssues.
        for(OpenIssue issue : readIssues) {
            editor.putInt(issue.getIssue().getObjectId() + "highestPageNumber", issue.getHighestPageNumber());
        }
        editor.apply();
    }

    /**
     * Update the local list of openIssues for a single issue
     * @param issue
     * @param pageNumber
     * @param context
     */
    public static void updateLocalCacheForIssue(Issue issue, int pageNumber, Context context) {
        if(context == null || issue == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getInt(issue.getObjectId() + "pageNumber", -1) != pageNumber) {
            // Reaching the last page stores -90 instead of the page number; with 10 pages, page 9
            // is stored as -90 and page 8 as 8. The count is the reader's, with the cover that
            // getPages() puts first; a preview that cuts getPages() short still counts every page.
            editor.putInt(issue.getObjectId() + "pageNumber", (pageNumber + 1 < Math.max(issue.getPagesRawList().size(), issue.getPages().size())) ? pageNumber : OpenIssue.OpenIssuePageNumber.CLOSED);
        }

        // The highest page only grows; a lower page number never replaces it.
        if (pageNumber > prefs.getInt(issue.getObjectId() + "highestPageNumber", -1)) {
            editor.putInt(issue.getObjectId() + "highestPageNumber", pageNumber);
        }
        editor.apply();
    }

    /**
     * Returns the page number for an open issue
     * @param issueId
     * @param context
     * @return
     */
    public static int getOpenIssuePageNumber(String issueId, Context context) {
        if(context == null) {
            return -1;
        }

        // -1 means no stored position, and it is also returned when context is null.
        return context.getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE).getInt(issueId + "pageNumber", -1);
    }

    /**
     * Returns the highest page number for an open issue
     * @param issueId
     * @param context
     * @return
     */
    public static int getOpenIssueHighestPageNumber(String issueId, Context context) {
        if(context == null) {
            return 0;
        }
        // The default here is 0, not -1 as for the page number.
        return context.getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE).getInt(issueId + "highestPageNumber", 0);
    }

    /**
     * Updates the open issue on the server through the cloud function
     * @param issue
     * @param title
     * @param pageNumber
     * @param highestPageNumber
     * @param callback
     */
    public static void updateOpenIssue(Issue issue, Title title, int pageNumber
        , int highestPageNumber, FunctionCallback<OpenIssue> callback) {
        if(issue == null || title == null){
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("titleId", title.getObjectId());
        params.put("issueId", issue.getObjectId());
        params.put("pageNumber", pageNumber);
        params.put("highestPageNumber", highestPageNumber);

        // Without a callback the call is fire-and-forget and errors are not reported.
        if (null != callback) {
            ParseCloud.callFunctionInBackground(FUNCTION_UPDATE_OPEN_ISSUE, params, callback);
        }
        else {
            ParseCloud.callFunctionInBackground(FUNCTION_UPDATE_OPEN_ISSUE, params);
        }
    }
}
