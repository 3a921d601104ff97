/*
 * Finds a device's HTTP file server on the local network over DNS-SD and builds the ordered list
 * of endpoints to try. endpointCandidates takes the station-mode result of resolveStaEndpoint and
 * adds the fixed access-point address when markAccessPointConnected has recorded the device and
 * clearAccessPoint has not removed it. resolveStaEndpoint first checks a per-device cache.
 * Otherwise it starts NSD discovery, resolves matching service instances, and uses
 * evaluateResolvedStaService to accept one whose host name matches the device. The first accepted
 * service completes a deferred that the coroutine awaits with a timeout, and each finish goes
 * through finishResolve, which logs a reason and stops discovery.
 */
package ai.zalberia.app.device.http

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.filesync.domain.httpHostName
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Compared with the lowercased TXT "board" attribute of a resolved service.
 */
private const val SUPPORTED_BOARD = "esp32s3"

/**
 * The board check passes when the TXT record has no board or names SUPPORTED_BOARD. The host check
 * needs exact equality, so callers must lowercase and strip trailing dots first. Acceptance needs
 * both checks plus a non-blank address, so a matching host with a blank address gives txtMatches
 * and hostMatches true but accepted false.
 */
fun evaluateResolvedStaService(
    expectedHost: String,
    hostName: String?,
    hostAddress: String?,
    board: String?
): DeviceHttpResolvedServiceEvaluation {
    val txtMatches = board == null || board == SUPPORTED_BOARD
    val hostMatches = hostName == expectedHost
    val accepted = txtMatches && hostMatches && !hostAddress.isNullOrBlank()
    return DeviceHttpResolvedServiceEvaluation(
        txtMatches = txtMatches,
        hostMatches = hostMatches,
        accepted = accepted
    )
}

class DeviceHttpDiscoveryService(context: Context) {

    private val appContext = context.applicationContext
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Maps a device id to its endpoint and the currentTimeMillis when it was stored. Entries are
     * replaced on a later acceptance and ignored once older than cacheTtlMillis, but this class
     * never removes them.
     */
    private val cachedEndpointByDeviceId = ConcurrentHashMap<String, Pair<ResolvedDeviceHttpEndpoint, Long>>()
    private val accessPointDeviceIds = mutableSetOf<String>()
    /**
     * An entry exactly 20,000 ms old is still used, because the age check uses <=.
     */
    private val cacheTtlMillis = 20_000L

    fun markAccessPointConnected(deviceId: String) {
        // Only one device is tracked as the connected access point; marking a new one drops any
        // earlier one.
        accessPointDeviceIds.clear()
        accessPointDeviceIds.add(deviceId)
    }

    /**
     * Only removes a matching id, so clearing a different device leaves the tracked access point
     * in place.
     */
    fun clearAccessPoint(deviceId: String) {
        accessPointDeviceIds.remove(deviceId)
    }

    /**
     * The result can be empty when discovery finds nothing and the device is not the tracked
     * access point; the list is logged before it is returned.
     */
    suspend fun endpointCandidates(device: DeviceInfo): List<ResolvedDeviceHttpEndpoint> {
        val result = mutableListOf<ResolvedDeviceHttpEndpoint>()
        // The station-mode endpoint comes first, so callers that try candidates in order prefer it
        // over the access-point gateway.
        resolveStaEndpoint(device)?.let(result::add)
        // While connected to the device's own access point, it is reachable at its gateway address.
        if (device.id in accessPointDeviceIds) {
            result += ResolvedDeviceHttpEndpoint(DeviceHttpAccessPointAddress.endpoint)
        }
        // distinctBy keeps the first occurrence, so a station endpoint identical to the
        // access-point entry wins. Because the network is part of the key, the same host and port
        // on different networks are both kept.
        return result
            .distinctBy { "${it.endpoint.host}:${it.endpoint.port}:${it.network}" }
            .let {
                BluetoothDeviceLogger.snapshot(
                    "http discovery candidates device=${device.id} count=${it.size} values=${
                        it.joinToString(prefix = "[", postfix = "]") { candidate ->
                            "${candidate.endpoint.baseUrl}(network=${if (candidate.network != null) "bound" else "default"})"
                        }
                    }",
                )
                it
            }
    }

    /**
     * Returns null when the device has no HTTP host name, when discovery fails to start, or when
     * nothing is accepted within timeoutMillis (2,500 ms by default).
     */
    suspend fun resolveStaEndpoint(
        device: DeviceInfo,
        timeoutMillis: Long = 2_500,
    ): ResolvedDeviceHttpEndpoint? = withContext(Dispatchers.Main.immediate) {
        val startedAt = System.currentTimeMillis()
        val expectedHost = device
            .httpHostName()
            ?.lowercase(Locale.US)
            ?: return@withContext null

        // Example: an entry stored at t=1,000 is returned at t=15,000 (age 14,000), but at
        // t=22,000 (age 21,000) discovery runs again.
        cachedEndpointByDeviceId[device.id]
            ?.takeIf { System.currentTimeMillis() - it.second <= cacheTtlMillis }
            ?.let {
                BluetoothDeviceLogger.snapshot(
                    "http discovery finish device=${device.id} reason=cached endpoint=${it.first.endpoint.baseUrl} expectedHost=$expectedHost elapsedMs=${System.currentTimeMillis() - startedAt}",
                )
                return@withContext it.first
            }

        // Completed at most once, by the first finishResolve call; later calls neither log nor
        // change the result.
        val deferred = CompletableDeferred<ResolvedDeviceHttpEndpoint?>()
        // Lets a timeout be reported as resolved_but_rejected rather than timeout when some
        // service resolved but failed evaluation.
        var sawRejectedResolvedService = false
        // lateinit lets finishResolve refer to the listener before it is assigned; the assignment
        // happens before discovery starts, so no finishResolve call can run earlier.
        lateinit var discoveryListener: NsdManager.DiscoveryListener

        fun finishResolve(endpoint: ResolvedDeviceHttpEndpoint?, reason: String) {
            if (!deferred.isCompleted) {
                BluetoothDeviceLogger.snapshot(
                    "http discovery finish device=${device.id} reason=$reason expectedHost=$expectedHost endpoint=${endpoint?.endpoint?.baseUrl ?: "null"} elapsedMs=${System.currentTimeMillis() - startedAt}",
                )
                deferred.complete(endpoint)
            }
            // Stopping discovery runs even when the deferred was already completed, so a repeated
            // call can reach stopServiceDiscovery again; any exception it throws is swallowed.
            runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }
        }

        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Only instances whose name contains SERVICE_INSTANCE, ignoring case, get
                // resolved; any other HTTP service on the network is ignored.
                if (!serviceInfo.serviceName.contains(SERVICE_INSTANCE, ignoreCase = true)) return
                nsdManager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        // A failed resolve is ignored, and the wait continues until another
                        // service is accepted or the timeout ends it.
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

                        override fun onServiceResolved(resolvedService: NsdServiceInfo) {
                            // Trailing dots of a fully qualified name are dropped and the name is
                            // lowercased, so it can equal expectedHost exactly.
                            val hostName = resolvedService.host?.hostName?.trimEnd('.')?.lowercase(Locale.US)
                            val hostAddress = resolvedService.host?.hostAddress
                            // TXT values are byte arrays, decoded here as UTF-8; a missing key
                            // gives null, which passes the board check.
                            val board = resolvedService.attributes["board"]
                                ?.toString(Charsets.UTF_8)
                                ?.lowercase(Locale.US)
                            val evaluation = evaluateResolvedStaService(
                                expectedHost = expectedHost,
                                hostName = hostName,
                                hostAddress = hostAddress,
                                board = board,
                            )
                            BluetoothDeviceLogger.snapshot(
                                "http discovery resolved expectedHost=$expectedHost serviceName=${resolvedService.serviceName} hostName=${hostName ?: "null"} hostAddress=${hostAddress ?: "null"} port=${resolvedService.port} board=${board ?: "null"} txtMatches=${evaluation.txtMatches} hostMatches=${evaluation.hostMatches} accepted=${evaluation.accepted}",
                            )
                            if (evaluation.accepted) {
                                // The evaluation is expected to accept only services that carry a
                                // host address; a null address here throws inside the NSD callback
                                // instead of producing an endpoint without a host.
                                requireNotNull(hostAddress) { "Accepted HTTP discovery candidate must include hostAddress" }
                                val endpoint = ResolvedDeviceHttpEndpoint(
                                    DeviceHttpEndpoint(
                                        host = hostAddress,
                                        port = resolvedService.port.takeIf { it > 0 } ?: 80,
                                    ),
                                )
                                // The endpoint is cached before finishing, so a caller that
                                // resumes at once already sees it; the entry is reused for up to
                                // cacheTtlMillis (20 seconds).
                                cachedEndpointByDeviceId[device.id] = endpoint to System.currentTimeMillis()
                                finishResolve(endpoint, "accepted")
                            } else {
                                // A rejected service does not end discovery; other instances may
                                // still be accepted.
                                sawRejectedResolvedService = true
                            }
                        }
                    },
                )
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

            override fun onDiscoveryStopped(serviceType: String) = Unit

            // A failed start ends the wait at once with null, without waiting for the timeout.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                finishResolve(null, "start_failed:$errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        // discoverServices can throw synchronously, for example if the listener is already in use;
        // that also finishes with null.
        runCatching {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        }.onFailure {
            finishResolve(null, "discover_threw:${it.javaClass.simpleName}")
        }

        // A null from withTimeoutOrNull means either the timeout fired or discovery ended with no
        // endpoint; the isCompleted check keeps an earlier finish reason from being overwritten.
        try {
            withTimeoutOrNull(timeoutMillis) {
                deferred.await()
            } ?: run {
                if (!deferred.isCompleted) {
                    finishResolve(
                        null,
                        if (sawRejectedResolvedService) "resolved_but_rejected" else "timeout",
                    )
                }
                null
            }
        } finally {
            // After a normal return the deferred is already completed, so this does nothing. If
            // the coroutine is cancelled while awaiting, it finishes with "cancelled", which also
            // stops discovery.
            if (!deferred.isCompleted) {
                finishResolve(null, "cancelled")
            }
        }
    }

    companion object {
        /**
         * The DNS-SD type browsed for; instances are then filtered by SERVICE_INSTANCE.
         */
        private const val SERVICE_TYPE = "_http._tcp"
        private const val SERVICE_INSTANCE = "ZalbeRia-FileServer"
    }
}
