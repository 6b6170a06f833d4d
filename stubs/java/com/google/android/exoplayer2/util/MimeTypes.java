/*
 * Stand-in for ExoPlayer 2, which is not served here: the MIME types of DASH and HLS manifests.
 */
package com.google.android.exoplayer2.util;

public final class MimeTypes {
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
}
