package ai.zalberia.app.device.filesync

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceBindingService
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.testing.device.DeviceStandIn
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Device file sync as the app runs it: AppGraph built for a user signed in on the sign-in stand-in,
 * the sync started as RootApp starts it, the backend and device stand-ins running.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceFileSyncEndToEndTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mac = "AA:BB:CC:" + Random.nextBytes(3).joinToString(":") { "%02X".format(it) }
    private lateinit var device: DeviceStandIn
    private lateinit var userId: String
    private lateinit var deviceId: String

    @Before
    fun setUp() = runBlocking {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        AppGraph.init(app)
        Clerk.initialize(app, AppEnvironment.clerkPublishableKey)
        Clerk.auth.signInWithPassword {
            identifier = "user-${UUID.randomUUID()}@example.com"
            password = "secret"
        }
        userId = Clerk.userFlow.value!!.id
        device = DeviceStandIn(hardwareId = mac).start(recordings = 2)
        deviceId = DeviceBindingService { AppGraph.tokenProvider.getToken() }
            .bindDevice(device.hardwareId, device.clientId).getOrThrow().deviceId
    }

    @After
    fun tearDown() {
        setActiveUser(null)
        device.stop()
        runBlocking { Clerk.auth.signOut() }
    }

    /** What RootApp does when the signed-in user changes. */
    private fun setActiveUser(userId: String?) {
        AppGraph.contentSyncCoordinator.setActiveUser(userId)
        if (userId != null) AppGraph.contentSocketCoordinator.start(userId) else AppGraph.contentSocketCoordinator.stop()
        AppGraph.deviceFileSyncCoordinator.setActiveUser(userId)
    }

    /** Polls [probe] while the main looper runs in step with the clock. */
    private fun <T : Any> eventually(timeoutMs: Long = 40_000, probe: suspend () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            runBlocking { probe() }?.let { return it }
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private suspend fun records(): List<DeviceFileSyncRecord> = AppGraph.deviceFileSyncRepository.listDeviceRecords(deviceId)

    private suspend fun readyContents(): List<String>? {
        val contents = records().mapNotNull { it.contentId }
            .mapNotNull { AppGraph.database.contentDao().getById(userId, it) }
        return contents.takeIf { it.size == 2 && it.all { c -> c.processingStage == "READY" } }?.map { it.id }
    }

    @Test
    fun recordingsArriveOverHttpAndBecomeReadyContentsWhileTheDevicesCopiesAreDeleted() {
        device.bleEnabled = false
        val names = device.fileNames()
        setActiveUser(userId)

        val contentIds = eventually { readyContents() }
        assertEquals(emptyList<String>(), device.fileNames())
        assertEquals(names.toSet(), runBlocking { records() }.map { it.remoteFileName }.toSet())
        assertTrue(device.endTransferCount >= 1)
        val home = eventually {
            runBlocking { AppGraph.recentRepository.observeFeed(userId, ContentSourceFilter.DEVICE).first() }
                .filter { it.id in contentIds && it.cardState == ContentCardState.COMPLETED }.takeIf { it.size == 2 }
        }
        assertEquals(2, home.size)
    }
}
