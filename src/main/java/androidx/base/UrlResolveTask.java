/*
 * Resolves a web url to where it finally points: a redirect (3xx with a Location) is followed,
 * at most five hops, and the last url is returned.
 */
package androidx.base;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlResolveTask {
    public static final int MAX_HOPS = 5;

    public final MainJarLoader host;
    public final String url;
    public final int hops;

    public UrlResolveTask(MainJarLoader host, String url, int hops) {
        this.host = host;
        this.url = url;
        this.hops = hops;
    }

    public String resolve(Operation operation) throws IOException {
        operation.check();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null) {
                return url;
            }
            if (hops >= MAX_HOPS) {
                throw new IOException("too many redirects: " + url);
            }
            return new UrlResolveTask(host, UrlHelper.resolve(url, location), hops + 1).resolve(operation);
        } finally {
            connection.disconnect();
        }
    }
}
