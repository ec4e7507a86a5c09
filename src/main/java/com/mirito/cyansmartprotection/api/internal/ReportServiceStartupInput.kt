package com.mirito.cyansmartprotection.api.internal

/**
 * Body of reportServiceStartup: when the service started, on which device and app build
 */
class ReportServiceStartupInput(
    val startupTime: Long,
    val device: String,
    val manufacturer: String,
    val model: String,
    val sdkVersion: Int,
    val appVersionCode: Long,
    val lastUpdateTime: Long,
    val firstInstallTime: Long
)
