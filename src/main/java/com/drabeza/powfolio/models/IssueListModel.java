/*
 * Holds one row of an issue list: an optional Issue plus a type code, a volume number and an issue
 * count, each set through its own plain setter. No field depends on another, so a row can carry
 * only a volume number and count with no Issue attached.
 */
package com.drabeza.powfolio.models;

import com.drabeza.powfolio.models.parse.Issue;

public class IssueListModel {

    /**
     * Type value that can be passed to the int constructor or to setType; nothing in this class
     * checks mType against it.
     */
    public static final int ISSUE_CONTENT       = 2;

    private Issue mIssue;
    private int mType;
    private int mVolumeNumber;
    private int mNoIssues;

    public IssueListModel(int type) {
        mType = type;
    }

    /**
     * Leaves mType at 0 and mIssue null until the setters are called.
     */
    public IssueListModel() {
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue mIssue) {
        this.mIssue = mIssue;
    }

    public int getNoIssues() {
        return mNoIssues;
    }

    public void setNoIssues(int noIssues) {
        mNoIssues = noIssues;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public void setVolumeNumber(int volumeNumber) {
        mVolumeNumber = volumeNumber;

    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
