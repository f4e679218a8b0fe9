/*
 * Stand-in for com.google.android.play.core.review.ReviewManager (Play In-App Review, served only by Google's
 * Maven). A review flow can be had when the Play Store app is installed. Play decides itself whether the review
 * card shows and tells the app nothing, so a launched flow is only kept, in launchedFlows, for tests to read.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewManager {
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";
    public static final List<ReviewInfo> launchedFlows = new CopyOnWriteArrayList<>();

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return new Task<>(new ReviewInfo(context.getPackageName()), null);
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<>(null, new IllegalStateException("Play Store not found", e));
        }
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchedFlows.add(reviewInfo);
        return new Task<>(null, null);
    }
}
