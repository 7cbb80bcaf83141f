package com.belrazo.mepsdk.util2;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Eagerly created process-wide singleton.
 */
public class TaskQueue {

    private static volatile TaskQueue instance = new TaskQueue();

    private ConcurrentLinkedQueue<ActivityTask> tasks = new ConcurrentLinkedQueue<>();

    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * Returns the queue of activity tasks.
     *
     * @return queue of activity tasks
     */
    public Queue<ActivityTask> getTasks() {
        // This is the live queue, so adding through it bypasses the replacement rule in addTask.
        return tasks;
    }

    /**
     * At most one BaseActivityTask waits at a time, and the newest one wins. Other tasks are never
     * removed here and keep their order.
     */
    public void addTask(ActivityTask task) {
        if (tasks.isEmpty()) {
            tasks.add(task);
            return;
        }

        // A new BaseActivityTask replaces any BaseActivityTask that is still waiting to be executed
        Iterator<ActivityTask> itr = tasks.iterator();
        while(itr.hasNext()) {
            ActivityTask waitingTask = itr.next();
            if (task instanceof BaseActivityTask && waitingTask instanceof BaseActivityTask)
                itr.remove();
        }

        tasks.add(task);
    }

    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public ActivityTask pollTask() {
        return tasks.poll();
    }
}
