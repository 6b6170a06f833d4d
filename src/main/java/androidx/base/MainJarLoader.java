/*
 * Host of the main-jar preparation. load() splits a "url;md5;hash" spider into the url and the
 * expected checksum and runs a MainJarTask on a worker thread, behind the loader's gate so only one
 * preparation runs at a time; the outcome reaches the callback on the main thread through handler.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public final class MainJarLoader {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final OperationGate gate = new OperationGate();

    /** Gets the prepared jar, or a described error. */
    public interface Callback {
        void onReady(File jar);

        void onError(String error);
    }

    /** What the jar is expected to be: its MD5, or "" when the source gives none. */
    public static final class Spec {
        public final String md5;

        public Spec(String md5) {
            this.md5 = md5;
        }
    }

    /** A callback may be null; the outcome is then only logged. */
    public void load(String spider, File target, boolean allowFallback, Callback callback) {
        String[] parts = spider.split(";md5;", 2);
        Spec spec = new Spec(parts.length > 1 ? parts[1].trim() : "");
        MainJarTask task = new MainJarTask(this, gate, callback, parts[0].trim(), target, allowFallback,
                !spec.md5.isEmpty(), "main", spec);
        new Thread(task::call, "main-jar").start();
    }

    public Operation openOperation(OperationGate gate, Callback callback, Operation parent) {
        return new Operation(parent);
    }

    public JarDownloader.Options downloadOptions(String key, Spec spec) {
        return new JarDownloader.Options(key, spec == null ? "" : spec.md5, 10000, 30000);
    }

    /** A short reason: the reason of a jar or WebView error, else the error's class and message. */
    public String describeFailure(Throwable failure) {
        if (failure instanceof JarException) {
            return ((JarException) failure).reason.name();
        }
        if (failure instanceof WebViewException) {
            return ((WebViewException) failure).reason.name();
        }
        if (failure instanceof Operation.Cancelled) {
            return "CANCELLED";
        }
        if (failure instanceof Operation.Interrupted) {
            return "INTERRUPTED";
        }
        return failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }
}
