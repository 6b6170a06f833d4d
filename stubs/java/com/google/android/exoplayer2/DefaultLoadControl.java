/*
 * Stand-in for ExoPlayer 2, which is not served here: keeps the buffer settings it is built with.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
    public int minBufferMs;
    public int maxBufferMs;
    public int bufferForPlaybackMs;
    public int bufferForPlaybackAfterRebufferMs;
    public int targetBufferBytes;
    public boolean prioritizeTimeOverSizeThresholds;
    public int backBufferDurationMs;
    public boolean retainBackBufferFromKeyframe;

    public static final class Builder {
        private final DefaultLoadControl control = new DefaultLoadControl();

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            control.minBufferMs = minBufferMs;
            control.maxBufferMs = maxBufferMs;
            control.bufferForPlaybackMs = bufferForPlaybackMs;
            control.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            control.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            control.prioritizeTimeOverSizeThresholds = prioritize;
            return this;
        }

        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
            control.backBufferDurationMs = backBufferDurationMs;
            control.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
            return this;
        }

        public DefaultLoadControl build() {
            return control;
        }
    }
}
