/*
 * Stand-in for com.facebook.share.widget.ShareDialog (com.facebook.android:facebook-share, an AAR not served
 * here). Link content can always be shown, as with the library's web fallback: show() opens the Facebook share
 * page for the link and hashtag in the browser.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        Uri.Builder page = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
                .appendQueryParameter("u", String.valueOf(content.getContentUrl()));
        if (content.getShareHashtag() != null && content.getShareHashtag().getHashtag() != null) {
            page.appendQueryParameter("hashtag", content.getShareHashtag().getHashtag());
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
    }
}
