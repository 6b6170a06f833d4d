/*
 * Adapts ExoPlayer's SimpleExoPlayer to the AbstractPlayer interface and reports its events to a
 * VideoView. setDataSource stores the url and headers and builds a media source, and prepareAsync
 * applies any saved speed and prepares that source. The other overrides forward seek, pause,
 * resume, surface, volume and queries to player, returning defaults while it is null. As a
 * Player.Listener it turns ExoPlayer state, size and error callbacks into calls on
 * mPlayerEventListener, and retries one failing stream as HLS. initPlayer must run before the
 * others; reset prepares the player for reuse, and release discards it.
 */
package androidx.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.HashMap;
import java.util.Map;

import xyz.doikki.videoplayer.player.AbstractPlayer;

public class ExoMediaPlayer extends AbstractPlayer implements Player.Listener {

    // Content types passed to the media source helper
    private static final int MEDIA_SOURCE_DASH = 0;
    private static final int MEDIA_SOURCE_HLS = 2;
    private static final int MEDIA_SOURCE_OTHER = 4;

    public Context context;

    public SimpleExoPlayer player;
    public BaseMediaSource mediaSource;
    public MediaSourceHelper mediaSourceFactory;

    /**
     * prepared is true from prepareAsync or an HLS retry until the first STATE_READY; while set,
     * onPlaybackStateChanged ignores every other state, so no buffering events are reported before
     * the first render.
     */
    public boolean prepared;

    /**
     * Kept outside the player so a speed set before initPlayer or before prepareAsync is applied
     * when the source is prepared; cleared by release().
     */
    public PlaybackParameters playbackParameters;

    public LoadControl loadControl;
    public RenderersFactory renderersFactory;
    public DefaultTrackSelector trackSelector;
    /**
     * Holds the first trackSelector; it is set only once because later calls of initPlayer find it
     * non-null.
     */
    public DefaultTrackSelector defaultTrackSelector;
    public String sourceUrl;
    /**
     * A copy of the headers given to setDataSource, reused when the stream is retried as HLS.
     */
    public HashMap headers;
    /**
     * Limits the HLS retry to one per source; reset by setDataSource and reset.
     */
    public boolean errorRetried;

    public ExoMediaPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.mediaSourceFactory = MediaSourceHelper.getInstance(context);
    }

    @Override
    public final void initPlayer() {
        // loadControl, renderersFactory and trackSelector are built only on the first call and
        // shared by every later player, while player itself is always new.
        if (loadControl == null) {
            // In DefaultLoadControl's order: 15 s minimum and 30 s maximum buffer, 1 s before
            // playback starts and 3 s after a rebuffer; the byte target of 33554432 (32 MiB) can
            // stop loading early since time is not prioritized over size, and no back buffer is
            // kept.
            loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15000, 30000, 1000, 3000)
                    .setTargetBufferBytes(33554432)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .setBackBuffer(0, false)
                    .build();
        }
        if (renderersFactory == null) {
            // Decoder fallback lets ExoPlayer try another decoder when the first fails to
            // initialize, and EXTENSION_RENDERER_MODE_PREFER ranks extension renderers ahead of
            // the platform ones.
            renderersFactory = new DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        }
        if (trackSelector == null) {
            trackSelector = new DefaultTrackSelector(context);
        }
        player = new SimpleExoPlayer.Builder(
                context,
                renderersFactory,
                trackSelector,
                new DefaultMediaSourceFactory(context),
                loadControl,
                DefaultBandwidthMeter.getSingletonInstance(context),
                new DefaultAnalyticsCollector(Clock.DEFAULT)
        ).build();
        // Playback starts as soon as preparation finishes, without a separate start() call.
        player.setPlayWhenReady(true);
        PlayerConfig.get();
        if (defaultTrackSelector == null){
            defaultTrackSelector = trackSelector;
        }

        player.addListener( this );
    }

    @Override
    public final void seekTo(long time) {
        if (player == null) return;

        player.seekTo(time);
    }

    @Override
    public final void pause() {
        if (player == null) return;

        player.setPlayWhenReady( false );
    }

    @Override
    public final void start() {
        if (player == null) return;

        player.setPlayWhenReady( true );
    }

    @Override
    public final boolean isPlaying() {
        if (player == null) return false;

        // Playing means buffering or ready with playWhenReady set; a paused ready player, or an
        // idle or ended one, returns false.
        int state = player.getPlaybackState();

        switch (state) {
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
                return player.getPlayWhenReady();
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
            default:
                return  false;
        }
    }

    @Override
    public final void prepareAsync() {
        if (player == null) return;

        if (mediaSource == null) return;

        // Reapplies a speed saved by setSpeed while no player existed or before this source was
        // set.
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }
        // Set before prepare() so the first STATE_READY is taken as rendering start.
        this.prepared = true;
        player.setMediaSource( mediaSource );
        player.prepare();
    }

    @Override
    public final void setDataSource(AssetFileDescriptor fd) {
    }

    @Override
    public final void reset() {
        if (player != null) {
            // The player is kept for reuse after stop and clearMediaItems; the surface is detached
            // and both flags are reset so the next source starts fresh.
            player.stop();
            player.clearMediaItems();
            player.setVideoSurface(null);
            prepared = false;
            errorRetried = false;
        }
    }

    @Override
    public final void stop() {
        if (player == null) return;

        player.stop();
    }

    @Override
    public final void setOptions() {
    }

    @Override
    public final void release() {
        if (player != null) {
            // The listener is removed before release so this object gets no further callbacks from
            // that player.
            player.removeListener(this);
            player.release();
            player = null;
        }
        // prepared and the saved speed are reset even when no player exists.
        prepared = false;
        playbackParameters = null;
    }

    @Override
    public final long getCurrentPosition() {
        // The position, duration and buffered percentage are 0 with no player; the duration passes
        // through whatever getDuration reports,
        // including C.TIME_UNSET for an unknown duration.
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public final long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public final int getBufferedPercentage() {
        return player == null ? 0 : player.getBufferedPercentage();
    }

    @Override
    public final void setSpeed(float speed) {
        // The speed is stored first so it survives player recreation and is reapplied in
        // prepareAsync;
        // pitch stays at 1.
        playbackParameters = new PlaybackParameters(speed);
        if (player != null) player.setPlaybackParameters(playbackParameters);
    }

    @Override
    public final float getSpeed() {
        // Reports 1 until a speed is set.
        return playbackParameters == null ? 1 : playbackParameters.speed;
    }

    @Override
    public final long getTcpSpeed() {
        return NetSpeed.get(context);
    }

    @Override
    public final void setSurface(Surface surface) {
        if (player != null) player.setVideoSurface(surface);
    }

    @Override
    public final void setDisplay(SurfaceHolder holder) {
        // A null holder detaches the video surface.
        if (holder == null)
            setSurface(null);
        else
            setSurface(holder.getSurface());
    }

    @Override
    public final void setVolume(float v1, float v2) {
        if (player != null) {
            // ExoPlayer has one volume, so the two values are averaged: 0.2 and 0.6 give 0.4.
            player.setVolume((v1 + v2) / 2.0f);
        }
    }

    @Override
    public final void setDataSource(String path, Map<String, String> headers) {
        this.sourceUrl = path;
        // headers and sourceHeaders are separate copies, so neither the stored map nor the
        // helper's map is the caller's; a null map stays null.
        this.headers = (HashMap) copyMap(headers);
        this.errorRetried = false;
        Map<String, String> sourceHeaders = copyMap(headers);
        // Only the media source is built here; nothing plays until prepareAsync.
        this.mediaSource = mediaSourceFactory.getMediaSource(path, sourceHeaders,
                detectContentType(path, sourceHeaders));
    }

    @Override
    public final void setLooping(boolean looping) {
        if (player != null) {
            // The setting lives on the current player only, so a new player from initPlayer starts
            // without it.
            player.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    public final Map<String, String> copyMap(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        return new HashMap<>(headers);
    }

    // The "TVBox-Format" header wins; otherwise the type is guessed from the url
    private int detectContentType(String url, Map<String, String> headers) {
        int headerType = MEDIA_SOURCE_OTHER;
        if (headers != null && headers.containsKey("TVBox-Format")) {
            String format = headers.get("TVBox-Format");
            if (format != null) {
                String value = format.trim().toLowerCase();
                // Example: a TVBox-Format of application/vnd.apple.mpegurl contains mpegurl and
                // gives HLS, application/dash+xml gives DASH, and any other value falls through to
                // the url checks.
                if (value.equals("hls") || value.contains("mpegurl") || value.contains("m3u8")) {
                    headerType = MEDIA_SOURCE_HLS;
                } else if (value.equals("dash") || value.equals("mpd") || value.contains("dash+xml")) {
                    headerType = MEDIA_SOURCE_DASH;
                }
            }
        }
        if (headerType != MEDIA_SOURCE_OTHER) {
            return headerType;
        }
        String lowerUrl = url.toLowerCase();
        // DASH markers are checked before HLS, so a url containing both .mpd and m3u8 is treated
        // as DASH.
        if (lowerUrl.contains(".mpd") || lowerUrl.contains("type=mpd") || lowerUrl.contains("type=dash")
                || lowerUrl.contains("format=mpd") || lowerUrl.contains("format=dash")) {
            return MEDIA_SOURCE_DASH;
        }
        if (lowerUrl.contains("m3u8") || lowerUrl.contains("type=hls") || lowerUrl.contains("format=hls")) {
            return MEDIA_SOURCE_HLS;
        }
        // Paths such as /live/123 or /stream/live.php are taken as HLS even without an extension;
        // anything else returns MEDIA_SOURCE_OTHER.
        String urlPath = Uri.parse(lowerUrl).getPath();
        if (urlPath != null) {
            String lowerPath = urlPath.toLowerCase();
            if (lowerPath.endsWith("/live.php") || lowerPath.contains("/live/")) {
                return MEDIA_SOURCE_HLS;
            }
        }
        return MEDIA_SOURCE_OTHER;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        // An error handled by the one HLS retry never reaches the listener; every other error is
        // passed to its onError.
        if (!retryStreamAsHls(playbackException)) {
            if (mPlayerEventListener != null) mPlayerEventListener.onError();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        if (mPlayerEventListener == null) {
            return;
        }
        // While prepared is set, only STATE_READY matters: it calls onPrepared and sends
        // MEDIA_INFO_RENDERING_START once,
        // then clears the flag so later ready states report 702 instead.
        if (prepared) {
            if (state == Player.STATE_READY) {
                mPlayerEventListener.onPrepared();
                mPlayerEventListener.onInfo(MEDIA_INFO_RENDERING_START, 0);
                prepared = false;
            }
            return;
        }
        switch (state) {
            case Player.STATE_IDLE:
                break;
            case Player.STATE_ENDED:
                mPlayerEventListener.onCompletion();
                break;
            case Player.STATE_BUFFERING:
                // Buffering events carry the current buffered percentage.
                mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_START, getBufferedPercentage());
                break;
            case Player.STATE_READY:
                mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_END, getBufferedPercentage());
                break;
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        if (mPlayerEventListener == null) {
            return;
        }
        mPlayerEventListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        // Rotation is reported only when ExoPlayer leaves a positive rotation unapplied; zero is
        // skipped.
        int unappliedRotationDegrees = videoSize.unappliedRotationDegrees;
        if (unappliedRotationDegrees > 0) {
            mPlayerEventListener.onInfo(MEDIA_INFO_VIDEO_ROTATION_CHANGED, unappliedRotationDegrees);
        }
    }

    private boolean retryStreamAsHls(PlaybackException playbackException) {
        // No retry without a player or a url, and never twice for one source.
        if (errorRetried || player == null || sourceUrl == null) {
            return false;
        }
        // Only the IO and parsing codes listed in isSourceMismatchError trigger the retry; other
        // codes, such as network failures, go to the listener as usual.
        if (!isSourceMismatchError(playbackException)) {
            return false;
        }
        errorRetried = true;
        // The source is rebuilt from the stored url and headers with the type forced to HLS,
        // whatever detectContentType chose.
        mediaSource = mediaSourceFactory.getMediaSource(sourceUrl, copyMap(headers), MEDIA_SOURCE_HLS);
        // prepared is set again so the retried stream's first STATE_READY is reported as rendering
        // start.
        prepared = true;
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        return true;
    }

    private boolean isSourceMismatchError(PlaybackException playbackException) {
        switch (playbackException.errorCode) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return true;
            default:
                return false;
        }
    }
}
