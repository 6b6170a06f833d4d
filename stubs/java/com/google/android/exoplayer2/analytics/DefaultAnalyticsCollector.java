/*
 * Stand-in for ExoPlayer 2, which is not served here: the analytics collector a player is built with.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.util.Clock;

public final class DefaultAnalyticsCollector {
    public final Clock clock;

    public DefaultAnalyticsCollector(Clock clock) {
        this.clock = clock;
    }
}
