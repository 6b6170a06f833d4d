/*
 * Stand-in for ExoPlayer 2, which is not served here. It decodes nothing: it keeps the state it is given (source, position, speed, volume,
 * repeat mode, surface), and after prepare() with a source it reports BUFFERING and then READY to
 * its listeners through the main looper; stop() reports IDLE.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimpleExoPlayer implements Player {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public BaseMediaSource mediaSource;
    public int playbackState = STATE_IDLE;
    public boolean playWhenReady;
    public long position;
    public long duration = TIME_UNSET;
    public int bufferedPercentage;
    public PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    public float volume = 1f;
    public int repeatMode = REPEAT_MODE_OFF;
    public Surface surface;
    public boolean released;

    public static final class Builder {
        public Builder(Context context, RenderersFactory renderersFactory, DefaultTrackSelector trackSelector,
                DefaultMediaSourceFactory mediaSourceFactory, LoadControl loadControl,
                DefaultBandwidthMeter bandwidthMeter, DefaultAnalyticsCollector analyticsCollector) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    private void report(int state) {
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaSource(BaseMediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void prepare() {
        if (mediaSource == null || released) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> report(STATE_BUFFERING));
        handler.post(() -> report(STATE_READY));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        report(STATE_IDLE);
    }

    public void clearMediaItems() {
        mediaSource = null;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        released = true;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long position) {
        this.position = position;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }
}
