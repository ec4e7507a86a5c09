/*
 * Persists antivirus state as Java-serialized objects, one file per name under context.filesDir.
 * The status log is read and rewritten whole. Each scan-result list grows by reading the whole
 * list, appending one result and writing the list back. All public methods are synchronized on the
 * single instance from getInstance, so these read-modify-write steps never interleave within the
 * process.
 */
package com.mirito.antivirus4android.api

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Keeps the malware status log and the scan results as serialized objects in the app's private files
 */
class ObjectStorage private constructor()
{
    @Synchronized
    fun getMalwareStatusLog(context: Context): MalwareStatusLog
    {
        // A missing file gives a newly constructed MalwareStatusLog rather than null.
        return read(context, MALWARE_STATUS_LOG) ?: MalwareStatusLog()
    }

    @Synchronized
    fun saveMalwareStatusLog(context: Context, malwareStatusLog: MalwareStatusLog)
    {
        write(context, MALWARE_STATUS_LOG, malwareStatusLog)
    }

    @Synchronized
    fun addVirusscanResult(context: Context, result: ResourceScanResult)
    {
        addResult(context, VIRUSSCAN_RESULTS, result)
    }

    @Synchronized
    fun addSdCardVirusscanResult(context: Context, result: ResourceScanResult)
    {
        addResult(context, SDCARD_VIRUSSCAN_RESULTS, result)
    }

    @Synchronized
    fun addAppVirusscanResult(context: Context, result: ResourceScanResult)
    {
        addResult(context, APP_VIRUSSCAN_RESULTS, result)
    }

    private fun addResult(context: Context, name: String, result: ResourceScanResult)
    {
        // A list file that doesn't exist yet starts as an empty list, so the first result creates
        // the file. Nothing in this class removes entries, so each call adds one element for good.
        val results = read<ArrayList<ResourceScanResult>>(context, name) ?: ArrayList()
        results.add(result)
        write(context, name, results)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(context: Context, name: String): T?
    {
        val file = File(context.filesDir, name)
        if (!file.exists())
            return null

        // Exceptions from opening or reading the file are not caught here and reach the caller.
        // Because of type erasure the cast to T checks nothing at this point, so a file of another
        // type only fails where the caller uses the value.
        ObjectInputStream(file.inputStream()).use { return it.readObject() as T }
    }

    private fun write(context: Context, name: String, value: Serializable)
    {
        // outputStream() truncates an existing file, so every write replaces the file's whole
        // previous content.
        ObjectOutputStream(File(context.filesDir, name).outputStream()).use { it.writeObject(value) }
    }

    companion object
    {
        private const val MALWARE_STATUS_LOG = "av_malware_status_log"
        private const val VIRUSSCAN_RESULTS = "av_virusscan_results"
        private const val SDCARD_VIRUSSCAN_RESULTS = "av_sdcard_virusscan_results"
        private const val APP_VIRUSSCAN_RESULTS = "av_app_virusscan_results"

        // Created once with the companion, and the constructor is private, so this is the only
        // instance; that is what makes the @Synchronized methods one lock for all these files.
        private val instance = ObjectStorage()

        fun getInstance(): ObjectStorage
        {
            return instance
        }
    }
}
