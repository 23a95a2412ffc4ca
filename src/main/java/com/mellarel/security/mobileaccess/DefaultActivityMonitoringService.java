/*
 * Registers lifecycle callbacks on the Application once, at construction, and turns them into two
 * signals: a stream of resumed activities, and a count of started activities that answers
 * isInForeground.
 */
package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Watches the application's activities.
 */
class DefaultActivityMonitoringService {
    /**
     * A PublishSubject replays nothing, so subscribers see only the resumes that happen after they
     * subscribe.
     */
    @NonNull private final PublishSubject<Activity> mActivityResumedSubject = PublishSubject.create();
    /**
     * Counts started minus stopped activities, so the count stays above zero while the user
     * switches screens. Example: A started (1), B started (2), A stopped (1), so the app is still
     * in the foreground.
     */
    private volatile int mStartedActivities;

    DefaultActivityMonitoringService(@NonNull Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                mActivityResumedSubject.onNext(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * Emits each activity of the application as it is resumed, e.g. on return from a permission
     * request or from the system settings.
     */
    @NonNull
    Observable<Activity> activityResumed() {
        return mActivityResumedSubject;
    }

    /**
     * True while an activity of the application is visible.
     */
    boolean isInForeground() {
        return mStartedActivities > 0;
    }
}
