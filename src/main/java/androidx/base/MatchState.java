/*
 * The state of one matching run, guarded by the class lock: the query (title, year, type), the
 * picture, the pending source keys and the items each source showed. orderKeys() puts the source
 * of a remembered pick for the query first; rememberPick() remembers a pick, which outlives the
 * run, and isRememberedPick() accepts an item when it is that pick.
 */
package androidx.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MatchState {
    public static String title = "";
    public static String picture = "";
    public static int year = 0;
    public static String type = "";
    public static final List<String> pendingKeys = new ArrayList<>();
    /** Items each source showed in this run, by source key. */
    public static final Map<String, List<Movie.Video>> shown = new LinkedHashMap<>();
    /** Remembered picks by query; clear() leaves them in place. */
    public static final Map<String, Pick> picks = new HashMap<>();

    /** One recorded item of a source, as the picker lists it. */
    public static final class Item {
        public final String sourceKey;
        public final Movie.Video item;

        public Item(String sourceKey, Movie.Video item) {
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

    public static synchronized void clear() {
        title = "";
        picture = "";
        year = 0;
        type = "";
        pendingKeys.clear();
        shown.clear();
    }

    public static synchronized String nextKey() {
        return pendingKeys.isEmpty() ? "" : pendingKeys.remove(0);
    }

    public static synchronized boolean hasPending() {
        return !pendingKeys.isEmpty();
    }

    /** Every site of the loaded config is a candidate, in config order. */
    public static List<String> sourceKeys() {
        List<String> keys = new ArrayList<>();
        for (SiteRegistry.Site site : SiteRegistry.get().sites) {
            keys.add(site.key);
        }
        return keys;
    }

    /** The keys without repeats or blanks, the remembered pick's source first. */
    public static synchronized List<String> orderKeys(String title, int year, String type,
            List<String> keys) {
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

    public static synchronized void start(String title, String picture, int year, String type,
            List<String> keys) {
        MatchState.title = title;
        MatchState.picture = picture;
        MatchState.year = year;
        MatchState.type = type;
        pendingKeys.clear();
        pendingKeys.addAll(keys);
        shown.clear();
    }

    public static synchronized void recordShown(String title, int year, String type, String sourceKey,
            List<Movie.Video> videos) {
        if (query(title, year, type).equals(
                query(MatchState.title, MatchState.year, MatchState.type))) {
            shown.put(sourceKey, new ArrayList<>(videos));
        }
    }

    /** The items the source showed for the running query, in the order they were shown. */
    public static synchronized List<Item> shownItems(String title, int year, String type,
            String sourceKey) {
        List<Item> items = new ArrayList<>();
        List<Movie.Video> videos = shown.get(sourceKey);
        if (videos != null && query(title, year, type).equals(
                query(MatchState.title, MatchState.year, MatchState.type))) {
            for (Movie.Video video : videos) {
                items.add(new Item(sourceKey, video));
            }
        }
        return items;
    }

    public static synchronized void rememberPick(String title, int year, String type, String sourceKey, String id,
            String itemTitle, int itemYear, String itemType) {
        picks.put(query(title, year, type), new Pick(sourceKey, id));
    }

    public static synchronized boolean isRememberedPick(String title, int year, String type, String sourceKey,
            Movie.Video item) {
        Pick pick = picks.get(query(title, year, type));
        return pick != null && item != null && pick.sourceKey.equals(sourceKey) && pick.id.equals(item.id);
    }
}
