/*
 * Wraps one single-threaded ScheduledThreadPoolExecutor, so all delayed, periodic and immediate
 * tasks run one after another on the same daemon thread. Scheduled tasks are kept in a map keyed
 * by the Runnable itself, so cancel needs only the task object, and a task can cancel itself by
 * passing this.
 */
package com.mirito.cyansmartprotection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The one scheduler for the library's delayed and periodic tasks. Each task is kept with its
 * future, so that it can be cancelled by the task itself.
 */
class TaskScheduler private constructor() {

    /**
     * A daemon thread doesn't keep the JVM alive. With a single thread, a long task delays every
     * other task.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { task -> Thread(task, "TaskScheduler").apply { isDaemon = true } }
    private val futures = ConcurrentHashMap<Runnable, Future<*>>()

    fun schedule(task: Runnable, delay: Long, unit: TimeUnit): Future<*> {
        val future = executor.schedule(task, delay, unit)
        // Scheduling the same Runnable again replaces its entry, so cancel then stops only the
        // latest future; entries leave the map only through cancel.
        futures[task] = future
        return future
    }

    fun scheduleAtFixedRate(task: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): Future<*> {
        val future = executor.scheduleAtFixedRate(task, initialDelay, period, unit)
        futures[task] = future
        return future
    }

    /**
     * Runs a task once, as soon as the thread is free; it is not kept, as nothing cancels it.
     */
    fun execute(task: Runnable) {
        executor.execute(task)
    }

    fun cancel(task: Runnable) {
        // cancel(false) lets a run already in progress finish. A task that isn't in the map is
        // ignored.
        futures.remove(task)?.cancel(false)
    }

    companion object {
        val instance = TaskScheduler()
    }
}
