/*
 * Stand-in for ExoPlayer 2, which is not served here: makes a media source for an item, whose requests carry the data source's properties.
 */
package com.google.android.exoplayer2.source;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;

public final class DefaultMediaSourceFactory {
    private final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this(new DefaultHttpDataSource.Factory());
    }

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public BaseMediaSource createMediaSource(MediaItem mediaItem) {
        return new BaseMediaSource(mediaItem, new HashMap<>(dataSourceFactory.requestProperties));
    }
}
