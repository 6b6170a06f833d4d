/*
 * Stand-in for ExoPlayer 2, which is not served here: the one bandwidth meter of the app.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    private static final DefaultBandwidthMeter INSTANCE = new DefaultBandwidthMeter();

    public static DefaultBandwidthMeter getSingletonInstance(Context context) {
        return INSTANCE;
    }
}
