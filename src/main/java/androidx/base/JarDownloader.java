/*
 * Fetches a jar. resolve() runs a UrlResolveTask; download() writes the source (an http(s) url or
 * a file: url) into the stage file, checking the operation between chunks, and with a
 * verification compares the MD5 of what it wrote against the one the options expect.
 */
package androidx.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class JarDownloader {

    /** The jar's name in the logs, its expected MD5 ("" for none) and the timeouts. */
    public static final class Options {
        public final String key;
        public final String md5;
        public final int connectTimeoutMs;
        public final int readTimeoutMs;

        public Options(String key, String md5, int connectTimeoutMs, int readTimeoutMs) {
            this.key = key;
            this.md5 = md5;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
        }
    }

    public static String resolve(UrlResolveTask task, Operation operation) throws IOException {
        return task.resolve(operation);
    }

    public static void download(File stage, String src, boolean overwrite, Options options,
            Verification verification, Operation operation) throws IOException {
        operation.check();
        if (stage.exists() && stage.length() > 0 && !overwrite) {
            throw new IOException("stage exists: " + stage);
        }
        URLConnection connection = new URL(src).openConnection();
        connection.setConnectTimeout(options.connectTimeoutMs);
        connection.setReadTimeout(options.readTimeoutMs);
        try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(stage, false)) {
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != 200) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                operation.check();
                out.write(buffer, 0, n);
            }
        }
        if (verification != null && !options.md5.isEmpty()
                && !options.md5.equalsIgnoreCase(JarValidator.md5(stage))) {
            throw new IOException("checksum mismatch for " + options.key);
        }
    }
}
