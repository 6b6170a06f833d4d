/*
 * Drives MainJarLoader against a stub HTTP server that serves a temporary copy of the test web
 * root. The cases check how a jar source is fetched into a target file, reused, kept when a
 * download fails, checked by MD5, or refused. Each case goes through prepare, which starts one
 * load and runs the main looper until the callback has recorded something, then returns the first
 * outcome. Some cases also read DiagnosticLog entries or the app's files folder, which the loader
 * and the line loading write as side effects.
 */
package androidx.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.github.tvbox.osc.TestSupport;
import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.util.ApiLineStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainJarLoaderTest {
    /**
     * A fresh server per test, stopped in tearDown, so jars a test writes into its root never
     * reach another test.
     */
    StubServer server;
    File dir;
    /**
     * The target is always named main.jar, so every success outcome ends in "main.jar" whatever
     * source was loaded.
     */
    File target;
    /**
     * Callback results in arrival order; prepare clears the list before each load and reads only
     * the first entry.
     */
    final List<String> outcomes = new ArrayList<>();
    final MainJarLoader.Callback callback = new MainJarLoader.Callback() {
        @Override public void onReady(File jar) {
            // Tags each success with the thread that delivered it, found by comparing the current
            // looper with the main one, so "main main.jar" means onReady ran on the main thread.
            outcomes.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "worker ") + jar.getName());
        }
        @Override public void onError(String error) {
            // Errors are kept as given, such as "CANCELLED" or "IOException: ...", so tests
            // compare or prefix-match the whole text.
            outcomes.add(error);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = TestSupport.server();
        // A fresh folder per test, so the entry count that prepare checks covers only this test's
        // files.
        dir = Files.createTempDirectory("jars").toFile();
        target = new File(dir, "main.jar");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A source starting with a slash is a path on the server and becomes its URL; anything else,
     * such as an ftp source, is passed on unchanged. After the callback fires, the folder may hold
     * at most two entries, so a load may leave no more than the target and one other file behind.
     */
    String prepare(String path, boolean allowFallback) {
        outcomes.clear();
        String src = path.startsWith("/") ? server.url(path) : path;
        new MainJarLoader().load(src, target, allowFallback, callback);
        // await runs the main looper, which lets a result posted to the main thread reach the
        // callback.
        TestSupport.await(() -> !outcomes.isEmpty());
        assertTrue(dir.list().length <= 2);
        return outcomes.get(0);
    }

    String lastLog() {
        List<LogEntry> entries = DiagnosticLog.get().entries;
        // The newest entry's text, which later assertions search for stage and reason words.
        return entries.get(entries.size() - 1).toString();
    }

    byte[] served(String path) throws IOException {
        // The bytes the server currently holds for a path, read from its root folder rather than
        // over HTTP.
        return Files.readAllBytes(new File(server.root, path).toPath());
    }

    @Test
    public void theConfigsJarIsDownloadedIntoTheAppsStorage() throws IOException {
        // Selecting the server's line makes the app itself download the config's spider jar into
        // csp/main.jar, with no loader call from the test.
        File stored = new File(App.instance.getFilesDir(), "csp/main.jar");
        TestSupport.useLine(server);
        TestSupport.await(stored::isFile);
        assertArrayEquals(served("jar/main.jar"), Files.readAllBytes(stored.toPath()));
        assertEquals("main main.jar", prepare("/jar/main.jar", true));
        assertArrayEquals(served("jar/main.jar"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void switchingToALineWithAnotherSpiderReplacesTheStoredJar() throws IOException {
        File stored = new File(App.instance.getFilesDir(), "csp/main.jar");
        TestSupport.useLine(server);
        TestSupport.await(stored::isFile);
        // Builds other.jar and an other.json that copies config.json with every "main.jar"
        // replaced by "other.jar", so the new line differs only in its spider.
        TestSupport.jar(new File(server.root, "jar/other.jar"), "Other.class", "other");
        Files.write(new File(server.root, "other.json").toPath(), new String(served("config.json"),
                StandardCharsets.UTF_8).replace("main.jar", "other.jar").getBytes(StandardCharsets.UTF_8));
        ApiLineStore.selectLineFromUrl(server.url("/other.json"));
        SitesConfigLoader.reload();
        byte[] other = served("jar/other.jar");
        // Polls until the stored file holds exactly other.jar's bytes; a read error ends the wait
        // as a test failure.
        TestSupport.await(() -> {
            try {
                return Arrays.equals(other, Files.readAllBytes(stored.toPath()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aTargetOfTheSameSourceIsReusedOrKeptWhenTheDownloadFails() throws Exception {
        // The target starts as an unrelated jar, so the first load has to replace it with the
        // served bytes.
        TestSupport.jar(target, "Old.class", "old");
        assertEquals("main main.jar", prepare("/jar/main.jar", true));
        byte[] good = served("jar/main.jar");
        assertArrayEquals(good, Files.readAllBytes(target.toPath()));

        // The server now holds different bytes under the same path, yet a plain reload leaves the
        // target as it was: a target already fetched from this source is reused.
        TestSupport.jar(new File(server.root, "jar/main.jar"), "New.class", "new");
        assertEquals("main main.jar", prepare("/jar/main.jar", true));
        assertArrayEquals(good, Files.readAllBytes(target.toPath()));
        // Hex MD5 of the new served bytes, two lowercase digits per byte. Adding ";md5;" and this
        // digest to the source makes the loader replace a target whose bytes no longer match.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(served("jar/main.jar"))) {
            md5.append(String.format("%02x", b));
        }
        assertEquals("main main.jar", prepare("/jar/main.jar;md5;" + md5, true));
        byte[] fresh = served("jar/main.jar");
        assertArrayEquals(fresh, Files.readAllBytes(target.toPath()));

        // With the file gone and fallback off, the load still reports success on the last good
        // target and logs LAST_GOOD_RETAINED.
        new File(server.root, "jar/main.jar").delete();
        assertEquals("main main.jar", prepare("/jar/main.jar", false));
        assertArrayEquals(fresh, Files.readAllBytes(target.toPath()));
        assertTrue(DiagnosticLog.get().entries.stream()
                .anyMatch(e -> e.message.equals("stage=JAR_FETCH reason=LAST_GOOD_RETAINED")));

        // A source never fetched into this target gets no such fallback: the missing file fails
        // with FileNotFoundException, and the target stays as it was.
        assertTrue(prepare("/jar/gone.jar", false).startsWith("FileNotFoundException: "));
        assertArrayEquals(fresh, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusedSourcesBadJarsAndABusyGateAreDescribedErrors() throws IOException {
        // A non-HTTP scheme is refused before any download, and the refusal is logged under the
        // JAR_PREPARE stage.
        assertEquals("IOException: jar source rejected: ftp://jars.example/a.jar",
                prepare("ftp://jars.example/a.jar", true));
        assertTrue(lastLog().contains("stage=JAR_PREPARE reason=IOException: jar source rejected"));

        // Plain text served as a jar fails as a ZipException, and no target is written.
        Files.write(new File(server.root, "jar/text.jar").toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
        assertTrue(prepare("/jar/text.jar", true).startsWith("ZipException: "));
        assertFalse(target.exists());
        // A digest that differs from main.jar's bytes fails with a checksum mismatch naming
        // "main", again writing no target.
        assertEquals("IOException: checksum mismatch for main", prepare("/jar/main.jar;md5;0123abcd", true));
        assertFalse(target.exists());

        // Holding the loader's gate with ticket 1 before the load makes it report CANCELLED and
        // log a line naming MainJar. The gate still refuses ticket 2 afterwards, so the cancelled
        // load leaves the holder's entry in place.
        MainJarLoader loader = new MainJarLoader();
        GateTicket holder = new GateTicket(new Operation(null), 1);
        assertTrue(loader.gate.tryEnter(holder));
        outcomes.clear();
        loader.load(server.url("/jar/main.jar"), target, true, callback);
        TestSupport.await(() -> !outcomes.isEmpty());
        assertEquals("CANCELLED", outcomes.get(0));
        assertTrue(lastLog().contains("MainJar"));
        assertFalse(loader.gate.tryEnter(new GateTicket(new Operation(null), 2)));
    }

    @Test
    public void aJarUsingWebViewNeedsAProvider() throws IOException {
        // A class entry holding the WebView type descriptor makes the jar need a WebView provider.
        // With none present, the result is WEBVIEW_MISSING and no target is written; once the
        // shadow reports a provider package, the same jar loads.
        TestSupport.jar(new File(server.root, "jar/web.jar"), "Web.class", "Landroid/webkit/WebView;");
        assertEquals("WEBVIEW_MISSING", prepare("/jar/web.jar", true));
        assertFalse(target.exists());
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        assertEquals("main main.jar", prepare("/jar/web.jar", true));

        File broken = new File(server.root, "jar/broken.jar");
        TestSupport.jar(broken, "Web.class", "Landroid/webkit/WebView;");
        byte[] bytes = Files.readAllBytes(broken.toPath());
        bytes[0] ^= 1;
        Files.write(broken.toPath(), bytes);
        // Flipping one bit of the first byte corrupts the archive header. Removing the target left
        // by the previous load makes the outcome depend on broken.jar alone, and with a provider
        // now set the result is WEBVIEW_OPAQUE.
        target.delete();
        assertEquals("WEBVIEW_OPAQUE", prepare("/jar/broken.jar", true));
    }
}
