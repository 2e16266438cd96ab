package com.drabeza.powfolio.models.parse;

import com.parse.ParseObject;

/**
 * Defines the fields that track page views, in total and over time.
 */
public class ViewsBase extends ParseObject {
    // Page view totals
    public final static String TOTAL_PAGE_VIEWS = "totalPageViews";
    /**
     * Kept as a separate counter from the total; this class does not tie the two together.
     */
    public final static String EFFECTIVE_PAGE_VIEWS = "effectivePageViews";

    // Page views by time period
    public final static String TODAY_PAGE_VIEWS = "todayPageViews";
    /**
     * Period counters are plain fields; nothing here resets them when the day or month changes.
     */
    public final static String MONTH_PAGE_VIEWS = "monthPageViews";

    /**
     * Parse needs a public no-argument constructor to create subclass instances.
     */
    public ViewsBase() {}

    // Page view totals
    public int getTotalPageViews() {
        // A missing field reads as 0, so an unsaved object reports zero views.
        return getInt(TOTAL_PAGE_VIEWS);
    }

    public void setTotalPageViews(int totalPageViews) { put(TOTAL_PAGE_VIEWS, totalPageViews);}

    public int getEffectivePageViews() {
        return getInt(EFFECTIVE_PAGE_VIEWS);
    }

    public void setEffectivePageViews(int effectivePageViews) { put(EFFECTIVE_PAGE_VIEWS, effectivePageViews);}

    // Page views for today
    public int getTodayPageViews() {
        return getInt(TODAY_PAGE_VIEWS);
    }

    public void setTodayPageViews(int todayPageViews) { put(TODAY_PAGE_VIEWS, todayPageViews);}

    // Page views for this month
    public int getMonthPageViews() {
        return getInt(MONTH_PAGE_VIEWS);
    }

    public void setMonthPageViews(int monthPageViews) { put(MONTH_PAGE_VIEWS, monthPageViews);}
}
