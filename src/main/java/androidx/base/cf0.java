/*
 * The state of one matching run, guarded by the class lock: the query (a title, c year, d type),
 * the picture, the pending source keys f and the items each source showed. k() orders candidate
 * keys so that the source of a remembered pick for the query comes first; l() remembers a pick,
 * which outlives the run, and i() accepts an item when it is that pick.
 */
package androidx.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class cf0 {
    public static String a = "";
    public static String b = "";
    public static int c = 0;
    public static String d = "";
    public static final List<String> f = new ArrayList<>();
    /** Items each source showed in this run, by source key. */
    public static final Map<String, List<n30.a>> shown = new LinkedHashMap<>();
    /** Remembered picks by query; a() leaves them in place. */
    public static final Map<String, Pick> picks = new HashMap<>();

    /** One recorded item of a source, as the picker lists it. */
    public static final class a {
        public final String sourceKey;
        public final n30.a item;

        public a(String sourceKey, n30.a item) {
            this.sourceKey = sourceKey;
            this.item = item;
        }
    }

    /** A remembered pick: the source and id chosen for a query. */
    public static final class Pick {
        public final String sourceKey;
        public final String id;

        public Pick(String sourceKey, String id) {
            this.sourceKey = sourceKey;
            this.id = id;
        }
    }

    public static String query(String title, int year, String type) {
        return title + "\u0001" + year + "\u0001" + (type == null ? "" : type);
    }

    public static synchronized void a() {
        a = "";
        b = "";
        c = 0;
        d = "";
        f.clear();
        shown.clear();
    }

    public static synchronized String b() {
        return f.isEmpty() ? "" : f.remove(0);
    }

    public static synchronized boolean g() {
        return !f.isEmpty();
    }

    /** Every site of the loaded config is a candidate, in config order. */
    public static List<String> d() {
        List<String> keys = new ArrayList<>();
        for (x1.Site site : x1.y().sites) {
            keys.add(site.key);
        }
        return keys;
    }

    /** The keys without repeats or blanks, the remembered pick's source first. */
    public static synchronized List<String> k(String title, int year, String type, List<String> keys) {
        List<String> ordered = new ArrayList<>();
        for (String key : keys) {
            if (key != null && !key.isEmpty() && !ordered.contains(key)) {
                ordered.add(key);
            }
        }
        Pick pick = picks.get(query(title, year, type));
        if (pick != null && ordered.remove(pick.sourceKey)) {
            ordered.add(0, pick.sourceKey);
        }
        return ordered;
    }

    public static synchronized void o(String title, String picture, int year, String type, List<String> keys) {
        a = title;
        b = picture;
        c = year;
        d = type;
        f.clear();
        f.addAll(keys);
        shown.clear();
    }

    public static synchronized void n(String title, int year, String type, String sourceKey, List<n30.a> videos) {
        if (query(title, year, type).equals(query(a, c, d))) {
            shown.put(sourceKey, new ArrayList<>(videos));
        }
    }

    /** The items the source showed for the running query, in the order they were shown. */
    public static synchronized List<a> f(String title, int year, String type, String sourceKey) {
        List<a> items = new ArrayList<>();
        List<n30.a> videos = shown.get(sourceKey);
        if (videos != null && query(title, year, type).equals(query(a, c, d))) {
            for (n30.a video : videos) {
                items.add(new a(sourceKey, video));
            }
        }
        return items;
    }

    public static synchronized void l(String title, int year, String type, String sourceKey, String id,
            String itemTitle, int itemYear, String itemType) {
        picks.put(query(title, year, type), new Pick(sourceKey, id));
    }

    public static synchronized boolean i(String title, int year, String type, String sourceKey, n30.a item) {
        Pick pick = picks.get(query(title, year, type));
        return pick != null && item != null && pick.sourceKey.equals(sourceKey) && pick.id.equals(item.id);
    }
}
