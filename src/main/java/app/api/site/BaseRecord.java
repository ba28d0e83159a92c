package app.api.site;

/**
 * Defines the fields which are common to all objects that
 * can be part of a site.
 */
public abstract class BaseRecord {
    /** GUID of this object. Guaranteed not to change once a record is created. */
    private final String guid;

    /** Human-readable name for this object. */
    private String name = "";

    /**
     * Every GUID is fixed at construction.
     */
    private BaseRecord() {
        guid = "?";
    }

    /** Creates a record with the specified GUID. */
    BaseRecord(String serializedGuid) {
        guid = serializedGuid;
    }

    /** Initializes record fields given a list of pipe-separated fields. */
    BaseRecord(String[] fields) throws SiteFormatException {
        if (fields == null) {
            throw new SiteFormatException("Header not found");
        }
        if (fields.length < 1) {
            throw new SiteFormatException("Missing GUID");
        }
        if (fields.length < 2) {
            throw new SiteFormatException("Missing name");
        }
        int i = 0;
        guid = fields[i++];
        name = fields[i++];
    }

    /**
     * Reuses the given array when it is large enough, otherwise allocates a new one. A longer
     * array keeps null slots past the fields actually written.
     */
    String[] resizeArray(String[] current, int requiredSize) {
        if (current == null || current.length < requiredSize) {
            current = new String[requiredSize];
        }
        // Array must be all null before subclass fields are set.
        for (int i = 0; i < current.length; i++) {
            current[i] = null;
        }
        return current;
    }

    /** Returns the GUID of this object. */
    public final String getGuid() {
        return guid;
    }

    /** Returns the human-readable name for this object. */
    public final String getName() {
        // Drop any pipe-separated excess fields from the name.
        if (name.contains("|")) {
            // This rewrites the stored name, so later reads and toFields see only the first piece.
            // For example, "Door|x" becomes "Door".
            name = name.split("\\|")[0];
        }

        return name;
    }

    /** Assigns a human-readable name for this object. */
    public final void setName(String name) {
        this.name = (name != null) ? name : "";
    }

    /**
     * GUIDs compare without regard to case.
     */
    @Override public boolean equals(Object that) {
        if (this == that) return true;
        if (!(that instanceof BaseRecord)) return false;
        return guid.equalsIgnoreCase(((BaseRecord)that).guid);
    }

    /** Returns the number of fields represented by this object. */
    int getFieldCount() {
        return 2;
    }

    /** Returns an array of hierarchy fields which represents this object. */
    String[] toFields(String[] reuse) {
        String[] fields = resizeArray(reuse, 2);
        int i = 0;

        fields[i++] = guid;
        fields[i++] = name;

        return fields;
    }

    @Override public int hashCode() {
        int h = 0;
        for (int i = 0; i < guid.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(guid.charAt(i)));
        }
        return h;
    }

    @Override public String toString() {
        // Pads the name to 20 characters and shows "<unnamed>" when the name is empty.
        return String.format("%-20s (%s)", (name.length() > 0 ? name : "<unnamed>"), guid);
    }
}
