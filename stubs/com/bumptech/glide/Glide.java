/* Stand-in for com.bumptech.glide.Glide (com.github.bumptech.glide:glide 4, an AAR that Maven here can't put on the class path): the entry the SDK calls. */
package com.bumptech.glide;

import android.app.Activity;

public class Glide {
    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }
}
