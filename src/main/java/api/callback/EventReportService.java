package api.callback;

import app.api.site.EntityId;
import app.api.site.RecordFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Specialized receiver for event report messages.
 */
public final class EventReportService extends MessageHandler2 {
    /**
     * Specialized event report.
     * Access the public final fields to get the data.
     * Use toString() to return a nicely formatted log line.
     */
    public static class EventReport {
        public final String deviceId; // supplied separately
        public final long eventNumber;
        public final Date time;
        public final boolean utc;
        public final String kind;
        public final String group;
        public final String detail;
        public final String status;
        public final String source;
        public final String info;

        /**
         * Format the report as a log-friendly one-liner.
         *
         * @return the formatted report
         */
        @Override
		public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("Event: ");
            out.append("#");
            out.append(eventNumber);
            out.append(' ');
            out.append(RecordFormat.formatIso(time));
            if (!utc) {
                out.append("(devtime)");
            }
            out.append(' ');
            out.append(kind);
            out.append(' ');
            out.append(group);
            if (detail.length() > 0) {
                out.append('/');
                out.append(detail);
            }
            out.append(' ');
            out.append(status);
            out.append(' ');
            out.append(source);
            out.append(' ');
            out.append(info);
            return out.toString();
        }

        private EventReport(String callerID, String deviceGUID, String recordLine) throws Exception {
            deviceId = deviceGUID;
            String[] parts = RecordFormat.splitFields(recordLine, 7);
            if (parts.length != 7) {
                throw new Exception("Too few values in event report line");
            }
            eventNumber = Long.parseLong(parts[0]);
            time = RecordFormat.parseIso(parts[1]);
            utc = parts[1].endsWith("Z");
            kind = parts[2];
            int i = parts[3].indexOf('/');
            if (i < 0) {
                group = parts[3];
                detail = "";
            } else {
                group = parts[3].substring(0, i);
                detail = parts[3].substring(i + 1);
            }
            status = parts[4];
            source = parts[5];
            info = parts[6];
        }
    }

    EventReportService() {
        super("ERP");
    }

    @Override
    boolean allowsSend() {
        return true;
    }

    @Override
    boolean allowsReceive() {
        return true;
    }

    /**
     * Each non-blank body line of a HISTORY message is one event report.
     *
     * @param message the ERP message to process
     * @param source  unused
     */
    private void handleHistory(Message2 message, ChannelClient source) {
        String siteID = message.getHeader("SendingSiteID");
        EntityId id = EntityId.tryParse(message.getHeader("SendingDeviceID"), EntityId.EntityType.HomeDevice);
        String deviceID = id.getGuid();
        List<EventReport> eventReports = new ArrayList<>();
        String[] lines = message.getBodyLines();
        for (String line : lines) {
            line = line.trim();
            try {
                if (line.length() > 0) {
                    eventReports.add(new EventReport(siteID, deviceID, line));
                }
            } catch (Exception ex) {
                Log2.log("Bad event report: '" + line + "' " + ex);
            }
        }
        for (Listener listener : getListeners()) {
            if (listener instanceof HistoryListener) {
                ((HistoryListener) listener).onHistory(siteID, deviceID, eventReports);
            }
        }
    }

    @Override
    protected void handleMessage(Message2 message, ChannelClient callback) {
        if (message.getArguments().equals("HISTORY")) {
            handleHistory(message, callback);
        }
    }

    /**
     * Register a listener to execute callbacks.
     *
     * @param listener the listener to add
     */
    public void addHistoryListener(HistoryListener listener) {
        addListener(listener);
    }

    /**
     * Stop further callbacks to the listener.
     *
     * @param listener the listener to remove
     */
    public void removeHistoryListener(HistoryListener listener) {
        removeListener(listener);
    }

    /**
     * Request the recent event report history for the given device.
     *
     * @param siteID    the site
     * @param deviceID  the device
     * @param historyCount the number of recent reports to request.
     */
    public void requestHistory(String siteID, String deviceID, int historyCount) {

		RecordFormat.requireNotBlank(siteID, "siteID");
		RecordFormat.requireNotBlank(deviceID, "deviceID");
		Message2 udm = new Message2("ERP", "1.0", "REQUEST_HISTORY");
		udm.getHeaders().put("SendingSiteID", siteID);
		udm.getHeaders().put("Targets", deviceID);
		udm.getHeaders().put("MostRecent", "" + historyCount);
		ChannelRegistry.getCmpProtocol().enqueueToBackend(udm);
	}
}
