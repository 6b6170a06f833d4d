/*
 * Stand-in for ExoPlayer 2, which is not served here: keeps its decoder fallback and extension renderer mode.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public final Context context;
    public boolean enableDecoderFallback;
    public int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }
}
