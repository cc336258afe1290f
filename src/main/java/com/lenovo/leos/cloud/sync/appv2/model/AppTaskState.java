/*
 * Abstract adapter base that tracks two things for each string key: a TaskState and an integer
 * progress, kept in two parallel maps. Callers write through update, updateState and clearState,
 * which are synchronized. Subclasses read through getStateByPackageName and
 * getProgressByPackageName, which fall back to IDE and 0 for unknown keys. Changes are reported to
 * the overridable notifyDataSetChanged(key, changed) hook, which does nothing here. Both maps can
 * be written to a Bundle and read back, so the adapter survives recreation.
 */
package com.lenovo.leos.cloud.sync.appv2.model;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AppTaskState extends BaseAdapter {

    private volatile Map<String, TaskState> state = new HashMap<String, TaskState>();

    private Map<String, Integer> progress = new HashMap<String, Integer>();

    public synchronized void onSaveState(Bundle outState) {
        if (outState != null) {
            // Keys and names come from the same HashMap in one synchronized call, so their
            // iteration orders line up index by index; restore pairs them by position.
            String[] keys = state.keySet().toArray(new String[0]);
            outState.putStringArray("StateKey", keys);
            ArrayList<String> values = new ArrayList<String>();
            for (TaskState s : state.values()) {
                values.add(s.name());
            }
            outState.putStringArrayList("StateValue", values);

            values = new ArrayList<String>();
            ArrayList<Integer> counts = new ArrayList<Integer>();
            for (Map.Entry<String, Integer> entry : progress.entrySet()) {
                values.add(entry.getKey());
                counts.add(entry.getValue());
            }
            outState.putStringArrayList("ProgressKey", values);
            outState.putIntegerArrayList("ProgressValue", counts);
        }
    }

    public void onRestoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] keys = savedInstanceState.getStringArray("StateKey");
            ArrayList<String> values = savedInstanceState.getStringArrayList("StateValue");
            // Restores only when both arrays exist and have equal length, otherwise state is left
            // as is. Entries are merged into the current map with put, not swapped in. valueOf
            // throws IllegalArgumentException for a name that is not a TaskState constant.
            if (keys != null && values != null && keys.length == values.size())
                for (int i = 0; i < keys.length; i++) {
                    state.put(keys[i], TaskState.valueOf(values.get(i)));
                }

            values = savedInstanceState.getStringArrayList("ProgressKey");
            ArrayList<Integer> counts = savedInstanceState
                    .getIntegerArrayList("ProgressValue");
            // Same length check as above, for the progress pairs.
            if (values != null && counts != null && counts.size() == values.size())
                for (int i = 0; i < values.size(); i++) {
                    progress.put(values.get(i), counts.get(i));
                }
        }
    }

    public synchronized void update(TaskState taskState, String key, int progress) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The initial true is always overwritten below.
        boolean dataChanged = true;
        TaskState ts = state.put(key, taskState);
        Integer pg = this.progress.put(key, progress);

        // A missing old progress becomes -1, so a key's first update counts as a change. Example:
        // a new key updated to RUNNING, 0 gives ts null and pg -1, so changed is true. Repeating
        // the same call gives false.
        pg = (pg == null ? -1 : pg);
        dataChanged = (ts != taskState || pg != progress);
        // The hook is called on every non-empty key, including no-op updates; the flag tells the
        // subclass whether anything differed.
        notifyDataSetChanged(key, dataChanged);
    }

    /**
     * Changes only the state map; progress is kept and no notification is sent.
     */
    public synchronized void updateState(String key, TaskState taskState) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        state.put(key, taskState);
    }

    public synchronized void clearState(boolean notifyChanged) {
        state.clear();
        progress.clear();
        if (notifyChanged) {
            // A null key tells the hook that every row changed.
            notifyDataSetChanged(null, true);
        }
    }

    protected TaskState getStateByPackageName(String key) {
        TaskState ts = state.get(key);
        return (ts == null ? TaskState.IDE : ts);
    }

    protected int getProgressByPackageName(String key) {
        Integer pg = progress.get(key);
        return (pg == null ? 0 : pg);
    }

    /**
     * No-op by default; subclasses override it to refresh their views.
     */
    public void notifyDataSetChanged(String key, boolean dataChanged) {
    }

    public static enum TaskState {
        /**
         * IDE is what getStateByPackageName reports for a key it has never seen.
         */
        IDE, RUNNING, INSTALLING, NOT_INSTALLED, INSTALLED
    }
}
