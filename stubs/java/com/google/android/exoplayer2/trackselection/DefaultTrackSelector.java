/*
 * Stand-in for ExoPlayer 2, which is not served here: the track selector a player is built with.
 */
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(Context context) {
    }
}
