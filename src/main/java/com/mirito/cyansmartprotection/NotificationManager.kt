/*
 * Holds two flags, the authorization error and the configuration status, and after every change
 * rebuilds one ongoing notification from them. The authorization error takes precedence, so while
 * it is set the not-configured text never shows. Each setter stores its flag and then calls
 * update(), which does nothing until init has stored a context.
 */
package com.mirito.cyansmartprotection

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mirito.antivirus4android.R

/**
 * Keeps one status notification posted while the filter server refuses the device or the
 * protection is not fully configured, and cancels it when neither holds. Posts nothing until
 * ControlUnit has given it the app's context.
 */
object NotificationManager {
    private const val CHANNEL_ID = "protection_status"
    private const val STATUS_NOTIFICATION_ID = 4711

    private var context: Context? = null
    private var notAuthorized = false
    private var configured = true

    /**
     * Starts with no status shown, as a new process does.
     */
    fun init(context: Context) {
        // Keeping the application context means this object doesn't hold on to the Activity or
        // Service that called init.
        this.context = context.applicationContext
        notAuthorized = false
        configured = true
    }

    fun setNotAuthorizedError(notAuthorized: Boolean) {
        this.notAuthorized = notAuthorized
        update()
    }

    fun setConfigurationStatus(configured: Boolean) {
        this.configured = configured
        update()
    }

    @Synchronized
    private fun update() {
        val context = context ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val text = when {
            notAuthorized -> R.string.libmsg_status_not_authorized
            !configured -> R.string.libmsg_status_not_configured
            else -> {
                // Neither condition holds, so the notification is cancelled and nothing is built;
                // cancelling when nothing is shown has no effect.
                manager.cancel(STATUS_NOTIFICATION_ID)
                return
            }
        }
        // Notification channels exist only from API 26. Creating a channel that already exists is
        // allowed, and it doesn't change the importance the channel already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.libmsg_status_channel), android.app.NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(text))
            .setOngoing(true)
            .build()
        // The fixed id makes each notify replace the notification already shown rather than add a
        // second one.
        manager.notify(STATUS_NOTIFICATION_ID, notification)
    }
}
