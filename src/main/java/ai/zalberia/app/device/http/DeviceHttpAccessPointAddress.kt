package ai.zalberia.app.device.http

/**
 * The device's HTTP address while the phone is joined to the device's own hotspot, read by the
 * access-point connector and the discovery service. Defaults to the hotspot gateway
 * 192.168.4.1:80; a run may point it at another host, such as this machine's loopback.
 */
object DeviceHttpAccessPointAddress {
    @Volatile
    var endpoint: DeviceHttpEndpoint = DeviceHttpEndpoint("192.168.4.1", 80)
}
