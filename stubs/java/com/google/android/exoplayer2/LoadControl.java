/*
 * Stand-in for ExoPlayer 2, which is not served here: the load control a player is built with.
 */
package com.google.android.exoplayer2;

public interface LoadControl {
}
