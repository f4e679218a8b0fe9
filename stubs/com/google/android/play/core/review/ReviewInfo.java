/* Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review): the review flow of an app. */
package com.google.android.play.core.review;

public final class ReviewInfo {
    public final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
