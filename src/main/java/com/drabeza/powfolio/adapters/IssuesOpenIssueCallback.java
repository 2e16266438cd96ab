package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.lang.ref.WeakReference;

/**
 * Cloud function callback passed from IssuesRecyclerViewAdapter.libraryClickEvent()
 * <p>
 * done() hands the reference, issue and returned OpenIssue to
 * IssuesRecyclerViewAdapter.onLibraryOpenIssueFound()
 */
final class IssuesOpenIssueCallback implements FunctionCallback<OpenIssue> {

    /**
     * the weak reference passed on to the result handler
     */
    private final WeakReference issueReference;

    /**
     * the issue to be referenced
     */
    private final Issue issue;

    /**
     * Constructor
     *
     * @param issueReference the weak reference passed on to the result handler
     * @param issue          the issue to be referenced
     */
    IssuesOpenIssueCallback(final WeakReference issueReference,
                            final Issue issue) {
        // Only a weak reference is kept, so this callback by itself does not keep its referent
        // alive; the handler may find it already cleared.
        this.issueReference = issueReference;
        this.issue = issue;
    }

    /**
     * Invoked when the cloud function returns
     *
     * @param openIssue the OpenIssue returned by the cloud function
     * @param e done returning ParseException entered into done if any
     */
    @Override
    public void done(final OpenIssue openIssue, final ParseException e) {
        // The handler is static and receives no adapter instance; everything it needs comes from
        // the reference and the issue.
        IssuesRecyclerViewAdapter.onLibraryOpenIssueFound(issueReference, issue, openIssue, e);
    }

}
