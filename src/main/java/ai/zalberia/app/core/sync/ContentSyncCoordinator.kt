/*
 * Runs content sync for one active user at a time. Manual triggers, a five-minute timer and
 * network-recovery callbacks all feed enqueue. enqueue folds requests into a single pending
 * request, and one drain coroutine at a time passes it to syncNow. setActiveUser starts or
 * replaces the timer. close cancels the timer, the network callback and every coroutine launched
 * on scope.
 */
package ai.zalberia.app.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContentSyncCoordinator(
    context: Context,
    private val syncEngine: SyncEngine,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()
    private val queueMutex = Mutex()

    @Volatile private var periodicJob: Job? = null
    @Volatile private var activeUserId: String? = null
    @Volatile private var lastNetworkRecoverySyncAtMillis: Long = 0L
    @Volatile private var networkCallbackRegistered = false

    private val connectivityManager by lazy {
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val userId = activeUserId ?: return
            val now = System.currentTimeMillis()
            // Debounce example: if the last recovery sync was at 100_000 ms, a callback at 110_000
            // is skipped (a gap of 10_000 is under 15_000), while one at 116_000 proceeds.
            if (now - lastNetworkRecoverySyncAtMillis < networkRecoveryDebounceMillis) {
                return
            }
            lastNetworkRecoverySyncAtMillis = now
            triggerImmediateSync(reason = "content_sync_network_available", userId = userId)
        }
    }

    /**
     * Equals 300_000 ms.
     */
    private val periodicIntervalMillis = 5 * 60 * 1000L
    private val networkRecoveryDebounceMillis = 15_000L

    /**
     * Placed after the interval and debounce fields, so they are set before the callback can fire.
     */
    init {
        registerNetworkCallbackIfNeeded()
    }

    suspend fun syncNow(
        userId: String,
        contentIds: Set<String>? = null,
        downstreamOnly: Boolean = false,
    ): SyncStats = syncMutex.withLock {
        // Local changes go upstream before remote state is pulled.
        if (!downstreamOnly) {
            syncEngine.syncUpstream(userId, contentIds)
        }
        syncEngine.syncDownstream(userId)
    }

    fun setActiveUser(userId: String?) {
        // Repeating the same user is a no-op, so the periodic timer is not restarted.
        if (activeUserId == userId) return
        activeUserId = userId
        periodicJob?.cancel()
        periodicJob = null

        if (userId != null) {
            triggerImmediateSync(reason = "content_sync_active_user", userId = userId)
            // The loop waits before each sync, so the first periodic sync comes five minutes after
            // the immediate one. It keeps the userId it captured, not later changes.
            periodicJob = scope.launch {
                while (isActive) {
                    delay(periodicIntervalMillis)
                    triggerImmediateSync(reason = "content_sync_periodic", userId = userId)
                }
            }
        }
    }

    /**
     * If userId is omitted, activeUserId is read at call time. A null value makes enqueue drop the
     * request.
     */
    fun triggerImmediateSync(
        reason: String,
        userId: String? = activeUserId,
        contentIds: Set<String>? = null,
    ) {
        enqueue(
            userId = userId,
            contentIds = contentIds,
            downstreamOnly = false,
        )
    }

    fun triggerDownstreamSync(
        reason: String,
        userId: String? = activeUserId,
    ) {
        enqueue(
            userId = userId,
            contentIds = null,
            downstreamOnly = true,
        )
    }

    fun close() {
        periodicJob?.cancel()
        periodicJob = null
        unregisterNetworkCallbackIfNeeded()
        // After this, launches on scope no longer run, so later triggers do nothing.
        scope.cancel()
    }

    private fun enqueue(
        userId: String?,
        contentIds: Set<String>?,
        downstreamOnly: Boolean,
    ) {
        if (userId == null) return

        val request = ContentSyncRequest(
            userId = userId,
            contentIds = contentIds,
            downstreamOnly = downstreamOnly,
        )

        // The work is launched so that callers, including the network callback, never wait on the
        // mutex or on a sync.
        scope.launch {
            var shouldStartDrain = false
            queueMutex.withLock {
                val merged = pendingRequest?.let { existing -> merge(existing, request) } ?: request
                pendingRequest = merged
                // Only the coroutine that finds no drain running starts one. Others just fold
                // their request into pendingRequest for that drain to pick up.
                if (!isDrainingQueue) {
                    isDrainingQueue = true
                    shouldStartDrain = true
                }
            }
            if (shouldStartDrain) {
                drainQueue()
            }
        }
    }

    /**
     * pendingRequest and isDrainingQueue are read and written only under queueMutex.
     */
    private var pendingRequest: ContentSyncRequest? = null
    private var isDrainingQueue = false

    // A null id set stands for "all content", so it wins over any explicit set.
    private fun merge(
        self: ContentSyncRequest,
        other: ContentSyncRequest,
    ): ContentSyncRequest {
        // Example: {a} merged with {b} gives {a, b}; {a} merged with null gives null. The result
        // is downstream-only only if both requests are, and it takes the newer userId.
        val mergedIds = if (self.contentIds != null && other.contentIds != null) {
            self.contentIds + other.contentIds
        } else {
            null
        }
        return ContentSyncRequest(
            userId = other.userId,
            contentIds = mergedIds,
            downstreamOnly = self.downstreamOnly && other.downstreamOnly,
        )
    }

    private suspend fun drainQueue() {
        while (true) {
            val nextRequest = queueMutex.withLock {
                val request = pendingRequest
                pendingRequest = null
                if (request == null) {
                    // The flag is cleared under the same lock that found the queue empty. This way
                    // an enqueue cannot add a request after the check and then see a drain still
                    // marked as running.
                    isDrainingQueue = false
                }
                request
            }
            if (nextRequest == null) {
                return
            }
            // A failing sync is swallowed so the loop continues. That request is discarded, not
            // requeued.
            runCatching {
                syncNow(
                    userId = nextRequest.userId,
                    contentIds = nextRequest.contentIds,
                    downstreamOnly = nextRequest.downstreamOnly,
                )
            }
        }
    }

    private fun registerNetworkCallbackIfNeeded() {
        if (networkCallbackRegistered) return
        val manager = connectivityManager ?: return
        runCatching {
            manager.registerDefaultNetworkCallback(networkCallback)
            // The flag is set only after registration succeeds.
            networkCallbackRegistered = true
        }
    }

    private fun unregisterNetworkCallbackIfNeeded() {
        if (!networkCallbackRegistered) return
        val manager = connectivityManager ?: return
        runCatching {
            manager.unregisterNetworkCallback(networkCallback)
        }
        // The flag is cleared even if unregistering threw.
        networkCallbackRegistered = false
    }
}
