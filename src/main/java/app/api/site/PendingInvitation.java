/*
 * Extends the base record with three invitation fields: invitee name, admin flag, and an address
 * string that also carries access entries. The constructor reads them from the slots after the
 * base fields. toFields writes them back in the same order, with admin written as "true" or
 * "false".
 */
package app.api.site;

import app.api.site.UserPermission.Visibility;

public class PendingInvitation extends BaseRecord {
  private boolean admin;
  private String inviteeAddress;
  private String inviteeName;

  @Override
  public String toString() {
    return super.toString() + " " + inviteeName + " " + (admin ? "admin" : "non-admin") + " " + inviteeAddress;
  }

  /**
   * Throws SiteFormatException when fewer than three fields follow the base ones; admin is true
   * only for "true" in any letter case.
   */
  PendingInvitation(String[] fields) throws SiteFormatException {
    super(fields);

    final int BASE = super.getFieldCount();
    if (fields.length < BASE + 3)
      throw new SiteFormatException("PendingInvitation invalid");

    inviteeName = fields[BASE];
    admin = RecordFormat.parseBoolean(fields[BASE + 1]);
    inviteeAddress = fields[BASE + 2];
  }

  @Override
  protected int getFieldCount() {
    return super.getFieldCount() + 3;
  }

  @Override
  String[] toFields(String[] fields) {
    fields = super.toFields(resizeArray(fields, getFieldCount()));
    int base = super.getFieldCount();
    fields[base] = inviteeName;
    fields[base + 1] = admin ? "true" : "false";
    fields[base + 2] = inviteeAddress;
    return fields;

  }

  public Visibility getAccess(String address) {
    return UserPermission.findVisibility(inviteeAddress, address);
  }

  public boolean isAdmin() {
    return admin;
  }

  public String getInviteeName() {
    return inviteeName;
  }

  /**
   * Returns true only when the rewritten address text differs from before, so an update that
   * changes nothing reports false.
   */
  public boolean updateAccess(String address, Visibility visibility) {
    final String old = inviteeAddress;
    inviteeAddress = UserPermission.replaceEntry(inviteeAddress, address, visibility);
    return !inviteeAddress.equals(old);
  }

  public void setAdmin(boolean r) {
    admin = r;
  }
}
