package com.mirito.cyansmartprotection.api.result

import com.mirito.cyansmartprotection.InitService

/**
 * Which protection features a subscription grants, and which blocked apps the child may override
 * for how long (seconds, -1 for no end)
 */
class SubscriptionOptions(
    val antivirus: Boolean,
    val locationTracking: Boolean,
    val webFiltering: Boolean,
    val appBlocking: Boolean,
    val appBlockingOverrideMode: InitService.AppBlockingOverrideMode,
    val appBlockingOverrideSeconds: Long,
    val appBlockingBrowserOverrideSeconds: Long
)
