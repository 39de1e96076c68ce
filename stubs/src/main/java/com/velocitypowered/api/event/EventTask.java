// Stand-in for Velocity's EventTask, not the real API: work that a handler hands back, run off the
// firing thread before the next handler.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public final class EventTask {

    private final Runnable task;

    private EventTask(Runnable task) { this.task = task; }

    public static EventTask async(Runnable task) { return new EventTask(task); }

    /** Runs the task on another thread and waits for it. */
    void runAndWait() { CompletableFuture.runAsync(task).join(); }
}
