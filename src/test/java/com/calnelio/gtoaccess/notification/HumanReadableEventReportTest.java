/*
 * Turns ERP history lines into HumanReadableEventReport texts. history registers a temporary
 * listener on the ERP protocol, delivers one HISTORY message through Inbound, and returns the
 * reports the parser produced. text builds a site config with one user and one device and asks for
 * the report's human-readable form. The first test covers ACP state changes, where a user from the
 * config is named as the initiator and sources such as button or remote are not. The second test
 * checks that a report of another protocol falls back to its raw attributes and event code.
 */
package com.calnelio.gtoaccess.notification;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import api.callback.ChannelRegistry;
import api.callback.EventReportService.EventReport;
import api.callback.HistoryListener;
import api.callback.Inbound;
import app.api.site.Site2;
import com.calnelio.gtoaccess.model.Site;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The texts of the device screen's activity rows, from the devices' ERP history lines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HumanReadableEventReportTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String ALICE = "5704922E-6989-4681-88EF-33BBB91A1B99";
    // no device of the seed: the app's event handler left from a test before takes these reports
    // too, and would count a seeded door's later events as already handled
    static final String DOORS = "0B5E7D21-4C8A-4F3E-9A61-D2E8B7C4A915";

    /** The reports of history lines of the device "Doors" as the ERP handler reads them off the wire. */
    private static List<EventReport> history(String... lines) {
        List<EventReport> reports = new ArrayList<>();
        HistoryListener listener = (site, device, list) -> reports.addAll(list);
        ChannelRegistry.getErpProtocol().addHistoryListener(listener);
        // The header names the site and the device, and the blank line ends the headers; each line
        // after it becomes one report, so four lines give four reports.
        Inbound.deliver("ERP/1.0 HISTORY\r\nSendingSiteID: " + HOME + "\r\nSendingDeviceID: H/" + DOORS + "\r\n\r\n"
                + String.join("\r\n", lines));
        // Removing the listener keeps later deliveries from adding to this list.
        ChannelRegistry.getErpProtocol().removeHistoryListener(listener);
        return reports;
    }

    private static HumanReadableEventReport text(EventReport report) throws Exception {
        // The device line gives Doors two cells, GDO and Light, with the comma escaped so both
        // stay in the last field; the history lines below name those cells.
        Site2 config = Site2.parse("Site: " + HOME + ",Home,1\nSiteOwner: " + ALICE + "\nUser-0: " + ALICE
                + ",Alice Smith,true\nHDev-0: " + DOORS + ",Doors,C185BCF5-8276-4451-B0B4-A2613C82FC9E,1,,GDO\\,Light\n");
        return HumanReadableEventReport.getHumanReadableEventReport(RuntimeEnvironment.getApplication(),
                new Site(HOME, "Home", 1, config, 0, 0), report);
    }

    @Test
    public void stateChangesNameWhoMadeThemOtherEventsNoOne() throws Exception {
        // The lines are listed newest first, and the reports keep that order, so index 0 is the
        // close together with the vacation-mode event.
        List<EventReport> reports = history(
                "4,2024-01-01T10:03:00.000Z," + ALICE + ",ACP/1.0,E.CLOSE E.VMODE_ENABLED,GDO,Open_P:0, VcnMode_B:true",
                "3,2024-01-01T10:02:00.000Z," + ALICE + ",ACP/1.0,E.ON,Light,On_B:true, On_P:40",
                "2,2024-01-01T10:01:00.000Z,remote,ACP/1.0,E.OFF,Light,On_B:false, On_P:0",
                "1,2024-01-01T10:00:00.000Z,button,ACP/1.0,E.BLVL,GDO,BatLvl_I:1");
        assertEquals(4, reports.size());

        HumanReadableEventReport closed = text(reports.get(0));
        // Two event codes on one line are joined with a comma in the text.
        assertEquals("Closed, Vacation mode turned on", closed.whatHappened);
        assertEquals("by Alice Smith", closed.initiator);
        assertEquals("Doors' Door ", closed.devicePossessive);
        // An On_P of 40 reads as dimming to that level rather than as simply turning on.
        assertEquals("Dimmed to 40%", text(reports.get(1)).whatHappened);

        HumanReadableEventReport off = text(reports.get(2));
        assertEquals("Turned off", off.whatHappened);
        // "remote" and "button" match no user of the config, so the initiator is left empty and
        // only the cell name is given as the source.
        assertEquals("", off.initiator);
        assertEquals("Light", off.eventSource);

        HumanReadableEventReport battery = text(reports.get(3));
        assertEquals("Battery low", battery.whatHappened);
        assertEquals("", battery.initiator);
    }

    @Test
    public void aReportOfAnotherProtocolShowsItsRawFields() throws Exception {
        HumanReadableEventReport other = text(history(
                "5,2024-01-01T10:04:00.000Z," + ALICE + ",XYZ/2.0,S.UP,Hub,Uptime:7").get(0));
        // Outside ACP, the attributes appear as they stand with the event code in parentheses, and
        // the initiator is the bare user name without "by".
        assertEquals("Uptime:7 (S.UP)", other.whatHappened);
        assertEquals("Alice Smith", other.initiator);
        assertEquals("Hub", other.eventSource);
    }
}
