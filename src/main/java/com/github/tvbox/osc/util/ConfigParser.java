/*
 * Checks remote configuration JSON before use and reports every rejection as the same IOException
 * from invalidFormatError. parseObject is the shared first step: it caps size, strips a byte-order
 * mark and requires a single object. parseUrlList accepts only a document with a urls array and
 * turns it into SourceEntry items. parseSitesConfig accepts only a document with a sites array,
 * checks its shape and then runs validateConfig, whose validateNode walks the whole tree under a
 * depth limit. collectJarUrls and isSameIdentity read objects that have already been checked.
 */
package com.github.tvbox.osc.util;

import androidx.base.UrlHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import lombok.SneakyThrows;

public final class ConfigParser {
    /**
     * The two document shapes exclude each other: a sites key, or a urls key that is missing or
     * not an array, rejects the text. The array must hold 1 to 256 items.
     */
    @SneakyThrows
    public static java.util.List<SourceMatcher.SourceEntry> parseUrlList(String text) {
        JsonObject payload = parseObject(text);
        if (payload.has("sites") || !payload.has("urls") || !payload.get("urls").isJsonArray()) {
            throw invalidFormatError();
        }
        JsonArray urls = payload.getAsJsonArray("urls");
        if (urls.size() == 0 || urls.size() > 256) {
            throw invalidFormatError();
        }
        java.util.ArrayList<SourceMatcher.SourceEntry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            JsonElement element = urls.get(i);
            // Only a null in last place after at least one item is skipped. A null anywhere else
            // reaches the else branch and fails.
            if (element.isJsonNull() && i == urls.size() - 1 && i > 0) continue;
            String url;
            if (element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                // url wins over api. A url that is present but empty does not fall back to api and
                // is rejected on the next line.
                url = getStringOr(item, "url", getStringOr(item, "api", ""));
                if (url.trim().isEmpty()) throw invalidFormatError();
                if (UrlHelper.isPrivateItem(url.trim())) continue;
                entries.add(new SourceMatcher.SourceEntry(getStringOr(item, "key", ""),
                    getStringOr(item, "id", ""), getStringOr(item, "name", ""), url));
            } else if (element.isJsonPrimitive()
                    && element.getAsJsonPrimitive().isString()) {
                url = element.getAsString();
                if (url.trim().isEmpty()) throw invalidFormatError();
                if (UrlHelper.isPrivateItem(url.trim())) continue;
                entries.add(new SourceMatcher.SourceEntry("", "", "", url));
            } else {
                throw invalidFormatError();
            }
            // Checks the stored entry, so it sees the URL after trimming and UrlHelper.canonical.
            // Items skipped
            // through UrlHelper.isPrivateItem never reach this check.
            SourceMatcher.SourceEntry added = entries.get(entries.size() - 1);
            // 规范化后为空的地址，以及特定地址与名称的组合均视为无效
            if (added.url.isEmpty()
                    || ("https://config.example/tvbox/qqvideo/wind1.json".equals(added.url)
                        && "国语配音".equals(added.name))) {
                throw invalidFormatError();
            }
        }
        // A list whose items were all skipped is rejected too, so a successful call always returns
        // at least one entry.
        if (entries.isEmpty()) throw invalidFormatError();
        return entries;
    }
    /**
     * Collects at most two strings in order: spider resolved against baseUrl by UrlHelper.resolve,
     * then the
     * jar of the site whose key equals selectedKey. The LinkedHashSet drops the jar when it equals
     * the spider string.
     */
    public static java.util.List<String> collectJarUrls(String baseUrl,
        JsonObject parent, String selectedKey) throws java.io.IOException {
        java.util.Set<String> result = new java.util.LinkedHashSet<>();
        String spider = UrlHelper.resolve(baseUrl,
            getStringOr(parent, "spider", ""));
        if (!spider.trim().isEmpty()) result.add(spider);
        JsonArray sites = parent.getAsJsonArray("sites");
        JsonObject selected = null;
        for (JsonElement itemElement : sites) {
            JsonObject item = itemElement.getAsJsonObject();
            // The first site is kept as the fallback, so its jar is used when no key matches.
            if (selected == null) selected = item;
            if (getStringOr(item, "key", "").equals(selectedKey)) {
                selected = item;
                break;
            }
        }
        if (selected != null) {
            String jar = getStringOr(selected, "jar", "");
            if (!jar.trim().isEmpty()) result.add(jar);
        }
        return new java.util.ArrayList<>(result);
    }
    /**
     * 4 * 1024 * 1024 = 4194304 characters of raw text. Depth is counted from 0 at the top-level
     * values.
     */
    private static final int MAX_CONFIG_CHARS = 4 * 1024 * 1024;
    private static final int MAX_JSON_DEPTH = 64;

    /**
     * Rejects any site whose key fails UrlHelper.isPrivateSiteKey or whose api equals a fixed
     * value, and returns spider
     * resolved against baseUrl. spider is left out of the deep walk because it is checked here in
     * resolved form.
     */
    @SneakyThrows
    public static String validateConfig(String baseUrl,
                                        JsonObject root) {
        if (root.has("sites") && root.get("sites").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("sites")) {
                if (!element.isJsonObject()) throw invalidFormatError();
                JsonObject site = element.getAsJsonObject();
                String siteKey = getStringOr(site, "key", "").trim();
                String apiKey = getStringOr(site, "api", "").trim();

                if (UrlHelper.isPrivateSiteKey(siteKey) || "huying_private_v1".equals(apiKey)) {
                    throw invalidFormatError();
                }
            }
        }
        String spider = getStringOr(root, "spider", "");
        String spiderUrl = UrlHelper.resolve(baseUrl, spider);
        // A non-empty spider that resolves to empty fails. An absent spider passes as long as
        // UrlHelper.hasPrivateMarker rejects its resolved value.
        if ((!spider.isEmpty() && spiderUrl.isEmpty())
                || UrlHelper.hasPrivateMarker(spiderUrl)) {
            throw invalidFormatError();
        }
        for (java.util.Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!"spider".equals(entry.getKey())) {
                validateNode(entry.getValue(), 0);
            }
        }
        return spiderUrl;
    }







    /**
     * The length cap is applied before trimming, so whitespace counts toward it. The brace check
     * rejects arrays and scalars before Gson runs. Any parser RuntimeException becomes the shared
     * IOException.
     */
    public static JsonObject parseObject(String text) throws java.io.IOException {
        if (text == null || text.length() > MAX_CONFIG_CHARS) {
            throw invalidFormatError();
        }
        String trimmed = text.trim();
        // trim removes only chars up to U+0020, so a byte-order mark survives it and has to be cut
        // separately before trimming again.
        if (trimmed.startsWith("\uFEFF")) {
            trimmed = trimmed.substring(1).trim();
        }
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw invalidFormatError();
        }
        com.google.gson.JsonElement parsed;
        try {
            parsed = new JsonParser().parse(trimmed);
        } catch (RuntimeException ignored) {
            throw invalidFormatError();
        }
        if (!parsed.isJsonObject()) throw invalidFormatError();
        return parsed.getAsJsonObject();
    }

    /**
     * Only a missing key yields the fallback. JSON null, an object or an array fails, so optional
     * fields must be absent rather than null, and numbers or booleans come back in string form.
     */
    public static String getStringOr(JsonObject object,
                                     String key,
                                     String fallback) throws java.io.IOException {
        if (!object.has(key)) return fallback;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) throw invalidFormatError();
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            throw invalidFormatError();
        }
    }

    /**
     * An invalid identity never matches. A cache field that is missing reads as the empty string,
     * which a valid identity value never equals.
     */
    public static boolean isSameIdentity(JsonObject cache,
                                         String parentUrl,
                                         SourceMatcher.SourceIdentity identity) throws java.io.IOException {
        return identity != null && identity.isValid()
            && parentUrl.equals(getStringOr(cache, "parentUrl", ""))
            && identity.kind.equals(getStringOr(cache, "identityKind", ""))
            && identity.value.equals(getStringOr(cache, "identityValue", ""));
    }

    /**
     * Depth rises with each nesting level, so nesting deeper than 64 fails. Only string primitives
     * are checked with UrlHelper.hasPrivateMarker.
     */
    public static void validateNode(JsonElement element, int depth)
            throws java.io.IOException {
        if (depth > MAX_JSON_DEPTH) throw invalidFormatError();
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                validateNode(child, depth + 1);
            }
        } else if (element.isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> child
                    : element.getAsJsonObject().entrySet()) {
                validateNode(child.getValue(), depth + 1);
            }
        } else if (element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString()
                && UrlHelper.hasPrivateMarker(element.getAsString())) {
            throw invalidFormatError();
        }
    }

    /**
     * Returned rather than thrown, so every call site writes throw invalidFormatError().
     */
    public static IOException invalidFormatError() {
        return new IOException("\u7ebf\u8def\u914d\u7f6e\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u7ee7\u7eed\u4f7f\u7528\u539f\u914d\u7f6e");
    }

    /**
     * Requires 1 to 1024 site objects. Each needs a unique non-empty trimmed key, a non-empty api
     * and an integer-convertible type. Keys are compared after trimming, so "a" and " a " clash.
     */
    @SneakyThrows
    public static JsonObject parseSitesConfig(String text, String baseUrl) {
        JsonObject root = parseObject(text);
        if (!root.has("sites") || !root.get("sites").isJsonArray() || root.has("urls")) {
            throw invalidFormatError();
        }
        JsonArray sites = root.getAsJsonArray("sites");
        if (sites.size() == 0 || sites.size() > 1024) throw invalidFormatError();
        java.util.HashSet<String> keys = new java.util.HashSet<>();
        for (JsonElement element : sites) {
            if (!element.isJsonObject()) throw invalidFormatError();
            JsonObject site = element.getAsJsonObject();
            String key = getStringOr(site, "key", "").trim();
            if (key.isEmpty() || !keys.add(key)
                    || getStringOr(site, "api", "").trim().isEmpty()) {
                throw invalidFormatError();
            }
            try {
                if (!site.has("type") || !site.get("type").isJsonPrimitive()) {
                    throw invalidFormatError();
                }
                // Only convertibility is checked: a string such as "3" passes, and a non-numeric
                // string throws and maps to the shared error.
                site.get("type").getAsInt();
            } catch (RuntimeException ignored) {
                throw invalidFormatError();
            }
            // Called only to reject a jar that is not a primitive; the value is discarded.
            getStringOr(site, "jar", "");
        }
        // These keys must be arrays when present, so the parses loop below can call getAsJsonArray
        // safely.
        String[] arrays = new String[] {
            "parses", "lives", "flags", "hosts", "rules", "doh", "ads"
        };
        for (String name : arrays) {
            if (root.has(name) && !root.get(name).isJsonArray()) {
                throw invalidFormatError();
            }
        }
        if (root.has("parses")) {
            for (JsonElement parseElement : root.getAsJsonArray("parses")) {
                if (!parseElement.isJsonObject()) throw invalidFormatError();
                JsonObject parse = parseElement.getAsJsonObject();
                if (getStringOr(parse, "name", "").isEmpty()
                        || getStringOr(parse, "url", "").isEmpty()) {
                    throw invalidFormatError();
                }
                if (parse.has("ext") && !parse.get("ext").isJsonObject()) {
                    throw invalidFormatError();
                }
            }
        }
        // Runs after the shape checks. The spider URL it returns is discarded here.
        validateConfig(baseUrl, root);
        return root;
    }
}
