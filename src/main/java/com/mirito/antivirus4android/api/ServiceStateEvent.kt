/*
 * Both payload fields are nullable, so a listener must check them before use.
 */
package com.mirito.antivirus4android.api

/**
 * A change of the antivirus service's state, with the scanned path and the result for scan events
 */
class ServiceStateEvent(val eventType: EventType, val scannedResourcePath: String?, val resourceScanResult: ResourceScanResult?)
{
    enum class EventType
    {
        SERVICE_STARTED,
        SERVICE_STOPPED,
        SCANNING_STARTED,
        SCANNING_STOPPED
    }
}
