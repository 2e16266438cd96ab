/*
 * Immutable message reporting a download's progress out of its total, tagged with the issue ID and
 * reload position it belongs to.
 */
package com.drabeza.powfolio.platform.messages;

public class DownloadProgressEvent {

    public final int progress;
    public final int total;
    public final String issueId;
    public final int reloadPosition;

    public DownloadProgressEvent(int progress, int total, String issueId, int reloadPosition) {
        this.progress = progress;
        this.total = total;
        this.issueId = issueId;
        this.reloadPosition = reloadPosition;
    }
}
