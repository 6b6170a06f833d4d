/*
 * URL helpers shared by the line and config code. canonical gives the one canonical form of a URL
 * (trimmed, scheme and host in lower case), resolve resolves a reference against a base URL, and
 * isPrivateItem, isPrivateSiteKey and hasPrivateMarker are the guards against the private source
 * marker that ConfigParser names.
 */
package androidx.base;

import java.net.URI;
import java.util.Locale;

public final class UrlHelper {
    public static final String PRIVATE_SOURCE = "huying_private_v1";

    /** Null gives ""; "HTTP://Example.COM/A" gives "http://example.com/A". */
    public static String canonical(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim();
        int scheme = value.indexOf("://");
        if (scheme <= 0) {
            return value;
        }
        int end = scheme + 3;
        while (end < value.length() && "/?#".indexOf(value.charAt(end)) < 0) {
            end++;
        }
        String authority = value.substring(scheme + 3, end);
        int at = authority.lastIndexOf('@') + 1;
        return value.substring(0, scheme).toLowerCase(Locale.ROOT) + "://"
                + authority.substring(0, at) + authority.substring(at).toLowerCase(Locale.ROOT)
                + value.substring(end);
    }

    /** An absolute ref stays itself; a relative one needs an absolute base; else "". */
    public static String resolve(String baseUrl, String ref) {
        if (ref == null || ref.trim().isEmpty()) {
            return "";
        }
        try {
            URI target = URI.create(ref.trim());
            if (!target.isAbsolute()) {
                target = URI.create(canonical(baseUrl)).resolve(target);
            }
            return target.isAbsolute() ? canonical(target.toString()) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A catalog item that points at the private source is skipped. */
    public static boolean isPrivateItem(String url) {
        return url != null && url.contains(PRIVATE_SOURCE);
    }

    /** A site key naming the private source rejects the config. */
    public static boolean isPrivateSiteKey(String siteKey) {
        return PRIVATE_SOURCE.equals(siteKey);
    }

    /** Any string that carries the private source marker rejects the config. */
    public static boolean hasPrivateMarker(String text) {
        return text != null && text.contains(PRIVATE_SOURCE);
    }
}
