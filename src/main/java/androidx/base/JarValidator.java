/*
 * Checks around the main jar. checkSource admits only http(s) and file: sources that carry no
 * private source marker. checkExisting passes a file that opens as a jar with at least one entry.
 * probeWebView reads the jar: 1 when it does not use WebView or a WebView provider is installed,
 * 2 when it uses WebView and none is, 3 when an entry cannot be read.
 */
package androidx.base;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarValidator {
    public static final byte[] WEBVIEW = "android/webkit/WebView".getBytes(StandardCharsets.UTF_8);

    public static void checkSource(String src) throws IOException {
        if (src == null || sf0.c(src) || !(src.startsWith("http://") || src.startsWith("https://")
                || src.startsWith("file:"))) {
            throw new IOException("jar source rejected: " + src);
        }
    }

    public static void checkExisting(File file, String src, Operation operation) throws IOException {
        operation.check();
        if (!file.isFile()) {
            throw new IOException("no jar at " + file);
        }
        try (JarFile jar = new JarFile(file)) {
            if (!jar.entries().hasMoreElements()) {
                throw new IOException("empty jar: " + file);
            }
        }
    }

    public static int probeWebView(File file, Operation operation) throws IOException {
        boolean usesWebView = false;
        try (JarFile jar = new JarFile(file)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements() && !usesWebView) {
                operation.check();
                try (InputStream in = jar.getInputStream(entries.nextElement())) {
                    usesWebView = contains(in.readAllBytes(), WEBVIEW);
                }
            }
        } catch (java.io.InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            return 3;
        }
        if (!usesWebView) {
            return 1;
        }
        return WebView.getCurrentWebViewPackage() != null ? 1 : 2;
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int k = 0; k < part.length; k++) {
                if (data[i + k] != part[k]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
