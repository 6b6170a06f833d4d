/*
 * The app's diagnostic log: write() keeps a LogEntry (the last 200) and logs it.
 */
package androidx.base;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public final class DiagnosticLog {
    private static final DiagnosticLog INSTANCE = new DiagnosticLog();
    public static final int MAX_ENTRIES = 200;

    /**
     * The oldest entry is at index 0; the copy-on-write list lets readers iterate a snapshot while
     * write adds and trims.
     */
    public final List<LogEntry> entries = new CopyOnWriteArrayList<>();

    public static DiagnosticLog get() {
        return INSTANCE;
    }

    public void write(String tag, String line) {
        LogEntry entry = new LogEntry(Level.INFO, line, tag);
        entries.add(entry);
        // Removes from the front until MAX_ENTRIES remain: after a 201st entry, one removal drops
        // the oldest and leaves 200.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        Log.i(tag, entry.toString());
    }
}
