/*
 * A mutable holder filled during one scan and handed to ResourceScanResultListener.OnScanResult.
 * It is Serializable, and so are its FileScanResult elements, so ObjectStorage can append it to
 * its result lists.
 */
package com.mirito.antivirus4android.api

import java.io.Serializable

/**
 * Collects the results of one resource scan
 */
class ResourceScanResult : Serializable
{
    var path: String? = null

    var sdCard: Boolean = false

    var appId: String? = null

    var appName: String? = null

    /**
     * Start and finish of the scan in seconds
     */
    var utsScanStarted: Long = 0

    var utsScanFinished: Long = 0

    /**
     * The scanner's return code, 0 when the scan ran
     */
    var initializationErrorcode: Int = 0

    val infectedFiles = ArrayList<FileScanResult>()

    val errorFiles = ArrayList<FileScanResult>()

    var countCleanFiles: Int = 0

    var countMaliciousAppsOnDevice: Int = 0

    var countInfectedRegularFilesOnDevice: Int = 0

    // True for any nonzero code, whatever its sign.
    val isTechnicalProblem: Boolean
        get() = initializationErrorcode != 0

    interface ResourceScanResultListener
    {
        fun onScanStarted(path: String?)

        fun OnScanResult(result: ResourceScanResult)
    }
}
