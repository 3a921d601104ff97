package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceStatus
import ai.zalberia.app.device.filesync.ble.BluetoothFileListMeta
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFileListResult
import ai.zalberia.app.testing.BackendStandIn
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceFileSyncCoordinatorTest {
    private val coordinator = AppGraph.run {
        // AppGraph lives as long as the test JVM: its remote sources are built for the stand-in.
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        init(ApplicationProvider.getApplicationContext())
        deviceFileSyncCoordinator
    }

    // The rules under test are the coordinator's own private members, called as its cycle calls them.
    private fun call(name: String, vararg args: Any?): Any? =
        DeviceFileSyncCoordinator::class.java.declaredMethods
            .single { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }
            .invoke(coordinator, *args)

    private fun listing(names: List<String>, meta: BluetoothFileListMeta? = null) = BluetoothRemoteFileListResult(
        rawPayload = names.joinToString("\n"),
        files = names.map(::BluetoothRemoteFile),
        payloadBytes = names.sumOf { it.length + 1 },
        meta = meta,
        readAttempts = 1,
        timestampEpochMillis = 1_000L,
    )

    private fun trustOf(deviceId: String, result: BluetoothRemoteFileListResult): String =
        call("recordRemoteListSnapshot", deviceId, result, result.files.map { it.name }.toSet()).toString()

    @Test
    fun remoteListTrustFollowsMetaThenTheDevicesHistory() {
        val twoFiles = listOf("a.wav", "b.wav")
        assertEquals("AUTHORITATIVE", trustOf("d1", listing(twoFiles, BluetoothFileListMeta(0, 2, 2, false))))
        // Without meta a listing is trusted only when it repeats the last authoritative one.
        assertEquals("AUTHORITATIVE", trustOf("d1", listing(twoFiles)))
        assertEquals("UNKNOWN", trustOf("d1", listing(listOf("a.wav"))))
        // An empty read after an authoritative non-empty listing may be a failed read.
        assertEquals("WEAK_EMPTY", trustOf("d1", listing(emptyList())))
        assertEquals("SUSPECT_PARTIAL", trustOf("d1", listing(twoFiles, BluetoothFileListMeta(0, 2, 3, false))))
        assertEquals("SUSPECT_PARTIAL", trustOf("d1", listing(twoFiles, BluetoothFileListMeta(0, 2, 2, true))))
        // History is per device: another device's first empty read has nothing to weigh against.
        assertEquals("UNKNOWN", trustOf("d2", listing(emptyList())))
    }

    private fun device(id: String, hardwareId: String) = DeviceInfo(
        id = id, displayName = "Zalberia $id", status = DeviceStatus.ACTIVE, lastSeenAt = null, createdAt = null,
        tokenExpiresAt = null, hardwareId = hardwareId, xiaozhiDeviceId = null, xiaozhiAgentId = null,
        activationCode = null, clientId = null, boundAt = null, removedAt = null,
    )

    @Test
    fun presenceIsOnlineOverHttpOrConnectionNearbyWhenSeenAndOtherwiseOffline() = runBlocking {
        val now = 100_000L
        val devices = listOf(
            device("http", "aa:bb:cc:dd:00:01"),
            device("connected", "aa:bb:cc:dd:00:02"),
            device("nearby", "aa:bb:cc:dd:00:03"),
            device("stale", "aa:bb:cc:dd:00:04"),
            device("unseen", "aa:bb:cc:dd:00:05"),
        )
        @Suppress("UNCHECKED_CAST")
        val presence = call(
            "buildPresenceState",
            devices,
            emptyList<Any>(),
            "zalberia_file_0002",
            mapOf("nearby" to now - 30_000L, "stale" to now - 30_001L, "http" to now - 60_000L),
            mapOf("http" to now - 5_000L, "stale" to now - 31_000L),
            now,
        ) as Map<String, DevicePresenceState>

        assertEquals(
            mapOf(
                "http" to DevicePresenceState.ONLINE,
                "connected" to DevicePresenceState.ONLINE,
                "nearby" to DevicePresenceState.NEARBY,
                "stale" to DevicePresenceState.OFFLINE,
                "unseen" to DevicePresenceState.OFFLINE,
            ),
            presence,
        )
        // A device the presence map does not hold reads as offline.
        assertEquals(DevicePresenceState.OFFLINE, coordinator.presence("not-known").first())
    }
}
