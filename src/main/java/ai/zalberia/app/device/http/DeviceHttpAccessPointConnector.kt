package ai.zalberia.app.device.http

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.accessPointSsid

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Requests a connection to the device's hotspot where the platform supports it; on older
 * platforms the user has to join the hotspot through the system Wi-Fi settings.
 */
class DeviceHttpAccessPointConnector(
    context: Context,
    private val discoveryService: DeviceHttpDiscoveryService
) {
    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var hotspotCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Runs on the main dispatcher so the network request and its callbacks are registered from one
     * thread.
     */
    suspend fun connect(device: DeviceInfo): DeviceHttpAccessPointResult = withContext(Dispatchers.Main.immediate) {
        // A device without a derivable hotspot SSID cannot be targeted, so it fails before any
        // platform check.
        val ssid = device.accessPointSsid() ?: throw DeviceHttpException.InvalidDeviceIdentity()
        // WifiNetworkSpecifier needs API 29, so older platforms mark the device connected and ask
        // the user to join it manually.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            discoveryService.markAccessPointConnected(device.id)
            return@withContext DeviceHttpAccessPointResult.ManualSettingsRequired
        }

        // A new request replaces the one that holds the previously granted hotspot network.
        hotspotCallback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        hotspotCallback = null
        suspendCancellableCoroutine<DeviceHttpAccessPointResult> { continuation ->
            val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (!continuation.isActive) return
                    discoveryService.markAccessPointConnected(device.id)
                    // The endpoint keeps the granted Network so that HTTP traffic can be bound to
                    // the hotspot rather than the default route.
                    continuation.resume(
                        DeviceHttpAccessPointResult.Connected(
                            ResolvedDeviceHttpEndpoint(DeviceHttpAccessPointAddress.endpoint, network)
                        )
                    )
                    // The callback stays registered after resuming, because unregistering it would
                    // release the granted hotspot network; the next connect releases it.
                    hotspotCallback = this
                }

                // This fires when the platform cannot satisfy the request, for example because the
                // user declines it or no match is found.
                override fun onUnavailable() {
                    continuation.resumeWithException(
                        DeviceHttpException.NetworkFailure(IllegalStateException("Failed to connect device hotspot"))
                    )
                    connectivityManager.unregisterNetworkCallback(this)
                }
            }
            // Registration comes before the cancellation hook, so a cancelled coroutine still
            // releases the callback.
            connectivityManager.requestNetwork(request, callback)
            // The callback may already be unregistered, so a failure here is ignored.
            continuation.invokeOnCancellation { runCatching { connectivityManager.unregisterNetworkCallback(callback) } }
        }
    }

    /**
     * The flag is required because the default application context is not an Activity.
     */
    fun openSystemWifiSettings(context: Context = appContext) {
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
