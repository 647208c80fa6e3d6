/*
 * Starts the Play in-app review in two asynchronous steps: request the review info, then launch
 * the flow with it from the completion listener.
 */
package com.mibenex.autoblur.utils;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class RatingPrompt {

    // Asks Google Play for its in-app review flow and launches it. Without the Play Store the
    // request fails and nothing is shown.
    public static void show(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // The result is read only after a successful task; a failed request ends here
                    // without any message.
                    manager.launchReviewFlow(activity, task.getResult());
                }
            }
        });
    }
}
