/*
 * Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play In-App Review, served only by Google's
 * Maven): makes the review manager of a context.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getApplicationContext());
    }
}
