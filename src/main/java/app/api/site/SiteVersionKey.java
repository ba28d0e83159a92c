package app.api.site;

/**
 * Describes a site index update.
 */
public class SiteVersionKey {
    private final EntityId siteId;
    private final String name;
    private final EntityId version;
    /**
     * Stays -1 unless the version GUID yields a number.
     */
    private long numericId = -1;

    /** Creates the specified site index key. */
    public SiteVersionKey(EntityId siteId, String name, EntityId version) {
        if (siteId.getType() != EntityId.EntityType.Site) {
            throw new IllegalArgumentException("Invalid siteID: " + siteId);
        }
        if (version.getType() != EntityId.EntityType.Version) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        this.siteId = siteId;
        this.name = name;
        this.version = version;

        // If the GUID encodes a version number, extract it.
        String guid = version.getGuidText();
        // The 12 characters after the prefix are parsed as hexadecimal. A tail that is not
        // hexadecimal leaves numericId at -1.
        if (guid.startsWith("00000000-0000-0000-0000-")) {
            try {
                numericId = Long.parseLong(guid.substring(24), 16);
            } catch (NumberFormatException nfe) {}
        }
    }

    /**
     * Creates a new site key from a numeric id.
     */
    public SiteVersionKey(EntityId siteId, String name, long id) {
        if (siteId.getType() != EntityId.EntityType.Site) {
            throw new IllegalArgumentException("Invalid siteID: " + siteId);
        }
        this.siteId = siteId;
        this.name = name;

        // Construct a synthetic entity id with a GUID containing the version number.
        this.version = new EntityId(
                String.format("00000000-0000-0000-0000-%012X", id), EntityId.EntityType.Version);
        this.numericId = id;
    }

    /** Returns the GUID of the site. */
    public EntityId getSiteId() {
        return siteId;
    }

    /** Returns the site name. */
    public String getName() {
        return name;
    }

    /** Returns the site version. */
    public long getNumericId() {
        return numericId;
    }

    @Override public String toString() {
        return siteId.toString() + ":" + name + ":" + version.toString();
    }
}
