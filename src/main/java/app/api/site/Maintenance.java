/*
 * Holds maintenance and geofence settings, read from a twelve-entry positional string array and
 * written back in the same order by toFields. Flags travel as "1" or "0". The array constructor
 * requires each entry in turn and throws SiteFormatException naming the first one missing. The
 * no-argument constructor supplies defaults, and Profile creates one through it whenever none was
 * parsed.
 */
package app.api.site;

public class Maintenance {
    /**
     * These flags are boxed; setters accept null, but toFields unboxes them, so they must be
     * non-null by the time the object is serialized.
     */
    public Boolean maintenanceNotificationEnabled;
    public Boolean doesNeedMaintenance;
    public String geofenceLocationLon;
    public String geofenceLocationLat;
    public int    geofenceSize;

    public Boolean autoCloseDoorIdle;
    public String  closeDoorIdleTime;
    public String  installerName;
    public String  modelNumber;
    public String  installerWebPage;
    public String  installerPhoneNumber;
    public long    maintenanceDate;


    public Maintenance(String[] fields) throws SiteFormatException {
        // index walks the array, and each read is preceded by a length check. An array of 5
        // entries, for example, fills the first five fields and then fails with "Missing
        // AutoCloseDoorIdle".
        int index = 0;

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing maintenanceNotificationEnabled");
        // Only the exact text "1" gives true; "true", "0" or an empty string give false.
        maintenanceNotificationEnabled = (fields[index++].equals("1")) ? true : false;

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing doesNeedMaintenance");
        doesNeedMaintenance = (fields[index++].equals("1") ? true : false);

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing geofenceLocationLon");
        geofenceLocationLon = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing geofenceLocationLat");
        geofenceLocationLat = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing geofenceSize");
        // An empty size becomes 0. Non-empty text that is not an integer makes parseInt throw
        // NumberFormatException, which is not a SiteFormatException.
        if (fields[index].isEmpty()) {
            geofenceSize = 0;
            index++;
        } else {
            geofenceSize = Integer.parseInt(fields[index++]);
        }

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing AutoCloseDoorIdle");
        autoCloseDoorIdle = (fields[index++].equals("1")) ? true : false;

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing CloseDoorIdleTime");
        closeDoorIdleTime = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing installerName");
        installerName = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing modelNumber");
        modelNumber = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing installerWebPage");
        installerWebPage = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing installerPhoneNumber");
        installerPhoneNumber = fields[index++];

        if (fields.length < index + 1)
            throw new SiteFormatException("Missing maintenanceDate");
        // A date that fails to parse is printed and leaves maintenanceDate at 0, which the next
        // step replaces.
        try {
            maintenanceDate = Long.parseLong(fields[index++]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A zero date, whether read as "0" or left by a failed parse, becomes
        // RecordFormat.startOfDayMillis(), as in the no-argument constructor.
        if (maintenanceDate == 0) {
            maintenanceDate = RecordFormat.startOfDayMillis();
        }
    }

    public Boolean getMaintenanceNotificationEnabled() {
        return maintenanceNotificationEnabled;
    }

    public String getCloseDoorIdleTime() {
        return closeDoorIdleTime;
    }

    public Boolean getDoesNeedMaintenance() {
        return doesNeedMaintenance;
    }

    public String getGeofenceLocationLat() {
        return geofenceLocationLat;
    }

    public String getGeofenceLocationLon() {
        return geofenceLocationLon;
    }

    public int getGeofenceSize() {
        return geofenceSize;
    }

    public String getInstallerName() {
        return installerName;
    }

    public String getInstallerPhoneNumber() {
        return installerPhoneNumber;
    }

    public String getInstallerWebPage() {
        return installerWebPage;
    }

    public Boolean getAutoCloseDoorIdle() {
        return autoCloseDoorIdle;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setAutoCloseDoorIdle(Boolean autoCloseDoorIdle) {
        this.autoCloseDoorIdle = autoCloseDoorIdle;
    }

    public void setCloseDoorIdleTime(String closeDoorIdleTime) {
        this.closeDoorIdleTime = closeDoorIdleTime;
    }

    public void setDoesNeedMaintenance(Boolean doesNeedMaintenance) {
        this.doesNeedMaintenance = doesNeedMaintenance;
    }

    public void setGeofenceLocationLat(String geofenceLocationLat) {
        this.geofenceLocationLat = geofenceLocationLat;
    }

    public void setGeofenceLocationLon(String geofenceLocationLon) {
        this.geofenceLocationLon = geofenceLocationLon;
    }

    public void setGeofenceSize(int geofenceSize) {
        this.geofenceSize = geofenceSize;
    }

    public void setInstallerName(String installerName) {
        this.installerName = installerName;
    }

    public void setInstallerPhoneNumber(String installerPhoneNumber) {
        this.installerPhoneNumber = installerPhoneNumber;
    }

    public void setInstallerWebPage(String installerWebPage) {
        this.installerWebPage = installerWebPage;
    }

    public void setMaintenanceDate(long maintenanceDate) {
        this.maintenanceDate = maintenanceDate;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    String[] toFields()
    {
        // The order matches the constructor's read order and gives exactly twelve entries, the
        // count Profile.parseFields hands over after the extras head. Numbers become text by
        // concatenation, e.g. a size of 0 becomes "0".
        return new String[] {
                (maintenanceNotificationEnabled ? "1" : "0"),
                (doesNeedMaintenance ? "1" : "0"),
                geofenceLocationLon,
                geofenceLocationLat,
                geofenceSize+"",
                ((autoCloseDoorIdle) ? "1" : "0"),
                closeDoorIdleTime,
                installerName,
                modelNumber,
                installerWebPage,
                installerPhoneNumber,
                maintenanceDate+""
        };
    }

    /**
     * Defaults: false flags, empty strings, zero size, and the date from
     * RecordFormat.startOfDayMillis().
     */
    public Maintenance () {
        maintenanceNotificationEnabled = false;
        doesNeedMaintenance = false;
        geofenceLocationLon = "";
        geofenceLocationLat = "";
        geofenceSize = 0;

        autoCloseDoorIdle = false;
        closeDoorIdleTime = "";
        installerName = "";
        modelNumber = "";
        installerWebPage = "";
        installerPhoneNumber = "";
        maintenanceDate = RecordFormat.startOfDayMillis();
    }
}
