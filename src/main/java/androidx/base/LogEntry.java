/*
 * Holds one log record whose time and thread name are captured when the entry is created, not when
 * it is printed; toString gives level, HH:mm:ss:SSS local time, thread, message and tag.
 */
package androidx.base;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public final class LogEntry {
    public Long timestamp = new Date().getTime();
    public Level level;
    public String message;
    public String threadName = Thread.currentThread().getName();
    public String tag;

    public LogEntry(Level level, String message, String tag) {
        this.level = level;
        this.message = message;
        this.tag = tag;
    }

    @Override
    public final String toString() {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        String timestampStr = dateFormat.format(new Date(this.timestamp));
        return level + " - " + timestampStr + " - " + this.threadName + " : " + this.message + " : " + this.tag;
    }
}
