/*
 * Tests the antivirus service's life cycle, pattern updates, licence handling, scans and the
 * timing of its update and scan checks. @Before registers recording listeners on the service's
 * static listener lists and points the update-server setting at a local update server. start()
 * then takes the intent that startService queued and runs it through a ServiceController. The
 * worker runs off the main thread and posts its events, so await, settle and updatesQueued pump
 * the main looper until the recorded lists reach the expected state. @After destroys the service,
 * removes the listeners and waits for isRunning to drop.
 */
package com.mirito.antivirus4android.api

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.brarilia.mavapi.update.MavapiUpdateServer
import com.mirito.antivirus4android.PatternUpdater
import com.mirito.antivirus4android.R
import com.mirito.antivirus4android.api.AntiVirusService.Companion.KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME
import com.mirito.antivirus4android.api.AntiVirusService.Companion.KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME
import com.mirito.antivirus4android.api.ServiceStateEvent.EventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AntiVirusServiceTest
{
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(AntiVirusService.PREFS_AV, 0)
    private var controller: ServiceController<AntiVirusService>? = null
    // The update server is created with each test instance and stopped in @After, and its modules
    // folder is created first.
    private val server = MavapiUpdateServer(File(app.cacheDir, "modules").apply { mkdirs() }, 0)

    // These lists are filled by the listeners below and compared after await or settle.
    private val events = ArrayList<ServiceStateEvent>()
    private val updates = ArrayList<String>()
    private val fileResults = ArrayList<FileScanResult>()
    private val scansStarted = ArrayList<String?>()

    private val stateListener = object : ServiceStateListener
    {
        override fun onServiceStateChanged(event: ServiceStateEvent)
        {
            events.add(event)
        }
    }
    // Each callback is recorded as text, such as "progress 0/1" or "finished " plus the result, so
    // a whole update can be compared as one list.
    private val progressListener = object : UpdateProgressListener
    {
        override fun onUpdateStarted()
        {
            updates.add("started")
        }

        override fun onUpdateProgress(currentValue: Int, maxValue: Int)
        {
            updates.add("progress $currentValue/$maxValue")
        }

        override fun onUpdateFinished(result: UpdateResult)
        {
            updates.add("finished $result")
        }
    }
    // The licence error goes into the same list as the update steps, so its position among them is
    // checked.
    private val licenceListener = object : LicenseErrorListener
    {
        override fun onAntiVirusLicenseError()
        {
            updates.add("licence")
        }
    }
    private val fileListener = object : FileScanResult.FileScanResultListener
    {
        override fun onScanResult(fileScanResult: FileScanResult)
        {
            fileResults.add(fileScanResult)
        }
    }
    private val resourceListener = object : ResourceScanResult.ResourceScanResultListener
    {
        override fun onScanStarted(path: String?)
        {
            scansStarted.add(path)
        }

        // Resource scan results are read from the SCANNING_STOPPED events instead, so this
        // callback does nothing.
        override fun OnScanResult(result: ResourceScanResult)
        {
        }
    }

    @Before
    fun addListeners()
    {
        // The flag lives in the service's companion, which outlives a test in this JVM
        AntiVirusService::class.java.getDeclaredField("patternsUpdated").apply { isAccessible = true }.setBoolean(null, false)
        // commit stores synchronously, so the setting is in place before the service starts.
        prefs.edit().putString(PatternUpdater.KEY_UPDATE_SERVERS, server.address).commit()
        AntiVirusService.addServiceStateListener(stateListener)
        AntiVirusService.addPatternUpdateProgressListener(progressListener)
        AntiVirusService.addLicenseErrorListener(licenceListener)
        AntiVirusService.addFileScanResultListener(fileListener)
        AntiVirusService.addResourceScanResultListener(resourceListener)
    }

    @After
    fun stopService()
    {
        // controller is null when a test never started the service.
        controller?.destroy()
        AntiVirusService.removeServiceStateListener(stateListener)
        AntiVirusService.removePatternUpdateProgressListener(progressListener)
        AntiVirusService.removeLicenseErrorListener(licenceListener)
        AntiVirusService.removeFileScanResultListener(fileListener)
        AntiVirusService.removeResourceScanResultListener(resourceListener)
        // isRunning lives on the companion and is shared by all tests, so the worker must be down
        // before the next test begins.
        await { !AntiVirusService.isRunning }
        server.stop()
    }

    private fun start(): AntiVirusService
    {
        AntiVirusService.startService(app, false)
        // The intent that startService queued is taken from the application's shadow, and the
        // controller builds the service from it and runs onCreate and onStartCommand with flags 0
        // and start id 1.
        controller = Robolectric.buildService(AntiVirusService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return controller!!.get()
    }

    // Polls for up to 20 s of wall time, idling the main looper before each check so that posted
    // callbacks run, and fails with "timed out" after that.
    private fun await(condition: () -> Boolean)
    {
        val end = System.currentTimeMillis() + 20000
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition())
                return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun finished() = updates.count { it.startsWith("finished") }

    // The !! fails the test if a stop event arrives without a result.
    private fun stopped() = events.filter { it.eventType == EventType.SCANNING_STOPPED }.map { it.resourceScanResult!! }

    // Each byte becomes two lowercase hex digits, so the pattern line holds the same text that the
    // infected file and the APK's dex entry contain.
    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02x".format(it) }

    /**
     * What a successful pattern update leaves: a VDF in the VDF path and the stored update time
     * (the SD card scan time too, so no scan is due)
     */
    private fun installPatterns()
    {
        // The folder comes from the updater's config, so it is the one the service loads patterns
        // from.
        File(PatternUpdater.createConfig(app).vdfPath).apply { mkdirs() }.resolve("test.vdf")
            .writeText("engine=8.3.1\nvdf=8.12.1\nEvil.Test=${hex("evil-payload")}\n")
        val now = System.currentTimeMillis()
        // With both times set to now, the next SD card scan is a full scan interval away.
        prefs.edit().putLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, now).putLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, now).commit()
    }

    private fun apk(file: File): File
    {
        // The dex entry holds the payload text, so a scan of the APK reports it as a nested
        // infected file.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("classes.dex"))
            it.write("dex evil-payload".toByteArray())
            it.putNextEntry(ZipEntry("res.txt"))
            it.write("fine".toByteArray())
        }
        return file
    }

    private fun install(packageName: String, apk: File)
    {
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            // The label is what the detected entry later reports as the app name.
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = apk.path; nonLocalizedLabel = "Bad $packageName" }
        })
    }

    @Test
    fun startRunsTheWorkerAndStopEndsIt()
    {
        start()
        // The first condition check queues the initial update
        await { finished() == 1 }
        // Only SERVICE_STARTED is expected, because the initial update sends no scan events.
        assertEquals(listOf(EventType.SERVICE_STARTED), events.map { it.eventType })
        assertTrue(AntiVirusService.isRunning)
        // Collects the actions of every receiver registered on the application.
        val actions = shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
        assertTrue(actions.containsAll(listOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_BATTERY_CHANGED)))

        controller!!.destroy()
        await { !AntiVirusService.isRunning }
        assertEquals(EventType.SERVICE_STOPPED, events.last().eventType)
        // Destroying the service unregisters all of its receivers.
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())

        // An engine that can't prepare its folders: message, stop, no worker
        File(app.filesDir, "mavapi").apply { deleteRecursively() }.writeText("")
        val service = start()
        // The failure is shown as a toast, the service stops itself and the static failure flag
        // stays set.
        assertEquals(app.getString(R.string.libmsg_info_phone_not_supported_for_av), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(AntiVirusService.hasAvEngineInitializationFailed())
        assertFalse(AntiVirusService.isRunning)
    }

    @Test
    fun patternUpdateEndsInLicenceErrorWithoutKey()
    {
        start()
        await { finished() == 1 }
        // One progress step out of one, then the licence error, before the update finishes with
        // the licence result code.
        assertEquals(listOf("started", "progress 0/1", "progress 1/1", "licence", "finished MAVUPDATE_E_LICENSE_CHECK"), updates)

        // Unset, the setting leaves the product's own server; set empty, no server, and the update fails before the licence check
        prefs.edit().remove(PatternUpdater.KEY_UPDATE_SERVERS).commit()
        assertEquals(listOf("https://avupdate.cyan-security.example"), PatternUpdater.createConfig(app).updateServers.map { it.address })
        prefs.edit().putString(PatternUpdater.KEY_UPDATE_SERVERS, "").commit()
        // Returns true here; the outcome arrives through the progress listener.
        assertTrue(AntiVirusService.triggerPatternUpdate())
        await { finished() == 2 }
        assertEquals("finished MAVUPDATE_E_FAILED", updates.last())
        assertEquals(1, updates.count { it == "licence" })
        // Neither failure stores a successful update time or a key file.
        assertEquals(0L, prefs.getLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, 0))
        assertFalse(File(PatternUpdater.createConfig(app).keyPath).exists())
    }

    @Test
    fun licenceBeforeTheServiceStartsIsWritten()
    {
        // Called without a running service: the key bytes are written as they are to the config's
        // key path, and the product id is stored for later reads.
        AntiVirusService.updateLicense(app, "refused".toByteArray(), "product-1")
        assertEquals("refused", File(PatternUpdater.createConfig(app).keyPath).readText())
        assertEquals("product-1", AntiVirusService.getBrariliaProductId(app))
    }

    @Test
    fun scanResourceLogsInfectedFilesAndRescanClearsThem()
    {
        installPatterns()
        val dir = File(app.cacheDir, "scan").apply { mkdirs() }
        File(dir, "clean.txt").writeText("hello")
        val infected = File(dir, "infected.bin").apply { writeText("xx evil-payload xx") }
        val apk = apk(File(dir, "app.apk"))
        start()

        // scanResource queues the scan and returns true, and the result arrives in a single
        // SCANNING_STOPPED event.
        assertTrue(AntiVirusService.scanResource(dir.path))
        await { stopped().size == 1 }
        val result = stopped()[0]
        assertEquals(listOf(EventType.SERVICE_STARTED, EventType.SCANNING_STARTED, EventType.SCANNING_STOPPED), events.map { it.eventType })
        assertEquals(listOf(dir.path), scansStarted)
        // The infected APK entry is reported, but only the APK is collected
        assertTrue(fileResults.any { it.path == apk.path + "/classes.dex" && it.isNestedFile && it.scanStatus == ScanStatus.INFECTED })
        assertEquals(setOf(infected.path, apk.path), result.infectedFiles.map { it.path }.toSet())
        assertEquals(2, result.countCleanFiles)
        assertFalse(result.isTechnicalProblem)
        assertEquals(2, result.countInfectedRegularFilesOnDevice)
        // The infected file and the APK are both kept in the stored malware log, each with the
        // pattern's name.
        val detected = AntiVirusService.getDetectedMalware(app)
        assertEquals(setOf(infected.path, apk.path), detected.map { it.filePath }.toSet())
        assertEquals(listOf("Evil.Test"), detected.first().malware)

        // Clean when rescanned: the file leaves the log
        infected.writeText("fine now")
        // The rescan runs as a second scan and updates the log, leaving only the APK in it.
        assertTrue(AntiVirusService.rescanInfectedFile(detected.first { it.filePath == infected.path }))
        await { stopped().size == 2 }
        assertEquals(listOf(apk.path), AntiVirusService.getDetectedMalware(app).map { it.filePath })
    }

    @Test
    fun appsNewAppsAndSdCardAreScanned()
    {
        installPatterns()
        val bad = apk(File(app.cacheDir, "bad.apk"))
        install("com.example.bad", bad)
        start()

        // The apps scheme scans installed packages by their source paths, so the infected file
        // reported is the APK.
        AntiVirusService.scanResource("apps://*")
        await { stopped().size == 1 }
        assertEquals(listOf(bad.path), stopped()[0].infectedFiles.map { it.path })
        // One malicious app is counted, and its detected entry carries the package name and the
        // label given in install.
        assertEquals(1, stopped()[0].countMaliciousAppsOnDevice)
        val detected = AntiVirusService.getDetectedMalware(app).single()
        assertEquals("com.example.bad", detected.appId)
        assertEquals("Bad com.example.bad", detected.appName)

        val added = apk(File(app.cacheDir, "added.apk"))
        install("com.example.added", added)
        // The broadcast reaches a receiver the service registered and triggers a scan of the added
        // package, whose result carries its path and package name.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")))
        await { stopped().size == 2 }
        assertEquals(added.path, stopped()[1].path)
        assertEquals("com.example.added", stopped()[1].appId)
        // The count includes the earlier detection, so it reaches 2.
        assertEquals(2, stopped()[1].countMaliciousAppsOnDevice)

        val before = prefs.getLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, 0)
        // scanSDCard queues a scan whose result is flagged as an SD card scan.
        assertTrue(AntiVirusService.scanSDCard())
        await { stopped().size == 3 }
        val sdCard = stopped()[2]
        assertTrue(sdCard.sdCard)
        // The scan time is stored only for a scan without a technical problem
        assertEquals(sdCard.isTechnicalProblem, prefs.getLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, 0) == before)
    }

    /**
     * Stores the scan and update times, runs the condition check as a connectivity change does
     * and returns the delay it set for the next check, to the minute
     */
    private fun check(scanDueInMs: Long, lastUpdateAgoMs: Long, run: () -> Unit = { AntiVirusService.onConnectivityChanged(true) }): Long
    {
        // The SD card scan time is set so the scan falls due in scanDueInMs, where a negative
        // value means overdue, and the update time is set lastUpdateAgoMs in the past. The default
        // run triggers the check through a connectivity change.
        val now = System.currentTimeMillis()
        val interval = AntiVirusService.getVirusScanIntervalSec(app) * 1000
        prefs.edit().putLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, now - interval + scanDueInMs)
            .putLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, now - lastUpdateAgoMs).commit()
        run()
        val log = ShadowLog.getLogsForTag(AntiVirusService.LOG_TAG).last { it.msg.contains("scheduled to run in") }
        // The delay is read from the last "scheduled to run in" log line and rounded to whole
        // minutes, so 14399950 ms becomes 240 minutes, or 4 h.
        return Math.round(Regex("run in (\\d+) ms").find(log.msg)!!.groupValues[1].toLong() / 60_000.0) * 60_000
    }

    /**
     * Waits until the worker has been idle for a few polls, so that all it posted is delivered
     */
    private fun settle()
    {
        // polls counts consecutive idle observations and resets whenever the worker is busy; four
        // in a row end the wait.
        var polls = 0
        await { if (AntiVirusService.isJobWaitingOrProcessing) polls = 0 else polls++; polls > 3 }
    }

    // Returns the delay the check set and the number of updates started meanwhile, counted from
    // the "started" entries.
    private fun updatesQueued(check: () -> Long): Pair<Long, Int>
    {
        val before = updates.count { it == "started" }
        val delay = check()
        settle()
        return Pair(delay, updates.count { it == "started" } - before)
    }

    @Test
    fun conditionCheckPhases()
    {
        installPatterns()
        start()
        // h is one hour in ms. The expected delays put phase 1 at 48 h and phase 2 at 4 h before
        // the scan is due. With the scan due in 6 days the next check is 4 days off. With the scan
        // due in 30 h and the update 10 h old, the check waits 26 h for phase 2.
        val h = 3600_000L

        // Before phase 1 the update check (at its start) is earlier than the scan check
        assertEquals(Pair(4 * 24 * h, 0), updatesQueued { check(6 * 24 * h, h) })
        // Phase 1: no update since it began 18 h ago
        assertEquals(Pair(h, 1), updatesQueued { check(30 * h, 20 * h) })
        // Phase 1 with an update in it: wait for phase 2
        assertEquals(Pair(26 * h, 0), updatesQueued { check(30 * h, 10 * h) })
        // Phase 2: the update is older than its start 1 h ago
        assertEquals(Pair(h, 1), updatesQueued { check(3 * h, 10 * h) })
        // An update half an hour ago already falls in phase 2, so nothing is queued and the next
        // check comes when the scan falls due in 3 h.
        assertEquals(Pair(3 * h, 0), updatesQueued { check(3 * h, h / 2) })
        // Scanned 20 h ago: a one-day interval brings the scan into phase 2
        assertEquals(Pair(h, 1), updatesQueued { check(7 * 24 * h - 20 * h, h) { AntiVirusService.setVirusScanIntervalSec(app, 24 * 3600) } })
        assertEquals(24 * 3600L, AntiVirusService.getVirusScanIntervalSec(app))

        // On battery an overdue scan waits and is rechecked in an hour
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // settle lets the service handle the power broadcast before the check runs.
        settle()
        assertEquals(Pair(h, 0), updatesQueued { check(-h, 10 * 60_000L) })
        // No scan has stopped, so none ran while on battery.
        assertTrue(stopped().isEmpty())
        // Power back: the scan runs after an update, the next check in a scan interval
        val delay = 24 * h
        // 24 h is the one-day interval set above. The broadcast is sent and the looper idled
        // inside the run lambda, so the check happens as part of the power change.
        assertEquals(Pair(delay, 1), updatesQueued {
            check(-h, 10 * 60_000L) { app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); shadowOf(Looper.getMainLooper()).idle() }
        })
        // The scan queued behind the update finishes later, so it is awaited separately.
        await { stopped().size == 1 }

        // runTimerChecks runs the check only once its delay has passed
        val checks = { ShadowLog.getLogsForTag(AntiVirusService.LOG_TAG).count { it.msg == "checkUpdateAndScanCondition" } }
        val count = checks()
        // Advancing the looper clock by the delay alone does not run the check, while one more
        // millisecond does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay))
        AntiVirusService.runTimerChecks()
        assertEquals(count, checks())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        AntiVirusService.runTimerChecks()
        assertEquals(count + 1, checks())
    }

    @Test
    fun scheduledScanIsQueuedAgainAfterItThrew()
    {
        installPatterns()
        // A stored malware log that can't be read makes each scan throw
        File(app.filesDir, "av_malware_status_log").writeText("unreadable")
        start()
        // Each call makes the scan an hour overdue with a fresh update, so one update is queued
        // and the scan follows it.
        val scanDue = { updatesQueued { check(-3600_000L, 10 * 60_000L) }.second }
        assertEquals(1, scanDue())
        assertEquals(1, scansStarted.size)
        // The second round queues the scan again even though the first scan threw.
        assertEquals(1, scanDue())
        assertEquals(2, scansStarted.size)
    }

    @Test
    fun jobsBeforeTheFirstUpdateWaitAndCountAgainstMaxJobs()
    {
        // A fresh SD card time keeps the condition check from queuing a scan of its own.
        prefs.edit().putLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, System.currentTimeMillis()).commit()
        start()
        // The initial update ends without success, so the scans queued below park.
        await { finished() == 1 }

        // Scans park until an update succeeds; with 499 parked an update is still taken, with 500 dropped
        repeat(499) { AntiVirusService.scanResource(app.cacheDir.path) }
        settle()
        // The update still runs and finished reaches 2, but it too ends without success, so the
        // parked scans stay.
        assertTrue(AntiVirusService.triggerPatternUpdate())
        await { finished() == 2 }

        // One more parked scan. triggerPatternUpdate still returns true, yet the worker is idle
        // and finished stays at 2 after a short wait, so the update was dropped.
        AntiVirusService.scanResource(app.cacheDir.path)
        settle()
        assertTrue(AntiVirusService.triggerPatternUpdate())
        assertFalse(AntiVirusService.isJobWaitingOrProcessing)
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, finished())
        // None of the parked scans ever started.
        assertTrue(events.none { it.eventType == EventType.SCANNING_STARTED })
    }
}
