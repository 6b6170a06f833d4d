/*
 * Stand-in for ExoPlayer 2, which is not served here: the HTTP data source factory, keeping the request properties sent with every request.
 */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {

    public static final class Factory {
        public final Map<String, String> requestProperties = new HashMap<>();

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }
    }
}
