/*
 * The jar needs WebView and the probe did not pass: WEBVIEW_MISSING when no provider is
 * installed, WEBVIEW_OPAQUE when the jar could not be read to tell.
 */
package androidx.base;

import java.io.IOException;

public final class WebViewException extends IOException {
    public enum Reason {
        WEBVIEW_MISSING,
        WEBVIEW_OPAQUE
    }

    public final Reason reason;

    public WebViewException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }
}
