/*
 * A user permission record that adds an admin flag and a permissions string after the GUID and
 * name of BaseRecord. The permissions string is made of slash-separated key=digit entries, such as
 * "door=0/light=1". getVisibility reads an entry through findVisibility, and updatePermissions
 * rewrites one through replaceEntry. A key with no entry counts as Operable, so replaceEntry
 * removes the entry instead of storing Operable.
 */
package app.api.site;

public class UserPermission extends BaseRecord {
    /** User is an admin. */
    private boolean admin;
    private String permissions = "";

    /** Specifies various states of visibility/operability for device types. */
    public enum Visibility {
        Invisible,
        Visible,
        Operable;
        /**
         * '0' and '1' map to Invisible and Visible; any other character, e.g. '2' or '9', gives
         * Operable.
         */
        public static Visibility fromChar(char c) {
            switch (c) {
                case '0': return Invisible;
                case '1': return Visible;
                default : return Operable;
            }
        }
        public boolean isInvisible() { return this == Invisible; }
        public boolean isShown() { return this == Visible || this == Operable; }
        public boolean isOperable() { return this == Operable; }
        /**
         * Operable writes as '2', which fromChar reads back as Operable.
         */
        public char toChar() {
            switch (this) {
                case Invisible: return '0';
                case Visible: return '1';
                default: return '2';
            }
        }
    }

    /** Creates the specified user permission entry. */
    public UserPermission(String guid) {
        super(guid);
    }

    @Override protected int getFieldCount() {
        return super.getFieldCount() + 2/*admin, permissions*/;
    }

    @Override String[] toFields(String[] reuse) {
        String[] fields = super.toFields(resizeArray(reuse, getFieldCount()));
        int i = super.getFieldCount();

        fields[i++] = Boolean.toString(admin);
        fields[i++] = permissions;

        return fields;
    }

    public static UserPermission fromSerialized(String string) throws SiteFormatException {
        return new UserPermission(RecordFormat.splitFields(string));
    }

    /**
     * Finds the first entry for the key and reads the character after the next '='. A missing
     * key, or nothing after the '=', gives Operable.
     */
    static Visibility findVisibility(String permissions, String where) {

        int i = indexOfEntry(permissions, where);
        if (i < 0) return Visibility.Operable;
        // The search starts at the entry's own key, which ends in '=', so this finds that entry's
        // '='. For example, "door=0/light=1" with "light" gives i = 7, the '=' at 12, and the
        // character '1', so the result is Visible.
        i = permissions.indexOf('=', i);
        return (0 <= i && i+1 < permissions.length()
                ? Visibility.fromChar(permissions.charAt(i+1))
                : Visibility.Operable);
    }

    /** Returns the start of the first entry whose whole key equals the given key, or -1. */
    private static int indexOfEntry(String permissions, String where) {
        String key = where + '=';
        int i = permissions.indexOf(key);
        // A match must start the string or follow a '/'. For "bigdoor=0/door=1" with "door", the
        // hit at 3 follows 'g' and is skipped, and the search resumes to find 10.
        while (i > 0 && permissions.charAt(i - 1) != '/') {
            i = permissions.indexOf(key, i + 1);
        }
        return i;
    }

    /** Initializes record fields given a list of pipe-separated fields. */
    UserPermission(String[] fields) throws SiteFormatException {
        super(fields);
        int i = super.getFieldCount();

        // Both fields are optional; admin is true only for "true" in any letter case.
        if (fields.length > i) {
            admin = Boolean.parseBoolean(fields[i++]);
        }
        if (fields.length > i) {
            permissions = fields[i++];
        }
    }

    public Visibility getVisibility(String where) {

        return findVisibility(permissions, where);
    }

    public String getPermissions() {
        return permissions;
    }

    public boolean getAdmin() {
        return admin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isNullGuid() {
        return getGuid().equals("00000000-0000-0000-0000-000000000000");
    }

    /**
     * For example, "door=0/light=1" with door set to Visible deletes "door=0/" and appends, giving
     * "light=1/door=1". Removing the last entry, light, deletes to the end and leaves "door=0/".
     */
    static String replaceEntry(String permissions, String where, Visibility visibility) {
        StringBuilder sb = new StringBuilder(permissions);
        int i = indexOfEntry(permissions, where);
        if (0 <= i) {
            int j = sb.indexOf("/", i);
            if (0 <= j) ++j;      // Include the trailing slash in the delete range.
            else j = sb.length(); // If no trailing slash, delete to end of string.
            sb.delete(i, j);
        }
        if (visibility != Visibility.Operable) {
            // A separator is added only when one is missing, so a trailing '/' left by the delete
            // is not doubled.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(where);
            sb.append('=');
            sb.append(visibility.toChar());
        }
        return sb.toString();
    }

    public boolean updatePermissions(String where, Visibility visibility) {
        String original = permissions;
        permissions = replaceEntry(permissions, where, visibility);
        // Any textual change counts, including a reorder. Setting door to Invisible again in
        // "door=0/light=1" gives "light=1/door=0", so the result is true.
        return !permissions.equals(original);
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String toSerializedString() {
        // A fresh array sized to the four fields is filled and then joined into one string by
        // RecordFormat.
        return RecordFormat.joinFields(toFields(new String[getFieldCount()]));
    }

    @Override public String toString() {
        return super.toString() + '/' + (admin ? "Admin" : "Reglr") + "/Perms:" + permissions;
    }
}
