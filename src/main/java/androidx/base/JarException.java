/*
 * A failure to prepare the jar, with its reason.
 */
package androidx.base;

import java.io.IOException;

public final class JarException extends IOException {
    public enum Reason {
        COMMIT_FAILED
    }

    public final Reason reason;

    public JarException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }
}
