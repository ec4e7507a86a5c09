package com.mirito.antivirus4android.api

/**
 * Receives every ServiceStateEvent; this one method serves all four event types.
 */
interface ServiceStateListener
{
    fun onServiceStateChanged(event: ServiceStateEvent)
}
