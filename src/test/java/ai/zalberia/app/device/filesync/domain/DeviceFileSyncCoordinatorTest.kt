package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceStatus
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileListMeta
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFileListResult
import ai.zalberia.app.device.http.DeviceHttpException
import ai.zalberia.app.testing.BackendStandIn
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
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
    private fun method(name: String, parameterCount: Int) = DeviceFileSyncCoordinator::class.java.declaredMethods
        .single { it.name == name && it.parameterCount == parameterCount }
        .apply { isAccessible = true }

    private fun call(name: String, vararg args: Any?): Any? = method(name, args.size).invoke(coordinator, *args)

    private suspend fun callSuspending(name: String, vararg args: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { continuation ->
            method(name, args.size + 1).invoke(coordinator, *args, continuation)
        }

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

    @Test
    fun aTransferFailureDecidesTheRecordsStatusWhetherThePassGoesOnAndWhetherTheBytesAreKept() {
        fun outcome(error: Throwable) = call("resolveTransferFailure", error).toString().substringAfter("(").removeSuffix(")") +
            ", keepSeed=" + call("shouldPersistTransferRecoverySeed", error)
        fun expected(kind: String, status: String, goOn: Boolean, keepSeed: Boolean, message: String? = null) =
            "failureKind=$kind, failureMessage=$message, status=$status, shouldContinue=$goOn, keepSeed=$keepSeed"

        // The file is busy or gone: wait for the device, go on with the next file, drop the bytes.
        assertEquals(expected("REMOTE_FILE_LOCKED", "WAITING_DEVICE", true, false), outcome(BluetoothFileServiceException.RemoteFileLocked()))
        assertEquals(expected("REMOTE_FILE_LOCKED", "WAITING_DEVICE", true, false), outcome(BluetoothFileServiceException.DeviceError("File being written")))
        assertEquals(expected("REMOTE_FILE_NOT_FOUND", "WAITING_DEVICE", true, false), outcome(BluetoothFileServiceException.DeviceError("not found")))
        // The link failed: wait, end the pass, keep the bytes to resume from; an unsupported
        // transfer has nothing to resume.
        assertEquals(expected("TRANSPORT", "WAITING_DEVICE", false, true), outcome(BluetoothFileServiceException.Disconnected()))
        assertEquals(expected("TRANSPORT", "WAITING_DEVICE", false, true), outcome(BluetoothFileServiceException.V2ChunkCrcMismatch(1, 2, 3L, 4L)))
        assertEquals(expected("TRANSPORT", "WAITING_DEVICE", false, true), outcome(BluetoothFileServiceException.DeviceError("transfer busy")))
        assertEquals(expected("TRANSPORT", "WAITING_DEVICE", false, false), outcome(BluetoothFileServiceException.V2NotSupported()))
        // What arrived: empty or unreadable fails the record, a checksum mismatch waits for a fresh copy.
        assertEquals(
            expected("REMOTE_FILE_EMPTY", "FAILED", true, false, "Audio file is empty"),
            outcome(BluetoothFileServiceException.InvalidPayload("Bluetooth V2 download reported empty file")),
        )
        assertEquals(expected("REMOTE_FILE_CHANGED", "WAITING_DEVICE", true, false), outcome(BluetoothFileServiceException.InvalidPayload("File checksum mismatch")))
        assertEquals(expected("INVALID_AUDIO", "FAILED", true, false, "not audio"), outcome(BluetoothFileServiceException.InvalidPayload(" not audio ")))
        // Anything else, such as an upload the server refused, fails the record and the pass goes on.
        assertEquals(expected("UNKNOWN", "FAILED", true, false, "Missing auth token"), outcome(IllegalStateException("Missing auth token")))

        // Over HTTP, a locked file or a failed connection waits for the device; anything else fails.
        fun httpOutcome(error: Throwable) = call("resolveHttpTransferFailure", error).toString().substringAfter("(").substringBefore(", shouldContinue")
        assertEquals("failureKind=REMOTE_FILE_LOCKED, failureMessage=null, status=WAITING_DEVICE", httpOutcome(DeviceHttpException.FileLocked()))
        assertEquals("failureKind=TRANSPORT, failureMessage=null, status=WAITING_DEVICE", httpOutcome(DeviceHttpException.ServerError(500, "busy")))
        assertEquals("failureKind=UNKNOWN, failureMessage=Bad WAV, status=FAILED", httpOutcome(IllegalArgumentException("Bad WAV")))
    }

    @Test
    fun aFileLeavesTheListOnlyWhenTwoAuthoritativeListingsInARowMissIt() = runBlocking {
        val repository = AppGraph.deviceFileSyncRepository
        val owned = device("listed-${UUID.randomUUID()}", "aa:bb:cc:dd:00:09")
        listOf("kept.wav", "gone.wav", "unwanted.wav").forEach { repository.upsertDiscoveredFile("user-1", owned, it, 100L) }
        suspend fun record(name: String) = repository.listDeviceRecords(owned.id).single { it.remoteFileName == name }
        repository.requestDelete(record("unwanted.wav").id)
        val trace = BluetoothDeviceTraceContext(owned.id, "test", "sync_files")
        suspend fun listing(vararg names: String) = callSuspending(
            "reconcileRecordsMissingFromRemoteList", owned.id, names.toSet(), repository.listDeviceRecords(owned.id), 1_000L, trace,
        )

        listing("kept.wav")
        assertEquals(DeviceFileManagementStatus.WAITING, record("gone.wav").managementStatus)
        assertEquals(DeviceFileManagementStatus.DELETING, record("unwanted.wav").managementStatus)
        // Seen again, a file starts its count anew; a file whose delete was asked for is done.
        listing("kept.wav", "gone.wav")
        listing("kept.wav")
        assertEquals(DeviceFileManagementStatus.WAITING, record("gone.wav").managementStatus)
        assertEquals(DeviceFileManagementStatus.DELETED, record("unwanted.wav").managementStatus)
        // Missed twice in a row before it was ever imported, a file is hidden.
        listing("kept.wav")
        assertEquals(DeviceFileSyncDisposition.HIDDEN, record("gone.wav").disposition)
        assertEquals("Remote file disappeared before local import", record("gone.wav").failureMessage)
        assertEquals(DeviceFileManagementStatus.WAITING, record("kept.wav").managementStatus)
    }
}
