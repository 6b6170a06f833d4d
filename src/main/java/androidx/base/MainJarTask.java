/*
 * Prepares a jar for the loader on a worker thread. Inside a gate, call() resolves a web url,
 * validates it, and then either reuses the target file or stages and downloads a new copy,
 * optionally probing WebView support afterwards. Every failure becomes a described, logged error
 * string. The gate and the operation are always released in finally, and a stage file that did not
 * become the result is removed. Instead of returning a value, call() posts a JarResultTask to the
 * host handler, so the callback runs wherever that handler runs.
 */
package androidx.base;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

public final class MainJarTask implements Callable {
    public final MainJarLoader host;
    public final OperationGate lock;
    public final MainJarLoader.Callback callback;
    public final String url;
    public final File target;
    public final boolean allowFallback;
    public final boolean verifyChecksum;
    public final String key;
    public final MainJarLoader.Spec spec;

    public MainJarTask(MainJarLoader host, OperationGate lock, MainJarLoader.Callback callback, String url, File target,
                   boolean allowFallback, boolean verifyChecksum, String key, MainJarLoader.Spec spec) {
        this.host = host;
        this.lock = lock;
        this.callback = callback;
        this.url = url;
        this.target = target;
        this.allowFallback = allowFallback;
        this.verifyChecksum = verifyChecksum;
        this.key = key;
        this.spec = spec;
    }

    @Override
    public final Object call() {
        // The operation and ticket are shared by every later step: each download, check and
        // PreparedJar receives update, and the same ticket is handed back to exit in finally.
        Operation update = host.openOperation(lock, callback, null);
        GateTicket handle = new GateTicket(update, 0);
        PreparedJar result = null;
        String error = "";
        File attemptStage = null;

        try {
            // A refused entry is reported as cancellation, so it goes through the same catch,
            // logging and posting path as any other failure.
            if (!lock.tryEnter(handle)) {
                throw new Operation.Cancelled();
            }

            update.check();

            String src = url;
            // Only http and https sources are resolved through JarDownloader; any other string is
            // validated as it stands.
            if (src.startsWith("http://") || src.startsWith("https://")) {
                src = JarDownloader.resolve(new UrlResolveTask(host, src, 0), update);
            }

            JarValidator.checkSource(src);

            // targetCopied records whether the current target passed checkExisting; it decides
            // both the reuse shortcut and the last-good fallback.
            boolean targetCopied = false;
            try {
                JarValidator.checkExisting(target, src, spec.md5, update);
                targetCopied = true;
            } catch (InterruptedIOException interrupted) {
                throw interrupted;
            } catch (IOException ignored) {
                // the existing file is not usable, so a fresh copy is staged below
            }

            // Reuse happens only when fallback is allowed and the existing file checked out;
            // otherwise a fresh copy is downloaded even over a good file.
            if (allowFallback && targetCopied) {
                result = PreparedJar.fromExisting(target, src, update);
            } else {
                // The stage is created in the target's own directory, so that directory must exist
                // or be creatable first.
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                    throw new JarException(JarException.Reason.COMMIT_FAILED);
                }

                File stage = File.createTempFile("main-stage-", ".jar", parent);
                attemptStage = stage;
                // A null verification is passed when verifyChecksum is false.
                Verification verification = verifyChecksum ? Verification.DEFAULT : null;
                try {
                    JarDownloader.Options fileInfo = host.downloadOptions(key, spec);
                    JarDownloader.download(stage, src, true, fileInfo, verification, update);
                    result = new PreparedJar(stage, target, src, true, update);
                } catch (Operation.Cancelled | Operation.Interrupted staged) {
                    throw staged;
                } catch (IOException ioError) {
                    // keep the last good jar when the download fails
                    if (targetCopied) {
                        update.check();
                        result = PreparedJar.fromExisting(target, src, update);
                        DiagnosticLog.get().write("MainJar", "stage=JAR_FETCH reason=LAST_GOOD_RETAINED");
                    } else {
                        // Without a usable existing file the download error reaches the outer
                        // catch.
                        throw ioError;
                    }
                }
            }

            if (WebViewCheck.isRequired()) {
                // A probe result of 1 passes; 2 maps to WEBVIEW_MISSING and any other value to
                // WEBVIEW_OPAQUE.
                int webviewState = JarValidator.probeWebView(result.host, update);
                if (webviewState != 1) {
                    WebViewException.Reason diagnostic = webviewState == 2
                            ? WebViewException.Reason.WEBVIEW_MISSING
                            : WebViewException.Reason.WEBVIEW_OPAQUE;
                    throw new WebViewException(diagnostic);
                }
            }
        } catch (Throwable failure) {
            error = host.describeFailure(failure);
            DiagnosticLog.get().write("MainJar", "stage=JAR_PREPARE reason=" + error);
            // A result built before the failure, such as one that then failed the WebView probe,
            // is discarded so only the error is posted.
            if (result != null) {
                result.discard();
                result = null;
            }
        } finally {
            lock.exit(handle);
            update.close();
            // The stage is kept only when it became the result's host; after a fallback to the
            // existing jar, or when the result was discarded, it is deleted here.
            if (attemptStage != null && (result == null || !result.host.equals(attemptStage))) {
                attemptStage.delete();
            }
        }

        // The outcome is delivered only through host.handler; call() itself always returns null.
        host.handler.post(new JarResultTask(host, lock, callback, spec, result, error));
        return null;
    }
}
