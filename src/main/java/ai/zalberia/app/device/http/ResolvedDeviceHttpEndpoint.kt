/*
 * Pairs a device HTTP endpoint with an optional Android Network, null by default.
 */
package ai.zalberia.app.device.http

import android.net.Network

data class ResolvedDeviceHttpEndpoint(
    val endpoint: DeviceHttpEndpoint,
    val network: Network? = null,
)
