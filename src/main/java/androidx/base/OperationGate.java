/*
 * Lets one preparation in at a time. tryEnter admits a ticket only while nobody holds the gate;
 * exit frees it only for the ticket that holds it, so a refused ticket leaves the holder alone.
 */
package androidx.base;

public final class OperationGate {
    private GateTicket holder;

    public synchronized boolean tryEnter(GateTicket ticket) {
        if (holder != null) {
            return false;
        }
        holder = ticket;
        return true;
    }

    public synchronized void exit(GateTicket ticket) {
        if (holder == ticket) {
            holder = null;
        }
    }
}
