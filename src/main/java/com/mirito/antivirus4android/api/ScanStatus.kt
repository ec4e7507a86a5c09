/*
 * A per-file verdict, carried in FileScanResult.scanStatus.
 */
package com.mirito.antivirus4android.api

/**
 * The scanner's verdict on a single file
 */
enum class ScanStatus
{
    CLEAN,
    INFECTED,
    ERROR
}
