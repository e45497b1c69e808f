// Stand-in for Play In-App Review's ReviewManager (play review library): the two calls of the
// review flow; see ReviewManagerFactory for what they do without the Play Store app.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
