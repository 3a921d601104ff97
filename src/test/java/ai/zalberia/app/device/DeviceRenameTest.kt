/*
 * Binds a device for a fresh user and renames it through updateDeviceName. The call must return
 * the new name, and a plain fetchDevices, without forceRefresh, must already list the device under
 * that name.
 */
package ai.zalberia.app.device

import ai.zalberia.app.testing.BackendStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRenameTest {
    @Test
    fun boundDeviceIsRenamedOverPatchAndListedUnderItsNewName() = runBlocking {
        val token = BackendStandIn.tokenFor("user-${UUID.randomUUID()}")
        val mac = UUID.randomUUID().toString().takeLast(12).chunked(2).joinToString(":")
        val api = DeviceApiService(BackendStandIn.baseUrl) { token }
        DeviceBindingService(BackendStandIn.baseUrl) { token }.bindDevice(mac, clientId = null).getOrThrow()
        // single() fails unless this user has exactly one device.
        val device = api.fetchDevices().getOrThrow().single()

        assertEquals("Desk recorder", api.updateDeviceName(device.id, "Desk recorder").getOrThrow())
        // The rename drops the 5 s device-list cache, so this list comes from the server.
        assertEquals("Desk recorder", api.fetchDevices().getOrThrow().single().displayName)
    }
}
