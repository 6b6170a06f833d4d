/*
 * Delivers a preparation's outcome on the handler's thread: a prepared jar is committed to its
 * target and handed to the callback, an error (or a failed commit) is described to it. Without a
 * callback the outcome is only logged.
 */
package androidx.base;

import java.io.File;

public final class JarResultTask implements Runnable {
    public final MainJarLoader host;
    public final OperationGate lock;
    public final MainJarLoader.Callback callback;
    public final MainJarLoader.Spec spec;
    public final PreparedJar prepared;
    public final String error;

    public JarResultTask(MainJarLoader host, OperationGate lock, MainJarLoader.Callback callback,
            MainJarLoader.Spec spec, PreparedJar prepared, String error) {
        this.host = host;
        this.lock = lock;
        this.callback = callback;
        this.spec = spec;
        this.prepared = prepared;
        this.error = error;
    }

    @Override
    public void run() {
        String failure = error;
        File jar = null;
        if (prepared != null) {
            try {
                jar = prepared.commit();
                DiagnosticLog.get().write("MainJar", "stage=JAR_READY file=" + jar);
            } catch (JarException e) {
                prepared.discard();
                failure = host.describeFailure(e);
                DiagnosticLog.get().write("MainJar", "stage=JAR_COMMIT reason=" + failure);
            }
        }
        if (callback == null) {
            return;
        }
        if (jar != null) {
            callback.onReady(jar);
        } else {
            callback.onError(failure);
        }
    }
}
