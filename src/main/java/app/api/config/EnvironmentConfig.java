/*
 * Holds a fixed registry of named server environments and tracks which one is active. Each entry
 * bundles socket, admin, website, password-reset, support, event-log and storage addresses plus a
 * support email. The static block builds every entry, and each constructor call appends itself to
 * the shared instances list, so list order is the order of the calls. getCurrent() returns the
 * gtotest01 entry until selectByName() switches it, and values() hands the registry out as an
 * array.
 */
package app.api.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EnvironmentConfig {
    /**
     * Filled only by the constructor, in creation order, and never cleared or deduplicated. If two
     * entries share a name, selectByName() picks the earlier one.
     */
    private static final List<EnvironmentConfig> instances;
    /**
     * Shared by all callers. After class initialization it is never null, because the static block
     * assigns it last and selectByName() only replaces it with a registered entry.
     */
    private static EnvironmentConfig current;
    public final String forgotPasswordUrl;
    public final String homeUrl;
    public final String eventLogUrl;
    public final String name;
    public final String socketUrl;
    public final String supportEmail;
    public final String supportUrl;
    public final String websiteUrl;
    public final String storageUrl;

    static {
        // This must run before the first constructor call below, because the constructor adds to
        // this list and the field has no initializer. Moving it down would throw a
        // NullPointerException during class initialization.
        instances = new ArrayList();
        // The argument order is name, socket, home, website, forgot-password, support, event log,
        // support email, storage. It differs from the field order.
        new EnvironmentConfig("entrematic-production", "wss://messaging-a-prod.example:8080/Message.svc", "https://admin-a-prod.example", "http://www.brand-a.example/", "https://admin-a-prod.example/Account/Forgot", "http://www.brand-a.example/", "http://www.brand-a.example/", "support@vendor.example", "https://storage-a-prod.example/siteimages/");
        new EnvironmentConfig("entrematic-gtotest01", "wss://messaging-test.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-a.example/", "https://admin-test.example/Account/Forgot", "http://www.brand-a.example/", "http://www.brand-a.example/", "support@vendor.example", "https://storage-test.example/siteimages/");
        new EnvironmentConfig("entrematic-gtodev02", "wss://messaging-dev.example:8080/Message.svc", "https://admin-dev.example", "http://www.brand-c.example", "https://admin-dev.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-dev.example/siteimages/");
        new EnvironmentConfig("linear-production", "wss://messaging-b-prod.example:8080/Message.svc", "https://admin-b-prod.example", "http://www.brand-b.example", "https://admin-b-prod.example/Account/Forgot", "http://www.brand-b.example", "http://www.brand-b.example", "support@vendor.example", "https://storage-b-prod.example/siteimages/");
        new EnvironmentConfig("linear-gtotest01", "wss://messaging-test.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-b.example", "https://admin-test.example/Account/Forgot", "http://www.brand-b.example", "http://www.brand-b.example", "support@vendor.example", "https://storage-test.example/siteimages/");
        new EnvironmentConfig("linear-gtodev02", "wss://messaging-dev.example:8080/Message.svc", "https://admin-dev.example", "http://www.brand-b.example", "https://admin-dev.example/Account/Forgot", "http://www.brand-b.example", "http://www.brand-b.example", "support@vendor.example", "https://storage-dev.example/siteimages/");
        new EnvironmentConfig("mightymule-production", "wss://messaging-c-prod.example:8080/Message.svc", "https://admin-c-prod.example", "http://www.brand-c.example", "https://admin-c-prod.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-c-prod.example/siteimages/");
        new EnvironmentConfig("mightymule-gtotest01", "wss://messaging-test.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-test.example/siteimages/");
        new EnvironmentConfig("mightymule-gtodev02", "wss://messaging-dev.example:8080/Message.svc", "https://admin-dev.example", "http://www.brand-c.example", "https://admin-dev.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-dev.example/siteimages/");
        // Kept in a local so that, once all entries are registered, the block can make it the
        // starting value of current.
        EnvironmentConfig gtotest01 = new EnvironmentConfig("gtotest01", "wss://messaging-test.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-test.example/siteimages/");
        new EnvironmentConfig("gtoprod", "wss://device.vendor.example:8080/Message.svc", "https://portal.brand-c.example", "http://www.brand-c.example", "https://portal.brand-c.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "");
        new EnvironmentConfig("gtodev02", "wss://messaging-dev.example:8080/Message.svc", "https://admin-dev.example", "http://www.brand-c.example", "https://admin-dev.example/Account/Forgot", "http://www.brand-c.example", "http://www.brand-c.example", "support@vendor.example", "https://storage-dev.example/siteimages/");
        new EnvironmentConfig("drtest01", "wss://messaging-drtest.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "https://admin-test.example/HowTo/AddDevice", "https://admin-test.example/HowTo/ExtendWiFi", "support@vendor.example", "");
        new EnvironmentConfig("jv-l", "wss://192.168.1.43:44300/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "https://admin-test.example/HowTo/AddDevice", "https://admin-test.example/HowTo/ExtendWiFi", "support@vendor.example", "");
        new EnvironmentConfig("jv-h", "wss://203.0.113.44:44300/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "https://admin-test.example/HowTo/AddDevice", "https://admin-test.example/HowTo/ExtendWiFi", "support@vendor.example", "");
        new EnvironmentConfig("rc-c", "wss://messaging-alt.example:8080/Message.svc", "https://admin-test.example", "http://www.brand-c.example", "https://admin-test.example/Account/Forgot", "https://admin-test.example/HowTo/AddDevice", "https://admin-test.example/HowTo/ExtendWiFi", "support@vendor.example", "");
        // Assigned after every entry exists, so the default is already listed in instances when
        // the class becomes usable.
        current = gtotest01;
    }

    /**
     * The constructor is package-private, so code in this package can also create entries. Every
     * call, wherever it is made, registers the new object in instances as a side effect.
     */
    EnvironmentConfig(String name, String socketUrl, String homeUrl, String websiteUrl, String forgotPasswordUrl, String supportUrl, String eventLogUrl, String supportEmail, String storageUrl) {
        this.name = name;
        this.socketUrl = socketUrl;
        this.homeUrl = homeUrl;
        this.websiteUrl = websiteUrl;
        this.forgotPasswordUrl = forgotPasswordUrl;
        this.supportUrl = supportUrl;
        this.eventLogUrl = eventLogUrl;
        this.supportEmail = supportEmail;
        this.storageUrl = storageUrl;
        // Registration comes after all nine fields are set, so values() and selectByName() see
        // fully populated objects.
        instances.add(this);
    }

    public static EnvironmentConfig[] values() {
        List<EnvironmentConfig> list = instances;
        // Returns a new array on each call, in registration order. Changing its slots does not
        // alter the registry.
        return (EnvironmentConfig[]) list.toArray(new EnvironmentConfig[list.size()]);
    }

    public static EnvironmentConfig getCurrent() {
        return current;
    }

    /**
     * Scans the list in order and compares names exactly, with case counting. For example,
     * "gtoprod" switches current to that entry, while "GTOPROD" leaves it unchanged. If nothing
     * matches, current keeps its previous value and no error is reported. A null name never
     * matches, because equals(null) is false.
     */
    public static void selectByName(String name) {
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            EnvironmentConfig item = (EnvironmentConfig) iter.next();
            if (item.name.equals(name)) {
                current = item;
                // Stopping at the first hit means a later entry with a duplicate name can never be
                // selected.
                return;
            }
        }
    }
}
