package com.garmetro.map.view.main;

import com.garmetro.map.thirdPart.Analytics;

/**
 * Funnel of the pages browsed in one feed session: each page reached for the first time sends the
 * event named by the format (e.g. "funnel_browse_local_content_p%d" gives "..._p3" for page 3),
 * pages skipped on the way included. Once the last funnel step is sent the report is done.
 */
public class PageReport {

    private static final int MAX_PAGE = 5;

    private final String eventFormat;
    private int reportedPage;

    public PageReport(String eventFormat) {
        this.eventFormat = eventFormat;
    }

    /**
     * Returns true when the funnel is complete, so the caller can drop this reporter.
     */
    public boolean reportPage(int page) {
        while (reportedPage < Math.min(page, MAX_PAGE)) {
            reportedPage++;
            Analytics.onEvent(String.format(eventFormat, reportedPage));
        }
        return reportedPage >= MAX_PAGE;
    }
}
