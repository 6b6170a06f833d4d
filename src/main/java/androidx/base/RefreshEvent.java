/*
 * An event on the bus: its type (6 is a search result) and its payload obj.
 */
package androidx.base;

public final class RefreshEvent {
    public final int type;
    public final Object obj;

    public RefreshEvent(int type, Object obj) {
        this.type = type;
        this.obj = obj;
    }
}
