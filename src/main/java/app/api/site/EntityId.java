/*
 * Identifies an entity by a UUID plus a type, and each type maps to a one-letter prefix. The
 * canonical text is the prefix, a slash and the uppercase UUID, such as "U/…". Parsing accepts an
 * optional prefix, and "*" stands for the all-zero UUID, which marks a wildcard. Equality and
 * hashing compare the canonical text, so type counts there, while ordering compares only the
 * UUIDs. isSameEntity adds a type check on top of that ordering.
 */
package app.api.site;

import java.util.UUID;

public class EntityId implements Comparable<EntityId> {
  private static final UUID ZERO_UUID = new UUID(0L, 0L);

  /**
   * A fallback id of no particular type; its all-zero UUID makes it a wildcard.
   */
  public static final EntityId UNSPECIFIED = new EntityId(ZERO_UUID, EntityType.Unspecified);

  private final EntityType type;
  private final UUID guid;
  private final boolean wildcard;
  /**
   * Canonical text, built on first use by getCanonicalId; the fields it is built from are final,
   * so it cannot go stale.
   */
  private String cachedString;

  /**
   * Takes all fields from the parsed id; the type comes from a prefix if the text has one,
   * otherwise it is Unspecified.
   */
  public EntityId(String entityId) {
    EntityId copy = parse(entityId);
    guid = copy.guid;
    type = copy.type;
    wildcard = copy.wildcard;
  }

  /**
   * The given type replaces any type read from a prefix in the text.
   */
  public EntityId(String entityId, EntityType entityType) {
    if (entityType == null)
      throw new IllegalArgumentException("entityType null");
    EntityId copy = parse(entityId);
    guid = copy.guid;
    type = entityType;
    wildcard = copy.wildcard;
  }

  public EntityId(UUID entityGuid, EntityType entityType) {
    if (entityGuid == null)
      throw new IllegalArgumentException("entityGuid null");
    if (entityType == null)
      throw new IllegalArgumentException("entityType null");
    guid = entityGuid;
    type = entityType;
    wildcard = guid.equals(ZERO_UUID);
  }

  public static EntityId parse(String entityId) {
    return parse(entityId, EntityType.Unspecified);
  }

  /**
   * The prefix is the first character of the whole string, and everything after the first slash
   * must be a UUID or "*". For example, "H/…" gives HomeDevice, while text without a slash keeps
   * entityType. Null, empty text, an unknown prefix or a malformed UUID throws
   * IllegalArgumentException.
   */
  public static EntityId parse(String entityId, EntityType entityType) {
    if (entityId == null) throw new IllegalArgumentException("entityID null");
    if (entityId.length() == 0) throw new IllegalArgumentException("entityID.Length == 0");
    EntityType type = entityType;
    String text = entityId;
    int slash = text.indexOf('/');
    if (slash >= 0) {
      type = EntityType.fromIdString(entityId);
      text = text.substring(slash + 1);
    }
    UUID uuid = text.equals("*") ? ZERO_UUID : UUID.fromString(text);
    return new EntityId(uuid, type);
  }

  public static EntityId tryParse(String entityId) {
    return tryParse(entityId, EntityType.Unspecified);
  }

  /**
   * Catches any exception, including the ones for null or empty input, and returns null instead.
   */
  public static EntityId tryParse(String entityId, EntityType entityType) {
    try {
      return parse(entityId, entityType);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True only when both ids are non-null, both carry expectedType and their UUIDs match. A
   * wildcard therefore matches only another wildcard, since both use the zero UUID.
   */
  public static boolean isSameEntity(EntityId a, EntityId b, EntityType expectedType) {
    return a != null
            && b != null
            && a.getType() == expectedType
            && b.getType() == expectedType
            && a.compareTo(b) == 0;
  }

  public static boolean isSameEntity(EntityId a, String b, EntityType expectedType) {
    return isSameEntity(a, tryParse(b, expectedType), expectedType);
  }

  /**
   * Strings without a prefix are parsed as expectedType, so plain UUID text passes the type check;
   * unparseable text yields false.
   */
  public static boolean isSameEntity(String a, String b, EntityType expectedType) {
    if (a == null || b == null)
      return false;
    return isSameEntity(tryParse(a, expectedType), tryParse(b, expectedType), expectedType);
  }

  public String getGuidText() {
    return guid.toString().toUpperCase();
  }

  @Override
  public boolean equals(Object obj) {
    // Two ids with the same UUID but different types are unequal here, although compareTo reports
    // 0 for them.
    return obj instanceof EntityId
            && this.getCanonicalId().equals(((EntityId)obj).getCanonicalId());
  }

  public String getGuid() {
    return guid.toString().toUpperCase();
  }

  public boolean isWildcard() {
    return wildcard;
  }

  @Override
  public int hashCode() {
    return getCanonicalId().hashCode();
  }

  public EntityType getType() {
    return type;
  }

  @Override
  public int compareTo(EntityId other) {
    // A null argument sorts before any id.
    return other == null ? 1 : guid.compareTo(other.guid);
  }

  @Override
  public String toString() {
    return type == EntityType.Unspecified ? getGuidText() : getCanonicalId();
  }

  public String getCanonicalId() {
    if (cachedString == null) {
      cachedString = type.getPrefix() + "/" + (wildcard ? "*" : guid.toString().toUpperCase());
    }
    return cachedString;
  }

  public enum EntityType {
    Unspecified,
    Site,
    HomeDevice,
    MobileDevice,
    User,
    Location,
    PendingInvitation,
    Backend,
    AccessPoint,
    Profile,
    PhysicalControl,
    RemoteControl,
    Version;

    /**
     * 'N' decodes to Unspecified, which matches the default of getPrefix; any unlisted character
     * throws.
     */
    public static EntityType fromPrefix(char prefix) {
      switch (prefix) {
        case 'N':
          return Unspecified;
        case 'S':
          return Site;
        case 'H':
          return HomeDevice;
        case 'M':
          return MobileDevice;
        case 'U':
          return User;
        case 'L':
          return Location;
        case 'P':
          return PendingInvitation;
        case 'B':
          return Backend;
        case 'A':
          return AccessPoint;
        case 'F':
          return Profile;
        case 'C':
          return PhysicalControl;
        case 'R':
          return RemoteControl;
        case 'V':
          return Version;
        default:
          throw new IllegalArgumentException("Unknown EntityID prefix: " + prefix);
      }
    }

    /**
     * Null or empty input becomes '?', which fromPrefix rejects.
     */
    public static EntityType fromIdString(String entityIdString) {
      char prefix = '?';
      if (entityIdString != null && entityIdString.length() > 0)
        prefix = entityIdString.charAt(0);
      return fromPrefix(prefix);
    }

    public char getPrefix() {
      switch (this) {
        case Site:
          return 'S';
        case HomeDevice:
          return 'H';
        case MobileDevice:
          return 'M';
        case User:
          return 'U';
        case Location:
          return 'L';
        case PendingInvitation:
          return 'P';
        case Backend:
          return 'B';
        case AccessPoint:
          return 'A';
        case Profile:
          return 'F';
        case PhysicalControl:
          return 'C';
        case RemoteControl:
          return 'R';
        case Version:
          return 'V';
        default:
          return 'N';
      }
    }
  }
}
