/*
 * Runs device-control commands (read a state snapshot, read settings, push settings) over a
 * Bluetooth file service, one session at a time. Each public call goes through withDeviceSession,
 * which holds a mutex, reuses or opens a connection (scanning for a visible device whose name
 * matches), runs the work, and, if it opened the connection, may send an end-transfer before
 * disconnecting. Before a snapshot is returned or settings are pushed, the device clock is checked
 * against local time and timezone, and a time update is written when needed. Time updates are
 * throttled per device id through a map shared by all sessions of this instance.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.DeviceState
import ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.ble.BluetoothFileVisibleDevice
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFileListResult
import ai.zalberia.app.device.filesync.domain.expectedBluetoothFileName
import ai.zalberia.app.device.filesync.domain.matchesBluetoothFileName

import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BluetoothDeviceControlService(
    private val bluetoothService: BluetoothFileService,
    private val codec: BluetoothDevicePayloadCodec = BluetoothDevicePayloadCodec()
) {
    /**
     * Serializes every session so that connect, work and disconnect from different callers never
     * interleave; kotlinx Mutex is not reentrant, so a session's work must not call another public
     * method of this class.
     */
    private val sessionMutex = Mutex()
    /**
     * Wall-clock millis of the last time update written to each device id, kept for the lifetime
     * of this instance and read by shouldSyncDeviceTime for throttling.
     */
    private val lastTimeSyncMillisByDeviceId = ConcurrentHashMap<String, Long>()

    private val scanTimeoutMillis = 8_000L
    private val connectTimeoutMillis = 8_000L
    private val scanPollIntervalMillis = 200L
    /**
     * Age limit passed to visibleDevicesSnapshot, both for the pre-scan lookup and for every poll
     * during a scan.
     */
    private val recentVisibleDeviceTtlMillis = 10_000L
    /**
     * 2 × 60,000 = 120,000 ms; a device clock further off than this counts as drifted.
     */
    private val timeDriftThresholdMillis = 2 * 60_000L
    /**
     * 5 × 60,000 = 300,000 ms; no second time update is sent to the same device id within this
     * window, except when the device reports no usable time at all.
     */
    private val timeSyncThrottleMillis = 5 * 60_000L

    /**
     * Returns the live snapshot; if a time update was written during the session, the snapshot
     * read after that update is returned.
     */
    suspend fun fetchDeviceSnapshot(
        device: DeviceInfo,
        traceContext: BluetoothDeviceTraceContext? = null,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)? = null,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)? = null
    ): DeviceSnapshot = withDeviceSession(
        device = device,
        onProgress = onProgress,
        traceContext = traceContext,
        disconnectReason = "device_control_snapshot_finished",
        shouldSendEndTransferOnSuccess = shouldSendEndTransferOnSuccess
    ) {
        BluetoothDeviceLogger.command("fetch snapshot start", traceContext)
        fetchSnapshotWithinSession(
            device = device,
            onProgress = onProgress,
            traceContext = traceContext
        )
    }

    /**
     * Failures here throw from inside the session work, so withDeviceSession still disconnects a
     * connection it opened before rethrowing.
     */
    suspend fun fetchDeviceSettings(
        device: DeviceInfo,
        traceContext: BluetoothDeviceTraceContext? = null,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)? = null,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)? = null
    ): DeviceSettings = withDeviceSession(
        device = device,
        onProgress = onProgress,
        traceContext = traceContext,
        disconnectReason = "device_control_settings_finished",
        shouldSendEndTransferOnSuccess = shouldSendEndTransferOnSuccess
    ) {
        BluetoothDeviceLogger.command("fetch settings start", traceContext)
        val snapshot = try {
            fetchSnapshotWithinSession(
                device = device,
                onProgress = onProgress,
                traceContext = traceContext
            )
        } catch (error: BluetoothFileServiceException.CharacteristicNotFound) {
            // A missing characteristic, and a snapshot without resolved settings, both surface to
            // callers as the same IllegalStateException message.
            throw IllegalStateException("Bluetooth settings are unavailable on this device", error)
        }
        snapshot.resolvedSettings
            ?: throw IllegalStateException("Bluetooth settings are unavailable on this device")
    }

    /**
     * Progress is reported in this order: LOADING_STATE, optionally SYNCING_TIME, SAVING_SETTINGS,
     * then LOADING_STATE again (and SYNCING_TIME again only if a second time update is required).
     */
    suspend fun pushDeviceSettingsAndFetchSnapshot(
        settings: DeviceSettings,
        device: DeviceInfo,
        traceContext: BluetoothDeviceTraceContext? = null,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)? = null,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)? = null
    ): DeviceSnapshot {
        return withDeviceSession(
            device = device,
            onProgress = onProgress,
            traceContext = traceContext,
            disconnectReason = "device_control_push_settings_finished",
            shouldSendEndTransferOnSuccess = shouldSendEndTransferOnSuccess
        ) {
            BluetoothDeviceLogger.command("push settings start", traceContext)
            // The time check runs before the push. If it writes a time update, the later
            // fetchSnapshotWithinSession finds the device recently synced and does not write
            // another one.
            prepareTimeIfNeeded(
                device = device,
                onProgress = onProgress,
                traceContext = traceContext
            )
            onProgress?.invoke(BluetoothDeviceControlProgress.SAVING_SETTINGS)
            val payload = codec.makePushDeviceSettingsPayload(settings)
            BluetoothDeviceLogger.command("push settings payload bytes=${payload.size}", traceContext)
            bluetoothService.pushDeviceSettingsJson(payload, traceContext)
            // Reads the state back after the push, so the returned snapshot reflects whatever the
            // device accepted.
            fetchSnapshotWithinSession(
                device = device,
                onProgress = onProgress,
                traceContext = traceContext
            )
        }
    }

    /**
     * The connection check runs inside the lock. If ensureConnectedSession throws, this method
     * does not disconnect; that method handles its own timeout disconnect. On success an owned
     * session is finished with the end-transfer check; on any Throwable from the work, an owned
     * session is disconnected and the error is rethrown. A reused connection is left open in both
     * cases.
     */
    private suspend fun <T> withDeviceSession(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?,
        disconnectReason: String,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)?,
        work: suspend () -> T
    ): T {
        return sessionMutex.withLock {
            // True when this call opened the connection and is responsible for closing it.
            val ownsConnection = ensureConnectedSession(
                device = device,
                onProgress = onProgress,
                traceContext = traceContext
            )
            try {
                val result = work()
                if (ownsConnection) {
                    finishOwnedSession(
                        disconnectReason = disconnectReason,
                        traceContext = traceContext,
                        shouldSendEndTransferOnSuccess = shouldSendEndTransferOnSuccess
                    )
                }
                result
            } catch (error: Throwable) {
                if (ownsConnection) {
                    bluetoothService.disconnect(disconnectReason, traceContext)
                }
                throw error
            }
        }
    }

    /**
     * The end-transfer decision can list remote files and call the caller's check, so it must run
     * while still connected; the disconnect follows in every case.
     */
    private suspend fun finishOwnedSession(
        disconnectReason: String,
        traceContext: BluetoothDeviceTraceContext?,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)?
    ) {
        if (shouldSendInfoSyncEndTransfer(traceContext, shouldSendEndTransferOnSuccess)) {
            sendInfoSyncEndTransferIfPossible(traceContext)
        }
        bluetoothService.disconnect(disconnectReason, traceContext)
    }

    /**
     * Errors from endTransfer are logged and swallowed, so the disconnect in finishOwnedSession
     * still runs afterwards.
     */
    private suspend fun sendInfoSyncEndTransferIfPossible(
        traceContext: BluetoothDeviceTraceContext?
    ) {
        if (bluetoothService.connectionState.value != BluetoothFileConnectionState.CONNECTED) {
            BluetoothDeviceLogger.command(
                "info sync end transfer skipped connectionState=${bluetoothService.connectionState.value}",
                traceContext
            )
            return
        }
        runCatching {
            bluetoothService.endTransfer(traceContext)
            BluetoothDeviceLogger.command("info sync end transfer completed", traceContext)
        }.onFailure { error ->
            BluetoothDeviceLogger.command(
                "info sync end transfer failed error=${error.message ?: error::class.java.simpleName}",
                traceContext
            )
        }
    }

    /**
     * Returns true only when the remote list is AuthoritativeEmpty and the caller's check returns
     * true. The remote list is always inspected first, even when no callback was given.
     */
    private suspend fun shouldSendInfoSyncEndTransfer(
        traceContext: BluetoothDeviceTraceContext?,
        shouldSendEndTransferOnSuccess: (suspend () -> Boolean)?
    ): Boolean {
        val remoteFileInspection = inspectRemoteFileListForInfoSyncEndTransfer(traceContext)
        // The return inside run exits the whole function with false when no callback was supplied;
        // it does not just give the elvis a value.
        val localWorkAllows = shouldSendEndTransferOnSuccess?.invoke() ?: run {
            BluetoothDeviceLogger.command(
                "info sync end transfer skipped reason=local_file_work_check_unavailable",
                traceContext
            )
            return false
        }
        val decision = when (remoteFileInspection) {
            is InfoSyncRemoteFileListInspection.AuthoritativeEmpty -> {
                if (localWorkAllows) {
                    BluetoothDeviceLogger.command(
                        "info sync end transfer decision=send reason=no_remote_files_or_local_work ${remoteFileInspection.summary}",
                        traceContext
                    )
                    true
                } else {
                    BluetoothDeviceLogger.command(
                        "info sync end transfer skipped reason=local_pending_file_work ${remoteFileInspection.summary}",
                        traceContext
                    )
                    false
                }
            }

            is InfoSyncRemoteFileListInspection.RemoteFilesPresent -> {
                BluetoothDeviceLogger.command(
                    "info sync end transfer skipped reason=remote_files_present ${remoteFileInspection.summary}",
                    traceContext
                )
                false
            }

            is InfoSyncRemoteFileListInspection.Indeterminate -> {
                BluetoothDeviceLogger.command(
                    "info sync end transfer skipped reason=indeterminate_remote_list ${remoteFileInspection.summary}",
                    traceContext
                )
                false
            }
        }
        return decision
    }

    /**
     * Produces Indeterminate whenever the list cannot be trusted: not connected, or listFiles
     * throwing. Only a completed listing reaches classifyInfoSyncRemoteFileList, and the result is
     * logged before it is returned.
     */
    private suspend fun inspectRemoteFileListForInfoSyncEndTransfer(
        traceContext: BluetoothDeviceTraceContext?
    ): InfoSyncRemoteFileListInspection {
        if (bluetoothService.connectionState.value != BluetoothFileConnectionState.CONNECTED) {
            val detail = "connectionState=${bluetoothService.connectionState.value}"
            BluetoothDeviceLogger.command("info sync remote list decision=indeterminate $detail", traceContext)
            return InfoSyncRemoteFileListInspection.Indeterminate(detail)
        }
        return runCatching {
            val result = bluetoothService.listFiles(traceContext)
            classifyInfoSyncRemoteFileList(result, result.remoteFileListSummary())
        }.fold(
            onSuccess = { inspection ->
                when (inspection) {
                    is InfoSyncRemoteFileListInspection.AuthoritativeEmpty -> {
                        BluetoothDeviceLogger.command(
                            "info sync remote list decision=authoritative_empty ${inspection.summary}",
                            traceContext
                        )
                    }

                    is InfoSyncRemoteFileListInspection.RemoteFilesPresent -> {
                        BluetoothDeviceLogger.command(
                            "info sync remote list decision=remote_files_present ${inspection.summary}",
                            traceContext
                        )
                    }

                    is InfoSyncRemoteFileListInspection.Indeterminate -> {
                        BluetoothDeviceLogger.command(
                            "info sync remote list decision=indeterminate ${inspection.summary}",
                            traceContext
                        )
                    }
                }
                inspection
            },
            onFailure = { error ->
                val detail = "error=${error.message ?: error::class.java.simpleName}"
                BluetoothDeviceLogger.command("info sync remote list decision=indeterminate $detail", traceContext)
                InfoSyncRemoteFileListInspection.Indeterminate(detail)
            }
        )
    }

    /**
     * Empty is accepted only with positive metadata. For example, with no parsed files, a meta
     * showing total 0, returned 0, hasMore false, the placeholder flag set and payloadBytes 0, the
     * result is AuthoritativeEmpty. The same meta with payloadBytes 12 gives Indeterminate, and
     * meta null gives Indeterminate whatever the payload size.
     */
    private fun classifyInfoSyncRemoteFileList(
        result: BluetoothRemoteFileListResult,
        summary: String
    ): InfoSyncRemoteFileListInspection {
        // Any parsed file settles the result at once, whatever the metadata says.
        if (result.files.isNotEmpty()) {
            return InfoSyncRemoteFileListInspection.RemoteFilesPresent(summary)
        }

        val meta = result.meta
        return when {
            meta == null -> {
                if (result.payloadBytes == 0) {
                    InfoSyncRemoteFileListInspection.Indeterminate("$summary reason=missing_list_meta_for_empty_payload")
                } else {
                    InfoSyncRemoteFileListInspection.Indeterminate("$summary reason=parsed_empty_without_authoritative_meta")
                }
            }

            // The counts or hasMore show that files exist even though none were parsed, so this
            // still counts as files present.
            meta.total > 0 || meta.returned > 0 || meta.hasMore -> {
                InfoSyncRemoteFileListInspection.RemoteFilesPresent(summary)
            }

            meta.isPlaceholderEmptySummary && result.payloadBytes == 0 -> {
                InfoSyncRemoteFileListInspection.AuthoritativeEmpty(summary)
            }

            else -> {
                InfoSyncRemoteFileListInspection.Indeterminate("$summary reason=inconclusive_list_meta")
            }
        }
    }

    /**
     * Absent metadata is rendered as -1 for offset, returned and total, and false for hasMore. For
     * example, a null meta with no parsed files yields "parsedCount=0 payloadBytes=…
     * readAttempts=… metaOffset=-1 metaReturned=-1 metaTotal=-1 metaHasMore=false".
     */
    private fun BluetoothRemoteFileListResult.remoteFileListSummary(): String {
        val meta = meta
        return buildString {
            append("parsedCount=")
            append(files.size)
            append(" payloadBytes=")
            append(payloadBytes)
            append(" readAttempts=")
            append(readAttempts)
            append(" metaOffset=")
            append(meta?.offset ?: -1)
            append(" metaReturned=")
            append(meta?.returned ?: -1)
            append(" metaTotal=")
            append(meta?.total ?: -1)
            append(" metaHasMore=")
            append(meta?.hasMore ?: false)
        }
    }

    /**
     * Reads once. If the clock needs correcting, it writes the time, records the sync and reads
     * again, so the snapshot returned carries the updated device time. At most one time update is
     * written per call.
     */
    private suspend fun fetchSnapshotWithinSession(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?
    ): DeviceSnapshot {
        val initialSnapshot = readLiveSnapshot(
            device = device,
            onProgress = onProgress,
            traceContext = traceContext
        )
        if (!shouldSyncDeviceTime(device.id, initialSnapshot.runtimeState.deviceTime)) {
            return initialSnapshot
        }

        onProgress?.invoke(BluetoothDeviceControlProgress.SYNCING_TIME)
        BluetoothDeviceLogger.command("time sync required before snapshot read", traceContext)
        val timePayload = codec.makeUpdateDeviceTimePayload()
        bluetoothService.updateDeviceTimeJson(timePayload, traceContext)
        // The timestamp is recorded only after updateDeviceTimeJson returns without throwing, so a
        // failed write does not start the throttle window.
        lastTimeSyncMillisByDeviceId[device.id] = System.currentTimeMillis()
        return readLiveSnapshot(
            device = device,
            onProgress = onProgress,
            traceContext = traceContext
        )
    }

    /**
     * Same check and write as fetchSnapshotWithinSession, but the snapshot it reads is discarded
     * and nothing is re-read afterwards.
     */
    private suspend fun prepareTimeIfNeeded(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?
    ) {
        val snapshot = readLiveSnapshot(
            device = device,
            onProgress = onProgress,
            traceContext = traceContext
        )
        if (!shouldSyncDeviceTime(device.id, snapshot.runtimeState.deviceTime)) {
            return
        }

        onProgress?.invoke(BluetoothDeviceControlProgress.SYNCING_TIME)
        BluetoothDeviceLogger.command("time sync required before settings push", traceContext)
        val timePayload = codec.makeUpdateDeviceTimePayload()
        bluetoothService.updateDeviceTimeJson(timePayload, traceContext)
        lastTimeSyncMillisByDeviceId[device.id] = System.currentTimeMillis()
    }

    /**
     * Decode failures are logged and wrapped in IllegalStateException with the original as cause.
     * Errors from fetchDeviceStateJson itself propagate unwrapped.
     */
    private suspend fun readLiveSnapshot(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?
    ): DeviceSnapshot {
        onProgress?.invoke(BluetoothDeviceControlProgress.LOADING_STATE)
        val payload = bluetoothService.fetchDeviceStateJson(traceContext)
        BluetoothDeviceLogger.command(
            "read snapshot payload ${BluetoothDeviceLogger.payloadSummary(payload)}",
            traceContext
        )
        return try {
            codec.decodeDeviceSnapshot(
                deviceId = device.id,
                json = payload,
                source = DeviceSnapshotSource.BLUETOOTH_LIVE
            )
        } catch (error: Throwable) {
            BluetoothDeviceLogger.snapshot(
                "snapshot decode failed ${BluetoothDeviceLogger.decodingDescription(error)}",
                traceContext
            )
            throw IllegalStateException("Failed to decode bluetooth snapshot", error)
        }
    }

    /**
     * Handles three cases. A connected device whose name matches is reused if remote file access
     * becomes ready within 1,500 ms; otherwise it is disconnected and reconnected. A connected
     * device with a different name is disconnected. With no connection, the code goes straight to
     * discovery. Only the path that calls connect returns true.
     */
    private suspend fun ensureConnectedSession(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?
    ): Boolean {
        val connectedDevice = bluetoothService.connectedDevice.value
        if (connectedDevice != null && device.matchesBluetoothFileName(connectedDevice.name)) {
            BluetoothDeviceLogger.command(
                "reusing existing bluetooth connection name=${connectedDevice.name} address=${connectedDevice.address}",
                traceContext
            )
            if (bluetoothService.waitUntilRemoteFileAccessReady(1_500L, traceContext)) {
                return false
            }
            BluetoothDeviceLogger.command("existing connection not ready; reconnecting", traceContext)
            bluetoothService.disconnect("device_control_reconnect_same_device", traceContext)
        } else if (connectedDevice != null) {
            BluetoothDeviceLogger.command(
                "disconnecting different active device name=${connectedDevice.name} address=${connectedDevice.address}",
                traceContext
            )
            bluetoothService.disconnect("device_control_switch_device", traceContext)
        }

        val visibleDevice = findMatchingBluetoothDevice(device, onProgress, traceContext)
        onProgress?.invoke(BluetoothDeviceControlProgress.CONNECTING)
        bluetoothService.connect(visibleDevice, traceContext)
        val ready = bluetoothService.waitUntilRemoteFileAccessReady(
            timeoutMillis = connectTimeoutMillis,
            traceContext = traceContext
        )
        // The connection this method just opened is dropped before throwing, because
        // withDeviceSession only disconnects for errors raised by the work.
        if (!ready) {
            BluetoothDeviceLogger.command("bluetooth service did not become ready in time", traceContext)
            bluetoothService.disconnect("device_control_ready_timeout", traceContext)
            throw BluetoothFileServiceException.ConnectionFailed(
                "Bluetooth service did not become ready in time"
            )
        }
        BluetoothDeviceLogger.command(
            "bluetooth session connected name=${visibleDevice.name} address=${visibleDevice.address}",
            traceContext
        )
        return true
    }
    /**
     * A recently seen matching device is returned without scanning. Otherwise it scans and polls
     * the visible list every 200 ms until 8,000 ms have passed, about 40 polls. On a match it
     * returns straight away without calling stopScan; only the timeout path stops the scan before
     * throwing.
     */
    private suspend fun findMatchingBluetoothDevice(
        device: DeviceInfo,
        onProgress: ((BluetoothDeviceControlProgress) -> Unit)?,
        traceContext: BluetoothDeviceTraceContext?
    ): BluetoothFileVisibleDevice {
        val recentMatch = bluetoothService.visibleDevicesSnapshot(recentVisibleDeviceTtlMillis)
            .firstOrNull { device.matchesBluetoothFileName(it.name) }
        if (recentMatch != null) {
            BluetoothDeviceLogger.command(
                "matched recent visible device without new scan " +
                    "name=${recentMatch.name} address=${recentMatch.address} rssi=${recentMatch.rssi}",
                traceContext
            )
            return recentMatch
        }

        // The identity check applies only when no recent match was found; a device without an
        // expected name fails here before any scan starts.
        val expectedBluetoothName = device.expectedBluetoothFileName()
            ?: throw IllegalStateException("Missing bluetooth file identity for device ${device.id}")
        onProgress?.invoke(BluetoothDeviceControlProgress.SCANNING)
        BluetoothDeviceLogger.command("start scan for expectedName=$expectedBluetoothName", traceContext)
        bluetoothService.startScan(traceContext)
        val deadline = System.currentTimeMillis() + scanTimeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val matchedDevice = bluetoothService.visibleDevicesSnapshot(recentVisibleDeviceTtlMillis)
                .firstOrNull { device.matchesBluetoothFileName(it.name) }
            if (matchedDevice != null) {
                BluetoothDeviceLogger.command(
                    "matched scanned device name=${matchedDevice.name} address=${matchedDevice.address} rssi=${matchedDevice.rssi}",
                    traceContext
                )
                return matchedDevice
            }
            delay(scanPollIntervalMillis)
        }
        bluetoothService.stopScan(traceContext)
        BluetoothDeviceLogger.command("scan timeout expectedName=$expectedBluetoothName", traceContext)
        throw IllegalStateException("Bluetooth device not found: $expectedBluetoothName")
    }

    /**
     * Returns true unconditionally when the device reports no time or a non-positive timestamp.
     * Otherwise a timezone id or offset mismatch, or a drift above 120,000 ms, triggers a sync
     * unless this device id was synced in the last 300,000 ms.
     */
    private fun shouldSyncDeviceTime(
        deviceId: String,
        deviceTime: DeviceState.DeviceTime?
    ): Boolean {
        if (deviceTime == null) return true
        if (deviceTime.timestamp <= 0L) return true

        val nowMillis = System.currentTimeMillis()
        val localTimezone = TimeZone.getDefault()
        // getOffset returns milliseconds including daylight saving; for example, UTC+2 gives
        // 7,200,000 / 60,000 = 120 minutes, which is compared with the device's reported offset.
        val localOffsetMinutes = localTimezone.getOffset(nowMillis) / 60_000
        val timezoneMismatch = deviceTime.timezone != localTimezone.id ||
            deviceTime.timezoneOffset != localOffsetMinutes
        // A device id with no entry uses 0, so now minus 0 is far above the window and it never
        // counts as recently synced.
        val recentlySynced = (nowMillis - (lastTimeSyncMillisByDeviceId[deviceId] ?: 0L)) < timeSyncThrottleMillis

        return if (timezoneMismatch) {
            !recentlySynced
        } else {
            // The device timestamp is compared directly with System.currentTimeMillis(). For
            // example, a clock 3 minutes behind gives 180,000 > 120,000, so a sync is needed
            // unless one was sent within the throttle window.
            val drift = abs(nowMillis - deviceTime.timestamp)
            drift > timeDriftThresholdMillis && !recentlySynced
        }
    }
}
