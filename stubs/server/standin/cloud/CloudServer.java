/*
 * Stand-in for the cloud server that the app talks to over wss://<host>:8080/Message.svc, and for
 * the devices it relays messages to: not the real server. It answers the CMP, SMP, ACP, ERP and
 * ECHO messages of api.callback from its in-memory state (CloudState, SimulatedDevice), seeded
 * from stubs/cloud-seed.txt, over TLS with the key pair in stubs/cloud-server.jks, whose
 * certificate is the app's res/raw/gto_cacert. Java-WebSocket carries the framing.
 * Standalone: mvn -q test-compile exec:exec@cloud-server (see README).
 */
package standin.cloud;

import api.callback.Message2;
import app.api.site.RecordFormat;
import app.api.site.UserPermission;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

public final class CloudServer extends StandInSocket {
    public static final int PORT = 8080;
    /** The loopback address it listens on (the hosts file maps the environments' names to it). */
    public static final String ADDRESS = System.getProperty("standin.cloud.address", "127.0.0.1");
    public static final String PATH = "/Message.svc";
    /** A door or gate moves one step (SimulatedDevice.STEP_PERCENT) per this many milliseconds. */
    static final long STEP_MS = 500;
    static boolean verbose;

    /** Who is logged in on a connection. */
    private static final class Session {
        String userId, userEmail, phoneId = "";
        /** Reached over the local network, on a device's direct channel (LocalDevice). */
        boolean lan;
    }

    final CloudState state;
    private final StorageServer storage = new StorageServer();
    SSLContext tls;
    private final String backendId = "B/" + UUID.randomUUID().toString().toUpperCase();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CloudServer-devices");
        t.setDaemon(true);
        return t;
    });
    private final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private long lastTime;
    /** How many messages of each call ("ACP OPERATE_DEVICE", ...) arrived. */
    private final Map<String, Integer> received = new LinkedHashMap<>();

    private CloudServer(CloudState state) {
        super(PORT, PATH);
        this.state = state;
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Starts a server with fresh state from the seed file, once it listens. Paths are relative to the project. */
    public static CloudServer launch() throws Exception {
        CloudServer server = new CloudServer(CloudState.load(Paths.get("stubs/cloud-seed.txt")));
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/cloud-server.jks")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.tls = tls;
        server.listen(tls);
        server.timer.scheduleAtFixedRate(server::stepDevices, STEP_MS, STEP_MS, TimeUnit.MILLISECONDS);
        return server;
    }

    /** Stops listening and drops all state. */
    public void shutdown() throws InterruptedException {
        timer.shutdownNow();
        storage.stop();
        stop(1000);
    }

    /** The configuration lines the server holds for a site (Site, HDev-0 ...), or null for no such site. */
    public synchronized Map<String, String> site(String siteId) {
        Map<String, String> site = state.site(siteId);
        return site == null ? null : new LinkedHashMap<>(site);
    }

    /**
     * A site's admin changes its configuration on another phone: the lines given as key, line,
     * key, line... (a null line drops its key) are kept as a new version and sent to the site's users.
     */
    public synchronized void changeSite(String siteId, String... keysAndLines) {
        LinkedHashMap<String, String> site = new LinkedHashMap<>(state.site(siteId));
        for (int i = 0; i < keysAndLines.length; i += 2) {
            if (keysAndLines[i + 1] == null) {
                site.remove(keysAndLines[i]);
            } else {
                site.put(keysAndLines[i], keysAndLines[i + 1]);
            }
        }
        CloudState.bump(site);
        state.putSite(site);
        pushSite(site);
    }

    /** The configuration lines of each site an account is a member of, in the server's order. */
    public synchronized List<Map<String, String>> sitesOf(String email) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> site : state.sitesOf(state.account(email).userId)) {
            list.add(new LinkedHashMap<>(site));
        }
        return list;
    }

    /** The profile line the server holds for an account, or null when there is no such account. */
    public synchronized String profile(String email) {
        CloudState.Account a = state.account(email);
        return a == null ? null : a.profile;
    }

    /** The push token the account's phone registered last, or null. */
    public synchronized String token(String email) {
        return state.account(email).token;
    }

    /** Whether a connection is logged in as the account. */
    public synchronized boolean loggedIn(String email) {
        return !sessionsOf(state.account(email).userId).isEmpty();
    }

    /**
     * Locks an account, as the service's staff do: its logged-in sessions get a GOODBYE of reason
     * AccountLockedOut, and it can't log in until the server starts anew.
     */
    public synchronized void lockOut(String email) {
        CloudState.Account a = state.account(email);
        a.locked = true;
        for (WebSocket c : sessionsOf(a.userId)) {
            send(c, goodbye(a.userId, "AccountLockedOut", null));
        }
    }

    /** Someone at the device operates it (its wall button): the members logged in get its event. */
    public synchronized void press(String deviceGuid, String tag, String command) {
        SimulatedDevice d = state.devices.get(deviceGuid.toUpperCase());
        if (d.operate(tag, command, "", now())) {
            broadcast(d, deviceState(d, true, tag, null));
        }
    }

    /** How many messages of the call (e.g. "ACP OPERATE_DEVICE") arrived so far. */
    public synchronized int received(String call) {
        return received.getOrDefault(call, 0);
    }

    /** What a device tells of itself now (DeviceSSID, Build...), or null for no such device. */
    public synchronized Map<String, String> deviceDetails(String deviceGuid) {
        SimulatedDevice d = state.devices.get(deviceGuid.toUpperCase());
        return d == null ? null : new LinkedHashMap<>(d.details);
    }

    /** The attributes a device's sub-device has now, e.g. {Open_B=false, Open_P=0}; null for none. */
    public synchronized Map<String, String> attributes(String deviceGuid, String tag) {
        SimulatedDevice d = state.devices.get(deviceGuid.toUpperCase());
        return d == null || !d.subDevices.containsKey(tag) ? null : new LinkedHashMap<>(d.subDevices.get(tag));
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        launch();
        System.out.println("Stand-in cloud server listening on wss://" + ADDRESS + ":" + PORT + PATH
                + " (the hosts of EnvironmentConfig map to it through stubs/hosts); Ctrl-C stops it");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // nothing may be sent before the client's first frame: it reads the upgrade reply through a buffer
        conn.setAttachment(new Session());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Message2 in;
        try {
            in = Message2.parse(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        log("<- ", in);
        Session s = conn.getAttachment();
        String call = in.getProtocol() + " " + in.getArguments();
        received.merge(call, 1, Integer::sum);
        String targets = in.getHeader("Targets");
        if (s.userId == null && !call.equals("CMP HELLO") && !call.equals("SMP CREATE_USER")
                && !in.getProtocol().equals("ECHO")) {
            return;
        }
        if (!targets.isEmpty() && !targets.startsWith("B/") && !in.getProtocol().equals("ECHO")) {
            toDevice(conn, s, in, call, CloudState.bare(targets));
            return;
        }
        switch (call) {
            case "CMP HELLO": hello(conn, s, in); break;
            case "CMP NOTIFICATION_REGISTRATION_TOKEN": token(conn, s, in); break;
            case "SMP CREATE_USER": createUser(conn, s, in); break;
            case "SMP CHANGE_USER_PASSWORD": changePassword(conn, s, in); break;
            case "SMP REQUEST_USER_PROFILE": userProfile(conn, s, in); break;
            case "SMP UPDATE_USER_PROFILE": updateProfile(conn, s, in); break;
            case "SMP REQUEST_SITE_LIST": siteList(conn, s, in); break;
            case "SMP REQUEST_SITE_CONFIG": siteConfig(conn, s, in); break;
            case "SMP UPDATE_SITE_CONFIG": updateSite(s, in); break;
            case "SMP CREATE_SITE": createSite(conn, s, in); break;
            case "SMP DELETE_SITE": deleteSite(conn, s, in); break;
            case "SMP QUIT_SITE": quitSite(s, in); break;
            case "SMP INVITE_USER": invite(conn, s, in); break;
            default:
                if (in.getProtocol().equals("ECHO")) {
                    echo(conn, in);
                }
        }
    }

    // ---- sending

    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return iso.format(new Date(lastTime));
    }

    /** A message from the backend; a reply keeps the request's MessageID. */
    private Message2 message(String protocol, String argument, Message2 request) {
        Message2 m = new Message2(protocol, "1.0", argument);
        m.getHeaders().put("MessageID", request != null ? request.getHeader("MessageID")
                : UUID.randomUUID().toString().toUpperCase());
        m.getHeaders().put("SendingDeviceID", backendId);
        m.getHeaders().put("SendTime", now());
        return m;
    }

    void send(WebSocket conn, Message2 m) {
        if (conn.isOpen()) {
            log("-> ", m);
            conn.send(m.toWireString());
        }
    }

    private static void log(String direction, Message2 m) {
        if (verbose) {
            System.out.println(direction + m.getProtocol() + " " + m.getArguments() + " " + m.getHeaders());
        }
    }

    /** The open connections of a user. */
    private List<WebSocket> sessionsOf(String userId) {
        List<WebSocket> list = new ArrayList<>();
        for (WebSocket c : getConnections()) {
            Session s = c.getAttachment();
            // a connection whose close has begun carries no session
            if (s != null && c.isOpen() && userId.equalsIgnoreCase(s.userId)) {
                list.add(c);
            }
        }
        return list;
    }

    // ---- CMP and ECHO

    private void hello(WebSocket conn, Session s, Message2 in) {
        CloudState.Account a = state.account(in.getHeader("UserEmail"));
        if (a == null || !a.password.equals(in.getHeader("Password")) || a.locked) {
            send(conn, goodbye("U/*", a != null && a.locked ? "AccountLockedOut" : "InvalidLogin", in));
            return;
        }
        acceptInvitations(a);
        s.userId = a.userId;
        s.userEmail = in.getHeader("UserEmail");
        s.phoneId = in.getHeader("TargetsHere");
        Message2 w = message("CMP", "WELCOME", in);
        w.getHeaders().put("Targets", s.phoneId);
        w.getHeaders().put("TargetsHere", backendId);
        w.getHeaders().put("UserEmail", s.userEmail);
        w.getHeaders().put("UserID", a.userId);
        w.getHeaders().put("EmailConfirmed", RecordFormat.formatBoolean(a.confirmed));
        putSites(w, a.userId);
        send(conn, w);
    }

    /**
     * The invitations to an account are taken when it logs in (no mail is sent to accept them):
     * each Inv line becomes the account's User line, with the invitation's admin flag and permissions.
     */
    private void acceptInvitations(CloudState.Account a) {
        for (LinkedHashMap<String, String> site : new ArrayList<>(state.sites.values())) {
            for (Map.Entry<String, String> e : site.entrySet()) {
                String[] f = RecordFormat.splitFields(e.getValue());
                if (e.getKey().startsWith("Inv-") && f[1].equalsIgnoreCase(a.email)) {
                    LinkedHashMap<String, String> joined = CloudState.without(site, e.getKey());
                    joined.put("User-" + CloudState.count(site, "User-"), RecordFormat.joinFields(new String[] {a.userId,
                        a.displayName(), f[3], f.length > 4 ? f[4] : ""}));
                    CloudState.bump(joined);
                    state.putSite(joined);
                    pushSite(joined);
                    break;
                }
            }
        }
    }

    private Message2 goodbye(String userId, String reason, Message2 request) {
        Message2 bye = message("CMP", "GOODBYE", request);
        bye.getHeaders().put("UserID", userId);
        bye.getHeaders().put("Reason", reason);
        return bye;
    }

    /** "Site-k: siteId,name,sequence" for each site of a user, as WELCOME and SITE_LIST carry them. */
    private void putSites(Message2 m, String userId) {
        int k = 0;
        for (Map<String, String> site : state.sitesOf(userId)) {
            m.getHeaders().put("Site-" + k++, RecordFormat.joinFields(new String[] {CloudState.siteId(site),
                CloudState.siteName(site), Long.toString(CloudState.sequence(site))}));
        }
    }

    private void token(WebSocket conn, Session s, Message2 in) {
        state.accountById(s.userId).token = in.getHeader("Token");
        Message2 r = message("CMP", "NOTIFICATION_REGISTRATION_TOKEN_STATUS", in);
        r.getHeaders().put("Token", in.getHeader("Token"));
        r.getHeaders().put("Platform", in.getHeader("Platform"));
        r.getHeaders().put("Status", in.getHeader("Token").isEmpty() ? "Failed" : "OK");
        send(conn, r);
    }

    private void echo(WebSocket conn, Message2 in) {
        int count;
        try {
            count = Integer.parseInt(in.getHeader("EchoCount"));
        } catch (NumberFormatException e) {
            return;
        }
        if (count <= 0) {
            return;
        }
        Message2 r = message("ECHO", in.getArguments(), in);
        r.getHeaders().put("Targets", in.getHeader("SendingDeviceID"));
        r.getHeaders().put("EchoCount", Integer.toString(count - 1));
        r.setBody(in.getBody());
        send(conn, r);
    }

    // ---- SMP: accounts

    private void createUser(WebSocket conn, Session s, Message2 in) {
        String email = in.getHeader("UserEmail");
        Message2 r = message("SMP", "CREATE_USER_RESULT", in);
        r.getHeaders().put("UserEmail", email);
        String userId = "";
        if (state.account(email) == null && email.contains("@") && !in.getHeader("Password").isEmpty()
                && !in.getHeader("EULAVersionAccepted").isEmpty()) {
            CloudState.Account a = new CloudState.Account();
            a.email = email;
            a.password = in.getHeader("Password");
            a.userId = userId = UUID.randomUUID().toString().toUpperCase();
            String first = in.getHeader("FirstName"), last = in.getHeader("LastName");
            a.profile = RecordFormat.joinFields(new String[] {userId, (first + " " + last).trim(), userId, first,
                last, email, "", "", "", "", "", in.getHeader("Birthday")});
            state.accounts.add(a);
            s.userId = userId;
            s.userEmail = email;
        }
        r.getHeaders().put("UserID", userId);
        send(conn, r);
    }

    private void changePassword(WebSocket conn, Session s, Message2 in) {
        CloudState.Account a = state.accountById(s.userId);
        String status = "Success";
        if (!a.password.equals(in.getHeader("Old"))) {
            status = "Failed_InvalidOldPassword";
        } else if (in.getHeader("New").trim().isEmpty()) {
            status = "Failed_InvalidNewPassword";
        } else {
            a.password = in.getHeader("New");
        }
        Message2 r = message("SMP", "CHANGE_USER_PASSWORD_RESULT", in);
        r.getHeaders().put("Status", status);
        send(conn, r);
    }

    private void userProfile(WebSocket conn, Session s, Message2 in) {
        String id = in.getHeader("SiteID");
        CloudState.Account a = state.accountById(id.isEmpty() ? s.userId : CloudState.bare(id));
        if (a != null) {
            Message2 r = message("SMP", "USER_PROFILE", in);
            r.getHeaders().put("Profile", a.profile);
            send(conn, r);
        }
    }

    private void updateProfile(WebSocket conn, Session s, Message2 in) {
        String profile = in.getHeader("Profile");
        String[] f = RecordFormat.splitFields(profile);
        boolean ok = f.length >= 11 && CloudState.bare(f[0]).equals(s.userId);
        if (ok) {
            state.accountById(s.userId).profile = profile;
        }
        Message2 r = message("SMP", "UPDATE_USER_PROFILE_RESULT", in);
        r.getHeaders().put("SiteID", s.userId);
        r.getHeaders().put("Status", ok ? "Success" : "Failed");
        send(conn, r);
    }

    // ---- SMP: sites

    private void siteList(WebSocket conn, Session s, Message2 in) {
        Message2 r = message("SMP", "SITE_LIST", in);
        putSites(r, s.userId);
        send(conn, r);
    }

    private Message2 siteConfigMessage(Map<String, String> site, Message2 request) {
        Message2 r = message("SMP", "SITE_CONFIG", request);
        r.getHeaders().putAll(site);
        return r;
    }

    private void siteConfig(WebSocket conn, Session s, Message2 in) {
        LinkedHashMap<String, String> site = state.site(in.getHeader("SiteID"));
        if (site == null || CloudState.userKey(site, s.userId) == null) {
            Message2 r = message("SMP", "SITE_CONFIG", in);
            r.getHeaders().put("NoSuchSite", in.getHeader("SiteID"));
            send(conn, r);
        } else {
            send(conn, siteConfigMessage(site, in));
        }
    }

    /** Sends a site's configuration to each of its members that is logged in. */
    private void pushSite(Map<String, String> site) {
        for (String key : site.keySet()) {
            if (key.startsWith("User-")) {
                for (WebSocket c : sessionsOf(RecordFormat.splitFields(site.get(key))[0])) {
                    send(c, siteConfigMessage(site, null));
                }
            }
        }
    }

    /**
     * An image line that carries a picture (Base64, as the app sends a picked one) goes to the
     * photo store, which serves it at the storage URL of its GUID; the line keeps GUID and name.
     * An image that the update leaves out stays.
     */
    private void takeImages(Map<String, String> site, LinkedHashMap<String, String> update) {
        List<String> guids = new ArrayList<>();
        for (Map.Entry<String, String> e : update.entrySet()) {
            String[] f = RecordFormat.splitFields(e.getValue());
            if (e.getKey().startsWith("Img-") && f.length > 2 && !f[2].startsWith("http")) {
                try {
                    storage.put(f[0], Base64.getMimeDecoder().decode(f[2]), tls);
                } catch (java.io.IOException ex) {
                    System.err.println("CloudServer: photo store: " + ex);
                }
                e.setValue(RecordFormat.joinFields(new String[] {f[0], f[1]}));
            }
            guids.add(e.getKey().startsWith("Img-") ? f[0] : null);
        }
        for (Map.Entry<String, String> e : site.entrySet()) {
            if (e.getKey().startsWith("Img-") && !guids.contains(RecordFormat.splitFields(e.getValue())[0])) {
                update.put("Img-" + CloudState.count(update, "Img-"), e.getValue());
            }
        }
    }

    private void updateSite(Session s, Message2 in) {
        LinkedHashMap<String, String> update = CloudState.siteLines(in.getHeaders());
        if (!update.containsKey("Site")) {
            return;
        }
        LinkedHashMap<String, String> site = state.site(CloudState.siteId(update));
        if (site == null || !CloudState.isAdmin(site, s.userId)) {
            return;
        }
        update.put("SiteOwner", site.get("SiteOwner"));
        takeImages(site, update);
        if (CloudState.sequence(update) <= CloudState.sequence(site)) {
            update.put("Site", site.get("Site"));
            CloudState.bump(update);
        }
        state.putSite(update);
        pushSite(update);
    }

    private void createSite(WebSocket conn, Session s, Message2 in) {
        String name = in.getHeader("SiteName");
        boolean ok = CloudState.bare(in.getHeader("OwnerUserID")).equals(s.userId) && !name.trim().isEmpty();
        String siteId = ok ? UUID.randomUUID().toString().toUpperCase() : "";
        if (ok) {
            LinkedHashMap<String, String> site = new LinkedHashMap<>();
            site.put("Site", RecordFormat.joinFields(new String[] {siteId, name, "1"}));
            site.put("SiteOwner", s.userId);
            site.put("User-0", RecordFormat.joinFields(new String[] {s.userId,
                state.accountById(s.userId).displayName(), "true"}));
            state.putSite(site);
        }
        Message2 r = message("SMP", "CREATE_SITE_RESULT", in);
        r.getHeaders().put("OwnerUserID", s.userId);
        r.getHeaders().put("SiteName", name);
        r.getHeaders().put("SiteID", siteId);
        send(conn, r);
    }

    private void deleteSite(WebSocket conn, Session s, Message2 in) {
        LinkedHashMap<String, String> site = state.site(in.getHeader("SiteID"));
        String result = "SiteDeleted";
        if (site == null || CloudState.userKey(site, s.userId) == null) {
            result = "SiteNotDeleted_NoSuchSite";
        } else if (!CloudState.isOwner(site, s.userId)) {
            result = "SiteNotDeleted_NotSiteOwner";
        } else if (!RecordFormat.parseBoolean(in.getHeader("ForceDelete"))
                && (CloudState.count(site, "User-") > 1 || CloudState.count(site, "HDev-") > 0)) {
            result = "SiteNotDeleted_SiteNotEmpty";
        } else {
            state.sites.remove(CloudState.siteId(site));
        }
        Message2 r = message("SMP", "DELETE_SITE_RESULT", in);
        r.getHeaders().put("SiteID", in.getHeader("SiteID"));
        r.getHeaders().put("Result", result);
        send(conn, r);
    }

    private void quitSite(Session s, Message2 in) {
        LinkedHashMap<String, String> site = state.site(in.getHeader("SiteID"));
        String key = site == null ? null : CloudState.userKey(site, s.userId);
        if (key != null && !CloudState.isOwner(site, s.userId)) {
            LinkedHashMap<String, String> rest = CloudState.without(site, key);
            CloudState.bump(rest);
            state.putSite(rest);
            pushSite(rest);
            // the member's phones get the site list without it
            for (WebSocket c : sessionsOf(s.userId)) {
                siteList(c, s, in);
            }
        }
    }

    private void invite(WebSocket conn, Session s, Message2 in) {
        LinkedHashMap<String, String> site = state.site(in.getHeader("SiteID"));
        String email = in.getHeader("UserEmail");
        CloudState.Account invitee = state.account(email);
        String status = "Pending", inviteId = "";
        if (site == null || CloudState.userKey(site, s.userId) == null) {
            status = "Failed_NoSuchSite";
        } else if (!CloudState.isAdmin(site, s.userId)) {
            status = "Failed_InvitorNotAnAdmin";
        } else if (invitee == null) {
            status = "Failed_NoInviteeUserID";
        } else if (CloudState.userKey(site, invitee.userId) != null) {
            status = "Failed_UserAlreadyInSite";
        } else {
            for (Map.Entry<String, String> e : site.entrySet()) {
                if (e.getKey().startsWith("Inv-") && RecordFormat.splitFields(e.getValue())[1].equalsIgnoreCase(email)) {
                    status = "Failed_UserAlreadyInvited";
                }
            }
        }
        if (status.equals("Pending")) {
            inviteId = UUID.randomUUID().toString().toUpperCase();
            String name = (in.getHeader("FirstName") + " " + in.getHeader("LastName")).trim();
            site.put("Inv-" + CloudState.count(site, "Inv-"), RecordFormat.joinFields(new String[] {inviteId, email,
                name, RecordFormat.formatBoolean(RecordFormat.parseBoolean(in.getHeader("SiteAdmin"))),
                in.getHeader("Perms")}));
            CloudState.bump(site);
        }
        Message2 r = message("SMP", "INVITE_STATUS", in);
        r.getHeaders().put("SiteID", in.getHeader("SiteID"));
        r.getHeaders().put("InviteID", inviteId);
        r.getHeaders().put("UserEmail", email);
        r.getHeaders().put("UserID", invitee == null ? "" : invitee.userId);
        r.getHeaders().put("Status", status);
        send(conn, r);
        if (status.equals("Pending")) {
            pushSite(site);
        }
    }

    // ---- devices, relayed

    /** A message from a device: it names the device as sender, and its site. */
    Message2 fromDevice(SimulatedDevice d, String protocol, String argument, Message2 request) {
        Message2 m = message(protocol, argument, request);
        m.getHeaders().put("SendingDeviceID", "H/" + d.guid);
        Map<String, String> site = state.siteOfDevice(d.guid);
        m.getHeaders().put("SendingSiteID", site == null ? "" : CloudState.siteId(site));
        return m;
    }

    /** A message to a device on its direct channel (LocalDevice): the HELLO names the user, answered as here. */
    void fromLan(WebSocket conn, Message2 in, String call, String guid) {
        CloudState.Account a = state.account(in.getHeader("UserEmail"));
        if (call.equals("CMP HELLO") && a != null) {
            Session s = new Session();
            s.userId = a.userId;
            s.userEmail = a.email;
            s.lan = true;
            conn.setAttachment(s);
        }
        if (conn.getAttachment() != null) {
            toDevice(conn, conn.getAttachment(), in, call, guid);
        }
    }

    private void toDevice(WebSocket conn, Session s, Message2 in, String call, String guid) {
        SimulatedDevice d = state.devices.get(guid);
        // a device on no network (not yet paired) is not online
        UserPermission.Visibility access = d == null || d.details.getOrDefault("DeviceSSID", "").isEmpty() ? null : state.access(s.userId, guid);
        // on the local network, a device of no site shows itself to anyone
        boolean shown = s.lan && d != null && state.siteOfDevice(guid) == null && (call.equals("CMP HELLO") || call.equals("SMP REQUEST_DEVICE_DETAILS"));
        if (!shown && (access == null || access.isInvisible())) {
            return;
        }
        switch (call) {
            case "CMP HELLO": {
                Message2 w = fromDevice(d, "CMP", "WELCOME", in);
                w.getHeaders().put("TargetsHere", "H/" + d.guid);
                w.getHeaders().put("UserEmail", s.userEmail);
                w.getHeaders().put("UserID", s.userId);
                send(conn, w);
                break;
            }
            case "SMP REQUEST_DEVICE_DETAILS": {
                Message2 r = fromDevice(d, "SMP", "DEVICE_DETAILS", in);
                r.getHeaders().putAll(d.details);
                r.getHeaders().put("DeviceConfig", d.config());
                send(conn, r);
                break;
            }
            case "ACP REQUEST_DEVICE_STATE":
                send(conn, deviceState(d, RecordFormat.parseBoolean(in.getHeader("ReportAsEvent")), null, in));
                break;
            case "ACP OPERATE_DEVICE": {
                boolean changed = false;
                for (Map.Entry<String, String> h : in.getHeaders().entrySet()) {
                    if (h.getKey().startsWith("SubDev-") && access.isOperable()) {
                        String tag = h.getKey().substring(7);
                        if (d.operate(tag, h.getValue(), s.userId, now())) {
                            broadcast(d, deviceState(d, true, tag, null));
                            changed = true;
                        }
                    }
                }
                if (!changed) {
                    // refused or unknown: the device only reports that nothing changed
                    send(conn, deviceState(d, false, null, in));
                }
                break;
            }
            case "CMP CONNECT_TO_AP":
                // a site's admin gives the device another network: it takes it
                if (CloudState.isAdmin(state.siteOfDevice(d.guid), s.userId)) {
                    willConnect(conn, d, in);
                    d.details.put("DeviceSSID", in.getHeader("SSID"));
                }
                break;
            case "ERP REQUEST_HISTORY": {
                Message2 r = fromDevice(d, "ERP", "HISTORY", in);
                int count;
                try {
                    count = Integer.parseInt(in.getHeader("MostRecent"));
                } catch (NumberFormatException e) {
                    count = Integer.MAX_VALUE;
                }
                r.setBody(String.join("\r\n", d.history(count)));
                send(conn, r);
                break;
            }
            default:
        }
    }

    /** The device's answer to CONNECT_TO_AP: it will connect to the network it was given. */
    void willConnect(WebSocket conn, SimulatedDevice d, Message2 in) {
        Message2 r = fromDevice(d, "CMP", "WILL_CONNECT_TO_AP", in);
        r.setBody("Connecting to " + in.getHeader("SSID"));
        send(conn, r);
    }

    /** A DEVICE_STATE report, or an event whose changed sub-device carries Event_B:true. */
    private Message2 deviceState(SimulatedDevice d, boolean event, String changedTag, Message2 request) {
        Message2 m = fromDevice(d, "ACP", "DEVICE_STATE", request);
        m.getHeaders().put("ESN", Long.toString(d.nextEsn()));
        m.getHeaders().put("Type", event ? "Event" : "Report");
        for (Map.Entry<String, LinkedHashMap<String, String>> sub : d.subDevices.entrySet()) {
            String attributes = SimulatedDevice.attributes(sub.getValue());
            m.getHeaders().put("SubDev-" + sub.getKey(), sub.getKey().equals(changedTag)
                    ? attributes + ", Event_B:true" : attributes);
        }
        return m;
    }

    /** Sends a device's message to every logged-in member of its site who may see it. */
    private void broadcast(SimulatedDevice d, Message2 m) {
        for (WebSocket c : getConnections()) {
            Session s = c.getAttachment();
            UserPermission.Visibility access = s == null || s.userId == null ? null : state.access(s.userId, d.guid);
            if (access != null && !access.isInvisible()) {
                send(c, m);
            }
        }
    }

    private synchronized void stepDevices() {
        for (SimulatedDevice d : state.devices.values()) {
            for (String tag : d.step(now())) {
                broadcast(d, deviceState(d, true, tag, null));
            }
        }
    }
}
