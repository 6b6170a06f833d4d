/*
 * The current download speed in bytes a second, from the bytes the device has received since the
 * previous call; 0 on the first call or when the count is not available.
 */
package androidx.base;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

public final class NetSpeed {
    private static long lastBytes = -1;
    private static long lastTime;

    public static synchronized long get(Context context) {
        long bytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        long speed = 0;
        if (bytes >= 0 && lastBytes >= 0 && now > lastTime) {
            speed = Math.max(0, (bytes - lastBytes) * 1000 / (now - lastTime));
        }
        lastBytes = bytes;
        lastTime = now;
        return speed;
    }
}
