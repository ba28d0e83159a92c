package api.callback;

import java.util.List;

/**
 * Default implementation of HistoryListener. Clients can subclass this and
 * override the selected method(s).
 */
public class DefaultHistoryListener implements HistoryListener {
    @Override
    public void onHistory(String siteID, String deviceID, List<EventReportService.EventReport> reports) {
        // do nothing for now
    }
}
