package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// This is a utility to make working around the UI lifecycle easier by allowing you to
// update Activities without having to worry whether they have been created or destroyed.
// You must call onCreateActivity() and onDestroyActivity() from your Activity onCreate()
// and onDestroy() methods and then subsequently calls to updateActivity() will be queued
// until onCreateActivity() is called unless onDestroyActivity() was called in between.

public class ActivityTracker
{
    /**
     * Work to run on an Activity instance, either now or once it is re-created.
     */
    public interface ActivityUpdater
    {
        void update(Activity activity);
    }

    // Sets the given result on the activity and finishes it.
    public static class SetResultUpdater implements ActivityUpdater
    {
        private int resultCode;
        private Intent resultData;

        public SetResultUpdater(int resultCode, Intent resultData)
        {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void update(Activity activity)
        {
            activity.setResult(this.resultCode, this.resultData);
            activity.finish();
        }
    }

    private static ActivityTracker instance = null;
    /**
     * Lazily created on the first call. All callers share one instance and one id counter.
     */
    public static ActivityTracker getActivityTracker()
    {
        if (instance == null)
            instance = new ActivityTracker();

        return instance;
    }

    private static final String logTag = ActivityData.class.getSimpleName();
    private static HashMap<Integer, ActivityData> activities = new HashMap<Integer, ActivityData>();

    // ****************************************************************************************
    // Activity tracking methods
    // ****************************************************************************************
    private int nextActivityId = 1;

    /**
     * First call for an id registers it. A later call (re-creation) attaches the new instance,
     * then runs the queued updaters in the order they were added.
     */
    public void onCreateActivity(int activityId, Activity activity)
    {
        ActivityData activityData = activities.get(activityId);
        if (activityData == null)
        {
            activities.put(activityId, new ActivityData(activity));
        }
        else
        {
            activityData.activity = activity;

            for (ActivityUpdater updater : activityData.pendingUpdaters)
                updater.update(activity);

            activityData.pendingUpdaters.clear();
        }
    }

    /**
     * Finishing: the entry is removed for good, and later updates are dropped. Otherwise
     * (destroyed but to be re-created): the entry is kept with a null activity, so updates queue.
     */
    public void onDestroyActivity(int activityId)
    {
        ActivityData activityData = activities.get(activityId);
        if ((activityData != null) && (activityData.activity != null))
        {
            if (activityData.activity.isFinishing())
                activities.remove(activityId);
            else
                activityData.activity = null;
        }
        else
        {
            // Also reached for an id that was never registered or is already removed.
            Logger.e(logTag, "onDestroyActivity called multiple times");
        }
    }

    /**
     * Unknown id: the update is dropped. Known id with no live activity: it is queued. Otherwise
     * it runs at once.
     */
    public void updateActivity(int activityId, ActivityUpdater activityUpdater)
    {
        ActivityData activityData = activities.get(activityId);
        if (activityData == null)
        {
            Logger.w(logTag, "Not updating activity has been permanently deleted");
        }
        else if (activityData.activity == null)
        {
            // It is not possible for the same activity to go from being destroyed to be being still
            // valid so add the update for the next activity instance
            activityData.pendingUpdaters.add(activityUpdater);
        }
        else
        {
            activityUpdater.update(activityData.activity);
        }
    }

    /**
     * Ids start at 1 and go up by one per call, e.g. 1, 2, 3. They are never reused.
     */
    public int generateActivityId()
    {
        return this.nextActivityId++;
    }

    class ActivityData
    {
        private Activity activity;
        private List<ActivityUpdater> pendingUpdaters = new ArrayList<ActivityUpdater>();

        ActivityData(Activity activity) { this.activity = activity; }
    }
}
