/*
 * Immutable message carrying the issue ID and reload position for a canceled download.
 */
package com.drabeza.powfolio.platform.messages;

public class DownloadCanceledEvent {

    public final String issueId;
    public final int reloadPosition;

    public DownloadCanceledEvent(String issueId, int reloadPosition) {
        this.issueId = issueId;
        this.reloadPosition = reloadPosition;
    }
}
