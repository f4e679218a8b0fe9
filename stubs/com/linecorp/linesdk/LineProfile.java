/* Stand-in for com.linecorp.linesdk.LineProfile (the LINE SDK, an AAR that Maven here can't serve): a LINE user's profile. */
package com.linecorp.linesdk;

import android.net.Uri;

import java.io.Serializable;

/**
 * Serializable in this stub, unlike the LINE SDK, whose LineProfile is Parcelable.
 */
public class LineProfile implements Serializable {
    private final String userId;
    private final String displayName;
    private final String pictureUrl;

    public LineProfile(String userId, String displayName, Uri pictureUrl) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl == null ? null : pictureUrl.toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPictureUrl() {
        return pictureUrl == null ? null : Uri.parse(pictureUrl);
    }

    @Override
    public String toString() {
        return "LineProfile{userId='" + userId + "', displayName='" + displayName + "', pictureUrl=" + pictureUrl + "}";
    }
}
