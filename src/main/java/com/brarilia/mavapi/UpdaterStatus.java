/*
 * Guards the status of one update run with the object's lock, so a stop from another thread and
 * the worker's status changes never interleave.
 */
package com.brarilia.mavapi;

/**
 * State of one update run. A stop is taken only while checking or downloading; once stopped, no
 * further status is accepted until {@link #reset()}.
 */
public class UpdaterStatus {
    public enum STATUS {
        IDLE, CHECKING, DOWNLOADING, DONE, STOPPED
    }

    public enum AbortResponse {
        STOPPED, ALREADY_STOPPED, NOT_RUNNING
    }

    private STATUS status = STATUS.IDLE;

    public synchronized void reset() {
        status = STATUS.IDLE;
    }

    /**
     * From IDLE or DONE nothing is running, so the status stays unchanged and NOT_RUNNING is
     * returned; a second stop reports ALREADY_STOPPED.
     */
    public synchronized AbortResponse stop() {
        if (status == STATUS.STOPPED) {
            return AbortResponse.ALREADY_STOPPED;
        }
        if (status == STATUS.CHECKING || status == STATUS.DOWNLOADING) {
            status = STATUS.STOPPED;
            return AbortResponse.STOPPED;
        }
        return AbortResponse.NOT_RUNNING;
    }

    public synchronized boolean isStopped() {
        return status == STATUS.STOPPED;
    }

    /**
     * False means a stop has already been taken; STOPPED is left only through reset, so no later
     * phase can overwrite it.
     */
    public synchronized boolean trySetStatus(STATUS newStatus) {
        if (status == STATUS.STOPPED) {
            return false;
        }
        status = newStatus;
        return true;
    }
}
