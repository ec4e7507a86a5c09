/*
 * A mutable settings holder reached through the shared instance. Every property has a default
 * except the two nullable ones, which stay null until set.
 */
package com.mirito.cyansmartprotection.config

import android.app.Activity
import com.mirito.providerintegrationapi.api.ProviderIntegration

/**
 * Settings of the protection library: the servers' base URLs (the product's by default), the
 * connection and read timeouts in milliseconds, the app's provider integration and the activity
 * shown over a blocked page, if any.
 */
class CyanConfig {
    var cyanConfigServerBaseUrl: String = "https://config.cyan-security.example"
    var setupServerBaseUrl: String = "https://setup.cyan-security.example"
    var cyanFilterServerBaseUrl: String = "https://filter.cyan-security.example"
    /**
     * Both timeouts are in milliseconds, so 15000 means 15 seconds.
     */
    var connectionTimeout: Int = 15000
    var readTimeout: Int = 15000
    var providerIntegration: ProviderIntegration? = null
    var webBlockingActivityClass: Class<out Activity>? = null

    companion object {
        /**
         * A var, so the whole configuration can be swapped for a new CyanConfig; code still
         * holding the old object keeps seeing the old values.
         */
        var instance: CyanConfig = CyanConfig()
    }
}
