// Stand-in for the Zalberia recording device: its Wi-Fi side as the phone sees it under
// Robolectric. The device's open hotspot ZALBERIA_<suffix> grants the phone's network request for
// that SSID (onAvailable with a Network that reaches the device's HTTP server on loopback), and
// while the device is on Wi-Fi it answers mDNS (_http._tcp, instance ZalbeRia-FileServer-<suffix>,
// host ZALBERIA_<suffix>.local, TXT board=esp32s3). It looks at the phone's pending requests
// every 50 ms; while the device's HTTP is off, its hotspot turns the request down.
package ai.zalberia.app.testing.device

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiNetworkSpecifier
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNsdManager

internal class DeviceWifi(private val device: DeviceStandIn) {
    private val nsd: ShadowNsdManager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
    private val answered: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val service = NsdServiceInfo().apply {
        serviceName = "ZalbeRia-FileServer-${device.suffix}"
        serviceType = SERVICE_TYPE
    }

    fun start() {
        // The shadows' maps are the app's, read here from the radio thread: a look that collides with
        // the app changing them is simply repeated 50 ms later.
        device.radio.scheduleWithFixedDelay(
            { runCatching { answerHotspotRequests() }; runCatching { answerMdns() } },
            0, 50, TimeUnit.MILLISECONDS,
        )
    }

    private fun answerHotspotRequests() {
        @Suppress("UNCHECKED_CAST")
        val registrations = HashMap(CALLBACKS.get(null) as Map<ConnectivityManager.NetworkCallback, Any>)
        for ((callback, registration) in registrations) {
            val request = REQUEST.get(registration) as? NetworkRequest ?: continue
            val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path
            if (ssid != device.hotspotSsid || !answered.add(callback)) continue
            if (device.httpEnabled) callback.onAvailable(HotspotNetwork(device.httpPort)) else callback.onUnavailable()
        }
    }

    private fun answerMdns() {
        if (!device.httpEnabled || device.stationSsid == null) return
        nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty().filter(answered::add).forEach { it.onServiceFound(service) }
        nsd.getResolveListeners(service).orEmpty().filter(answered::add).forEach { listener ->
            listener.onServiceResolved(
                NsdServiceInfo().apply {
                    serviceName = service.serviceName
                    serviceType = SERVICE_TYPE
                    host = InetAddress.getByAddress("${device.bluFiName}.local", byteArrayOf(127, 0, 0, 1))
                    port = device.httpPort
                    setAttribute("board", "esp32s3")
                },
            )
        }
    }

    /**
     * The hotspot as a network: Robolectric's Network can't open connections (it resolves names
     * through Android's libcore), so this one opens them on the host's route, where the device's
     * HTTP server listens on loopback.
     */
    private class HotspotNetwork(netId: Int) : Network(netId) {
        override fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    private companion object {
        const val SERVICE_TYPE = "_http._tcp"
        val CALLBACKS = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
        val REQUEST = ShadowConnectivityManager::class.java.declaredClasses.first { it.simpleName == "CallbackRegistration" }
            .getDeclaredField("request").apply { isAccessible = true }
    }
}
