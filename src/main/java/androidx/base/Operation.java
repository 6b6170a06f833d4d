/*
 * One running preparation. check() throws Cancelled once the operation (or its parent) is closed
 * and Interrupted when its thread is interrupted; every long step calls it between pieces of work.
 */
package androidx.base;

import java.io.InterruptedIOException;

public final class Operation {
    public final Operation parent;
    private volatile boolean closed;

    public Operation(Operation parent) {
        this.parent = parent;
    }

    public void check() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new Interrupted();
        }
        if (closed) {
            throw new Cancelled();
        }
        if (parent != null) {
            parent.check();
        }
    }

    public void close() {
        closed = true;
    }

    /** The operation was cancelled or refused. */
    public static final class Cancelled extends InterruptedIOException {
        public Cancelled() {
            super("cancelled");
        }
    }

    /** The operation's thread was interrupted. */
    public static final class Interrupted extends InterruptedIOException {
        public Interrupted() {
            super("interrupted");
        }
    }
}
