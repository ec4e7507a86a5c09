package com.mirito.cyansmartprotection.api.result

/**
 * Which protection features a subscription grants
 */
class SubscriptionOptions(
    val antivirus: Boolean,
    val locationTracking: Boolean,
    val webFiltering: Boolean,
    val appBlocking: Boolean
)
