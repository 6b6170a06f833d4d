/*
 * Persists the selected API line and its catalog in Hawk, and restores or resolves them. The line
 * list is stored twice, as formatted strings in api_line_list and as Gson JSON in
 * api_line_identities, and loadLines merges the two back. selectLine is the shared write path for
 * the current URL, index and identity, and it also copies the identity to the remembered keys when
 * remembering is on; resolveLines later prefers that remembered identity over the default line.
 * Snapshots capture, parse and restore exactly the LINE_KEYS set, and most methods lock on the
 * class so reads and writes of these keys do not interleave.
 */
package com.github.tvbox.osc.util;

import androidx.base.SitesConfigLoader;
import androidx.base.UrlHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class ApiLineStore {
    /**
     * The exact key set that snapshots capture, accept when parsing and restore; the remembered
     * identity and catalog keys are not in it, so snapshots leave them alone.
     */
    public static final String[] LINE_KEYS = {
            "api_url",
            "live_api_url",
            "api_line_list",
            "api_line_source",
            "api_line_selected_index",
            "api_line_current_identity",
            "api_line_identities"
    };
    public static final Gson gson = new Gson();

    public static void storeIdentity(String key,
            SourceMatcher.SourceIdentity identity) {
        Hawk.put(key, gson.toJson(identity));
    }

    /**
     * Empty stored text makes Gson return null, and malformed JSON throws; both yield an empty
     * identity, so callers always get a non-null value to test with isValid().
     */
    public static SourceMatcher.SourceIdentity readIdentity(String key) {
        try {
            SourceMatcher.SourceIdentity identity =
                    gson.fromJson(Hawk.get(key, ""), SourceMatcher.SourceIdentity.class);
            return identity == null
                    ? new SourceMatcher.SourceIdentity("", "", "")
                    : new SourceMatcher.SourceIdentity(identity.kind, identity.value,
                            identity.fallbackUrl);
        } catch (RuntimeException ignored) {
            return new SourceMatcher.SourceIdentity("", "", "");
        }
    }

    public static String currentUrl() {
        return UrlHelper.canonical(Hawk.get("api_url", ""));
    }

    public static boolean isRememberEnabled() {
        return Hawk.get("remember_api_line", false);
    }

    /** Holds copies of the stored line values keyed by preference name. */
    public static final class LineSnapshotHolder {
        public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    }

    /**
     * Keys never stored are left out rather than saved as null, and applySnapshot later turns
     * their absence into a delete. Lists are copied so later edits to the stored list do not
     * change the snapshot.
     */
    public static synchronized LineSnapshotHolder captureSnapshot() {
        LineSnapshotHolder snapshot = new LineSnapshotHolder();
        for (String key : LINE_KEYS) {
            if (!Hawk.contains(key)) {
                continue;
            }
            Object value = Hawk.get(key);
            if (value instanceof List) {
                value = new ArrayList<>((List<?>) value);
            }
            snapshot.values.put(key, value);
        }
        return snapshot;
    }

    public static LineSnapshotHolder parseSnapshot(String json) {
        // Input larger than 1048576 bytes of UTF-8 is refused before any parsing.
        if (json == null || json.isEmpty()
                || json.getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalArgumentException("Invalid line snapshot size");
        }
        LineSnapshotHolder snapshot = new LineSnapshotHolder();
        try (com.google.gson.stream.JsonReader reader =
                new com.google.gson.stream.JsonReader(new java.io.StringReader(json))) {
            // Strict mode and the checks below accept only one top-level object of known keys,
            // each appearing at most once with the expected value type; any problem, including
            // trailing content, ends as the same IllegalArgumentException.
            reader.setLenient(false);
            if (reader.peek() != com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
                throw schemaError();
            }
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                boolean known = false;
                for (String key : LINE_KEYS) {
                    if (key.equals(name)) {
                        known = true;
                        break;
                    }
                }
                if (!known || snapshot.values.containsKey(name)) {
                    throw schemaError();
                }
                if ("api_line_list".equals(name)) {
                    if (reader.peek() != com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
                        throw schemaError();
                    }
                    ArrayList<String> list = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (reader.peek() != com.google.gson.stream.JsonToken.STRING) {
                            throw schemaError();
                        }
                        list.add(reader.nextString());
                    }
                    reader.endArray();
                    snapshot.values.put(name, list);
                } else if ("api_line_selected_index".equals(name)) {
                    if (reader.peek() != com.google.gson.stream.JsonToken.NUMBER) {
                        throw schemaError();
                    }
                    String value = reader.nextString();
                    // The index must be a plain integer without leading zeros or a plus sign: 12
                    // and -3 pass, while 007, -0 and 1.5 fail. A value beyond int range makes
                    // Integer.valueOf throw, which is caught and reported as a schema error.
                    if (!value.matches("0|-?[1-9][0-9]*")) {
                        throw schemaError();
                    }
                    snapshot.values.put(name, Integer.valueOf(value));
                } else {
                    if (reader.peek() != com.google.gson.stream.JsonToken.STRING) {
                        throw schemaError();
                    }
                    snapshot.values.put(name, reader.nextString());
                }
            }
            reader.endObject();
            if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) {
                throw schemaError();
            }
        } catch (IOException | RuntimeException error) {
            throw new IllegalArgumentException("Invalid line snapshot schema");
        }
        return snapshot;
    }

    public static IllegalArgumentException schemaError() {
        return new IllegalArgumentException("Invalid line snapshot schema");
    }

    /**
     * Restores only while the stored api_url still equals the normalised expectedUrl; if the line
     * was switched in the meantime, nothing is written and false is returned.
     */
    public static synchronized boolean restoreSnapshotIfMatch(LineSnapshotHolder snapshot,
            String expectedUrl) {
        if (snapshot == null || expectedUrl == null || expectedUrl.trim().isEmpty()
                || !currentUrl().equals(UrlHelper.canonical(expectedUrl.trim()))) {
            return false;
        }
        applySnapshot(snapshot);
        return true;
    }

    /**
     * Keys missing from the snapshot are deleted, so the stored state ends up exactly as it was
     * captured. After writing, SitesConfigLoader.reload() runs and, with remembering on, the
     * restored line becomes the
     * remembered one.
     */
    public static synchronized void applySnapshot(LineSnapshotHolder snapshot) {
        if (snapshot == null) {
            return;
        }
        for (String key : LINE_KEYS) {
            if (snapshot.values.containsKey(key)) {
                Hawk.put(key, snapshot.values.get(key));
            } else {
                Hawk.delete(key);
            }
        }
        SitesConfigLoader.reload();
        if (isRememberEnabled()) {
            rememberCurrentLine();
        }
    }

    /**
     * If the URL names a listed line with the same name, that match is applied so its list index
     * is kept; otherwise the URL is selected as an off-list line with index -1. It returns false
     * only when the URL yields no entry.
     */
    public static synchronized boolean selectLineFromUrl(String url) {
        ArrayList<SourceMatcher.SourceEntry> entries =
                SourceMatcher.parseEntries(Collections.singletonList(url));
        if (entries.isEmpty()) {
            return false;
        }
        SourceMatcher.SourceEntry entry = entries.get(0);
        ArrayList<SourceMatcher.SourceEntry> lines = loadLines();
        SourceMatcher.MatchResult persisted = SourceMatcher.findByUrl(lines, entry.url);
        if (persisted.isFound() && persisted.entry.name.equals(entry.name)) {
            return applyMatch(persisted);
        }
        selectLine(entry, -1);
        return true;
    }

    /**
     * Writes api_url, the index and the current identity; with remembering on it also stores the
     * identity as remembered, along with the catalog source it came from, which resolveLines reads
     * back later.
     */
    public static void selectLine(SourceMatcher.SourceEntry entry, int index) {
        Hawk.put("api_url", entry.url);
        Hawk.put("api_line_selected_index", index);
        SourceMatcher.SourceIdentity identity = SourceMatcher.identityOf(entry);
        storeIdentity("api_line_current_identity", identity);
        if (isRememberEnabled()) {
            storeIdentity("api_line_remembered_identity", identity);
            rememberCatalogSource();
        }
    }

    public static void rememberCatalogSource() {
        String source = Hawk.get("api_line_source", "");
        Hawk.put("api_line_remembered_catalog",
                source != null ? UrlHelper.canonical(source) : "");
    }

    /**
     * Nothing is remembered unless the current identity is valid and has a fallback URL.
     */
    public static synchronized void rememberCurrentLine() {
        SourceMatcher.SourceIdentity current = getCurrentIdentity();
        if (current.isValid() && !current.fallbackUrl.isEmpty()) {
            storeIdentity("api_line_remembered_identity", current);
        }
        if (current.isValid() && !current.fallbackUrl.isEmpty()) {
            rememberCatalogSource();
        }
    }

    /**
     * The stored identity is trusted only while its fallbackUrl equals the current api_url.
     * Otherwise the URL is looked up in the line list, and failing that a url-kind identity is
     * built from the URL itself; for example, after a snapshot replaces api_url, the stale stored
     * identity is skipped.
     */
    public static synchronized SourceMatcher.SourceIdentity getCurrentIdentity() {
        String currentUrl = currentUrl();
        SourceMatcher.SourceIdentity current = readIdentity("api_line_current_identity");
        if (current.isValid() && currentUrl.equals(current.fallbackUrl)) {
            return current;
        }

        ArrayList<SourceMatcher.SourceEntry> lines = loadLines();
        SourceMatcher.MatchResult persisted = SourceMatcher.findByUrl(lines, currentUrl);
        if (persisted.isFound()) {
            return SourceMatcher.identityOf(persisted.entry);
        }
        return new SourceMatcher.SourceIdentity("url", currentUrl, currentUrl);
    }

    /**
     * Uses the list's default line when there is one; with none, it compares against the same
     * built-in fallback URL that resolveLines selects.
     */
    public static synchronized boolean isCurrentLineDefault() {
        String currentUrl = currentUrl();
        SourceMatcher.MatchResult defaultLine =
                SourceMatcher.findDefaultMatch(loadLines());
        if (defaultLine.isFound()) {
            return currentUrl.equals(defaultLine.entry.url);
        }
        return "https://app.example/tvbox/wind1.json".equals(currentUrl);
    }

    /**
     * A stored identity replaces a parsed line only when both URL and name agree, so a renamed
     * line keeps its parsed form. Unreadable identity JSON is ignored and the plain parsed list is
     * returned.
     */
    public static synchronized ArrayList<SourceMatcher.SourceEntry> loadLines() {
        ArrayList<SourceMatcher.SourceEntry> lines = SourceMatcher.parseEntries(
                Hawk.get("api_line_list", new ArrayList<String>()));
        String storedIdentities = Hawk.get("api_line_identities", "");
        if (storedIdentities == null || storedIdentities.isEmpty()) {
            return lines;
        }
        try {
            List<SourceMatcher.SourceEntry> identities = gson.fromJson(
                    storedIdentities,
                    new TypeToken<List<SourceMatcher.SourceEntry>>() {
                    }.getType());
            for (int i = 0; i < identities.size(); i++) {
                SourceMatcher.SourceEntry identity = identities.get(i);
                if (identity != null) {
                    // Each decoded identity is rebuilt through the SourceEntry constructor rather
                    // than used as Gson produced it.
                    identities.set(i, new SourceMatcher.SourceEntry(
                            identity.key, identity.id, identity.name, identity.url));
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                SourceMatcher.SourceEntry line = lines.get(i);
                SourceMatcher.MatchResult match =
                        SourceMatcher.findByUrl(identities, line.url);
                if (match.isFound() && line.name.equals(match.entry.name)) {
                    lines.set(i, match.entry);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return lines;
    }

    /**
     * Null entries and entries with empty URLs are dropped, and both stored forms are written from
     * the same filtered list so they stay aligned.
     */
    public static synchronized void saveLines(List<SourceMatcher.SourceEntry> lines) {
        ArrayList<SourceMatcher.SourceEntry> validLines = new ArrayList<>();
        if (lines != null) {
            for (SourceMatcher.SourceEntry line : lines) {
                if (line != null && !line.url.isEmpty()) {
                    validLines.add(line);
                }
            }
        }
        Hawk.put("api_line_list", SourceMatcher.formatEntries(validLines));
        Hawk.put("api_line_identities", gson.toJson(validLines));
    }

    /**
     * buildCatalog validates first and throws before any write. The three keys are written in
     * order, stopping at the first put that returns false; on that or any exception each key is
     * restored to its earlier value, or deleted if it was absent, with each restore independent of
     * the others.
     */
    public static synchronized boolean saveCatalogWithRollback(List<SourceMatcher.SourceEntry> lines,
            String catalogSource) {
        LineCatalogBuilder.LineSnapshot snapshot = LineCatalogBuilder.buildCatalog(lines,
                currentUrl(), getCurrentIdentity());
        String[] keys = {"api_line_list", "api_line_identities", "api_line_source"};
        Object[] previous = new Object[keys.length];
        boolean[] before = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            before[i] = Hawk.contains(keys[i]);
            previous[i] = Hawk.get(keys[i]);
        }
        try {
            if (Hawk.put(keys[0], SourceMatcher.formatEntries(snapshot.entries))
                    && Hawk.put(keys[1], gson.toJson(snapshot.entries))
                    && Hawk.put(keys[2], UrlHelper.canonical(catalogSource))) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Rollback below restores every catalog value that may have been written.
        }
        for (int i = 0; i < keys.length; i++) {
            try {
                if (before[i]) {
                    Hawk.put(keys[i], previous[i]);
                } else {
                    Hawk.delete(keys[i]);
                }
            } catch (RuntimeException ignored) {
                // Continue restoring the other catalog keys.
            }
        }
        return false;
    }

    public static synchronized boolean applyMatch(SourceMatcher.MatchResult match) {
        if (match == null || !match.isFound()) {
            return false;
        }
        selectLine(match.entry, match.index);
        return true;
    }

    /**
     * With remembering on and a valid remembered identity that has a fallback URL, that identity
     * wins. A differing remembered catalog empties the list so no listed line can match, the
     * remembered catalog becomes current, and the remembered line is applied or its fallback URL
     * stored with index -1. The remembered match is returned even when it was not found.
     */
    public static synchronized SourceMatcher.MatchResult resolveLines() {
        ArrayList<SourceMatcher.SourceEntry> lines = loadLines();
        if (isRememberEnabled()) {
            SourceMatcher.SourceIdentity remembered;
            synchronized (ApiLineStore.class) {
                remembered = readIdentity("api_line_remembered_identity");
            }
            if (remembered.isValid() && !remembered.fallbackUrl.isEmpty()) {
                String rememberedCatalog = Hawk.get("api_line_remembered_catalog", "");
                String currentCatalog = Hawk.get("api_line_source", "");
                // A different remembered catalog invalidates the stored line list.
                if (rememberedCatalog != null && !rememberedCatalog.isEmpty()
                        && !UrlHelper.canonical(rememberedCatalog).equals(
                                UrlHelper.canonical(currentCatalog))) {
                    lines = new ArrayList<>();
                }
                if (rememberedCatalog != null && !rememberedCatalog.isEmpty()) {
                    Hawk.put("api_line_source", UrlHelper.canonical(rememberedCatalog));
                }
                SourceMatcher.MatchResult rememberedMatch =
                        SourceMatcher.findMatch(lines, remembered);
                if (rememberedMatch.isFound()) {
                    applyMatch(rememberedMatch);
                } else {
                    Hawk.put("api_url", remembered.fallbackUrl);
                    Hawk.put("api_line_selected_index", -1);
                    storeIdentity("api_line_current_identity", remembered);
                }
                return rememberedMatch;
            }
        }

        // Without a usable remembered line, the list's default is applied; if there is none, the
        // built-in fallback entry is selected at index 0 and the catalog source is reset to the
        // built-in one.
        SourceMatcher.MatchResult defaultLine =
                SourceMatcher.findDefaultMatch(lines);
        if (defaultLine.isFound()) {
            applyMatch(defaultLine);
        } else {
            SourceMatcher.SourceEntry fallback = new SourceMatcher.SourceEntry(
                    "", "", "", "https://app.example/tvbox/wind1.json");
            Hawk.put("api_line_source", "https://app.example/tvbox/catalog/jieko.txt");
            selectLine(fallback, 0);
        }
        return defaultLine;
    }
}
