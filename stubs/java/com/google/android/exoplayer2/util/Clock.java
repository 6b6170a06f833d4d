/*
 * Stand-in for ExoPlayer 2, which is not served here: the clock a player reads, DEFAULT being the system's.
 */
package com.google.android.exoplayer2.util;

public interface Clock {
    Clock DEFAULT = new Clock() {
    };
}
