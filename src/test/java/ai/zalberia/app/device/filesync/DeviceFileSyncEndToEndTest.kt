/*
 * Runs device file sync through the app's own AppGraph against BackendStandIn and a DeviceStandIn
 * holding recordings, with a user signed in through Clerk and the device bound before each test.
 * setActiveUser starts and stops the per-user coordinators. eventually polls a condition while
 * advancing the Robolectric main looper, optionally asking for refreshes. The tests cover transfer
 * over HTTP and over Bluetooth with the device copies then removed, a Bluetooth download resumed
 * from a saved recovery seed, a failed upload retried after signing in again, and ignoring and
 * deleting records from the device files screen. tearDown clears the active user and waits for the
 * cycle lock to be free.
 */
package ai.zalberia.app.device.filesync

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceBindingService
import ai.zalberia.app.device.filesync.domain.DeviceAudioProcessingTaskStatus
import ai.zalberia.app.device.filesync.domain.DeviceFileManagementStatus
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncCoordinator
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import ai.zalberia.app.device.filesync.domain.DevicePresenceState
import ai.zalberia.app.device.filesync.domain.stableDeviceFileSyncRecordId
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.testing.device.DeviceStandIn
import ai.zalberia.app.ui.device.files.DeviceFilesViewModel
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Device file sync as the app runs it: AppGraph built for a user signed in on the sign-in stand-in,
 * the sync started as RootApp starts it, the backend and device stand-ins running.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceFileSyncEndToEndTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * AA:BB:CC: plus three random bytes as two-digit uppercase hex, such as AA:BB:CC:0F:A2:3C;
     * Formatter prints a negative Byte as unsigned, so -1 becomes FF.
     */
    private val mac = "AA:BB:CC:" + Random.nextBytes(3).joinToString(":") { "%02X".format(it) }
    private val email = "user-${UUID.randomUUID()}@example.com"
    private lateinit var device: DeviceStandIn
    private lateinit var userId: String
    private lateinit var deviceId: String

    @Before
    fun setUp() = runBlocking {
        // The shadows turn on BLE support, the scan and connect permissions and the adapter, so
        // the Bluetooth path can run under Robolectric.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Set before AppGraph.init so the graph it builds talks to BackendStandIn.
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        AppGraph.init(app)
        Clerk.initialize(app, AppEnvironment.clerkPublishableKey)
        signIn()
        userId = Clerk.userFlow.value!!.id
        // The device starts with two recordings to hand over.
        device = DeviceStandIn(hardwareId = mac).start(recordings = 2)
        // Binding goes through AppGraph's token provider, so it acts as the signed-in user; the
        // returned deviceId keys every record query below.
        deviceId = DeviceBindingService { AppGraph.tokenProvider.getToken() }
            .bindDevice(device.hardwareId, device.clientId).getOrThrow().deviceId
    }

    private fun signIn() = runBlocking {
        Clerk.auth.signInWithPassword {
            identifier = email
            password = "secret"
        }
    }

    @After
    fun tearDown() {
        // Stops the per-user work first, so no new pass starts while waiting for the lock.
        setActiveUser(null)
        // AppGraph outlives the test: a pass still under way must end while this test's main
        // looper runs, or it would hold the coordinator's cycle lock into the next test.
        val cycleLock = DeviceFileSyncCoordinator::class.java.getDeclaredField("cycleMutex")
            .apply { isAccessible = true }.get(AppGraph.deviceFileSyncCoordinator) as Mutex
        // takeUnless yields null while the lock is held, so eventually keeps running the looper
        // until it is free.
        eventually { true.takeUnless { cycleLock.isLocked } }
        device.stop()
        runBlocking { Clerk.auth.signOut() }
    }

    /** What RootApp does when the signed-in user changes. */
    private fun setActiveUser(userId: String?) {
        AppGraph.contentSyncCoordinator.setActiveUser(userId)
        // The content socket is started with a user id and stopped when there is none, so the null
        // case branches.
        if (userId != null) AppGraph.contentSocketCoordinator.start(userId) else AppGraph.contentSocketCoordinator.stop()
        AppGraph.deviceFileSyncCoordinator.setActiveUser(userId)
    }

    /**
     * Polls [probe] while the main looper runs in step with the clock; with [nudge], asks for a
     * sync pass every two seconds, as a pull to refresh would.
     */
    private fun <T : Any> eventually(timeoutMs: Long = 40_000, nudge: Boolean = false, probe: suspend () -> T?): T {
        val start = System.currentTimeMillis()
        // Time of the last nudge; starting it at start puts the first nudge two seconds in.
        var nudged = start
        while (true) {
            // The first non-null probe result ends the loop and is returned.
            runBlocking { probe() }?.let { return it }
            val now = System.currentTimeMillis()
            // Throws IllegalStateException once timeoutMs has passed; the default is 40 000 ms.
            check(now < start + timeoutMs) { "condition not met within $timeoutMs ms" }
            if (nudge && now - nudged >= 2_000) {
                AppGraph.deviceFileSyncCoordinator.triggerRefresh("test_nudge")
                nudged = now
            }
            // Each round advances the main looper's clock by 50 ms and also sleeps 50 ms of real
            // time, so both looper tasks and work on other threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private suspend fun records(): List<DeviceFileSyncRecord> = AppGraph.deviceFileSyncRepository.listDeviceRecords(deviceId)

    private suspend fun readyContents(count: Int = 2): List<String>? {
        // Follows each record's contentId to this user's content row; records with no content yet,
        // or whose row is not found, drop out.
        val contents = records().mapNotNull { it.contentId }
            .mapNotNull { AppGraph.database.contentDao().getById(userId, it) }
        // Returns the ids only when exactly count rows exist and every one is READY; otherwise
        // null, so eventually keeps polling.
        return contents.takeIf { it.size == count && it.all { c -> c.processingStage == "READY" } }?.map { it.id }
    }

    /**
     * Takes the presence flow's current value.
     */
    private fun presence(): DevicePresenceState = runBlocking { AppGraph.deviceFileSyncCoordinator.presence(deviceId).first() }

    @Test
    fun recordingsArriveOverHttpAndBecomeReadyContentsWhileTheDevicesCopiesAreDeleted() {
        // With Bluetooth off, the files can only come over HTTP.
        device.bleEnabled = false
        // Captured before sync, to compare against the records afterwards.
        val names = device.fileNames()
        setActiveUser(userId)

        val contentIds = eventually { readyContents() }
        // Every file is gone from the device once synced.
        assertEquals(emptyList<String>(), device.fileNames())
        assertEquals(names.toSet(), runBlocking { records() }.map { it.remoteFileName }.toSet())
        // The device saw at least one end of transfer.
        assertTrue(device.endTransferCount >= 1)
        assertEquals(DevicePresenceState.ONLINE, presence())
        // The two contents also appear in the DEVICE feed as COMPLETED cards.
        eventually {
            AppGraph.recentRepository.observeFeed(userId, ContentSourceFilter.DEVICE).first()
                .filter { it.id in contentIds && it.cardState == ContentCardState.COMPLETED }.takeIf { it.size == 2 }
        }
    }

    @Test
    fun theSameArriveOverBluetoothWithHttpOff() {
        // With HTTP off, files come only over Bluetooth, so passes are nudged and the wait is up
        // to 60 s.
        device.httpEnabled = false
        setActiveUser(userId)

        eventually(timeoutMs = 60_000, nudge = true) { readyContents() }
        assertEquals(emptyList<String>(), device.fileNames())
        assertTrue(device.endTransferCount >= 1)
        // Reachable only over Bluetooth, the device counts as NEARBY; once there is no active user
        // it becomes OFFLINE.
        eventually { presence().takeIf { it == DevicePresenceState.NEARBY } }
        setActiveUser(null)
        eventually { presence().takeIf { it == DevicePresenceState.OFFLINE } }
    }

    @Test
    fun anInterruptedBluetoothDownloadResumesFromItsRecoverySeedOnTheNextAttempt() {
        device.httpEnabled = false
        // Every attempt of the first download (three, each resuming the last) loses the link.
        device.dropBleTransfer(afterBytes = 4_096, times = 3)
        val name = device.fileNames().first()
        val bytes = device.recording(name)!!.bytes()
        // The record id is derived from the device id and file name, so it is known before the
        // record exists.
        val recordId = stableDeviceFileSyncRecordId(deviceId, name)
        val store = AppGraph.deviceFileDownloadRecoveryStore
        setActiveUser(userId)

        // A seed appears once a dropped transfer has been saved.
        val seed = eventually(nudge = true) { store.loadSeed(userId, deviceId, recordId, name) }
        // The seed holds a prefix of the file: copyOf trims the full bytes to the seed's length
        // for the comparison.
        assertArrayEquals(bytes.copyOf(seed.data.size), seed.data)
        eventually(nudge = true) { readyContents() }
        // The device's answer to the next request, as the app logs it: it takes up from the seed.
        assertTrue(ShadowLog.getLogsForTag("DeviceBLE.Command").any { "acceptedOffset=${seed.data.size} " in it.msg })
        // The finished local file matches the device's bytes exactly.
        assertArrayEquals(bytes, File(runBlocking { records() }.single { it.id == recordId }.localFilePath!!).readBytes())
        // The seed is removed once the download completes.
        assertNull(runBlocking { store.loadSeed(userId, deviceId, recordId, name) })
    }

    @Test
    fun aFailedUploadTaskIsRetried() {
        device.httpEnabled = false
        device.fileNames().forEach(device::completeDownload)
        setActiveUser(userId)
        // Waiting for NEARBY confirms the device is reached over Bluetooth before the session
        // lapses.
        eventually(nudge = true) { presence().takeIf { it == DevicePresenceState.NEARBY } }

        // The session lapses: the device list stays known, the upload has no token.
        runBlocking { Clerk.auth.signOut() }
        val name = device.addRecording()
        val failed = eventually(nudge = true) {
            AppGraph.deviceFileSyncCoordinator.activeUploadTasks(userId).first()
                .singleOrNull { it.status == DeviceAudioProcessingTaskStatus.FAILED }
        }
        // The failed task belongs to the new recording, which stays on the device because it was
        // never uploaded.
        assertEquals(name, failed.remoteFileName)
        assertEquals(listOf(name), device.fileNames())

        signIn()
        // After signing in again, the retry by sourceRecordId lets the upload finish, leaving one
        // ready content and no copy on the device.
        AppGraph.deviceFileSyncCoordinator.retryUploadTask(userId, failed.sourceRecordId)
        eventually { readyContents(count = 1) }
        assertEquals(emptyList<String>(), device.fileNames())
    }

    @Test
    fun ignoreAndDeleteFromTheDeviceFilesScreen() {
        device.httpEnabled = false
        repeat(2) { device.addRecording() }
        // forceRefresh = true, passed positionally, bypasses the cached device list.
        val info = runBlocking { AppGraph.deviceApiService.fetchDevices(true).getOrThrow().single { it.id == deviceId } }
        val screen = DeviceFilesViewModel(app, info)
        // Collecting on the main dispatcher keeps the screen's state live while it is polled; the
        // job is cancelled at the end.
        val watching = CoroutineScope(Dispatchers.Main).launch { screen.uiState.collect {} }
        setActiveUser(userId)

        // A pass takes two recordings; the other two wait for the next.
        val waiting = eventually {
            // Four records, two of them with content, plus at least one end of transfer means the
            // first pass is done; the two without content are returned.
            screen.uiState.value.records.takeIf { it.size == 4 && it.count { r -> r.contentId != null } == 2 && device.endTransferCount > 0 }
                ?.filter { it.contentId == null }
        }
        screen.ignoreRecord(waiting[0].id)
        screen.requestDelete(waiting[1].id)

        // Only the ignored file stays on the device; the one requested for deletion is removed.
        eventually(nudge = true) { device.fileNames().takeIf { it == listOf(waiting[0].remoteFileName) } }
        val status = eventually {
            screen.uiState.value.records.associate { it.id to it.managementStatus }
                .takeIf { it[waiting[1].id] == DeviceFileManagementStatus.DELETED }
        }
        assertEquals(DeviceFileManagementStatus.IGNORED, status[waiting[0].id])
        // The deleted record never got a content.
        assertEquals(null, runBlocking { records() }.single { it.id == waiting[1].id }.contentId)
        watching.cancel()
    }
}
