/* Stand-in for com.linecorp.linesdk.LineCredential (the LINE SDK, an AAR that Maven here can't serve): the credential of a LINE login. */
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineCredential implements Serializable {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
