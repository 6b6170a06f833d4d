/*
 * Validates a list of catalog entries and packages a copy of them, together with a copy of the
 * current identity, as a read-only snapshot. buildCatalog throws IllegalArgumentException on bad
 * input before returning anything, which lets ApiLineStore.saveCatalogWithRollback validate before
 * it writes to storage.
 */
package com.github.tvbox.osc.util;

import androidx.base.UrlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LineCatalogBuilder {
    static final long TTL_MS = 15000L;
    static final int MAX_LINES = 256;

    public static final class CachedLine {
        public final String id;
        public final String label;
        public final SourceMatcher.SourceIdentity identity;
        public final long createdAt;
        public final long expiresAt;

        public CachedLine(String id, String label, SourceMatcher.SourceIdentity identity, long now) {
            this.id = id;
            this.label = label;
            this.identity = identity;
            this.createdAt = now;
            // expiresAt is now plus TTL_MS, clamped to Long.MAX_VALUE; for example now =
            // Long.MAX_VALUE - 100 gives Long.MAX_VALUE rather than a wrapped negative time.
            this.expiresAt = now > Long.MAX_VALUE - TTL_MS ? Long.MAX_VALUE : now + TTL_MS;
        }
    }

    public static final class LineSnapshot {
        public final List<SourceMatcher.SourceEntry> entries;
        public final SourceMatcher.SourceIdentity identity;

        public LineSnapshot(List<SourceMatcher.SourceEntry> entries,
                SourceMatcher.SourceIdentity identity) {
            // The list is wrapped read-only, and buildCatalog passes its own fresh copy, so edits
            // to the caller's original cannot reach the snapshot.
            this.entries = Collections.unmodifiableList(entries);
            this.identity = identity;
        }
    }

    public CachedLine cachedLine;
    public long timeoutMs;

    /**
     * A null identity becomes one with all three fields empty, so callers never receive null.
     */
    public static SourceMatcher.SourceIdentity copyIdentity(
            SourceMatcher.SourceIdentity identity) {
        return identity == null
                ? new SourceMatcher.SourceIdentity("", "", "")
                : new SourceMatcher.SourceIdentity(identity.kind, identity.value,
                        identity.fallbackUrl);
    }

    public static LineSnapshot buildCatalog(List<SourceMatcher.SourceEntry> source,
            String selectedUrl,
            SourceMatcher.SourceIdentity currentIdentity) {
        // The size must be 1 to 256; an empty list, null or 257 entries all throw.
        if (source == null || source.isEmpty() || source.size() > MAX_LINES) {
            throw new IllegalArgumentException("Catalog must contain 1..256 entries");
        }
        ArrayList<SourceMatcher.SourceEntry> copy = new ArrayList<>(source.size());
        for (SourceMatcher.SourceEntry entry : source) {
            if (entry == null) {
                throw new IllegalArgumentException("Catalog contains a null entry");
            }
            // Each entry is rebuilt as a new SourceEntry and must end up with a non-empty URL; a
            // single null or empty entry rejects the whole catalog.
            SourceMatcher.SourceEntry normalized =
                    new SourceMatcher.SourceEntry(entry.key, entry.id, entry.name, entry.url);
            if (normalized.url.isEmpty()) {
                throw new IllegalArgumentException("Catalog entry URL is empty");
            }
            copy.add(normalized);
        }
        String current = normalizeSource(selectedUrl);
        SourceMatcher.SourceIdentity identity = copyIdentity(currentIdentity);
        SourceMatcher.MatchResult currentMatch = SourceMatcher.findMatch(copy, identity);
        if (currentMatch.isFound() && current.equals(currentMatch.entry.url)) {
            // No action is taken on a match.
        }
        return new LineSnapshot(copy, identity);
    }

    /**
     * Null becomes empty and surrounding whitespace is trimmed before UrlHelper.canonical, so null
     * and blank
     * inputs give the same result.
     */
    public static String normalizeSource(String source) {
        return UrlHelper.canonical(source == null ? "" : source.trim());
    }
}
