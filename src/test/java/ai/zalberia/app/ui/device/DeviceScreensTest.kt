package ai.zalberia.app.ui.device

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceApiService
import ai.zalberia.app.device.DeviceBindingService
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDisposition
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.ui.device.files.DeviceFilesScreen
import ai.zalberia.app.ui.tabs.HomeDeviceQuickAccessCard
import ai.zalberia.app.ui.theme.AppTheme
import ai.zalberia.app.ui.theme.ZalberiaTheme
import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The device screens as the app hosts them (its theme, AppGraph, the signed-in user's token),
 * against the backend stand-in. Each test signs in a fresh user.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var api: DeviceApiService
    private lateinit var binding: DeviceBindingService

    @Before
    fun signIn() = runBlocking {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppGraph.init(app)
        Clerk.initialize(app, "")
        Clerk.auth.signInWithPassword {
            identifier = "user-${UUID.randomUUID()}@example.com"
            password = "secret"
        }
        api = DeviceApiService(BackendStandIn.baseUrl) { AppGraph.tokenProvider.getToken() }
        binding = DeviceBindingService(BackendStandIn.baseUrl) { AppGraph.tokenProvider.getToken() }
    }

    @After
    fun signOut() = runBlocking { Clerk.auth.signOut() }

    private fun bindDevice(name: String): DeviceInfo = runBlocking {
        val mac = UUID.randomUUID().toString().takeLast(12).chunked(2).joinToString(":")
        val id = binding.bindDevice(mac, clientId = null).getOrThrow().deviceId
        api.updateDeviceName(id, name).getOrThrow()
        api.fetchDevices(forceRefresh = true).getOrThrow().single { it.id == id }
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { ZalberiaTheme(AppTheme.LIGHT, content) }

    private fun awaitText(text: String, present: Boolean = true) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun myDevicesListsTheBackendsDevicesAndUnbindsOneBySwipeAndConfirmation() {
        bindDevice("Desk recorder")
        bindDevice("Kitchen recorder")
        show { MyDevicesScreen(onBack = {}, onOpenActivation = {}) }
        awaitText("Kitchen recorder")
        compose.onNodeWithText("Desk recorder").assertExists()

        compose.onNodeWithText("Kitchen recorder").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Remove device?").assertExists()
        compose.onNodeWithText("Remove").performClick()

        awaitText("Kitchen recorder", present = false)
        val remaining = runBlocking { api.fetchDevices(forceRefresh = true).getOrThrow() }
        assertEquals(listOf("Desk recorder"), remaining.map { it.displayName })
    }

    @Test
    fun quickAccessCardShowsTheSelectedDeviceAndPicksAnother() {
        bindDevice("Desk recorder")
        val kitchen = bindDevice("Kitchen recorder")
        show { HomeDeviceQuickAccessCard(onOpenDevices = {}) }
        awaitText("Desk recorder")
        compose.onNodeWithText("Offline").assertExists()

        compose.onNodeWithText("Desk recorder").performClick()
        compose.onNodeWithText("Kitchen recorder").performClick()

        awaitText("Desk recorder", present = false)
        compose.onNodeWithText("Kitchen recorder").assertExists()
        assertEquals(kitchen.id, AppGraph.homeSelectedDeviceStore.selectedDeviceId())
    }

    @Test
    fun deviceFilesShowsTheRecordsAndIgnoresOne() {
        val device = bindDevice("Desk recorder")
        val userId = Clerk.userFlow.value!!.id
        runBlocking { AppGraph.deviceFileSyncRepository.upsertDiscoveredFile(userId, device, "REC_0001.wav", 4_096L) }
        show { DeviceFilesScreen(device = device, onBack = {}) }
        awaitText("Clip 1")
        compose.onNodeWithText("REC_0001.wav").assertExists()

        compose.onNodeWithText("Ignore").performClick()

        awaitText("Ignored")
        val record = runBlocking { AppGraph.deviceFileSyncRepository.listDeviceRecords(device.id).single() }
        assertEquals(DeviceFileSyncDisposition.IGNORED, record.disposition)
    }
}
