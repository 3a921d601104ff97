/*
 * Groups the optional mac, clientId and ip strings, each defaulting to null so any subset can be
 * given.
 */
package ai.zalberia.app.device

data class DeviceIdentifiers(
    val mac: String? = null,
    val clientId: String? = null,
    val ip: String? = null
)
