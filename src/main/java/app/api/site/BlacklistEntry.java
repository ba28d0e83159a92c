/*
 * A site record that adds one boolean flag after the GUID and name fields of BaseRecord. The array
 * constructor and toFields use the same positions, so the flag sits at index 2 and is written back
 * as "true" or "false".
 */
package app.api.site;

public class BlacklistEntry extends BaseRecord {
    /** True for HDevs that are blacklisted. */
    private boolean blacklisted;

    @Override protected int getFieldCount() {
        return super.getFieldCount() + 1/* blacklisted*/;
    }

    @Override String[] toFields(String[] reuse) {
        // resizeArray gives a cleared array of at least three slots; super fills slots 0 and 1,
        // and the flag goes into the slot right after them.
        String[] fields = super.toFields(resizeArray(reuse, getFieldCount()));
        int i = super.getFieldCount();

        fields[i++] = blacklisted ? "true" : "false";

        return fields;
    }

    /** Initializes record fields given a list of pipe-separated fields. */
    BlacklistEntry(String[] fields) throws SiteFormatException {
        super(fields);
        int i = super.getFieldCount();
        if (fields.length < i + 1) {
            throw new SiteFormatException("Missing blacklisted");
        }
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // text, such as "1" or "yes", reads as false.
            blacklisted = Boolean.parseBoolean(fields[i++]);
        } catch (NumberFormatException e) {
            throw new SiteFormatException("Invalid blacklisted");
        }
    }

    /** Returns true if the device is blacklisted. */
    public boolean getBlacklisted() {
        return blacklisted;
    }

    @Override public String toString() {
        return super.toString() + (blacklisted ? " BLACKLISTED" : "");
    }
}
