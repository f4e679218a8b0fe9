/* Stand-in for com.linecorp.linesdk.LineAccessToken (the LINE SDK, an AAR that Maven here can't serve): a LINE access token. */
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineAccessToken implements Serializable {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
