/*
 * Keeps one shared model per history file name, listing the activities that resolve an intent.
 * Each setter changes one input under the activities lock and calls load. load rebuilds the list
 * from the package manager, drops ignored packages, lets the sorter order the list and notifies
 * observers. Reads take the same lock, so they never see a half-built list.
 */
package com.norvenia.photolab.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activities that can handle an intent, in the order an ActivitySorter gives them, without
 * the packages asked to be left out. Observers are told when the list changes. One model per
 * history file name.
 */
public class ActivityChooserModel extends DataSetObservable {

    /**
     * Called from load with the lock held. It may reorder the list in place, and that order is
     * what getActivity then returns.
     */
    public interface ActivitySorter {
        void sort(Intent intent, List<ActivityResolveInfo> activities, List<HistoricalRecord> historicalRecords);
    }

    /**
     * A choice of an activity at some time, with its weight.
     */
    public static final class HistoricalRecord {
        public final ComponentName activity;
        public final long time;
        public final float weight;

        public HistoricalRecord(ComponentName activity, long time, float weight) {
            this.activity = activity;
            this.time = time;
            this.weight = weight;
        }
    }

    /**
     * An activity with its weight; the heavier ones sort first.
     */
    public static final class ActivityResolveInfo implements Comparable<ActivityResolveInfo> {
        public final ResolveInfo resolveInfo;
        /**
         * Not final and starts at 0, so a sorter can set weights before sorting.
         */
        public float weight;

        public ActivityResolveInfo(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
        }

        @Override
        public int compareTo(ActivityResolveInfo another) {
            // The arguments are swapped to give descending order. Weights 2.0 and 1.0 give
            // compare(1.0, 2.0) = -1, so the 2.0 entry comes first.
            return Float.compare(another.weight, weight);
        }
    }

    /**
     * Shared across the process and guarded by its own monitor in get.
     */
    private static final Map<String, ActivityChooserModel> models = new HashMap<>();

    private final Context context;
    private final List<ActivityResolveInfo> activities = new ArrayList<>();
    private final List<HistoricalRecord> historicalRecords = new ArrayList<>();
    private final Set<String> ignoredPackages = new HashSet<>();
    private ActivitySorter activitySorter;
    private Intent intent;

    public static ActivityChooserModel get(Context context, String historyFileName) {
        synchronized (models) {
            ActivityChooserModel model = models.get(historyFileName);
            if (model == null) {
                // Only the first caller's application context is kept. Later calls with the same
                // name get this model whatever context they pass.
                model = new ActivityChooserModel(context.getApplicationContext());
                models.put(historyFileName, model);
            }
            return model;
        }
    }

    private ActivityChooserModel(Context context) {
        this.context = context;
    }

    public void setActivitySorter(ActivitySorter activitySorter) {
        // Setters hold the lock through load, so the package query, the sorter and the observers
        // all run while other threads wait.
        synchronized (activities) {
            this.activitySorter = activitySorter;
            load();
        }
    }

    public void addIgnoredPackage(String packageName) {
        synchronized (activities) {
            ignoredPackages.add(packageName);
            load();
        }
    }

    public void setIntent(Intent intent) {
        synchronized (activities) {
            this.intent = intent;
            load();
        }
    }

    public int getActivityCount() {
        synchronized (activities) {
            return activities.size();
        }
    }

    public ResolveInfo getActivity(int index) {
        synchronized (activities) {
            return activities.get(index).resolveInfo;
        }
    }

    public void removeActivity(int index) {
        synchronized (activities) {
            // The removal lasts only until the next load, which rebuilds the list from scratch. An
            // index out of range throws IndexOutOfBoundsException.
            activities.remove(index);
        }
        // Observers are notified after the lock is released, unlike in load, which notifies while
        // the caller still holds it.
        notifyChanged();
    }

    /**
     * Lists the intent's activities again, leaves out the ignored packages and sorts them.
     */
    private void load() {
        // The list is cleared first, so a null intent leaves it empty and observers are still
        // told.
        activities.clear();
        if (intent != null) {
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                // Entries without activityInfo cannot be matched to a package, so they are kept.
                if (info.activityInfo != null && ignoredPackages.contains(info.activityInfo.packageName)) {
                    continue;
                }
                activities.add(new ActivityResolveInfo(info));
            }
            if (activitySorter != null) {
                activitySorter.sort(intent, activities, historicalRecords);
            }
        }
        notifyChanged();
    }
}
