/*
 * Carries one file's verdict to a FileScanResultListener, and being Serializable lets it be stored
 * inside a ResourceScanResult's file lists.
 */
package com.mirito.antivirus4android.api

import java.io.Serializable

/**
 * The scanner's result for one file, or for one entry of an archive when nested
 *
 * @param malware Names of the signatures found, null unless infected
 */
class FileScanResult(val path: String, val scanStatus: ScanStatus, val malware: List<String>?, val isNestedFile: Boolean) : Serializable
{
    interface FileScanResultListener
    {
        fun onScanResult(fileScanResult: FileScanResult)
    }
}
