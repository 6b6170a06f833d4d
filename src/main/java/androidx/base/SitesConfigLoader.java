/*
 * Takes up the API line now stored. reload() drops the loaded sites config and loads it again from
 * the current api_url on a worker thread: the text is checked by ConfigParser.parseSitesConfig, its
 * sites fill SiteRegistry (relative apis resolved against the config's URL), and the main jar named
 * by ConfigParser.collectJarUrls is handed to MainJarLoader with a target in the app's storage. A
 * load that a newer reload() has replaced leaves SiteRegistry alone.
 */
package androidx.base;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.util.ApiLineStore;
import com.github.tvbox.osc.util.ConfigParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SitesConfigLoader {
    public static final AtomicInteger generation = new AtomicInteger();
    public static MainJarLoader jarLoader;

    public static void reload() {
        final int current = generation.incrementAndGet();
        SiteRegistry.get().sites.clear();
        final String url = ApiLineStore.currentUrl();
        new Thread(() -> load(url, current), "sites-config").start();
    }

    public static void load(String url, int current) {
        try {
            JsonObject root = ConfigParser.parseSitesConfig(fetch(url), url);
            List<SiteRegistry.Site> sites = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("sites")) {
                JsonObject site = element.getAsJsonObject();
                sites.add(new SiteRegistry.Site(ConfigParser.getStringOr(site, "key", "").trim(),
                        ConfigParser.getStringOr(site, "name", ""),
                        UrlHelper.resolve(url, ConfigParser.getStringOr(site, "api", "")),
                        site.get("type").getAsInt()));
            }
            synchronized (SitesConfigLoader.class) {
                if (current != generation.get()) {
                    return;
                }
                SiteRegistry.get().sites.addAll(sites);
            }
            List<String> jars = ConfigParser.collectJarUrls(url, root, sites.get(0).key);
            if (!jars.isEmpty() && App.instance != null) {
                loader().load(jars.get(0),
                        new File(App.instance.getFilesDir(), "csp/main.jar"), true, null);
            }
        } catch (Exception e) {
            DiagnosticLog.get().write("SitesConfig", "url=" + url + " error=" + e.getMessage());
        }
    }

    public static synchronized MainJarLoader loader() {
        if (jarLoader == null) {
            jarLoader = new MainJarLoader();
        }
        return jarLoader;
    }

    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
