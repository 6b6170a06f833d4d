/*
 * One preparation's claim on an OperationGate: its operation and a number telling claims apart.
 */
package androidx.base;

public final class GateTicket {
    public final Operation operation;
    public final int id;

    public GateTicket(Operation operation, int id) {
        this.operation = operation;
        this.id = id;
    }
}
