/*
 * Checks around the main jar. checkSource admits only http(s) and file: sources that carry no
 * private source marker. checkJar passes a file that opens as a jar with at least one entry;
 * checkExisting passes such a file only when its source record (written when a prepared jar is
 * committed) names src and, where an md5 is given, only when the file has that md5.
 * probeWebView reads the jar: 1 when it does not use WebView or a WebView provider is installed,
 * 2 when it uses WebView and none is, 3 when an entry cannot be read.
 */
package androidx.base;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarValidator {
    public static final byte[] WEBVIEW = "android/webkit/WebView".getBytes(StandardCharsets.UTF_8);

    public static void checkSource(String src) throws IOException {
        if (src == null || UrlHelper.hasPrivateMarker(src) || !(src.startsWith("http://") || src.startsWith("https://")
                || src.startsWith("file:"))) {
            throw new IOException("jar source rejected: " + src);
        }
    }

    /** Where a committed jar's source is recorded: a text file beside it. */
    public static File sourceRecord(File jar) {
        return new File(jar.getPath() + ".src");
    }

    public static void checkExisting(File file, String src, String md5, Operation operation) throws IOException {
        checkJar(file, operation);
        File record = sourceRecord(file);
        if (!record.isFile() || !src.equals(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8))) {
            throw new IOException("jar not prepared from " + src + ": " + file);
        }
        if (!md5.isEmpty() && !md5.equalsIgnoreCase(md5(file))) {
            throw new IOException("checksum mismatch: " + file);
        }
    }

    public static void checkJar(File file, Operation operation) throws IOException {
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

    public static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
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
