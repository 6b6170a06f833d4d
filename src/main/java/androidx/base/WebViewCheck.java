/*
 * Whether the prepared jar is probed for WebView: from Android 8.0 on, where the system names its
 * WebView provider.
 */
package androidx.base;

import android.os.Build;

public final class WebViewCheck {

    public static boolean isRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
