/*
 * A profile record that adds a profile ID, version, site location ID and free-form extras string
 * after the GUID and name of BaseRecord. The array constructor reads these and then calls
 * parseFields. That step can split a maintenance block off extras: when extras holds 13
 * pipe-separated pieces, the first stays as extras and the other twelve become a Maintenance.
 * Every maintenance getter and setter first calls ensureMaintenance, so they always work on a
 * Maintenance, created with defaults if needed. The DeviceAction list is filled by putEntry and
 * ordered by getSortedEntries using the inner comparator.
 */
package app.api.site;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Profile extends BaseRecord {

    private String profileId = "?";
    private int profileVersion = 0;
    private String siteLocationId = "";
    private String extras = "";
    /**
     * Null until set by parseFields, setMaintenance or ensureMaintenance.
     */
    private Maintenance maintenance = null;
    private List<DeviceAction> entries = new ArrayList<>();
    /** The device's number in its site, kept when the device is replaced. */
    private int deviceNumber = 0;

    public Profile(String guid) {
        super(guid);
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     * Example: extras "A,,B" followed by twelve pipe-separated maintenance values splits into 13
     * pieces, leaving extras "A,,B" and building a Maintenance from the rest; the comma step then
     * makes it "A,B". String.split drops trailing empty pieces, so a block whose last values are
     * empty gives fewer than 13 pieces and extras is left whole.
     */
    private void parseFields(){
        //fix extras string
        if (extras.contains("|")) {
            String[] extraElements = extras.split("\\|");
            if (extraElements.length == 13){
                extras = extraElements[0];
                // A Maintenance already present is kept, but extras is still cut down to its first
                // piece.
                if (maintenance == null) {
                    String[] mStrings = new String[extraElements.length-1];
                    for (int a = 0; a < mStrings.length; a++){
                        mStrings[a] = extraElements[a+1];
                    }
                    try {
                        // The Maintenance constructor can throw SiteFormatException or
                        // NumberFormatException. Both are caught here, leaving maintenance null so
                        // that ensureMaintenance later supplies defaults.
                        maintenance = new Maintenance(mStrings);
                    }catch (Exception e){
                        // Malformed maintenance fields are skipped.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Empty comma pieces are removed. For example, ",a,,b," splits to ["", "a", "", "b"] and
        // is rebuilt as "a,b".
        if (extras.contains(",")) {
            String[] extraElements = extras.split(",");
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < extraElements.length; i++) {
                if (!extraElements[i].isEmpty()) {
                    strings.add(extraElements[i]);
                }
            }
            String goodExtras = "";
            for (int i = 0; i < strings.size(); i++) {
                if (i > 0) {
                    goodExtras += ",";
                }
                goodExtras += strings.get(i);
            }
            extras = goodExtras;
        }
    }

    public void putEntry(int position, DeviceAction deviceAction) {

        // An in-range position replaces that entry. Any position past the end appends instead, so
        // with 2 entries, position 5 lands at index 2.
        if (entries.size() - 1 >= position) {
            entries.set(position, deviceAction);
        } else {
            entries.add(deviceAction);
        }
    }

    public void setAutoCloseDoorIdle(boolean value) {
        ensureMaintenance();
        maintenance.setAutoCloseDoorIdle(value);
    }

    public void onScheduleChanged(boolean isPreset, int scheduleResId) {

    }

    public void validateNumbers(String[] extraPieces) {

        if (extraPieces.length > 0) {
            // A nonnumeric first piece throws; a bad third piece is ignored.
            Integer.parseInt(extraPieces[0]);
            try {
                // With fewer than three pieces this throws ArrayIndexOutOfBoundsException, which
                // the catch also absorbs.
                Integer.parseInt(extraPieces[2]);
            } catch (Exception e) {
            }
        }

    }

    public void setCloseDoorIdleTime(String idleTime) {
        ensureMaintenance();
        maintenance.setCloseDoorIdleTime(idleTime);
    }

    public void onReset() {

    }

    /**
     * Replaces only the text before the first "|" and keeps the rest; for example "old|x" with
     * "new" becomes "new|x".
     */
    public void setPrimaryData(String string) {
        if (extras.contains("|")) {
            int position = extras.indexOf("|");
            extras = string + extras.substring(position);
        } else {
            extras = string;
        }
    }

    public void setMaintenance(Maintenance maintenance) {
        this.maintenance = maintenance;
    }

    public void setDoesNeedMaintenance(boolean value) {
        ensureMaintenance();
        maintenance.setDoesNeedMaintenance(value);
    }

    public void setGeofenceLocationLat(String value) {
        ensureMaintenance();
        maintenance.setGeofenceLocationLat(value);
    }

    public void setGeofenceLocationLon(String value) {
        ensureMaintenance();
        maintenance.setGeofenceLocationLon(value);
    }

    public void setGeofenceSize(int value) {
        ensureMaintenance();
        maintenance.setGeofenceSize(value);
    }

    public void setInstallerName(String value) {
        ensureMaintenance();
        maintenance.setInstallerName(value);
    }

    public void setInstallerPhoneNumber(String value) {
        ensureMaintenance();
        maintenance.setInstallerPhoneNumber(value);
    }

    public void setInstallerWebPage(String value) {
        ensureMaintenance();
        maintenance.setInstallerWebPage(value);
    }

    public void setModelNumber(String value) {
        ensureMaintenance();
        maintenance.setModelNumber(value);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileVersion(int profileVersion) {
        this.profileVersion = profileVersion;
    }

    public void setSiteLocationId(String siteLocationId) {
        this.siteLocationId = siteLocationId;
    }

    @Override
    protected int getFieldCount() {
        // Four fields after the base two: profile ID, version, site location ID and extras, six in
        // all.
        return super.getFieldCount() + 2 + 1 + 1;
    }

    @Override
    String[] toFields(String[] reuse) {
        String[] fields = super.toFields(resizeArray(reuse, getFieldCount()));
        int index = super.getFieldCount();

        // Slot order matches the array constructor: indexes 2 to 5.
        fields[index++] = profileId;
        fields[index++] = Integer.toString(profileVersion);
        fields[index++] = siteLocationId;
        fields[index++] = extras;

        return fields;
    }

    public void ensureMaintenance(){
        if (maintenance == null) {
            maintenance = new Maintenance();
        }
    }

    public boolean getAutoCloseDoorIdle() {
        ensureMaintenance();
        return maintenance.getAutoCloseDoorIdle();
    }

    public List<DeviceAction> getSortedEntries() {
        // Sorts the list in place, so the returned list is the same object and its new order
        // persists for later putEntry positions.
        Collections.sort(entries, new ProfileTimeComparator());
        return entries;
    }

    public String getCloseDoorIdleTime() {
        ensureMaintenance();
        return maintenance.getCloseDoorIdleTime();
    }

    public String getPrimaryData() {
        // Splits only on the pair ",|": "a,b,|c" gives "a,b", while "a|c" is returned whole.
        if (extras.contains(",|")) {
            String[] fields = extras.split(",\\|");
            return fields[0];
        } else {
            return extras;
        }
    }

    public Maintenance getMaintenance() {
        ensureMaintenance();
        return maintenance;
    }

    public boolean getDoesNeedMaintenance() {
        ensureMaintenance();
        return maintenance.getDoesNeedMaintenance();
    }

    public String getGeofenceLocationLat() {
        ensureMaintenance();
        return maintenance.getGeofenceLocationLat();
    }

    public String getGeofenceLocationLon() {
        ensureMaintenance();
        return maintenance.getGeofenceLocationLon();
    }

    public int getGeofenceSize() {
        ensureMaintenance();
        return maintenance.getGeofenceSize();
    }

    public String getInstallerName() {
        ensureMaintenance();
        return maintenance.getInstallerName();
    }

    public String getInstallerPhoneNumber() {
        ensureMaintenance();
        return maintenance.getInstallerPhoneNumber();
    }

    public String getInstallerWebPage() {
        ensureMaintenance();
        return maintenance.getInstallerWebPage();
    }

    public boolean getMaintenanceNotificationEnabled() {
        ensureMaintenance();
        return maintenance.getMaintenanceNotificationEnabled();
    }

    @Override
    public String toString() {
        return super.toString() + "/" + profileId + "v" + profileVersion + " @" + siteLocationId + " (" + extras + ")";
    }

    public String getModelNumber() {
        ensureMaintenance();
        return maintenance.getModelNumber();
    }

    public String getProfileId() {
        return profileId;
    }
    public int getProfileVersion() {
        return profileVersion;
    }

    /**
     * Builds "flag,HDev-position,seconds". For example, with auto-close on, an idle time of "30
     * seconds" and position 2, it gives "1,HDev-2,30". An idle time of "never" in any case, or an
     * empty one, gives 0. A first word that is not an integer throws NumberFormatException.
     */
    public String toHdevString(int position) {
        StringBuilder sb = new StringBuilder();

        if (getMaintenance() != null) {
            Maintenance maintenance = getMaintenance();
            sb.append(maintenance.getAutoCloseDoorIdle() ? 1 : 0);
            sb.append(",");
            sb.append("HDev-");
            sb.append(position);
            sb.append(",");
            String time = maintenance.getCloseDoorIdleTime();
            if (time.toLowerCase().equalsIgnoreCase("never")) {
                sb.append(0);
            } else {
                // Only the text before the first space is read as the number of seconds.
                String[] pieces = time.split(" ");
                String seconds = pieces[0];
                int secondsInt = Integer.parseInt(
                        seconds.length() == 0 ?
                                "0" :
                                seconds);
                sb.append(secondsInt);
            }
        }

        return sb.toString();
    }

    public String getSiteLocationId() {
        return siteLocationId;
    }

    /**
     * Indexes 0 and 1 go to the base class, then 2 is the profile ID, 3 the version and 4 the site
     * location ID, each required. A version that is not an integer becomes a SiteFormatException.
     */
    Profile(String[] fields) throws SiteFormatException {
        super(fields);
        int i = super.getFieldCount();
        if (fields.length < i + 1) {
            throw new SiteFormatException("Missing profile ID");
        }
        profileId = fields[i++];
        if (fields.length < i + 1) {
            throw new SiteFormatException("Missing profile version");
        }
        try {
            profileVersion = Integer.parseInt(fields[i++]);
        } catch (NumberFormatException e) {
            throw new SiteFormatException("Invalid profile version");
        }
        if (fields.length < i + 1) {
            throw new SiteFormatException("Missing site location ID");
        }
        siteLocationId = fields[i++];
        // This field is optional.
        if (fields.length >= i + 1) {
            // Only index 5 is read as extras; any later entries are ignored.
            extras = fields[i];
        }

        parseFields();
    }

    /**
     * Disabled actions sort before enabled ones, and two disabled actions compare equal; because
     * Collections.sort is stable, they keep their relative order. Enabled actions are ordered by
     * hour and then minute of their timestamp, formatted in the default time zone, so the date is
     * ignored. For example, 07:05 on a later day sorts before 23:10 on an earlier day.
     */
    class ProfileTimeComparator implements Comparator<DeviceAction> {

        @Override
        public int compare(DeviceAction lhs, DeviceAction rhs) {

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String leftString = sdf.format(lhs.getTimestamp());
            String rightString = sdf.format(rhs.getTimestamp());
            Integer leftFirstInt = Integer.parseInt(leftString.split(":")[0]);
            Integer leftSecondInt = Integer.parseInt(leftString.split(":")[1]);
            Integer rightFirstInt = Integer.parseInt(rightString.split(":")[0]);
            Integer rightSecondInt = Integer.parseInt(rightString.split(":")[1]);

            if (lhs.isEnabled() && !rhs.isEnabled()) {
                return 1;
            } else if (!lhs.isEnabled() && rhs.isEnabled()) {
                return -1;
            } else if (!lhs.isEnabled() && !rhs.isEnabled()) {
                return 0;
            }

            if (leftFirstInt > rightFirstInt) {
                return 1;
            } else if (leftFirstInt < rightFirstInt) {
                return -1;
            } else if (leftSecondInt > rightSecondInt) {
                return 1;
            } else if (leftSecondInt < rightSecondInt) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
