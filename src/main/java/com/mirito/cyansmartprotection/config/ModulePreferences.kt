package com.mirito.cyansmartprotection.config

/**
 * Which protection modules are switched on for this device
 */
class ModulePreferences(val isWebFilterEnabled: Boolean, val isAppBlockingEnabled: Boolean)
