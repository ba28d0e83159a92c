/*
 * Represents a whole site record and converts it to and from text made of "key:value" lines. parse
 * reads the lines into an insertion-ordered map, and fromMap builds the site from it by key
 * prefix: users, devices with their options, actions and extra lines, mobile devices, locations,
 * invitations and images. fillMap and toText go the other way. Every serialization increments the
 * sequence number stored in the Site line. The getters return the internal lists themselves, so
 * callers change the site directly.
 */
package app.api.site;

import app.api.site.UserPermission.Visibility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Site2 extends BaseRecord {
  private final ArrayList<Photo> images = new ArrayList<>();
  private final ArrayList<BlacklistEntry> mobileDevices = new ArrayList<>();
  private final ArrayList<Profile> devices = new ArrayList<>();
  private final ArrayList<PendingInvitation> invitations = new ArrayList<>();
  /**
   * Stored as the last field of the Site line; see toFields.
   */
  private long sequence = 0;
  /**
   * The all-zero id means no particular owner, and fromMap then skips the membership check.
   */
  private String ownerId = "00000000-0000-0000-0000-000000000000";
  private final ArrayList<UserPermission> users = new ArrayList<>();
  private final ArrayList<ContactInfo> locations = new ArrayList<>();
  /**
   * Holds mobile devices whose blacklisted flag is set; they are written after mobileDevices under
   * the same MDev numbering.
   */
  private final ArrayList<BlacklistEntry> pendingMobileDevices = new ArrayList<>();

  public Site2(String name) {
    super(name);
  }

  /**
   * Needs a "Site" entry. Devices are added in map order, so a DevOpts index must name an HDev
   * already read. Each AAct or ACls line attaches to the most recently read HDev, whatever device
   * index its text carries, so the map must keep the order of the text.
   */
  public static Site2 fromMap(LinkedHashMap<String, String> values) throws SiteFormatException {
    Site2 site = new Site2(RecordFormat.splitFields(values.get("Site")));
    site.setOwnerId(values.get("SiteOwner"));
    for (String key : values.keySet()) {
      String[] fields = RecordFormat.splitFields(values.get(key));
      if (key.startsWith("User-")) {
        site.users.add(new UserPermission(fields));
      } else if (key.startsWith("HDev-")) {
        site.devices.add(new Profile(fields));
      } else if (key.startsWith("DevOpts-")) {
        String[] parts = key.split("-");
        site.devices.get(Integer.parseInt(parts[1])).setMaintenance(new Maintenance(fields));
      } else if (key.startsWith("MDev-")) {
        BlacklistEntry mobileDevice = new BlacklistEntry(fields);
        if (!mobileDevice.getBlacklisted())
          site.mobileDevices.add(mobileDevice);
        else
          site.pendingMobileDevices.add(mobileDevice);
      } else if (key.startsWith("Locn-")) {
        site.locations.add(new ContactInfo(fields));
      } else if (key.startsWith("Inv-")) {
        site.invitations.add(new PendingInvitation(fields));
      } else if (key.startsWith("Img-")) {
        site.images.add(new Photo(fields));
      }
      // Not chained to the else-ifs above, but no key can match both prefixes.
      if (key.startsWith("AAct-")) {
        String[] parts = key.split("-");
        // The number after "AAct-" becomes the entry key within the device.
        String id = parts[1];
        int n = Integer.parseInt(id);
        site.devices.get(site.devices.size() - 1).putEntry(n, new DeviceAction(fields));
      }
      if (key.startsWith("ACls-")) {
        site.devices.get(site.devices.size() - 1).validateNumbers(fields);
      }
    }
    final String allUserIds = "00000000-0000-0000-0000-000000000000";
    // An owner id that cannot be parsed also fails this test and goes on to the membership lookup.
    if (!EntityId.isSameEntity(site.ownerId, allUserIds, EntityId.EntityType.User)) {
      UserPermission owner = site.findUser(site.getOwnerId());
      if (owner == null)
        throw new SiteFormatException("Site (" + site + ") has non-member owner (" + site.getOwnerId() + ")");
      // The owner always ends up admin, whatever its stored flag.
      owner.setAdmin(true);
    }
    return site;
  }

  /**
   * Lines are split at '\n' and trimmed, which also drops the '\r' that toText writes. Reading
   * stops at the first blank line or at a line whose first colon is missing or at position 0. Text
   * after the last newline is ignored. A repeated key keeps its first position but takes its last
   * value.
   */
  public static Site2 parse(String siteText) throws SiteFormatException {
    LinkedHashMap<String, String> entries = new LinkedHashMap<>();
    String remainder = siteText;
    int index;
    for (;;) {
      index = remainder.indexOf('\n');
      if (index < 0)
        break;
      String line = remainder.substring(0, index).trim();
      remainder = remainder.substring(index + 1);
      if (line.length() != 0) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          entries.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
          continue;
        }
      }
      // an empty line or a line without a key ends the record
      break;
    }
    return fromMap(entries);
  }

  public List<UserPermission> getUsers() {
    return users;
  }

  @Override
  protected int getFieldCount() {
    return super.getFieldCount() + 1;
  }

  /**
   * Bumps the sequence on every call, so each fillMap or toText writes a number one higher than
   * the last, even when nothing else changed.
   */
  @Override
  String[] toFields(String[] fields) {
    fields = super.toFields(resizeArray(fields, getFieldCount()));
    final int base = super.getFieldCount();
    bumpSequence();
    fields[base] = Long.toString(sequence);
    return fields;
  }

  /**
   * Reads the base fields, then the sequence number after them; a missing or non-numeric sequence
   * throws SiteFormatException.
   */
  private Site2(String[] fields) throws SiteFormatException {
    super(fields);
    final int BASE = super.getFieldCount();
    if (fields.length < BASE + 1)
      throw new SiteFormatException("Missing sequence number");
    try {
      sequence = Long.parseLong(fields[BASE]);
    } catch (NumberFormatException ex) {
      throw new SiteFormatException("Invalid sequence number");
    }
  }

  public List<BlacklistEntry> getPendingMobileDevices() {
    return pendingMobileDevices;
  }

  public void bumpSequence() {
    ++sequence;
  }

  /**
   * The same fields array is passed into each record's toFields in turn. Index counters restart
   * for each prefix, except AAct and ACls, which count across all devices.
   */
  public synchronized void fillMap(LinkedHashMap<String, String> values, boolean export) {
    String[] fields = toFields(null);
    new LinkedHashMap<>();
    values.put("Site", RecordFormat.joinFields(fields));
    values.put("SiteOwner", ownerId);
    int index = 0;
    for (UserPermission u : users) {
      fields = u.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("User-" + index, line);
      index++;
    }
    index = 0;
    int aclNumber = 0;
    int actionNumber = 0;
    for (Profile r : devices) {
      // When the profile's auto-close-door-idle setting is off, its actions are disabled in place
      // before being written, so the change stays in the objects.
      boolean disableAutoClose = !r.getAutoCloseDoorIdle();
      fields = r.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("HDev-" + index, line);
      fields = r.getMaintenance().toFields();
      line = RecordFormat.joinFields(fields);
      values.put("DevOpts-" + index, line);
      for (DeviceAction entry : r.getSortedEntries()) {
        if (disableAutoClose)
          entry.setEnabled(false);
        values.put("AAct-" + actionNumber, entry.toLine(index));
        actionNumber++;
      }
      // ACls lines appear only for devices with non-empty text, so their numbers need not match
      // device indexes.
      if (!r.toHdevString(index).isEmpty()) {
        values.put("ACls-" + aclNumber, r.toHdevString(index));
        aclNumber++;
      }
      index++;
    }
    index = 0;
    for (BlacklistEntry e : mobileDevices) {
      fields = e.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("MDev-" + index, line);
      index++;
    }
    // Continues the MDev numbering so pending entries do not overwrite the mobile devices; fromMap
    // sorts them apart again by the blacklisted flag.
    for (BlacklistEntry e : pendingMobileDevices) {
      fields = e.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("MDev-" + index, line);
      index++;
    }
    index = 0;
    for (ContactInfo c : locations) {
      fields = c.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("Locn-" + index, line);
      index++;
    }
    index = 0;
    for (PendingInvitation i : invitations) {
      fields = i.toFields(fields);
      String line = RecordFormat.joinFields(fields);
      values.put("Inv-" + index, line);
      index++;
    }
    index = 0;
    for (Photo photo : images) {
      fields = photo.toFields(fields);
      // Images that give no fields are skipped without using up an index.
      if (fields == null) {
        continue;
      }
      String line = RecordFormat.joinFields(fields);

      values.put("Img-" + index, line);
      index++;
    }


  }

  /**
   * Matches the GUID ignoring case; the first matching device wins.
   */
  public Profile findDevice(String deviceId) {
    for (Profile device : devices) {
      if (device.getGuid().equalsIgnoreCase(deviceId))
        return device;
    }
    return null;
  }

  public long getSequence() {
    return sequence;
  }

  /**
   * Needs an exact, case-sensitive match on the image GUID.
   */
  public Photo findImage(String path) {

    for (int i = 0; i < images.size(); i++) {
      if (images.get(i).getGuid().equals(path)) {
        return images.get(i);
      }
    }
    return null;
  }

  /**
   * Compares through EntityId, so it matches only when both texts parse as user ids with the same
   * UUID; returns null when none matches.
   */
  public UserPermission findOwner() {
    for (UserPermission u : users) {
      if (EntityId.isSameEntity(u.getGuid(), ownerId, EntityId.EntityType.User)) {
        return u;
      }
    }
    return null;
  }

  public String getOwnerId() {
    return ownerId;
  }

  public UserPermission findUser(String userId) {
    for (UserPermission user : users) {
      if (user.getGuid().equalsIgnoreCase(userId))
        return user;
    }
    return null;
  }

  public List<Profile> getDevices() {
    return devices;
  }

  public List<ContactInfo> getLocations() {
    return locations;
  }

  public List<BlacklistEntry> getMobileDevices() {
    return mobileDevices;
  }

  @Override
  public String toString() {
    return super.toString() + "/#" + sequence;
  }

  public List<PendingInvitation> getInvitations() {
    return invitations;
  }

  /**
   * Succeeds only when oldDevice itself is in the list and is the first device with its GUID. The
   * new device always takes the old device number and location. It takes the old profile id,
   * version and primary data only when its own are "" or "?", 0, and "" respectively.
   */
  public boolean replaceDevice(Profile oldDevice, Profile newDevice) {
    int deviceIndex = devices.indexOf(oldDevice);
    if (deviceIndex < 0)
      return false;  // no change
    Profile old = findDevice(oldDevice.getGuid());
    if (old != oldDevice)
      return false;  // also no change
    newDevice.setDeviceNumber(oldDevice.getDeviceNumber());
    newDevice.setSiteLocationId(oldDevice.getSiteLocationId());
    String tnt = newDevice.getProfileId();
    if (tnt.equals("") || tnt.equals("?"))
      newDevice.setProfileId(oldDevice.getProfileId());
    if (newDevice.getProfileVersion() == 0)
      newDevice.setProfileVersion(oldDevice.getProfileVersion());
    if (newDevice.getPrimaryData().equals(""))
      newDevice.setPrimaryData(oldDevice.getPrimaryData());
    devices.set(deviceIndex, newDevice);
    // Each user gets the old device's visibility on the new GUID, and the old GUID is then set to
    // Operable.
    for (UserPermission u : users) {
      Visibility vis = u.getVisibility(oldDevice.getGuid());
      u.updatePermissions(newDevice.getGuid(), vis);
      u.updatePermissions(oldDevice.getGuid(), Visibility.Operable);
    }

    return true;
  }

  /**
   * Gives the image whose GUID is credentialId the new data as its path, or adds a new one if none matches.
   */
  public void setImage(String credentialId, String accountData) {
    boolean found = false;
    for (int i = 0; i < images.size(); i++) {
      if (images.get(i).getGuid().equals(credentialId)) {
        images.get(i).setPath(accountData);
        found = true;
        break;
      }
    }
    if (!found) {
      // If building the image fails, the error is printed and nothing is added.
      try {
        Photo photo = new Photo(new String[]{credentialId, "site-image"}, accountData);
        images.add(photo);
      } catch (SiteFormatException e) {
        e.printStackTrace();
      }
    }
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = (ownerId == null) ? "00000000-0000-0000-0000-000000000000" : ownerId;
  }

  /**
   * Same result as toText(false): each entry becomes one key:value line ending in \r\n, and each
   * call bumps the sequence.
   */
  public String toText() {
    LinkedHashMap<String, String> entries = new LinkedHashMap<>();
    fillMap(entries, false);
    StringBuilder sb = new StringBuilder(1000);
    for (String key : entries.keySet()) {
      sb.append(key);
      sb.append(':');
      sb.append(entries.get(key));
      sb.append("\r\n");
    }
    return sb.toString();
  }

  /**
   * Passes export on to fillMap; the lines are built as in toText().
   */
  public String toText(boolean export) {
    LinkedHashMap<String, String> entries = new LinkedHashMap<>();
    fillMap(entries, export);
    StringBuilder sb = new StringBuilder(1000);
    for (String key : entries.keySet()) {
      sb.append(key);
      sb.append(':');
      sb.append(entries.get(key));
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
