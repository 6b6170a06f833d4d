/*
 * An event on the bus: its kind a (6 is a search result) and its payload b.
 */
package androidx.base;

public final class q90 {
    public final int a;
    public final Object b;

    public q90(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
