package com.mirito.antivirus4android.api

/**
 * Reports a pattern update's start, its progress as a current value out of a maximum, and its
 * outcome.
 */
interface UpdateProgressListener
{
    fun onUpdateStarted()

    fun onUpdateProgress(currentValue: Int, maxValue: Int)

    fun onUpdateFinished(result: UpdateResult)
}
