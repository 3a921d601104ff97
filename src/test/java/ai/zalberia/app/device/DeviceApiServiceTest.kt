/*
 * Runs DeviceApiService and DeviceBindingService against BackendStandIn for fresh users. One test
 * covers the status check, bind, list and unbind. The other covers the refusals for a device bound
 * to another account, an unknown device id and an absent token. Both services take the base URL
 * and a lambda that yields the token for each call.
 */
package ai.zalberia.app.device

import ai.zalberia.app.testing.BackendStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceApiServiceTest {
    /**
     * The last 12 hex digits of a random UUID, split into pairs and joined by colons, give a
     * MAC-shaped id such as 1a:2b:3c:4d:5e:6f.
     */
    private val mac = UUID.randomUUID().toString().takeLast(12).chunked(2).joinToString(":")

    /**
     * A random user id names an account that has no devices yet.
     */
    private fun tokenOfNewUser() = BackendStandIn.tokenFor("user-${UUID.randomUUID()}")

    @Test
    fun deviceIsCheckedBoundListedAndUnbound() = runBlocking {
        val token = tokenOfNewUser()
        val api = DeviceApiService(BackendStandIn.baseUrl) { token }
        val binding = DeviceBindingService(BackendStandIn.baseUrl) { token }
        assertEquals(DeviceOwnershipStatus.UNBOUND, api.checkDeviceStatus(mac).getOrThrow().status)
        assertEquals(emptyList<DeviceInfo>(), api.fetchDevices().getOrThrow())

        val ota = DeviceBindingService.OtaPayload(board = DeviceBindingService.OtaPayload.Board(mac = mac, name = "Desk"))
        // Binding returns the server's device id, which the status check must then report as the
        // owned device.
        val bound = binding.bindDevice(mac, clientId = "client-1", otaPayload = ota).getOrThrow()
        val check = api.checkDeviceStatus(mac).getOrThrow()
        assertEquals(DeviceOwnershipStatus.OWNED, check.status)
        assertEquals(bound.deviceId, check.device!!.id)
        // Binding went to the server directly, so a forced refresh passes the list cache.
        val device = api.fetchDevices(forceRefresh = true).getOrThrow().single()
        assertEquals(Triple(mac, "Desk", DeviceStatus.ACTIVE), Triple(device.hardwareId, device.displayName, device.status))
        // The clientId passed at bind is kept on the listed device.
        assertEquals("client-1", device.clientId)

        // Unbinding drops the list cache, so the next list comes from the server (rename: DeviceRenameTest).
        api.revokeDevice(device.id).getOrThrow()
        assertEquals(emptyList<DeviceInfo>(), api.fetchDevices().getOrThrow())
        assertEquals(DeviceOwnershipStatus.UNBOUND, api.checkDeviceStatus(mac).getOrThrow().status)
    }

    @Test
    fun anotherAccountsDeviceAndAMissingTokenFail() = runBlocking {
        val owner = tokenOfNewUser()
        // Bound with neither an OTA payload nor a client id.
        DeviceBindingService(BackendStandIn.baseUrl) { owner }.bindDevice(mac, clientId = null).getOrThrow()

        val other = tokenOfNewUser()
        val otherApi = DeviceApiService(BackendStandIn.baseUrl) { other }
        assertEquals(DeviceOwnershipStatus.OTHER_USER, otherApi.checkDeviceStatus(mac).getOrThrow().status)
        val bindError = DeviceBindingService(BackendStandIn.baseUrl) { other }.bindDevice(mac, clientId = null).exceptionOrNull()!!
        // A second bind of the same MAC by another account fails, and its message carries the HTTP
        // 409 status.
        assertTrue(bindError.message!!, bindError.message!!.contains("HTTP 409"))
        assertTrue(otherApi.revokeDevice("missing").exceptionOrNull()!!.message!!.startsWith("Failed to unbind device (HTTP 404)"))

        // A token lambda that returns null makes the call fail with the message "Missing auth
        // token".
        val signedOut = DeviceApiService(BackendStandIn.baseUrl) { null }
        assertEquals("Missing auth token", signedOut.fetchDevices().exceptionOrNull()!!.message)
    }
}
