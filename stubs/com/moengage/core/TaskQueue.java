/*
 * Stands in for MoEngage's task queue, which sends reports (geofence hits, in-app events) to the
 * MoEngage server. There is no such server here: each task is written to the log (tag "MoEngage")
 * and nothing leaves the machine.
 */
package com.moengage.core;

import android.content.Context;

public class TaskQueue {
    private static TaskQueue instance;

    public static synchronized TaskQueue getInstance(Context context) {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public synchronized void addTask(Object task) {
        MoELogger.debug("TaskQueue: queued " + task);
    }
}
