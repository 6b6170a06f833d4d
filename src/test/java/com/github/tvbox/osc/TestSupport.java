/*
 * Helpers of the tests and hosts: a stub server over a copy of stubs/www with a jar made at run
 * time, taking its line up through the app's own line store, a silent WAV file to play, and
 * waiting on the main looper.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.base.SiteRegistry;
import androidx.base.SitesConfigLoader;

import com.github.tvbox.osc.util.ApiLineStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import stubserver.StubServer;

public final class TestSupport {

    public static StubServer server() throws IOException {
        File root = Files.createTempDirectory("www").toFile();
        Files.copy(new File("stubs/www/config.json").toPath(), new File(root, "config.json").toPath());
        jar(new File(root, "jar/main.jar"), "Spider.class", "spider");
        return new StubServer(root, new File("stubs/data/search.json"));
    }

    public static void jar(File file, String entry, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Two seconds of silent 8 kHz 16-bit mono PCM in a WAV file. */
    public static byte[] wav() {
        int size = 32000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    /** Selects the server's config as the line and waits until its sites are loaded. */
    public static void useLine(StubServer server) {
        ApiLineStore.selectLineFromUrl(server.url("/config.json"));
        SitesConfigLoader.reload();
        await(() -> !SiteRegistry.get().sites.isEmpty());
    }

    public static void await(BooleanSupplier condition) {
        await(condition, Duration.ZERO);
    }

    /** Waits up to 15 s, running the main looper and moving its clock on by step each time. */
    public static void await(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
