/*
 * Exercises the API line store and config parsing on top of Hawk storage. It covers catalog
 * parsing and saving with rollback, selecting lines by catalog entry or bare URL, choosing the
 * start-up line, line snapshots, and sites config checks. setUp empties the site registry and
 * starts a server whose config.json some cases select as a live line. Most cases read Hawk keys
 * such as api_line_list, api_line_source and api_line_selected_index directly to see exactly what
 * a call wrote.
 */
package com.github.tvbox.osc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.base.SiteRegistry;


import com.github.tvbox.osc.TestSupport;
import com.github.tvbox.osc.base.App;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;
import com.orhanobut.hawk.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiLineStoreTest {
    /**
     * A has only a URL and a name, while B also carries key kb and id ib, so B's identity is taken
     * from its key.
     */
    static final String A = "https://a.example/a.json";
    static final String B = "https://b.example/b.json";
    static final String CATALOG = "https://cat.example/list.txt";
    StubServer server;

    @Before
    public void setUp() throws IOException {
        // The registry is static, so it is emptied to make site counts reflect only this test's
        // loads.
        SiteRegistry.get().sites.clear();
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<SourceMatcher.SourceEntry> catalog(String... extra) {
        // A and B always come first as indexes 0 and 1; extra raw JSON items are appended after
        // them.
        StringBuilder doc = new StringBuilder("{\"urls\":[{\"url\":\"" + A + "\",\"name\":\"线路A\"},"
                + "{\"url\":\"" + B + "\",\"key\":\"kb\",\"id\":\"ib\",\"name\":\"线路B\"}");
        for (String item : extra) {
            doc.append(',').append(item);
        }
        return ConfigParser.parseUrlList(doc.append("]}").toString());
    }

    static void assertInvalid(Runnable call) {
        // Passes only if the call throws an IOException carrying ConfigParser's shared
        // invalid-format message. The AssertionError from fail is not an Exception, so it escapes
        // the catch and fails the test.
        try {
            call.run();
            fail("accepted");
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals(ConfigParser.invalidFormatError().getMessage(), e.getMessage());
        }
    }

    @Test
    public void catalogIsSavedAndLoadedBackWithItsIdentities() {
        // Four items go in and three come out: C is read from an api field with an upper-case
        // scheme and host, and the bare string entry is left out.
        List<SourceMatcher.SourceEntry> lines = catalog("{\"api\":\"HTTPS://C.Example/c.json\",\"name\":\"线路C\"}",
                "\"https://x.example/huying_private_v1.json\"");
        assertEquals(3, lines.size());
        // The catalog source is stored trimmed and lower-cased, equal to CATALOG.
        assertTrue(ApiLineStore.saveCatalogWithRollback(lines, " HTTPS://Cat.Example/list.txt "));
        ArrayList<SourceMatcher.SourceEntry> loaded = ApiLineStore.loadLines();
        assertEquals(3, loaded.size());
        assertEquals("kb", loaded.get(1).key);
        assertEquals("ib", loaded.get(1).id);
        assertEquals("线路B", loaded.get(1).name);
        assertEquals("https://c.example/c.json", loaded.get(2).url);
        assertEquals(CATALOG, Hawk.get("api_line_source"));
    }

    @Test
    public void badCatalogsFailWithTheSharedErrorAndWriteNothing() {
        // Each document is rejected: urls alongside a sites key, no urls key, an empty list, a
        // blank entry, a null entry, a bare array, or an entry holding that token.
        for (String doc : new String[] {"{\"urls\":[\"" + A + "\"],\"sites\":[]}", "{\"list\":[]}",
                "{\"urls\":[]}", "{\"urls\":[\"  \"]}", "{\"urls\":[null,\"" + A + "\"]}", "[\"" + A + "\"]",
                "{\"urls\":[\"https://x.example/huying_private_v1\"]}"}) {
            assertInvalid(() -> ConfigParser.parseUrlList(doc));
        }
        try {
            // An empty catalog throws IllegalArgumentException and leaves api_line_list unwritten.
            ApiLineStore.saveCatalogWithRollback(new ArrayList<>(), CATALOG);
            fail("empty catalog saved");
        } catch (IllegalArgumentException expected) {
            assertFalse(Hawk.contains("api_line_list"));
        }
    }

    /** A storage that refuses writes of one key, to fail a catalog save part way. */
    static final class RefusingStorage implements Storage {
        /**
         * Plain in-memory map; only put can fail.
         */
        final Map<String, Object> values = new HashMap<>();
        final String refused;

        RefusingStorage(String refused) {
            this.refused = refused;
        }

        @Override public <T> boolean put(String key, T value) {
            // Returns false for the refused key so the caller sees a failed write.
            if (key.equals(refused)) return false;
            values.put(key, value);
            return true;
        }
        @SuppressWarnings("unchecked") @Override public <T> T get(String key) { return (T) values.get(key); }
        @Override public boolean delete(String key) { values.remove(key); return true; }
        @Override public boolean deleteAll() { values.clear(); return true; }
        @Override public long count() { return values.size(); }
        @Override public boolean contains(String key) { return values.containsKey(key); }
    }

    @Test
    public void aCatalogWriteFailingPartWayRestoresEachKey() {
        // Hawk is rebuilt over a storage that refuses api_line_source. The save then fails, the
        // earlier list comes back, and neither the identities nor the source key remains.
        Hawk.init(RuntimeEnvironment.getApplication()).setEncryption(new NoEncryption())
                .setStorage(new RefusingStorage("api_line_source")).build();
        Hawk.put("api_line_list", new ArrayList<>(Arrays.asList("old\t" + A)));
        assertFalse(ApiLineStore.saveCatalogWithRollback(catalog(), CATALOG));
        assertEquals(Arrays.asList("old\t" + A), Hawk.get("api_line_list"));
        assertFalse(Hawk.contains("api_line_identities"));
        assertFalse(Hawk.contains("api_line_source"));
    }

    @Test
    public void linesAreSelectedListedOrOffListAndRemembered() {
        // With remembering on, a selection also stores the remembered identity and catalog.
        Hawk.put("remember_api_line", true);
        ApiLineStore.saveCatalogWithRollback(catalog(), CATALOG);
        // The "name, tab, URL" form selects the catalog entry: index 1 with identity key kb.
        assertTrue(ApiLineStore.selectLineFromUrl("线路B\t" + B));
        assertEquals(1, (int) Hawk.get("api_line_selected_index"));
        assertEquals("kb", ApiLineStore.getCurrentIdentity().value);
        assertEquals("kb", ApiLineStore.readIdentity("api_line_remembered_identity").value);
        assertEquals(CATALOG, Hawk.get("api_line_remembered_catalog"));

        // A URL outside the catalog gives index -1, an identity of kind url, and a line that is
        // not the default.
        assertTrue(ApiLineStore.selectLineFromUrl("https://Other.example/o.json"));
        assertEquals(-1, (int) Hawk.get("api_line_selected_index"));
        assertEquals("url", ApiLineStore.getCurrentIdentity().kind);
        assertFalse(ApiLineStore.isCurrentLineDefault());

        // Writing A straight into api_url makes the current identity A's name; applyMatch with A's
        // catalog entry then sets index 0.
        Hawk.put("api_url", A);
        assertEquals("线路A", ApiLineStore.getCurrentIdentity().value);
        assertTrue(ApiLineStore.applyMatch(SourceMatcher.findByUrl(ApiLineStore.loadLines(), A)));
        assertEquals(0, (int) Hawk.get("api_line_selected_index"));

        ApiLineStore.saveCatalogWithRollback(catalog("{\"url\":\"https://w.example/w.json\",\"name\":\"WIND1\"}"), CATALOG);
        // Selecting the entry named WIND1 makes the current line count as the default.
        ApiLineStore.selectLineFromUrl("WIND1\thttps://w.example/w.json");
        assertTrue(ApiLineStore.isCurrentLineDefault());
    }

    @Test
    public void startUpLineIsTheRememberedOneElseTheDefaultElseTheBuiltInOne() {
        // With storage empty, resolveLines falls back to the built-in line URL and catalog source.
        Hawk.deleteAll();
        ApiLineStore.resolveLines();
        assertEquals("https://app.example/tvbox/wind1.json", ApiLineStore.currentUrl());
        assertEquals("https://app.example/tvbox/catalog/jieko.txt", Hawk.get("api_line_source"));

        // With no remembered line, the catalog entry named QQ视频 is found and becomes current.
        ApiLineStore.saveCatalogWithRollback(catalog("{\"url\":\"https://w.example/w.json\",\"name\":\"QQ视频\"}"), CATALOG);
        assertTrue(ApiLineStore.resolveLines().isFound());
        assertEquals("https://w.example/w.json", ApiLineStore.currentUrl());

        // The remembered B beats the api_url set afterwards, giving index 1.
        Hawk.put("remember_api_line", true);
        ApiLineStore.selectLineFromUrl("线路B\t" + B);
        Hawk.put("api_url", A);
        assertEquals(1, ApiLineStore.resolveLines().index);
        assertEquals(B, ApiLineStore.currentUrl());

        // After a save under another catalog source, the remembered line is no longer found. B
        // stays current with index -1, and the stored source reads CATALOG afterwards.
        ApiLineStore.saveCatalogWithRollback(catalog(), "https://cat.example/other.txt");
        Hawk.put("api_url", A);
        assertFalse(ApiLineStore.resolveLines().isFound());
        assertEquals(B, ApiLineStore.currentUrl());
        assertEquals(-1, (int) Hawk.get("api_line_selected_index"));
        assertEquals(CATALOG, Hawk.get("api_line_source"));
    }

    @Test
    public void aSnapshotRestoresWhileTheLineMatchesAndReloadsItsSites() {
        ApiLineStore.selectLineFromUrl(server.url("/config.json"));
        // The snapshot goes through Gson and back through parseSnapshot, so the restore uses the
        // parsed copy.
        String json = new Gson().toJson(ApiLineStore.captureSnapshot().values);
        ApiLineStore.LineSnapshotHolder snapshot = ApiLineStore.parseSnapshot(json);
        ApiLineStore.selectLineFromUrl(A);
        // A snapshot restores only when the given URL equals the current one: B fails against A
        // and changes nothing, while A succeeds, brings back the server line and reloads its
        // sites.
        assertFalse(ApiLineStore.restoreSnapshotIfMatch(snapshot, B));
        assertEquals(A, ApiLineStore.currentUrl());
        assertTrue(ApiLineStore.restoreSnapshotIfMatch(snapshot, A));
        assertEquals(server.url("/config.json"), ApiLineStore.currentUrl());
        TestSupport.await(() -> SiteRegistry.get().getSite("film") != null);

        // Rejected inputs: empty, an array, a duplicate key, an unknown key, a leading-zero
        // number, a fraction, a non-string list item, and trailing content.
        for (String bad : new String[] {"", "[]", "{\"api_url\":\"a\",\"api_url\":\"b\"}", "{\"bogus\":\"x\"}",
                "{\"api_line_selected_index\":007}", "{\"api_line_selected_index\":1.5}",
                "{\"api_line_list\":[1]}", "{\"api_url\":\"a\"} {}"}) {
            try {
                ApiLineStore.parseSnapshot(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void sitesConfigIsCheckedAndGivesItsJars() throws IOException {
        // The base host is upper case, and the relative spider path resolves against the base
        // folder with the host lower-cased.
        String base = "https://Cfg.example/tv/config.json";
        String sites = "\"sites\":[{\"key\":\"s1\",\"api\":\"x\",\"type\":1},"
                + "{\"key\":\"s2\",\"api\":\"y\",\"type\":\"3\",\"jar\":\"https://j.example/b.jar\"}]";
        JsonObject root = ConfigParser.parseSitesConfig("{\"spider\":\"./jar/a.jar\"," + sites + "}", base);
        // Jar URLs are the top-level spider followed by the chosen site's own jar; s1 has no jar
        // of its own, so it gets only the spider.
        assertEquals(Arrays.asList("https://cfg.example/tv/jar/a.jar", "https://j.example/b.jar"),
                ConfigParser.collectJarUrls(base, root, "s2"));
        assertEquals(Arrays.asList("https://cfg.example/tv/jar/a.jar"), ConfigParser.collectJarUrls(base, root, "s1"));

        // Seventy nested empty arrays form a value too deep to accept.
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 70; i++) deep.append('[');
        for (int i = 0; i < 70; i++) deep.append(']');
        // Rejected configs: keys equal after trimming, a missing api, a non-numeric type string,
        // parses as an object, too-deep nesting, the token as a site key or in a live URL, and a
        // spider that is not a URL.
        for (String bad : new String[] {
                "{\"sites\":[{\"key\":\"a\",\"api\":\"x\",\"type\":1},{\"key\":\" a \",\"api\":\"y\",\"type\":1}]}",
                "{\"sites\":[{\"key\":\"a\",\"type\":1}]}",
                "{\"sites\":[{\"key\":\"a\",\"api\":\"x\",\"type\":\"movie\"}]}",
                "{" + sites + ",\"parses\":{}}",
                "{" + sites + ",\"deep\":" + deep + "}",
                "{\"sites\":[{\"key\":\"huying_private_v1\",\"api\":\"x\",\"type\":1}]}",
                "{" + sites + ",\"lives\":[{\"url\":\"https://l.example/huying_private_v1.m3u\"}]}",
                "{\"spider\":\"bad url\"," + sites + "}"}) {
            assertInvalid(() -> ConfigParser.parseSitesConfig(bad, base));
        }

        // A cached config matches only when both its parentUrl and its identity kind and value
        // agree.
        SourceMatcher.SourceIdentity identity = new SourceMatcher.SourceIdentity("key", "kb", B);
        JsonObject cache = JsonParser.parseString("{\"parentUrl\":\"p\",\"identityKind\":\"key\","
                + "\"identityValue\":\"kb\"}").getAsJsonObject();
        assertTrue(ConfigParser.isSameIdentity(cache, "p", identity));
        assertFalse(ConfigParser.isSameIdentity(cache, "q", identity));
        assertFalse(ConfigParser.isSameIdentity(cache, "p", new SourceMatcher.SourceIdentity("key", "kc", B)));
    }

    @Test
    public void appStartTakesUpTheStoredLineAndLoadsItsSites() {
        // The server config becomes the remembered line, and api_url is then pointed at A;
        // onCreate takes the remembered line back up and loads its four sites.
        Hawk.put("remember_api_line", true);
        ApiLineStore.selectLineFromUrl(server.url("/config.json"));
        Hawk.put("api_url", A);
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertEquals(server.url("/config.json"), ApiLineStore.currentUrl());
        TestSupport.await(() -> SiteRegistry.get().sites.size() == 4);
        // The display name comes from the config, and the site's api resolves to the server's
        // search URL.
        assertEquals("影视源", SiteRegistry.get().getSite("film").displayName());
        assertEquals(server.url("/search/film"), SiteRegistry.get().getSite("film").api);
        assertNull(SiteRegistry.get().getSite("missing"));
    }
}
