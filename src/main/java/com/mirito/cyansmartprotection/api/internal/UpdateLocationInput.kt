package com.mirito.cyansmartprotection.api.internal

/**
 * Body of updateLocation: a position fix, its time and accuracy in metres
 */
class UpdateLocationInput(val latitude: Double, val longitude: Double, val time: Long, val accuracy: Double)
