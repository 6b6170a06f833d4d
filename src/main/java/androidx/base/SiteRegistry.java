/*
 * Holds the sites of the loaded sites config, in config order. get() is the one instance and
 * getSite(key) looks a site up by its key.
 */
package androidx.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteRegistry {
    private static final SiteRegistry INSTANCE = new SiteRegistry();

    public final List<Site> sites = new CopyOnWriteArrayList<>();

    public static SiteRegistry get() {
        return INSTANCE;
    }

    public Site getSite(String key) {
        for (Site site : sites) {
            if (site.key.equals(key)) {
                return site;
            }
        }
        return null;
    }

    /** One site of the config: its key, display name, api address and type. */
    public static final class Site {
        public final String key;
        public final String name;
        public final String api;
        public final int type;

        public Site(String key, String name, String api, int type) {
            this.key = key;
            this.name = name;
            this.api = api;
            this.type = type;
        }

        /** The display name; the match screen shows the key when it is empty. */
        public String displayName() {
            return name;
        }
    }
}
