// Stand-in for Play In-App Review's ReviewInfo: the token that requestReviewFlow hands to
// launchReviewFlow; it carries nothing here.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
