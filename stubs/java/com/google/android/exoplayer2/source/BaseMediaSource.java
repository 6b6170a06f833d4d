/*
 * Stand-in for ExoPlayer 2, which is not served here: a media source, keeping its item and the request properties its requests carry.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

import java.util.Map;

public class BaseMediaSource {
    public final MediaItem mediaItem;
    public final Map<String, String> requestProperties;

    public BaseMediaSource(MediaItem mediaItem, Map<String, String> requestProperties) {
        this.mediaItem = mediaItem;
        this.requestProperties = requestProperties;
    }
}
