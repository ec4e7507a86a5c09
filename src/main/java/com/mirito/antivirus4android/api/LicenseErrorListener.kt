/*
 * A callback with a single event; it passes no details of the failure.
 */
package com.mirito.antivirus4android.api

/**
 * Told when a pattern update fails the licence check
 */
interface LicenseErrorListener
{
    fun onAntiVirusLicenseError()
}
