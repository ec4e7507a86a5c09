package com.mirito.cyansmartprotection.api.internal

/**
 * Body of reportLocationSettings: which location providers are on
 */
class ReportLocationSettingsInput(val gpsEnabled: Boolean, val networkEnabled: Boolean)
