/*
 * Stand-in for the cloud server's store of accounts, sites and devices: not the real server. All
 * of it lives in memory, read at each start from the seed file stubs/cloud-seed.txt. A site is
 * kept as its configuration lines (Site, SiteOwner, User-N, HDev-N, Inv-N ...), exactly as they
 * travel in SITE_CONFIG; membership and permissions are read from those lines. Callers hold the
 * server's lock.
 */
package standin.cloud;

import app.api.site.RecordFormat;
import app.api.site.UserPermission;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CloudState {
    static final class Account {
        String email, password, userId, profile, token;
        boolean confirmed, locked;

        /** "First Last", from the profile. */
        String displayName() {
            String[] p = RecordFormat.splitFields(profile);
            return p.length > 4 ? (p[3] + " " + p[4]).trim() : email;
        }
    }

    /** The key prefixes of the lines of a site configuration. */
    private static final String[] SITE_KEYS = {"Site", "SiteOwner", "User-", "HDev-", "DevOpts-", "AAct-",
        "ACls-", "MDev-", "Locn-", "Inv-", "Img-"};

    final List<Account> accounts = new ArrayList<>();
    /** Site configurations by site id (upper case). */
    final Map<String, LinkedHashMap<String, String>> sites = new LinkedHashMap<>();
    final Map<String, SimulatedDevice> devices = new LinkedHashMap<>();

    static CloudState load(Path seed) throws IOException {
        CloudState state = new CloudState();
        Map<String, String> block = null;
        String kind = null;
        List<String> lines = new ArrayList<>(Files.readAllLines(seed, StandardCharsets.UTF_8));
        lines.add("[end]");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                if (kind != null) {
                    state.add(kind, block);
                }
                kind = line;
                block = new LinkedHashMap<>();
            } else if (block != null && line.indexOf(':') > 0) {
                block.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
        }
        return state;
    }

    private void add(String kind, Map<String, String> block) {
        if (kind.equals("[account]")) {
            Account a = new Account();
            a.email = block.get("UserEmail");
            a.password = block.get("Password");
            a.userId = block.get("UserID").toUpperCase();
            a.confirmed = RecordFormat.parseBoolean(block.get("EmailConfirmed"));
            a.profile = block.get("Profile");
            accounts.add(a);
        } else if (kind.equals("[site]")) {
            putSite(new LinkedHashMap<>(block));
        } else if (kind.equals("[device]")) {
            SimulatedDevice d = new SimulatedDevice(block.get("DeviceID"));
            for (Map.Entry<String, String> e : block.entrySet()) {
                if (e.getKey().startsWith("SubDev-")) {
                    d.addSubDevice(e.getKey().substring(7), e.getValue());
                } else if (!e.getKey().equals("DeviceID")) {
                    d.details.put(e.getKey(), e.getValue());
                }
            }
            devices.put(d.guid, d);
        }
    }

    /** Keeps only the site lines of a map (a message also holds MessageID and the like). */
    static LinkedHashMap<String, String> siteLines(Map<String, String> headers) {
        LinkedHashMap<String, String> site = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            for (String key : SITE_KEYS) {
                if (key.endsWith("-") ? e.getKey().startsWith(key) : e.getKey().equals(key)) {
                    site.put(e.getKey(), e.getValue());
                }
            }
        }
        return site;
    }

    void putSite(LinkedHashMap<String, String> site) {
        sites.put(siteId(site), site);
    }

    static String siteId(Map<String, String> site) {
        return RecordFormat.splitFields(site.get("Site"))[0].toUpperCase();
    }

    static String siteName(Map<String, String> site) {
        return RecordFormat.splitFields(site.get("Site"))[1];
    }

    static long sequence(Map<String, String> site) {
        String[] f = RecordFormat.splitFields(site.get("Site"));
        return f.length > 2 ? Long.parseLong(f[2]) : 0;
    }

    /** Raises the site's sequence number, as every change of its configuration does. */
    static void bump(Map<String, String> site) {
        String[] f = RecordFormat.splitFields(site.get("Site"));
        site.put("Site", RecordFormat.joinFields(new String[] {f[0], f[1], Long.toString(sequence(site) + 1)}));
    }

    Account account(String email) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
    }

    Account accountById(String userId) {
        for (Account a : accounts) {
            if (a.userId.equalsIgnoreCase(userId)) {
                return a;
            }
        }
        return null;
    }

    LinkedHashMap<String, String> site(String siteId) {
        return siteId == null ? null : sites.get(bare(siteId));
    }

    /** A GUID without its "X/" type prefix, in upper case. */
    static String bare(String id) {
        return id.substring(id.indexOf('/') + 1).trim().toUpperCase();
    }

    /** The key of the User-N line of a member, or null. */
    static String userKey(Map<String, String> site, String userId) {
        for (Map.Entry<String, String> e : site.entrySet()) {
            if (e.getKey().startsWith("User-") && RecordFormat.splitFields(e.getValue())[0].equalsIgnoreCase(userId)) {
                return e.getKey();
            }
        }
        return null;
    }

    static boolean isOwner(Map<String, String> site, String userId) {
        return userId.equalsIgnoreCase(site.getOrDefault("SiteOwner", ""));
    }

    static boolean isAdmin(Map<String, String> site, String userId) {
        String key = userKey(site, userId);
        if (key == null) {
            return false;
        }
        String[] f = RecordFormat.splitFields(site.get(key));
        return isOwner(site, userId) || (f.length > 2 && RecordFormat.parseBoolean(f[2]));
    }

    List<LinkedHashMap<String, String>> sitesOf(String userId) {
        List<LinkedHashMap<String, String>> list = new ArrayList<>();
        for (LinkedHashMap<String, String> site : sites.values()) {
            if (userKey(site, userId) != null) {
                list.add(site);
            }
        }
        return list;
    }

    /** The site whose configuration holds the device, or null. */
    LinkedHashMap<String, String> siteOfDevice(String deviceGuid) {
        for (LinkedHashMap<String, String> site : sites.values()) {
            for (Map.Entry<String, String> e : site.entrySet()) {
                if (e.getKey().startsWith("HDev-") && RecordFormat.splitFields(e.getValue())[0].equalsIgnoreCase(deviceGuid)) {
                    return site;
                }
            }
        }
        return null;
    }

    /** What a user may do with a device: null when the user is no member of its site. */
    UserPermission.Visibility access(String userId, String deviceGuid) {
        LinkedHashMap<String, String> site = siteOfDevice(deviceGuid);
        String key = site == null ? null : userKey(site, userId);
        if (key == null) {
            return null;
        }
        try {
            UserPermission user = UserPermission.fromSerialized(site.get(key));
            return isAdmin(site, userId) ? UserPermission.Visibility.Operable : user.getVisibility(deviceGuid);
        } catch (Exception e) {
            return null;
        }
    }

    /** Renumbers the lines of one prefix (User-, Inv-) after one of them was removed. */
    static LinkedHashMap<String, String> without(Map<String, String> site, String removedKey) {
        String prefix = removedKey.substring(0, removedKey.indexOf('-') + 1);
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        int n = 0;
        for (Map.Entry<String, String> e : site.entrySet()) {
            if (e.getKey().equals(removedKey)) {
                continue;
            }
            result.put(e.getKey().startsWith(prefix) ? prefix + n++ : e.getKey(), e.getValue());
        }
        return result;
    }

    static int count(Map<String, String> site, String prefix) {
        int n = 0;
        for (String key : site.keySet()) {
            n += key.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }
}
