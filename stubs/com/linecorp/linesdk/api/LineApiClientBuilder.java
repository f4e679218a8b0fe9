/* Stand-in for com.linecorp.linesdk.api.LineApiClientBuilder (the LINE SDK, an AAR that Maven here can't serve). */
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return new LineApiClient();
    }
}
