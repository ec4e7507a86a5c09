package com.mirito.antivirus4android.api

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.brarilia.mavapi.MavapiException
import com.mirito.antivirus4android.PatternUpdater
import com.mirito.antivirus4android.R
import com.mirito.antivirus4android.api.FileScanResult.FileScanResultListener
import com.mirito.antivirus4android.api.MalwareStatusLog.FileInfo
import com.mirito.antivirus4android.api.ResourceScanResult.ResourceScanResultListener
import com.mirito.antivirus4android.jni.JniInitializer
import com.mirito.antivirus4android.jni.JniVirusscanner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * An Android service for background scanning and pattern updates
 */
class AntiVirusService : Service()
{
    private var delayedJobsCount: Int = 0

    private var powerConnectionBroadcastReceiver: PowerConnectionReceiver? = null

    private var appInstalledReceiver: AppInstalledReceiver? = null

    /**
     * Current ResourceScanResult that collects FileScanResults as onScanResult() get called
     */
    private var resourceScanResult: ResourceScanResult? = null

    private var scanner: JniVirusscanner? = null

    private var shouldRun: Boolean = false

    /**
     * A job queue for things like virus scans and pattern updates
     */
    private val jobs = LinkedBlockingQueue<AntiVirusService.Job>()

    /**
     * File observers that are stopped when the service is destroyed
     */
    private val fileObservers = ArrayList<FileObserver>()

    /**
     * Callback from the native scanner
     *
     * Collects each file result into the current resource scan result and forwards it to the listeners
     */
    internal var scanResultListener: FileScanResultListener = object : FileScanResultListener
    {
        // Runs on the scanning thread inside scanResource; resourceScanResult must be set first or
        // the !! below throws.
        override fun onScanResult(fileScanResult: FileScanResult)
        {
            if (fileScanResult.scanStatus == ScanStatus.INFECTED)
            {
                Logger.d(LOG_TAG, "File " + fileScanResult.path + " infected with " + fileScanResult.malware + ". " +
                        "nested: " + (if(fileScanResult.isNestedFile) "yes" else "no"))

                // Infected entries inside another file are only logged, while errors are collected
                // whether nested or not.
                if (!fileScanResult.isNestedFile)
                {
                    resourceScanResult!!.infectedFiles.add(fileScanResult)
                }
            }
            else
            {
                if (fileScanResult.scanStatus == ScanStatus.ERROR)
                {
                    Logger.d(LOG_TAG, "Error scanning file " + fileScanResult.path + ". " +
                            "nested: " + (if(fileScanResult.isNestedFile) "yes" else "no"))

                    resourceScanResult!!.errorFiles.add(fileScanResult)
                }
                else
                    resourceScanResult!!.countCleanFiles++
            }

            // Listeners are called on the main thread, where every listener set is also changed,
            // so iteration does not overlap an add or remove.
            handler.post {
                for (fileScanResultListener in fileScanResultListeners) {
                    try {
                        fileScanResultListener.onScanResult(fileScanResult)
                    } catch (e: Throwable) {
                        Logger.d(LOG_TAG, "onScanResult failed")
                    }
                }
            }
        }
    }

    /**
     * Starts true, so scans can trigger before any power event arrives.
     */
    private var powerConnected: Boolean = true

    private var pendingScheduledPatternUpdateJobId: Int = -1

    private var pendingScheduledSdCardScanJobId: Int = -1

    private var appScanRequired: Boolean = true

    class Job
    {
        val id: Int

        var path: String? = null
            set(path) {
                field = path

                // The flags follow the path only through this setter. An SD card job needs exactly
                // the sdCardDirectory path.
                isScansSdCard = path != null && path == sdCardDirectory
                isScansAllApps = path != null && path == VIRTUAL_PATH_ALL_APPS
            }

        var isExit: Boolean = false

        var isUpdatePattern: Boolean = false

        var isScansSdCard: Boolean = false
            private set

        var isScansAllApps: Boolean = false
            private set

        var appId: String? = null

        var appName: String? = null

        init
        {
            id = generateId()
        }

        companion object
        {
            private var idSeq = 0

            /**
             * @return Next job ID, wrapping around at Integer.MAX_VALUE
             */
            private fun generateId(): Int
            {
                // IDs run from 1 to Int.MAX_VALUE and never equal -1, the no-pending marker used
                // by the service.
                if (idSeq == Int.MAX_VALUE)
                    idSeq = 0

                idSeq++

                return idSeq
            }
        }
    }

    internal fun checkUpdateAndScanCondition()
    {
        Logger.i(LOG_TAG, "checkUpdateAndScanCondition")

        val prefs = getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE)

        var timeToNextUpdateCheck: Long
        val scanIntervalMs = prefs.getLong(KEY_SCAN_INTERVAL_MS, DEFAULT_SCAN_INTERVAL_MS)
        val lastSDCardScanTime = prefs.getLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, 0)
        val lastPatternUpdateTime = prefs.getLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, 0)

        val now = System.currentTimeMillis()
        // Wall-clock time until the next SD card scan is due; zero or less means overdue. With no
        // scan ever recorded (0) it is negative, so the first check with power connected triggers
        // a scan.
        val timeToNextScanCheck = lastSDCardScanTime + scanIntervalMs - now

        var additionalApps = false
        var sdCard = false
        if (powerConnected)
        {
            // Add app scan jobs for new apps if the AV was updated at least once
            if (appScanRequired && lastPatternUpdateTime > 0)
            {
                // Done at most once per instance, and only once an update has ever succeeded.
                // setupService clears appScanRequired unless the start was explicit.
                appScanRequired = false
                additionalApps = true
            }

            // -1 means no scheduled SD card scan is queued. A set ID stops a second one until run
            // clears it.
            if (timeToNextScanCheck <= 0 && pendingScheduledSdCardScanJobId == -1)
            {
                Logger.i(LOG_TAG, "Add Scan Job")
                sdCard = true
            }
        }

        // If no scan triggered set timeToNextUpdateCheck to the remaining scan time, or the retry interval if the scan is overdue
        if (!sdCard)
            // The scan is overdue but was not triggered, because power is disconnected or a
            // scheduled scan is still queued. Recheck after 1 h, or after the interval if that is
            // shorter.
            timeToNextUpdateCheck = if (timeToNextScanCheck > 0)
                timeToNextScanCheck // Schedule next check for next scan time
            else
                Math.min(scanIntervalMs, SCANNER_RETRY_INTERVAL_MS.toLong())
        else
            // If scan will be triggered check for updates immediately (and retry until scanning then)
            timeToNextUpdateCheck = 0

        // Delay until the next scan check: a full interval after triggering a scan, else as computed above
        val scanCheckDelay = if (sdCard) scanIntervalMs else timeToNextUpdateCheck

        // When a scan is triggered now, timeToNextUpdateCheck is 0 and nextScanTime is now, so the
        // phase checks treat the scan as due.
        val nextScanTime = timeToNextUpdateCheck + now

        var updatePatterns = false
        // A stored update time of 0 means no update ever succeeded. Patterns more than
        // PATTERN_UPDATE_PHASE1_LENGTH_MS older than the last SD card scan also take the else
        // branch and are updated at once. An update newer than the scan gives a negative
        // difference and stays in the phased logic.
        if ((lastPatternUpdateTime > 0) && (lastSDCardScanTime - lastPatternUpdateTime <= PATTERN_UPDATE_PHASE1_LENGTH_MS))
        {
            // Phase 2 is the last 4 h before nextScanTime. Example: the scan is due in 3 h, so the
            // threshold is 1 h ago; a last update 10 h ago is older, so an update runs and the
            // next check is 1 h away.
            if (timeToNextUpdateCheck <= PATTERN_UPDATE_PHASE2_LENGTH_MS)
            {
                if (lastPatternUpdateTime < nextScanTime - PATTERN_UPDATE_PHASE2_LENGTH_MS)
                {
                    timeToNextUpdateCheck = PATTERN_CHECK_AND_RETRY_DELAY_MS.toLong()
                    updatePatterns = true
                    Logger.i(LOG_TAG, "Trying to update signature files (phase 2).")
                }
                else
                    Logger.i(LOG_TAG, "No need to update in phase 2 now. Rechecking when scan time expected. In " + timeToNextUpdateCheck + " ms.")
            }
            else if (timeToNextUpdateCheck > PATTERN_UPDATE_PHASE1_LENGTH_MS)
            {
                Logger.i(LOG_TAG, "checkUpdateAndScanCondition: Before phase 1.")
                // Before phase 1 the next check is moved to its start. Example: a scan due in 6
                // days gives a check in 4 days.
                timeToNextUpdateCheck = nextScanTime - PATTERN_UPDATE_PHASE1_LENGTH_MS - now
            }
            else if (lastPatternUpdateTime < nextScanTime - PATTERN_UPDATE_PHASE1_LENGTH_MS)
            {
                // Phase 1 is the last 2 days before nextScanTime, outside phase 2. An update runs
                // only if none succeeded since phase 1 began. Example: the scan is due in 30 h, so
                // phase 1 began 18 h ago; an update older than that is repeated.
                Logger.i(LOG_TAG, "Trying to update signature files (phase 1).")
                timeToNextUpdateCheck = PATTERN_CHECK_AND_RETRY_DELAY_MS.toLong()
                updatePatterns = true
            }
            else
            {
                // An update already succeeded in phase 1, so wait for phase 2. Example: the scan
                // is due in 30 h, so the next check is in 26 h.
                timeToNextUpdateCheck = nextScanTime - PATTERN_UPDATE_PHASE2_LENGTH_MS - now
                Logger.i(LOG_TAG, "checkUpdateAndScanCondition: Phase1. Next update check for phase 2 in $timeToNextUpdateCheck ms.")
            }
        }
        else
        {
            Logger.i(LOG_TAG, "Trying to update signature files (phase initial or alert).")
            timeToNextUpdateCheck = PATTERN_CHECK_AND_RETRY_DELAY_MS.toLong()
            updatePatterns = true
        }

        // Add update pattern job, if there are none pending and either a scan is to run or pattern update signals
        if ((sdCard || additionalApps || updatePatterns) && pendingScheduledPatternUpdateJobId == -1)
        {
            // A triggered scan or app rescan always queues an update ahead of its scan jobs. A set
            // pendingScheduledPatternUpdateJobId blocks a second scheduled update while one waits.
            Logger.i(LOG_TAG, "checkPatternUpdateCondition.triggerpatternUpdate")
            addPatternUpdateJob(true)
        }

        // If new apps were installed while AV offline trigger app scans for them
        if (additionalApps)
            for (appData in getAllApps().values)
                addScanJob(appData.path, appData.appId, appData.appName, false)

        if (sdCard)
            service!!.addScanJob(sdCardDirectory, null, null, true)

        // Use the earlier of the scan check and the update check; an update delay of 0 or less is
        // ignored. Example: a scan check in 2 days and an update check in 1 h give 1 h.
        var nextCheckDelay = scanCheckDelay

        // Select earliest of two checks unless not set ( < =0)
        if (timeToNextUpdateCheck > 0 && timeToNextUpdateCheck < scanCheckDelay)
            nextCheckDelay = timeToNextUpdateCheck

        // Measured on elapsedRealtime so wall-clock changes don't move it. Nothing fires at this
        // time by itself; runTimerChecks compares against it.
        nextUpdateAndScanConditionCheckUptimeMs = SystemClock.elapsedRealtime() + nextCheckDelay

        Logger.i(LOG_TAG, "checkUpdateAndScanCondition scheduled to run in $nextCheckDelay ms (timeToNextUpdateCheck: $timeToNextUpdateCheck, timeToNextScanCheck: $scanCheckDelay).")
    }

    /**
     * Main service worker loop processing jobs from the queue (used to schedule pattern updates and sdcard scans)
     */
    private fun run()
    {
        running = true
        // Jobs that arrive before any pattern update succeeded; only this thread touches the list.
        val pendingJobs = ArrayList<AntiVirusService.Job>()

        while (shouldRun)
        {
            try
            {
                // Blocks until a job maybe added
                val job = jobs.take()
                // Taken when the job starts, so stored success times mark the start of an update
                // or scan, and the scan interval counts from scan start.
                val now = System.currentTimeMillis()

                // The exit job from onDestroy wakes the blocking take() so the loop can end.
                if (job.isExit)
                    break

                // Update jobs run whether or not patterns exist; scan jobs wait for the first
                // success.
                if (job.isUpdatePattern)
                {
                    jobIsProcessing = true
                    val updateResult = updateVirusPatterns()

                    // Cleared whatever the result, so a failed scheduled update can be queued
                    // again by the next check.
                    if (pendingScheduledPatternUpdateJobId == job.id)
                        pendingScheduledPatternUpdateJobId = -1

                    // A null result from an exception, or any other code, counts as failure and
                    // leaves parked jobs waiting.
                    if (updateResult == UpdateResult.MAVUPDATE_S_OK)
                    {
                        patternsUpdated = true

                        // Add all pending jobs to the head of the queue
                        if (pendingJobs.size > 0)
                        {
                            // Parked jobs move ahead of jobs queued meanwhile, and each group
                            // keeps its order. Example: parked A, B and queued C give A, B, C.
                            val queuedMeanwhile = ArrayList<AntiVirusService.Job>()

                            // Shuffle new jobs to end of queue
                            jobs.drainTo(queuedMeanwhile)
                            jobs.addAll(pendingJobs)
                            pendingJobs.clear()
                            jobs.addAll(queuedMeanwhile)
                            delayedJobsCount = 0
                        }

                        getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, now).apply()

                        // Notify preparations for pattern update and new scan time
                        handler.post {
                            try
                            {
                                // Rescheduling runs on the main thread like the receivers' calls,
                                // and now sees the new update time.
                                checkUpdateAndScanCondition()
                            }
                            catch (e: Exception)
                            {
                                Logger.e(LOG_TAG, "Exception", e)
                            }
                        }
                    }

                    jobIsProcessing = false
                }
                else if (patternsUpdated)
                {
                    jobIsProcessing = true

                    val result = try
                    {
                        scanResource(job.path, job.appId, job.appName, job.isScansSdCard, job.isScansAllApps)
                    }
                    finally
                    {
                        // Cleared even when the scan failed or threw. The success time is written
                        // only without a technical problem, so the next check sees the scan still
                        // overdue and queues it again.
                        if (pendingScheduledSdCardScanJobId == job.id)
                        {
                            pendingScheduledSdCardScanJobId = -1
                            Logger.i(LOG_TAG, "Setting pendingScheduledSdCardScanJobId to $pendingScheduledSdCardScanJobId")
                        }
                    }

                    if (job.isScansSdCard && !result.isTechnicalProblem)
                        getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME, now).apply()

                    jobIsProcessing = false
                }
                else
                {
                    // Wait for the initial pattern update
                    pendingJobs.add(job)
                    // Counted so the MAX_JOBS limit in addPatternUpdateJob includes parked jobs.
                    delayedJobsCount++
                }

            }
            catch (e: Throwable)
            {
                // The failing job is dropped and the loop goes on with the next one.
                Logger.e("antivirus", "Exception on virus scan", e)
            }

            jobIsProcessing = false
        }

        running = false
    }

    /**
     * Scans a resource and notifies listeners while doing it (when called by run)
     *
     * @param scanPath Path to scan
     *
     * @return ResourceScanResult object with results
     */
    @Throws(MavapiException::class)
    private fun scanResource(scanPath: String?, appId: String?, appName: String?, isSdCard: Boolean, scanAllApps: Boolean): ResourceScanResult
    {
        Logger.i(LOG_TAG, "ScanResource.Enter. Path: $scanPath")

        val result = ResourceScanResult()
        // Must be set before the native scan starts, since the callback writes into it.
        resourceScanResult = result
        result.path = scanPath
        result.sdCard = isSdCard
        // Start and finish times are stored in seconds.
        result.utsScanStarted = System.currentTimeMillis() / 1000
        result.appId = appId
        result.appName = appName

        fireServiceStateListener(ServiceStateEvent.EventType.SCANNING_STARTED, scanPath, null)

        handler.post {
            for (resultListener in resourceScanResultListeners)
                resultListener.onScanStarted(scanPath)
        }

        var scanCode: Int
        var appsCache: Map<String, AppData>? = null
        if (scanAllApps)
        {
            val apps = getAllApps()
            appsCache = apps
            // Stays 0 when no apps are listed.
            scanCode = 0

            // Scan all apps separately, the last scan's code is kept
            for (app in apps.values)
            {
                scanCode = scanner!!.scanResource(app.path)

                // Checked only between apps; the app being scanned is finished first.
                if (!shouldRun)
                {
                    // Scan stopped because the service is shutting down
                    scanCode = 300
                    break
                }
            }
        }
        else
            scanCode = scanner!!.scanResource(scanPath)


        result.initializationErrorcode = scanCode
        result.utsScanFinished = System.currentTimeMillis() / 1000

        // Update MalwareStatusLog in persistence storage
        val malwareStatusLog = ObjectStorage.getInstance().getMalwareStatusLog(this)

        // Remove outdated data
        val currentInfectedList = ArrayList(malwareStatusLog.getInfectedFilesFlatCopy().keys)

        for (infected in currentInfectedList)
        {
            // An all-apps scan drops entries keyed by a listed app's source dir; a path scan drops
            // keys that start with scanPath. The findings are added back below, so files now clean
            // leave the log.
            if (scanAllApps)
            {
                if (appsCache!!.containsKey(infected))
                    malwareStatusLog.removeInfectedFile(infected)
            }
            else if (infected.startsWith(scanPath!!))
                malwareStatusLog.removeInfectedFile(infected)
        }

        // Add new data
        for (fileScanResult in result.infectedFiles)
        {
            if (!fileScanResult.isNestedFile)
            {
                val infectedFile = FileInfo()

                if (scanAllApps)
                {
                    // Add the app data from the installed package list
                    val appData = appsCache!![fileScanResult.path]
                    infectedFile.appName = appData!!.appName
                    infectedFile.appId = appData.appId
                }
                else
                {
                    // Add the app data submitted from outside
                    infectedFile.appName = appName
                    infectedFile.appId = appId
                }

                infectedFile.scanPath = scanPath
                infectedFile.filePath = fileScanResult.path
                if (fileScanResult.malware != null)
                    infectedFile.malware.addAll(fileScanResult.malware)

                malwareStatusLog.addInfectedFile(infectedFile)
            }
        }

        // Save MalwareStatusLog
        ObjectStorage.getInstance().saveMalwareStatusLog(this, malwareStatusLog)
        result.countMaliciousAppsOnDevice = malwareStatusLog.getMaliciousAppCount()
        result.countInfectedRegularFilesOnDevice = malwareStatusLog.getInfectedFileCount()

        ObjectStorage.getInstance().addVirusscanResult(this, result)

        if (result.sdCard)
            ObjectStorage.getInstance().addSdCardVirusscanResult(this, result)

        if (result.appId != null)
        {
            // Results with an empty app ID are not stored as app results.
            if (result.appId!!.length > 0)
                ObjectStorage.getInstance().addAppVirusscanResult(this, result)
        }

        handler.post {
            for (resultListener in resourceScanResultListeners)
            {
                try
                {
                    resultListener.OnScanResult(result)
                }
                catch (e: Exception)
                {
                    // Listener failures are ignored
                }
            }
        }

        // Posted after the result callbacks, so on the main thread SCANNING_STOPPED follows
        // OnScanResult.
        fireServiceStateListener(ServiceStateEvent.EventType.SCANNING_STOPPED, scanPath, result)

        Logger.i(LOG_TAG, "ScanResource.Leave")

        return result
    }

    /**
     * Updates virus patterns (asynchronous to run method)
     *
     * @return return code
     */
    private fun updateVirusPatterns(): UpdateResult?
    {
        var retval: UpdateResult? = null

        try
        {
            Logger.i(LOG_TAG, "updateVirusPatterns.Enter")

            val patternUpdater = PatternUpdater()

            patternUpdater.setUpdateProgressListener(object : UpdateProgressListener
            {
                override fun onUpdateStarted()
                {
                    handler.post {
                        for (patternUpdateProgressListener in patternUpdateProgressListeners)
                        {
                            try
                            {
                                patternUpdateProgressListener.onUpdateStarted()
                            }
                            catch (e: Exception)
                            {
                                // Listener failures are ignored
                            }

                        }
                    }
                }

                override fun onUpdateProgress(currentValue: Int, maxValue: Int)
                {
                    handler.post {
                        for (patternUpdateProgressListener in patternUpdateProgressListeners)
                        {
                            try
                            {
                                patternUpdateProgressListener.onUpdateProgress(currentValue, maxValue)
                            }
                            catch (e: Exception)
                            {
                                // Listener failures are ignored
                            }

                        }
                    }
                }

                override fun onUpdateFinished(result: UpdateResult)
                {
                    handler.post {
                        // License listeners hear of a license failure before progress listeners
                        // get onUpdateFinished.
                        if (result == UpdateResult.MAVUPDATE_E_LICENSE_CHECK)
                            for (licenseErrorListener in licenseErrorListeners)
                            {
                                try
                                {
                                    licenseErrorListener.onAntiVirusLicenseError()
                                }
                                catch (e: Exception)
                                {
                                    // Listener failures are ignored
                                }

                            }

                        for (patternUpdateProgressListener in patternUpdateProgressListeners)
                        {
                            try
                            {
                                patternUpdateProgressListener.onUpdateFinished(result)
                            }
                            catch (e: Exception)
                            {
                                // Listener failures are ignored
                            }

                        }
                    }
                }
            })

            // Any exception leaves retval null, which run treats as a failed update.
            retval = patternUpdater.update(this)
        }
        catch (e: Exception)
        {
            // A failed update is reported as a null result
        }

        Logger.i(LOG_TAG, "updateVirusPatterns.Leave $retval")

        return retval
    }

    fun addScanJob(filepath: String, appId: String?, appName: String?, scheduledSdCardScan: Boolean)
    {
        val job = Job()
        job.isExit = false
        job.path = filepath
        job.appName = appName
        job.appId = appId

        // At MAX_JOBS queued jobs, new ones are dropped without notice; parked jobs are not
        // counted here. The scheduled-scan ID is recorded only for an accepted job, so a dropped
        // scan cannot block later ones.
        if (jobs.size < MAX_JOBS)
        {
            if (scheduledSdCardScan)
            {
                pendingScheduledSdCardScanJobId = job.id

                Logger.i(LOG_TAG, "Setting pendingScheduledSdCardScanJobId to $pendingScheduledSdCardScanJobId")
            }

            jobs.add(job)
        }
    }

    fun getAllApps(): Map<String, AppData>
    {
        val retval = HashMap<String, AppData>()

        try
        {
            for (packageInfo in packageManager.getInstalledPackages(0))
            {
                val appName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
                // Keyed by source dir, so apps sharing one collapse into one entry. After an
                // exception the apps gathered so far are returned.
                retval[packageInfo.applicationInfo!!.sourceDir] = AppData(packageInfo.packageName, appName, packageInfo.applicationInfo!!.sourceDir)
            }
        }
        catch (e: Exception)
        {
            Logger.e(LOG_TAG, "Exception", e)
        }

        return retval
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        return null
    }

    override fun onDestroy()
    {
        Logger.info("Antivirus.onDestroy called.")

        // Cleared first so the worker loop stops after its current job.
        shouldRun = false

        // Clear job queue and wake thread up
        jobs.clear()
        // Queued after the clear, so the exit job is the next one taken and wakes a blocked
        // take().
        val job = Job()
        job.isExit = true
        jobs.offer(job)

        for (fileObserver in fileObservers)
            fileObserver.stopWatching()

        // Free resources
        if (appInstalledReceiver != null)
        {
            unregisterReceiver(appInstalledReceiver)

            appInstalledReceiver = null
        }

        if (powerConnectionBroadcastReceiver != null)
        {
            unregisterReceiver(powerConnectionBroadcastReceiver)

            powerConnectionBroadcastReceiver = null
        }

        if (scanner != null)
        {
            scanner!!.setScanResultListener(null)
            scanner = null
        }

        fireServiceStateListener(ServiceStateEvent.EventType.SERVICE_STOPPED, null, null)

        // Reset last. A null service makes the static entry points do nothing and lets
        // onStartCommand set up again.
        service = null
    }

    override fun onStartCommand(setupIntent: Intent?, flags: Int, startId: Int): Int
    {
        // "...The intent could be null..."
        // Do setup code only once
        if (service == null)
        {
            // Setup runs once; later start commands only return START_STICKY.
            service = this

            var explicit = false
            // A sticky restart delivers a null intent, which counts as a non-explicit start.
            if (setupIntent != null)
                explicit = setupIntent.getBooleanExtra(INTENT_PARAM_NAME_EXPLICIT_START, false)

            setupService(explicit)
        }

        // Restart the service if it gets killed
        return Service.START_STICKY
    }

    fun setupService(explicitStartup: Boolean)
    {
        shouldRun = true
        service = this

        // Only an explicit start keeps the app-wide rescan for the first check.
        if (appScanRequired && !explicitStartup)
            appScanRequired = false

        // On failure the engine is flagged and the service stops before any scanner or worker
        // exists.
        val initialized = JniInitializer.getInstance().initialize(this)

        if (!initialized)
        {
            Toast.makeText(this, R.string.libmsg_info_phone_not_supported_for_av, Toast.LENGTH_LONG).show()
            avEngineInitializationFailed = true
            stopSelf()
            return
        }

        scanner = JniVirusscanner()

        val brariliaProductId = getBrariliaProductId(this)
        if (brariliaProductId != null)
            scanner!!.setBrariliaProductId(brariliaProductId)

        scanner!!.setScanResultListener(scanResultListener)

        fireServiceStateListener(ServiceStateEvent.EventType.SERVICE_STARTED, null, null)

        // Patterns count as updated once an update ever succeeded
        if (!patternsUpdated)
            // A non-zero stored update time means an update once succeeded, so scans need not be
            // parked.
            patternsUpdated = getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).getLong(KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME, 0) != 0L

        // Start service worker thread
        Thread { run() }.start()

        // Start app install observer
        val iFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        iFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry a package: URI; without this scheme the filter matches none of
        // them.
        iFilter.addDataScheme("package")

        appInstalledReceiver = AppInstalledReceiver()
        registerReceiver(appInstalledReceiver, iFilter)

        val powerFilter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        powerFilter.addAction(Intent.ACTION_BATTERY_CHANGED)

        powerConnectionBroadcastReceiver = PowerConnectionReceiver()
        registerReceiver(powerConnectionBroadcastReceiver, powerFilter)

        // Just to be sure force complete rescheduling
        nextUpdateAndScanConditionCheckUptimeMs = 0

        checkUpdateAndScanCondition()
    }

    inner class AppInstalledReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            try
            {
                val action = intent.action
                // The package name is the URI's scheme-specific part.
                val packageName = intent.data!!.schemeSpecificPart

                if (packageName != null)
                {
                    // ACTION_PACKAGE_ADDED also arrives when an installed package is replaced, so
                    // updates are rescanned too.
                    if (action == Intent.ACTION_PACKAGE_ADDED)
                    {
                        var packageInfo: PackageInfo? = null

                        try
                        {
                            packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                        }
                        catch (e: Exception)
                        {
                            // Package not found
                        }

                        if (packageInfo != null)
                        {
                            val appName = packageInfo.applicationInfo!!.loadLabel(context.packageManager).toString()

                            // Scan the newly installed app
                            addScanJob(packageInfo.applicationInfo!!.sourceDir, packageName, appName, false)
                        }
                    }
                    else if (action == Intent.ACTION_PACKAGE_REMOVED)
                    {
                        val malwareStatusLog = ObjectStorage.getInstance().getMalwareStatusLog(context)

                        for (infectedFile in malwareStatusLog.getInfectedFilesFlatCopy().values)
                        {
                            // Each logged file of the removed package is rescanned so its
                            // entry is replaced by the current result.
                            if (packageName == infectedFile.appId)
                                addScanJob(infectedFile.filePath!!, packageName, infectedFile.appName, false)
                        }
                    }
                }
            }
            catch (e: Exception)
            {
                Logger.e(LOG_TAG, "Exception", e)
            }

        }
    }

    inner class PowerConnectionReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            val action = intent.action
            if (Intent.ACTION_POWER_CONNECTED == action)
            {
                powerConnected = true
            }
            else if (Intent.ACTION_POWER_DISCONNECTED == action)
            {
                powerConnected = false
            }
            else if (Intent.ACTION_BATTERY_CHANGED == action)
            {
                // EXTRA_PLUGGED is 0 on battery; -1 means the extra is absent and the current
                // state is kept.
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                if (plugged > -1)
                    powerConnected = plugged != 0
            }

            Logger.i(LOG_TAG, "Power changed. power connected: " + powerConnected)

            // Every power change re-evaluates, so a scan held back on battery can start once power
            // returns.
            checkUpdateAndScanCondition()
        }
    }

    class AppData(var appId: String, var appName: String, var path: String)

    companion object
    {
        /**
         * Main thread handler used to notify listeners
         */
        internal val handler = Handler(Looper.getMainLooper())
        val LOG_TAG = "Antivirus"

        val PREFS_AV = "av_prefs"

        val KEY_SCAN_INTERVAL_MS = "SCAN_INTERVAL_MS"
        val KEY_LAST_SUCCESSFUL_SDCARD_SCAN_TIME = "LAST_SUCCESSFUL_SDCARD_SCAN_TIME"
        val KEY_LAST_SUCCESSFUL_PATTERN_UPDATE_TIME = "LAST_SUCCESSFUL_PATTERN_UPDATE_TIME"
        val KEY_BRARILIA_PRODUCT_ID = "BRARILIA_PRODUCT_ID"

        /**
         * Default interval for SD card scans in milliseconds
         */
        val DEFAULT_SCAN_INTERVAL_MS = 1000L * 60 * 60 * 24 * 7 // 1 week

        /**
         * Pattern update in the first phase of the last time window before scanner execution
         */
        val PATTERN_UPDATE_PHASE1_LENGTH_MS = 1000 * 60 * 60 * 24 * 2 // 2days

        /**
         * Final pattern update before disconnect and scanner execution
         */
        val PATTERN_UPDATE_PHASE2_LENGTH_MS = 1000 * 60 * 60 * 4 // 4h

        /**
         * The longest time until a pending scan is rechecked or the length of a pattern update retry phase
         */
        val PATTERN_CHECK_AND_RETRY_DELAY_MS = 1000 * 60 * 60 // 1h

        /**
         * Time after which to reschedule an overdue scan
         */
        val SCANNER_RETRY_INTERVAL_MS = 1000 * 60 * 60 // 1h

        /**
         * Extra name for external start with condition control override
         */
        private const val INTENT_PARAM_NAME_EXPLICIT_START = "explicit_start"

        /**
         * Protects against jams
         */
        private const val MAX_JOBS = 500

        // Marker path for a job that scans every installed app one by one.
        private const val VIRTUAL_PATH_ALL_APPS = "apps://*"

        /**
         * Fail state. May cause the whole app to operate in device unprotected form. Only set if AV internals fails
         * and not if app state is wrong.
         */
        private var avEngineInitializationFailed = false

        /**
         * Set while a job is being processed
         */
        private var jobIsProcessing = false

        private var patternsUpdated: Boolean = false

        /**
         * The running service instance
         */
        internal var service: AntiVirusService? = null
            private set

        internal val fileScanResultListeners = HashSet<FileScanResultListener>()

        internal val resourceScanResultListeners = HashSet<ResourceScanResultListener>()

        internal val patternUpdateProgressListeners = HashSet<UpdateProgressListener>()

        private val serviceStateListeners = HashSet<ServiceStateListener>()

        private val licenseErrorListeners = HashSet<LicenseErrorListener>()

        /**
         * Whether the worker loop is running
         */
        private var running = false

        // elapsedRealtime deadline for the next check; 0 makes the next runTimerChecks run it.
        private var nextUpdateAndScanConditionCheckUptimeMs: Long = 0

        private fun addPatternUpdateJob(scheduled: Boolean): Boolean
        {
            // Add update job
            if (service != null)
            {
                val job = Job()
                job.isUpdatePattern = true

                // Parked jobs count against MAX_JOBS here. Returns true whenever a service exists,
                // even if the job was dropped.
                if (service!!.jobs.size + service!!.delayedJobsCount < MAX_JOBS)
                {
                    // Only scheduled updates block further scheduled ones; manual ones from
                    // triggerPatternUpdate do not.
                    if (scheduled)
                        service!!.pendingScheduledPatternUpdateJobId = job.id

                    service!!.jobs.add(job)
                }

                return true
            }
            else
                return false
        }

        private val sdCardDirectory: String
            get()
            {
                // From Android Q on, a fixed /sdcard path is used; absolutePath drops the trailing
                // slash.
                return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    File("/sdcard/").absolutePath
                else
                    Environment.getExternalStorageDirectory().absolutePath
            }

        /**
         * Add a new app listener
         *
         * @param scanResultListener Added onScanResult implementation
         */
        fun addFileScanResultListener(scanResultListener: FileScanResultListener)
        {
            // Posted so the set changes only on the main thread; callbacks already queued run
            // before the listener is added.
            handler.post { fileScanResultListeners.add(scanResultListener) }
        }

        fun addLicenseErrorListener(licenseErrorListener: LicenseErrorListener)
        {
            handler.post { licenseErrorListeners.add(licenseErrorListener) }
        }

        fun addPatternUpdateProgressListener(patternUpdateProgressListener: UpdateProgressListener)
        {
            handler.post { patternUpdateProgressListeners.add(patternUpdateProgressListener) }
        }

        /**
         * Add a new app listener
         *
         * @param scanResultListener Added onScanResult implementation
         */
        fun addResourceScanResultListener(scanResultListener: ResourceScanResultListener)
        {
            handler.post { resourceScanResultListeners.add(scanResultListener) }
        }

        /**
         * Adds a listener for CSAV state changes
         *
         * @param listener The serviceStateListener
         */
        fun addServiceStateListener(listener: ServiceStateListener)
        {
            handler.post {
                serviceStateListeners.add(listener)
            }
        }

        fun fireServiceStateListener(eventType: ServiceStateEvent.EventType, scannedResourcePath: String?, resourceScanResult: ResourceScanResult?)
        {
            val event = ServiceStateEvent(eventType, scannedResourcePath, resourceScanResult)

            Logger.i(LOG_TAG, "Posting event $eventType")

            handler.post {
                Logger.i(LOG_TAG, "Sending event $eventType")

                for (serviceStateListener in serviceStateListeners)
                {
                    try
                    {
                        Logger.i(LOG_TAG, "Sending event $eventType to ${serviceStateListener.javaClass.name}")
                        serviceStateListener.onServiceStateChanged(event)
                    }
                    catch (e: Exception)
                    {
                        Logger.e(LOG_TAG, "Error sending event $eventType to ${serviceStateListener.javaClass.name}", e)
                    }
                }
            }
        }

        fun getBrariliaProductId(context: Context): String?
        {
            return context.getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).getString(KEY_BRARILIA_PRODUCT_ID, null)
        }

        fun getDetectedMalware(context: Context): Collection<FileInfo>
        {
            return ObjectStorage.getInstance().getMalwareStatusLog(context).getInfectedFilesFlatCopy().values
        }

        fun getInstance(): AntiVirusService?
        {
            return AntiVirusService.service
        }

        fun getVirusScanIntervalSec(context: Context): Long
        {
            // Integer division truncates to whole seconds.
            return context.getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).getLong(KEY_SCAN_INTERVAL_MS, DEFAULT_SCAN_INTERVAL_MS) / 1000
        }

        /**
         * Returns true if underlying AV implementation failed to initialize
         *
         * @return True if JNI code failed entirely
         */
        fun hasAvEngineInitializationFailed(): Boolean
        {
            return avEngineInitializationFailed
        }

        // Jobs parked until the first update are not counted.
        val isJobWaitingOrProcessing: Boolean
            get() = jobIsProcessing || (service != null && service!!.jobs.size > 0)

        val isRunning: Boolean
            get() = running

        /**
         * Rechecks update and scan conditions when connectivity is available
         *
         * @param isConnected Actual connectivity state
         */
        fun onConnectivityChanged(isConnected: Boolean)
        {
            Logger.i(LOG_TAG, "onConnectivityChanged. connected: $isConnected")

            if (isConnected)
                if (service != null)
                    service!!.checkUpdateAndScanCondition()
        }

        /**
         * Removes an app listener
         *
         * @param scanResultListener Added onScanResult implementation
         */
        fun removeFileScanResultListener(scanResultListener: FileScanResultListener)
        {
            handler.post { fileScanResultListeners.remove(scanResultListener) }
        }

        fun removeLicenseErrorListener(licenseErrorListener: LicenseErrorListener)
        {
            AntiVirusService.removeLicenseErrorListener(licenseErrorListener, null)
        }

        fun removeLicenseErrorListener(licenseErrorListener: LicenseErrorListener, instance: AntiVirusService?)
        {
            handler.post {
                // A removal naming an instance other than the current service is ignored; null
                // forces it.
                if (instance == null || instance === AntiVirusService.service)
                    licenseErrorListeners.remove(licenseErrorListener)
            }
        }

        fun removePatternUpdateProgressListener(patternUpdateProgressListener: UpdateProgressListener)
        {
            AntiVirusService.removePatternUpdateProgressListener(patternUpdateProgressListener, null)
        }

        fun removePatternUpdateProgressListener(patternUpdateProgressListener: UpdateProgressListener, instance: AntiVirusService?)
        {
            handler.post {
                if (instance == null || instance === AntiVirusService.service)
                    patternUpdateProgressListeners.remove(patternUpdateProgressListener)
            }
        }

        /**
         * Removes an app listener
         *
         * @param scanResultListener Added onScanResult implementation
         */
        fun removeResourceScanResultListener(scanResultListener: ResourceScanResultListener)
        {
            removeResourceScanResultListener(scanResultListener, null)
        }

        /**
         * Removes an app listener
         *
         * @param scanResultListener Added onScanResult implementation
         * @param instance           Safety parameter. Only accept calls from sevice the
         * listener was registered with or 'null' for forcing
         */
        fun removeResourceScanResultListener(scanResultListener: ResourceScanResultListener, instance: AntiVirusService?)
        {
            handler.post {
                if (instance == null || instance === AntiVirusService.service)
                    resourceScanResultListeners.remove(scanResultListener)
            }
        }

        /**
         * Removes a listener for CSAV state changes
         *
         * @param listener The serviceStateListener
         */
        fun removeServiceStateListener(listener: ServiceStateListener)
        {
            removeServiceStateListener(listener, null)
        }

        /**
         * Removes a listener for CSAV state changes
         *
         * @param listener The serviceStateListener
         * @param instance Safety parameter. Only accept calls from sevice the listener was
         * registered with or 'null' for forcing
         */
        fun removeServiceStateListener(listener: ServiceStateListener, instance: AntiVirusService?)
        {
            handler.post {
                if (instance == null || instance === AntiVirusService.service)
                    serviceStateListeners.remove(listener)
            }
        }

        /**
         * Rescans an infected file
         *
         * @param fileInfo FileInfo object identifying the resource
         */
        fun rescanInfectedFile(fileInfo: FileInfo): Boolean
        {
            if (service != null)
            {
                service!!.addScanJob(fileInfo.filePath!!, fileInfo.appId, fileInfo.appName, false)
                return true
            }
            else
                return false
        }

        /**
         * Periodical check whether the update and scan conditions are due
         */
        fun runTimerChecks()
        {
            try
            {
                if (service != null)
                {
                    // Does nothing until the deadline set by checkUpdateAndScanCondition passes;
                    // it must be called periodically.
                    if (SystemClock.elapsedRealtime() > nextUpdateAndScanConditionCheckUptimeMs)
                        service!!.checkUpdateAndScanCondition()
                }
            }
            catch (e: Exception)
            {
                Logger.e("AntiVirus", "runTimerChecks failed")
            }

        }

        /**
         * Scans path
         *
         * @param path Path
         */
        fun scanResource(path: String): Boolean
        {
            if (service != null)
            {
                service!!.addScanJob(path, null, null, false)
                return true
            }
            else
                return false
        }

        /**
         * Scans the SD card (eventually returns immediately)
         */
        fun scanSDCard(): Boolean
        {
            return scanResource(sdCardDirectory)
        }

        fun setBrariliaProductId(context: Context, productId: String)
        {
            context.getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).edit().putString(KEY_BRARILIA_PRODUCT_ID, productId).apply()

            // The ID is stored first, so a scanner created later gets it in setupService.
            if (service != null && service!!.scanner != null)
                service!!.scanner!!.setBrariliaProductId(productId)
        }

        /**
         * Sets the interval in seconds between virus scans.
         *
         * @param virusScanIntervalSec The interval
         */
        fun setVirusScanIntervalSec(context: Context, virusScanIntervalSec: Long)
        {
            // Stored in ms: 86400 s becomes 86,400,000 ms. The recheck applies the new interval at
            // once.
            context.getSharedPreferences(PREFS_AV, Context.MODE_PRIVATE).edit().putLong(KEY_SCAN_INTERVAL_MS, virusScanIntervalSec * 1000).apply()

            if (service != null)
                service!!.checkUpdateAndScanCondition()
        }

        /**
         * Initializes and starts the service by intent
         *
         * @param context          Application or Activity context
         * @param explicitStartup  Whether the service is started explicitly
         */
        fun startService(context: Context, explicitStartup: Boolean)
        {
            Logger.i("Init", "Antivirus Caller explicit: $explicitStartup")
            val intent = Intent(context, AntiVirusService::class.java)
            if (explicitStartup)
                intent.putExtra(INTENT_PARAM_NAME_EXPLICIT_START, true)
            context.startService(intent)
        }

        /**
         * Triggers a pattern update
         */
        fun triggerPatternUpdate(): Boolean
        {
            return addPatternUpdateJob(false)
        }

        fun updateLicense(context: Context, licenseData: ByteArray, productId: String?)
        {
            // The engine's paths are set up here too, as a licence may come before the service starts
            JniInitializer.getInstance().initialize(context)
            JniInitializer.getInstance().writeLicenseFile(licenseData)

            if (productId != null)
                setBrariliaProductId(context, productId)

            // The recheck runs on the main thread after the license file is written.
            handler.post {
                try
                {
                    if (service != null)
                        service!!.checkUpdateAndScanCondition()
                }
                catch (e: Exception)
                {
                    Logger.e(LOG_TAG, "Exception", e)
                }
            }
        }
    }
}
