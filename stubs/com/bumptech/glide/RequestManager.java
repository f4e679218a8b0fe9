/* Stand-in for com.bumptech.glide.RequestManager (Glide 4): starts image requests for one activity. */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Unlike Glide, requests here ignore the activity's lifecycle and are never paused or cleared.
 */
public class RequestManager {
    private final Activity activity;

    RequestManager(Activity activity) {
        this.activity = activity;
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(activity, true);
    }

    public RequestBuilder<Drawable> load(String string) {
        return new RequestBuilder<Drawable>(activity, false).load(string);
    }
}
