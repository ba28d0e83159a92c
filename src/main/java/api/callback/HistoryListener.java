package api.callback;

import java.util.List;

/**
 * Callback interface for the history of a single device.
 * Register a listener of this type with EventReportService.
 */
public interface HistoryListener extends Listener {
    /**
     * Receive the event report history for a single device.
     *
     * @param siteID    the site
     * @param deviceID  the device
     * @param reports   the reports.
     */
    public void onHistory(String siteID, String deviceID, List<EventReportService.EventReport> reports);
}
