/*
 * Builds ExoPlayer media sources: a url with its request headers and a content type (0 DASH,
 * 2 HLS, 4 other) becomes a source whose requests carry those headers and whose item carries the
 * matching MIME type, so the factory picks the DASH, HLS or progressive source.
 */
package androidx.base;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.HashMap;
import java.util.Map;

public final class MediaSourceHelper {
    private static MediaSourceHelper instance;

    public final Context context;

    private MediaSourceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaSourceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaSourceHelper(context);
        }
        return instance;
    }

    public BaseMediaSource getMediaSource(String url, Map<String, String> headers, int type) {
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers == null ? new HashMap<>() : headers);
        String mimeType = type == 0 ? MimeTypes.APPLICATION_MPD : type == 2 ? MimeTypes.APPLICATION_M3U8 : null;
        MediaItem item = new MediaItem.Builder().setUri(url).setMimeType(mimeType).build();
        return (BaseMediaSource) new DefaultMediaSourceFactory(dataSource).createMediaSource(item);
    }
}
