/*
 * Finds source entries by an identity or by a fixed set of names, and reports whether exactly one
 * entry qualifies. SourceEntry and SourceIdentity trim every field and pass URLs through
 * UrlHelper.canonical
 * when they are built, so lookups compare ready-made strings with plain equals. identityOf picks
 * the strongest non-empty field of an entry, and findMatch scans a list for that field.
 * MatchResult carries FOUND, NOT_FOUND or DUPLICATE. parseEntries and formatEntries convert
 * between entries and tab-separated name/URL strings.
 */
package com.github.tvbox.osc.util;

import androidx.base.UrlHelper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SourceMatcher {
    /**
     * Maps null to the empty string, so fields built through it can use isEmpty and equals without
     * null checks.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static MatchResult notFound() {
        return new MatchResult(MatchResult.NOT_FOUND, null, -1);
    }

    /**
     * Null gives the empty string. The rocket emoji is a surrogate pair of two chars, hence
     * substring(2).
     */
    public static String normalizeSiteName(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        // 处理 emoji 前缀：🚀汇影TV -> QQ视频（保持emoji前缀）
        boolean hasRocket = trimmed.startsWith("🚀");
        String suffix = hasRocket ? trimmed.substring(2).trim() : trimmed;
        String replaced;
        switch (suffix) {
            case "汇影TV":
            case "汇影TV影视":
                replaced = "QQ视频";
                break;
            case "汇影TV专线":
                replaced = "QQ视频专线";
                break;
            case "汇影体育看球":
                replaced = "体育赛事";
                break;
            default:
                // Returns the original argument, not the trimmed copy, so an unmatched " foo "
                // stays " foo ".
                return name; // 非目标名称，原样返回
        }
        return hasRocket ? "🚀" + replaced : replaced;
    }

    /**
     * 识别条目的稳定身份：平台 key → id → 非 URL 的名称 → 规范化 URL。
     *
     * <p>名称在前、URL 在后：当名称缺失或退化成 URL 时 URL 兜底，但普通名称仍优先于 URL。</p>
     */
    public static SourceIdentity identityOf(SourceEntry entry) {
        // The empty kind and value fail isValid, so findMatch treats a null entry as NOT_FOUND.
        if (entry == null) {
            return new SourceIdentity("", "", "");
        }
        if (!entry.key.isEmpty()) {
            return new SourceIdentity("key", entry.key, entry.url);
        }
        if (!entry.id.isEmpty()) {
            return new SourceIdentity("id", entry.id, entry.url);
        }
        // A name equal to the normalized URL adds nothing, so it falls through to the url kind. An
        // entry with every field empty gives an empty url value, which isValid rejects.
        if (!entry.name.isEmpty() && !entry.name.equals(entry.url)) {
            return new SourceIdentity("name", entry.name, entry.url);
        }
        return new SourceIdentity("url", entry.url, entry.url);
    }

    /**
     * Names are tried only on NOT_FOUND. A DUPLICATE from the URL scan is returned as is.
     */
    public static MatchResult findDefaultMatch(List<SourceEntry> entries) {
        MatchResult urlMatch = findMatch(entries,
            new SourceIdentity("url", "https://config.example/tvbox/qqvideo/wind1.json",
                               "https://config.example/tvbox/qqvideo/wind1.json"));
        if (urlMatch.status != MatchResult.NOT_FOUND) {
            return urlMatch;
        }
        return findByNames(entries, "WIND1", "QQ视频", "QQ视频影视", "QQ视频专线", "汇影TV影视", "汇影TV专线");
    }

    /**
     * Names must match exactly once a leading rocket emoji is stripped, so both the prefixed and
     * the plain form count; normalizeSiteName is not applied. Null entries and entries with an
     * empty URL are never candidates.
     */
    public static MatchResult findByNames(List<SourceEntry> entries, String... names) {
        List<String> expectedNames = Arrays.asList(names);
        SourceEntry found = null;
        int foundIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            SourceEntry entry = entries.get(i);
            if (entry == null || entry.url.isEmpty()) {
                continue;
            }
            String identityName = entry.name.startsWith("🚀") ? entry.name.substring(2).trim() : entry.name;
            if (!expectedNames.contains(identityName)) {
                continue;
            }
            if (found != null) {
                return new MatchResult(MatchResult.DUPLICATE, null, -1);
            }
            found = entry;
            foundIndex = i;
        }
        if (found == null) {
            return notFound();
        }
        return new MatchResult(MatchResult.FOUND, found, foundIndex);
    }

    public static MatchResult findByUrl(List<SourceEntry> entries, String url) {
        return findMatch(entries, new SourceIdentity("url", url, url));
    }

    /**
     * Only the field named by identity.kind is compared. A FOUND index is the position in the
     * given list, and skipped null entries still count toward it.
     */
    public static MatchResult findMatch(List<SourceEntry> entries,
                                        SourceIdentity identity) {
        if (identity == null || !identity.isValid()) {
            return notFound();
        }
        SourceEntry found = null;
        int foundIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            SourceEntry entry = entries.get(i);
            if (entry == null || entry.url.isEmpty()) {
                continue;
            }
            String value;
            if ("key".equals(identity.kind)) {
                value = entry.key;
            } else if ("id".equals(identity.kind)) {
                value = entry.id;
            } else if ("name".equals(identity.kind)) {
                value = entry.name;
            } else if ("url".equals(identity.kind)) {
                value = entry.url;
            } else {
                value = "";
            }
            if (!identity.value.equals(value)) {
                continue;
            }
            // A second hit stops the scan at once, and the result holds no entry at all.
            if (found != null) {
                return new MatchResult(MatchResult.DUPLICATE, null, -1);
            }
            found = entry;
            foundIndex = i;
        }
        if (found == null) {
            return notFound();
        }
        return new MatchResult(MatchResult.FOUND, found, foundIndex);
    }

    public static ArrayList<SourceEntry> parseEntries(List<String> urls) {
        ArrayList<SourceEntry> entries = new ArrayList<>();
        if (urls == null) {
            return entries;
        }
        for (String value : urls) {
            if (value == null) {
                continue;
            }
            int tab = value.indexOf('\t');
            String url = trimOrEmpty(tab < 0 ? value : value.substring(tab + 1));
            String name = tab < 0 ? "" : trimOrEmpty(value.substring(0, tab));
            SourceEntry entry = new SourceEntry("", "", name, url);
            if (!entry.url.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * An empty name is written as the URL itself, so every line has a tab and reads back through
     * parseEntries with a non-empty name.
     */
    public static ArrayList<String> formatEntries(List<SourceEntry> entries) {
        ArrayList<String> formatted = new ArrayList<>();
        if (entries == null) {
            return formatted;
        }
        for (SourceEntry entry : entries) {
            if (entry != null && !entry.url.isEmpty()) {
                String name = entry.name.isEmpty() ? entry.url : entry.name;
                formatted.add(name + "\t" + entry.url);
            }
        }
        return formatted;
    }

    /**
     * The constructor never stores null, so isEmpty and equals are always callable on these
     * fields.
     */
    public static final class SourceEntry {
        @SerializedName("key") public final String key;
        @SerializedName("id") public final String id;
        @SerializedName("name") public final String name;
        @SerializedName("url") public final String url;

        public SourceEntry(String key, String id, String name, String url) {
            this.key = trimOrEmpty(key);
            this.id = trimOrEmpty(id);
            this.name = trimOrEmpty(name);
            // 标准化 URL 以便比较
            String trimmedUrl = trimOrEmpty(url);
            this.url = UrlHelper.canonical(trimmedUrl);
        }

    }

    /**
     * kind names the SourceEntry field that findMatch compares, value is the content it expects,
     * and fallbackUrl records the entry's URL.
     */
    public static final class SourceIdentity {
        @SerializedName("kind") public final String kind;
        @SerializedName("value") public final String value;
        @SerializedName("fallbackUrl") public final String fallbackUrl;

        public SourceIdentity(String kind, String value, String fallbackUrl) {
            this.kind = trimOrEmpty(kind);
            // Only url-kind values go through UrlHelper.canonical, which matches how SourceEntry
            // stores url, so
            // the two compare equal.
            this.value = "url".equals(this.kind) ? UrlHelper.canonical(trimOrEmpty(value)) : trimOrEmpty(value);
            this.fallbackUrl = UrlHelper.canonical(trimOrEmpty(fallbackUrl));
        }

        public boolean isValid() {
            if (value.isEmpty()) {
                return false;
            }
            if ("key".equals(kind) || "id".equals(kind)
                    || "name".equals(kind) || "url".equals(kind)) {
                return true;
            }
            return false;
        }
    }

    /**
     * On NOT_FOUND and DUPLICATE, entry is null and index is -1.
     */
    public static final class MatchResult {
        static final int FOUND = 1;
        public static final int NOT_FOUND = 2;
        public static final int DUPLICATE = 3;

        public final int status;
        public final SourceEntry entry;
        public final int index;

        public MatchResult(int status, SourceEntry entry, int index) {
            this.status = status;
            this.entry = entry;
            this.index = index;
        }

        /**
         * A FOUND status with a null entry is still not reported as found.
         */
        public boolean isFound() {
            return status == FOUND && entry != null;
        }
    }
}
