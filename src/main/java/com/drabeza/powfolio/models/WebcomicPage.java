/*
 * Plain holder that pairs a Page with its Issue, a page number and a flag marking the final page.
 * Until the setters run, the fields default to null, false and 0.
 */
package com.drabeza.powfolio.models;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;

public class WebcomicPage {

    private Issue issue;

    private Page page;

    /**
     * Whether this is the final page; it stays false unless setFinal is called.
     */
    private boolean isFinal;

    private int pageNumber;

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
