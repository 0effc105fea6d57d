/*
 * Stands in for MoEngage's task queue, which sends reports (geofence hits, in-app events) to the
 * MoEngage server. There is no such server here: the tasks are kept in order as an outbox and
 * nothing leaves the machine.
 */
package com.moengage.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    private static TaskQueue instance;
    private final List<Object> tasks = new ArrayList<Object>();

    public static synchronized TaskQueue getInstance(Context context) {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public synchronized void addTask(Object task) {
        MoELogger.debug("TaskQueue: queued " + task);
        tasks.add(task);
    }

    public synchronized List<Object> getTasks() {
        return new ArrayList<Object>(tasks);
    }
}
