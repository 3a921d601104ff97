/*
 * Tracks, per device id, the latest snapshot, the current operation and the last user-facing error
 * as observable state flows, with snapshots also kept in a disk cache and unsent settings kept as
 * drafts. refreshSnapshot and pushSettings first mark the device busy and try each HTTP endpoint
 * candidate in order. Only when no candidate yields a snapshot do they acquire the shared session
 * coordinator for the device and repeat the work over Bluetooth, turning its progress callbacks
 * into operation states. A successful snapshot is published to memory and cache and the operation
 * returns to idle, while a failure records an error and is rethrown. Settings lookups prefer a
 * live snapshot, then a local draft, then a cached snapshot, then built-in defaults.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.filesync.ble.shouldSuppressUserFacingBluetoothError
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncWorkInspector
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpDiscoveryService
import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The default codec is built per store and handed to both the snapshot cache and the draft store,
 * so both persist data through the same encoding.
 */
class DeviceSnapshotStore(
    context: Context,
    private val bluetoothDeviceControlService: BluetoothDeviceControlService,
    private val deviceFileSyncWorkInspector: DeviceFileSyncWorkInspector,
    private val httpClient: DeviceHttpClient,
    private val httpDiscoveryService: DeviceHttpDiscoveryService,
    private val codec: BluetoothDevicePayloadCodec = BluetoothDevicePayloadCodec()
) {
    private val snapshotCache = DeviceSnapshotCache(context, codec)
    private val draftStore = DeviceSettingsDraftStore(context, codec)
    /**
     * Referenced without construction, so every store instance shares the same coordinator and its
     * acquire/release pairs for a device id.
     */
    private val sessionCoordinator = BluetoothDeviceSessionCoordinator
    /**
     * Each map is replaced wholesale through update, so collectors always see a complete,
     * consistent map rather than a mutated one.
     */
    private val _snapshotsByDeviceId = MutableStateFlow<Map<String, DeviceSnapshot>>(emptyMap())
    private val _operationsByDeviceId = MutableStateFlow<Map<String, DeviceOperationState>>(emptyMap())
    /**
     * A key mapped to null means the error was cleared; lastError returns null for both a cleared
     * and an absent key.
     */
    private val _lastErrorByDeviceId = MutableStateFlow<Map<String, String?>>(emptyMap())

    val snapshotsByDeviceId: StateFlow<Map<String, DeviceSnapshot>> = _snapshotsByDeviceId.asStateFlow()
    val operationsByDeviceId: StateFlow<Map<String, DeviceOperationState>> = _operationsByDeviceId.asStateFlow()
    val lastErrorByDeviceId: StateFlow<Map<String, String?>> = _lastErrorByDeviceId.asStateFlow()

    /**
     * Fills a missing entry from disk and never overwrites a snapshot already in memory, whether
     * it was loaded earlier or published live.
     */
    fun loadCachedSnapshot(deviceId: String) {
        if (_snapshotsByDeviceId.value.containsKey(deviceId)) {
            return
        }
        // The key is checked again inside update because a live snapshot may have been published
        // while the cache was being read; the live one wins.
        snapshotCache.load(deviceId)?.let { snapshot ->
            _snapshotsByDeviceId.update { current ->
                if (current.containsKey(deviceId)) current else current + (deviceId to snapshot)
            }
            BluetoothDeviceLogger.snapshot("cache hit source=${snapshot.source.name} fetchedAt=${snapshot.fetchedAtMillis}")
        }
    }

    /**
     * Loads the cached entry lazily on first access, so the result is null only when neither
     * memory nor the disk cache holds the device.
     */
    fun snapshot(deviceId: String): DeviceSnapshot? {
        loadCachedSnapshot(deviceId)
        return _snapshotsByDeviceId.value[deviceId]
    }

    /**
     * Devices with no recorded operation read as idle, so callers never need a null check.
     */
    fun operation(deviceId: String): DeviceOperationState {
        return _operationsByDeviceId.value[deviceId] ?: DeviceOperationState.idle
    }

    fun lastError(deviceId: String): String? {
        return _lastErrorByDeviceId.value[deviceId]
    }

    /**
     * Stores null instead of removing the key, which still emits a new map to collectors.
     */
    fun clearLastError(deviceId: String) {
        _lastErrorByDeviceId.update { current -> current + (deviceId to null) }
    }

    /**
     * Example: a snapshot restored from cache sits in memory and a draft exists, so the first step
     * is skipped because the snapshot is cached and the draft wins as LOCAL_DRAFT. With no draft,
     * the same cached snapshot is used as CACHED_SNAPSHOT.
     */
    fun resolvedSettings(deviceId: String): DeviceSettingsResolution {
        val liveOrLoadedSnapshot = _snapshotsByDeviceId.value[deviceId]
        // Only a snapshot fetched in this process outranks a local draft; a live snapshot with
        // null resolvedSettings falls through to the later steps.
        if (liveOrLoadedSnapshot != null && !liveOrLoadedSnapshot.isCached) {
            liveOrLoadedSnapshot.resolvedSettings?.let { settings ->
                return DeviceSettingsResolution(
                    settings = settings,
                    source = DeviceSettingsResolutionSource.LIVE_SNAPSHOT
                )
            }
        }

        // Draft settings are merged with defaults on read, so fields the draft lacks still get
        // values.
        draftStore.load(deviceId)?.let { draft ->
            return DeviceSettingsResolution(
                settings = draft.settings.mergedWithPhaseOneDefaults(),
                source = DeviceSettingsResolutionSource.LOCAL_DRAFT
            )
        }

        (liveOrLoadedSnapshot ?: snapshotCache.load(deviceId))?.let { snapshot ->
            snapshot.resolvedSettings?.let { settings ->
                return DeviceSettingsResolution(
                    settings = settings,
                    source = if (snapshot.isCached) {
                        DeviceSettingsResolutionSource.CACHED_SNAPSHOT
                    } else {
                        DeviceSettingsResolutionSource.LIVE_SNAPSHOT
                    }
                )
            }
        }

        // Reached only when no snapshot and no draft supply settings.
        return DeviceSettingsResolution(
            settings = DeviceSettings.phaseOneDefaults(),
            source = DeviceSettingsResolutionSource.DEFAULTS
        )
    }

    /**
     * Stamps the draft with wall-clock time at the moment of saving.
     */
    fun updateDraft(
        settings: DeviceSettings,
        deviceId: String
    ) {
        draftStore.save(
            DeviceSettingsDraft(
                deviceId = deviceId,
                settings = settings,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    fun clearDraft(deviceId: String) {
        draftStore.remove(deviceId)
    }

    /**
     * Runs on the IO dispatcher because both the cache reads and the network and Bluetooth work
     * can block.
     */
    suspend fun refreshSnapshot(
        device: DeviceInfo,
        owner: String
    ): DeviceSnapshot = withContext(Dispatchers.IO) {
        // Loads any cached snapshot first so observers have something to show while the refresh
        // runs.
        loadCachedSnapshot(device.id)
        val trace = BluetoothDeviceTraceContext(deviceId = device.id, owner = owner, operation = "read_snapshot")
        // The previous error is cleared before the new attempt so the UI does not show a stale
        // message during it.
        _lastErrorByDeviceId.update { current -> current + (device.id to null) }
        _operationsByDeviceId.update { current ->
            current + (device.id to DeviceOperationState(
                kind = DeviceOperationState.Kind.CONNECTING,
                startedAtMillis = System.currentTimeMillis(),
                operationOwner = owner
            ))
        }

        // Try the HTTP endpoints first; fall back to Bluetooth when none of them answers.
        try {
            // A null result means no HTTP candidate returned a snapshot; only then does control
            // move on to Bluetooth.
            refreshHttpSnapshotIfAvailable(device, owner)?.let { snapshot ->
                publish(snapshot)
                _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
                _lastErrorByDeviceId.update { current -> current + (device.id to null) }
                return@withContext snapshot
            }
        } catch (error: Throwable) {
            // Cancellation resets the device to idle and is rethrown, so a cancelled refresh never
            // goes on to try Bluetooth.
            if (error is CancellationException) {
                _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
                throw error
            }
            // Any other HTTP failure is only logged, and the Bluetooth path below still runs.
            BluetoothDeviceLogger.snapshot("http refresh unavailable error=${error.message ?: error.javaClass.simpleName}", trace)
        }

        // Acquired outside the try, so the finally block releases only a session that was actually
        // acquired.
        sessionCoordinator.acquire(device.id, trace)
        try {
            // Progress callbacks update the operation map as the Bluetooth exchange advances, and
            // the end-transfer decision is deferred to the file sync work inspector.
            val snapshot = bluetoothDeviceControlService.fetchDeviceSnapshot(
                device = device,
                traceContext = trace,
                onProgress = { progress -> apply(progress, device.id, owner) },
                shouldSendEndTransferOnSuccess = {
                    hasNoPendingLocalFileWorkForEndTransfer(device.id, trace)
                }
            )
            publish(snapshot)
            _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
            _lastErrorByDeviceId.update { current -> current + (device.id to null) }
            snapshot
        } catch (error: Throwable) {
            _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
            // Suppressed Bluetooth errors are stored as null via takeUnless, so the device shows
            // no message even though the exception is still rethrown.
            _lastErrorByDeviceId.update { current ->
                current + (device.id to error.message.takeUnless { error.shouldSuppressUserFacingBluetoothError })
            }
            BluetoothDeviceLogger.snapshot("refresh failed error=${error.message ?: error.javaClass.simpleName}", trace)
            throw error
        } finally {
            // Runs on success, failure and cancellation alike, so the next operation for this
            // device can acquire the session.
            sessionCoordinator.release(device.id, trace)
        }
    }

    /**
     * Returns the snapshot the device reports after the new settings are applied.
     */
    suspend fun pushSettings(
        settings: DeviceSettings,
        device: DeviceInfo,
        owner: String
    ): DeviceSnapshot = withContext(Dispatchers.IO) {
        // Settings are normalized once, and the same normalized value is saved as the draft and
        // sent over both transports.
        val normalized = settings.mergedWithPhaseOneDefaults()
        // The draft is saved before any transport is tried, so the user's settings survive a
        // failed push and are served by resolvedSettings afterwards.
        updateDraft(normalized, device.id)
        val trace = BluetoothDeviceTraceContext(deviceId = device.id, owner = owner, operation = "push_settings")
        _lastErrorByDeviceId.update { current -> current + (device.id to null) }
        _operationsByDeviceId.update { current ->
            current + (device.id to DeviceOperationState(
                kind = DeviceOperationState.Kind.SAVING_SETTINGS,
                startedAtMillis = System.currentTimeMillis(),
                operationOwner = owner
            ))
        }

        // Try the HTTP endpoints first; fall back to Bluetooth when none of them answers.
        try {
            pushHttpSettingsAndFetchSnapshot(normalized, device, owner)?.let { snapshot ->
                publish(snapshot)
                // The draft is removed only after the device has returned a snapshot, which from
                // then on supplies the settings.
                clearDraft(device.id)
                _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
                _lastErrorByDeviceId.update { current -> current + (device.id to null) }
                return@withContext snapshot
            }
        } catch (error: Throwable) {
            if (error is CancellationException) {
                _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
                throw error
            }
            BluetoothDeviceLogger.snapshot("http push settings unavailable error=${error.message ?: error.javaClass.simpleName}", trace)
        }

        // Same acquire-then-try pattern as refreshSnapshot, so release runs only after a
        // successful acquire.
        sessionCoordinator.acquire(device.id, trace)
        try {
            val snapshot = bluetoothDeviceControlService.pushDeviceSettingsAndFetchSnapshot(
                settings = normalized,
                device = device,
                traceContext = trace,
                onProgress = { progress -> apply(progress, device.id, owner) },
                shouldSendEndTransferOnSuccess = {
                    hasNoPendingLocalFileWorkForEndTransfer(device.id, trace)
                }
            )
            publish(snapshot)
            clearDraft(device.id)
            _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
            _lastErrorByDeviceId.update { current -> current + (device.id to null) }
            snapshot
        } catch (error: Throwable) {
            _operationsByDeviceId.update { current -> current + (device.id to DeviceOperationState.idle) }
            // The raw message is stored here without the suppression filter used in
            // refreshSnapshot.
            _lastErrorByDeviceId.update { current -> current + (device.id to error.message) }
            BluetoothDeviceLogger.snapshot("push settings failed error=${error.message ?: error.javaClass.simpleName}", trace)
            throw error
        } finally {
            sessionCoordinator.release(device.id, trace)
        }
    }

    /**
     * Tries candidates in the order discovery returns them and stops at the first full success.
     * Example: with three candidates, if the first fails its probe and the second succeeds, the
     * second's snapshot is returned and the third is never contacted. The result is null when the
     * list is empty or every candidate fails.
     */
    private suspend fun refreshHttpSnapshotIfAvailable(
        device: DeviceInfo,
        owner: String
    ): DeviceSnapshot? {
        val endpoints = httpDiscoveryService.endpointCandidates(device)
        // Each candidate is logged with whether it is bound to a specific network or uses the
        // default one.
        BluetoothDeviceLogger.snapshot(
            "http snapshot start device=${device.id} owner=$owner candidates=${endpoints.joinToString(prefix = "[", postfix = "]") { "${it.endpoint.baseUrl}(network=${if (it.network != null) "bound" else "default"})" }}"
        )
        endpoints.forEach { endpoint ->
            try {
                // CONNECTING is set again for every candidate, which restarts startedAtMillis each
                // time the loop moves to a new endpoint.
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.CONNECTING,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                httpClient.probe(endpoint)
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.SYNCING_TIME,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                // A failure here or in fetchSnapshot counts as a failed candidate, and the loop
                // moves on to the next endpoint.
                httpClient.syncTime(endpoint)
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.READING_SNAPSHOT,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                return httpClient.fetchSnapshot(
                    device = device,
                    resolved = endpoint
                )
            } catch (error: Throwable) {
                // Cancellation escapes the loop at once instead of being logged as one more failed
                // candidate.
                if (error is CancellationException) throw error
                BluetoothDeviceLogger.snapshot(
                    "http snapshot candidate failed endpoint=${endpoint.endpoint.baseUrl} error=${error.message ?: error.javaClass.simpleName}"
                )
            }
        }
        return null
    }

    /**
     * Each candidate is probed, then sent the settings, then time-synced, then read. If syncTime
     * or fetchSnapshot fails after the push, the next candidate receives the same settings again.
     */
    private suspend fun pushHttpSettingsAndFetchSnapshot(
        settings: DeviceSettings,
        device: DeviceInfo,
        owner: String
    ): DeviceSnapshot? {
        val endpoints = httpDiscoveryService.endpointCandidates(device)
        endpoints.forEach { endpoint ->
            try {
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.CONNECTING,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                httpClient.probe(endpoint)
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.SAVING_SETTINGS,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                httpClient.pushSettings(settings, endpoint)
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.SYNCING_TIME,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                httpClient.syncTime(endpoint)
                _operationsByDeviceId.update { current ->
                    current + (device.id to DeviceOperationState(
                        kind = DeviceOperationState.Kind.READING_SNAPSHOT,
                        startedAtMillis = System.currentTimeMillis(),
                        operationOwner = owner
                    ))
                }
                return httpClient.fetchSnapshot(
                    device = device,
                    resolved = endpoint
                )
            } catch (error: Throwable) {
                // Cancellation escapes the loop at once instead of being logged as one more failed
                // candidate.
                if (error is CancellationException) throw error
                BluetoothDeviceLogger.snapshot(
                    "http push settings candidate failed endpoint=${endpoint.endpoint.baseUrl} error=${error.message ?: error.javaClass.simpleName}"
                )
            }
        }
        return null
    }

    /**
     * Writes to memory before disk, replacing any earlier entry for the device, including one
     * loaded from cache.
     */
    private fun publish(snapshot: DeviceSnapshot) {
        _snapshotsByDeviceId.update { current -> current + (snapshot.deviceId to snapshot) }
        snapshotCache.save(snapshot)
        BluetoothDeviceLogger.snapshot("snapshot published source=${snapshot.source.name} fetchedAt=${snapshot.fetchedAtMillis}")
    }

    /**
     * Used as the shouldSendEndTransferOnSuccess callback, so the answer reflects pending file
     * work at the moment the Bluetooth exchange finishes.
     */
    private suspend fun hasNoPendingLocalFileWorkForEndTransfer(
        deviceId: String,
        trace: BluetoothDeviceTraceContext
    ): Boolean {
        return deviceFileSyncWorkInspector.hasNoPendingLocalFileWorkForEndTransfer(
            deviceId = deviceId,
            traceContext = trace
        )
    }

    /**
     * Every progress event restarts startedAtMillis, so the operation's age counts from the latest
     * step rather than the whole exchange.
     */
    private fun apply(
        progress: BluetoothDeviceControlProgress,
        deviceId: String,
        owner: String
    ) {
        // This when is an exhaustive expression with no else branch, so any new progress value
        // must get a mapping here; LOADING_STATE is shown as READING_SNAPSHOT.
        val kind = when (progress) {
            BluetoothDeviceControlProgress.SCANNING -> DeviceOperationState.Kind.SCANNING
            BluetoothDeviceControlProgress.CONNECTING -> DeviceOperationState.Kind.CONNECTING
            BluetoothDeviceControlProgress.SYNCING_TIME -> DeviceOperationState.Kind.SYNCING_TIME
            BluetoothDeviceControlProgress.LOADING_STATE -> DeviceOperationState.Kind.READING_SNAPSHOT
            BluetoothDeviceControlProgress.LOADING_SETTINGS -> DeviceOperationState.Kind.READING_SETTINGS
            BluetoothDeviceControlProgress.SAVING_SETTINGS -> DeviceOperationState.Kind.SAVING_SETTINGS
        }
        _operationsByDeviceId.update { current ->
            current + (deviceId to DeviceOperationState(
                kind = kind,
                startedAtMillis = System.currentTimeMillis(),
                operationOwner = owner
            ))
        }
    }
}
