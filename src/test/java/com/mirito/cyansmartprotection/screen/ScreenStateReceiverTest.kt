/*
 * Drives ScreenStateReceiver by calling onReceive directly with screen-off and screen-on intents.
 * It checks isScreenOn, and that a listener hears each change until it is removed.
 */
package com.mirito.cyansmartprotection.screen

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenStateReceiverTest {
    @Test
    fun listenersHearScreenOnAndOff() {
        val context = RuntimeEnvironment.getApplication()
        val receiver = ScreenStateReceiver(context)
        val heard = mutableListOf<Boolean>()
        val listener = object : ScreenStateReceiver.ScreenListener {
            override fun onScreenChanged(on: Boolean) { heard.add(on) }
        }
        receiver.addListener(listener)

        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_OFF))
        assertFalse(receiver.isScreenOn)
        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        receiver.removeListener(listener)
        // The listener is gone by now, so this last screen-off must not reach heard, which stays
        // [false, true].
        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(listOf(false, true), heard)
    }
}
