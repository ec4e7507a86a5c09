/*
 * Tracks whether the screen is on and tells registered listeners. The initial state comes from
 * PowerManager at construction, and onReceive then updates it from screen-on and screen-off
 * broadcasts.
 */
package com.mirito.cyansmartprotection.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.mirito.antivirus4android.api.Logger

import java.util.HashSet

class ScreenStateReceiver(context: Context) : BroadcastReceiver() {
    /**
     * A set, so adding the same listener twice still gives it only one callback per change.
     */
    private val listeners = HashSet<ScreenListener>()
    private var screenOn: Boolean

    /**
     * Reads the current state so that isScreenOn is valid before the first broadcast. No
     * listeners are registered yet, so none are notified.
     */
    init {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        screenOn = powerManager.isScreenOn
        notifyListeners()
    }


    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_SCREEN_OFF == intent.action) {
            screenOn = false
        } else if (Intent.ACTION_SCREEN_ON == intent.action) {
            screenOn = true
        }
        // Listeners are called on every broadcast, including any other action, in which case they
        // get the unchanged state again.
        notifyListeners()
    }

    @Synchronized
    private fun notifyListeners() {
        // The try wraps the whole loop, so an exception from one listener is logged and the
        // listeners after it miss that change.
        try {
            for (listener in listeners) {
                listener.onScreenChanged(screenOn)
            }
        }catch (e: Exception){
            Logger.error("Exception onScreenChange", e)
        }
    }

    fun addListener(client: ScreenListener) {
        listeners.add(client)
    }

    fun removeListener(client: ScreenListener) {
        listeners.remove(client)
    }


    val isScreenOn: Boolean
        get() = screenOn

    interface ScreenListener {
        fun onScreenChanged(on: Boolean)
    }
}
