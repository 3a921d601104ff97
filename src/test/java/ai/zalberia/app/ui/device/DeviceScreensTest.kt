package ai.zalberia.app.ui.device

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceApiService
import ai.zalberia.app.device.DeviceBindingService
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDisposition
import ai.zalberia.app.testing.BackendStandIn
import ai.zalberia.app.testing.device.DeviceStandIn
import ai.zalberia.app.ui.device.files.DeviceFilesScreen
import ai.zalberia.app.ui.tabs.HomeDeviceQuickAccessCard
import ai.zalberia.app.ui.theme.AppTheme
import ai.zalberia.app.ui.theme.ZalberiaTheme
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The device screens as the app hosts them (its theme, AppGraph, the signed-in user's token),
 * against the backend stand-in and, where a device answers, the device stand-in. Each test signs in
 * a fresh user; each device stand-in has its own hardware id, since the backend binds one to one user.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Created in setup after sign-in. The token comes from a lambda over AppGraph's provider
     * rather than from a fixed string.
     */
    private lateinit var api: DeviceApiService
    private lateinit var binding: DeviceBindingService
    private val devices = mutableListOf<DeviceStandIn>()

    @Before
    fun signIn() = runBlocking {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppGraph.init(app)
        Clerk.initialize(app, "")
        Clerk.auth.signInWithPassword {
            // A fresh user per test, so devices bound in one test never appear in another test's
            // list.
            identifier = "user-${UUID.randomUUID()}@example.com"
            password = "secret"
        }
        api = DeviceApiService(BackendStandIn.baseUrl) { AppGraph.tokenProvider.getToken() }
        binding = DeviceBindingService(BackendStandIn.baseUrl) { AppGraph.tokenProvider.getToken() }
    }

    @After
    fun signOut() = runBlocking {
        devices.forEach { it.stop() }
        Clerk.auth.signOut()
    }

    /** The phone's Bluetooth on with its permissions, then a device stand-in in reach. */
    private fun startDevice(hardwareId: String, onWifi: Boolean = true): DeviceStandIn {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric's shadows make the phone report BLE support, grant the scan, connect and
        // fine-location permissions, and turn the adapter on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // The app's Bluetooth service outlives a test and reuses what it saw for 10 s, even an earlier test's device.
        while (AppGraph.bluetoothFileService.visibleDevicesSnapshot().isNotEmpty()) Thread.sleep(200)
        return DeviceStandIn(hardwareId = hardwareId, onWifi = onWifi).start().also { devices += it }
    }

    /**
     * The default MAC is the last 12 characters of a random UUID split into colon-joined pairs, so
     * a UUID ending in a1b2c3d4e5f6 gives a1:b2:c3:d4:e5:f6.
     */
    private fun bindDevice(
        name: String,
        mac: String = UUID.randomUUID().toString().takeLast(12).chunked(2).joinToString(":"),
    ): DeviceInfo = runBlocking {
        // Binding yields the new device id. The name is then set, and the device is read back with
        // forceRefresh, so the returned DeviceInfo carries that name. single fails if the id is
        // missing or appears twice.
        val id = binding.bindDevice(mac, clientId = null).getOrThrow().deviceId
        api.updateDeviceName(id, name).getOrThrow()
        api.fetchDevices(forceRefresh = true).getOrThrow().single { it.id == id }
    }

    /**
     * Every screen is shown under the light theme.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { ZalberiaTheme(AppTheme.LIGHT, content) }

    // The main looper is advanced too: discovery times out on the main dispatcher.
    private fun awaitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        // Each poll moves the main looper's clock on by 50 ms. Text must match whole, so "87%" has
        // to be a node's full text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Takes the first match because the same text can appear more than once, where onNodeWithText
     * would throw.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * For items below the visible part of a scrolling screen.
     */
    private fun scrollToAndClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Icons are found by content description, first match only.
     */
    private fun clickIcon(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()

    @Test
    fun myDevicesListsTheBackendsDevicesAndUnbindsOneBySwipeAndConfirmation() {
        bindDevice("Desk recorder")
        bindDevice("Kitchen recorder")
        show { MyDevicesScreen(onBack = {}, onOpenActivation = {}) }
        awaitText("Kitchen recorder")
        compose.onNodeWithText("Desk recorder").assertExists()

        // The swipe opens a confirmation dialog, and only Remove sends the unbind.
        compose.onNodeWithText("Kitchen recorder").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Remove device?").assertExists()
        compose.onNodeWithText("Remove").performClick()

        awaitText("Kitchen recorder", present = false)
        // Checked on the backend with a fresh fetch, not from the screen's own list.
        val remaining = runBlocking { api.fetchDevices(forceRefresh = true).getOrThrow() }
        assertEquals(listOf("Desk recorder"), remaining.map { it.displayName })
    }

    @Test
    fun quickAccessCardShowsTheSelectedDevicesBatteryAndPicksAnother() {
        val desk = startDevice("AA:BB:CC:DD:40:01")
        bindDevice("Desk recorder", mac = desk.hardwareId)
        val kitchen = bindDevice("Kitchen recorder")
        show { HomeDeviceQuickAccessCard(onOpenDevices = {}) }
        awaitText("87%")
        compose.onNodeWithText("Desk recorder").assertExists()

        // Tapping the shown device opens the picker, where the other device is chosen.
        compose.onNodeWithText("Desk recorder").performClick()
        compose.onNodeWithText("Kitchen recorder").performClick()

        awaitText("Desk recorder", present = false)
        // With nothing answering for the kitchen device, the card shows it as Offline. The choice
        // must also be saved in the selected-device store.
        awaitText("Offline")
        compose.onNodeWithText("Kitchen recorder").assertExists()
        assertEquals(kitchen.id, AppGraph.homeSelectedDeviceStore.selectedDeviceId())
    }

    @Test
    fun deviceFilesShowsTheRecordsAndIgnoresOne() {
        val device = bindDevice("Desk recorder")
        val userId = Clerk.userFlow.value!!.id
        // A discovered file is written straight into the sync repository, as if a scan had found
        // it, with a size of 4 096 bytes.
        runBlocking { AppGraph.deviceFileSyncRepository.upsertDiscoveredFile(userId, device, "REC_0001.wav", 4_096L) }
        show { DeviceFilesScreen(device = device, onBack = {}) }
        awaitText("Clip 1")
        compose.onNodeWithText("REC_0001.wav").assertExists()

        compose.onNodeWithText("Ignore").performClick()

        awaitText("Ignored")
        // single() fails unless exactly one record exists for the device, and that record must be
        // IGNORED.
        val record = runBlocking { AppGraph.deviceFileSyncRepository.listDeviceRecords(device.id).single() }
        assertEquals(DeviceFileSyncDisposition.IGNORED, record.disposition)
    }

    @Test
    fun activationFindsTheDeviceShowsAWrongPasswordThenSendsWifiAndBindsIt() {
        val device = startDevice("AA:BB:CC:DD:12:34", onWifi = false)
        show { DeviceActivationScreen(onBack = {}) }
        click("Start scan")
        awaitText(device.bluFiName)
        click(device.bluFiName)
        awaitText("Send configuration")

        compose.onNodeWithText("Wi-Fi name (SSID)").performTextReplacement(device.wifiSsid)
        // A wrong password comes first, to reach the error message before the right password binds
        // the device.
        compose.onNodeWithText("Password").performTextReplacement("not-the-password")
        click("Send configuration")
        awaitText("Incorrect Wi-Fi password.")

        compose.onNodeWithText("Password").performTextReplacement(device.wifiPassword)
        click("Send configuration")
        awaitText("Device bound successfully")
        val bound = runBlocking { api.fetchDevices(forceRefresh = true).getOrThrow() }
        // Hardware ids are compared lowercased, and the list must hold exactly this one device.
        assertEquals(listOf(device.hardwareId.lowercase()), bound.map { it.hardwareId?.lowercase() })
    }

    @Test
    fun detailShowsTheLiveStateOverHttpThenBluetoothAndRenamesTheDevice() {
        val device = startDevice("AA:BB:CC:DD:40:02")
        bindDevice("Desk recorder", mac = device.hardwareId)
        show { MyDevicesScreen(onBack = {}, onOpenActivation = {}) }
        awaitText("Desk recorder")
        click("Desk recorder")
        awaitText("87%")
        compose.onNodeWithText("Volume").assertExists()

        // With HTTP off and the battery changed, 55% can only arrive over Bluetooth after Refresh.
        device.httpEnabled = false
        device.batteryLevel = 55
        clickIcon("Refresh")
        awaitText("55%")

        clickIcon("Rename")
        // The rename dialog's text field is found by its set-text action, and onNode requires
        // exactly one such node.
        compose.onNode(hasSetTextAction()).performTextReplacement("Bedside recorder")
        click("Save")
        awaitText("Bedside recorder")
        // The new name must reach the backend, checked with a fresh fetch.
        val names = runBlocking { api.fetchDevices(forceRefresh = true).getOrThrow().map { it.displayName } }
        assertEquals(listOf("Bedside recorder"), names)
    }

    @Test
    fun hotspotConnectRefreshesOverTheGrantedNetwork() {
        val device = startDevice("AA:BB:CC:DD:40:03", onWifi = false)
        val info = bindDevice("Desk recorder", mac = device.hardwareId)
        show { DeviceDetailScreen(device = info, onBack = {}, onOpenSettings = {}, onOpenFiles = {}) }
        awaitText("87%")

        // Off Wi-Fi and out of Bluetooth reach, the device answers only on its hotspot.
        device.bleEnabled = false
        // The battery changes after the first read, so 42% shows the refresh went through the
        // hotspot.
        device.batteryLevel = 42
        scrollToAndClick("Connect to device hotspot")
        awaitText("42%")
    }

    @Test
    fun settingsLoadFromTheDeviceAndSaveChangesToIt() {
        val device = startDevice("AA:BB:CC:DD:40:04")
        // A focus value of 40 is seeded before the screen loads, so "40" on screen shows the
        // settings were read from the device.
        device.applySettings(JSONObject("""{"tomato":{"focus":40,"break":5}}"""))
        val info = bindDevice("Desk recorder", mac = device.hardwareId)
        show { DeviceSettingsScreen(device = info, onBack = {}) }
        awaitText("40")

        // One Increase click turns the focus of 40 into 41, which is checked in the device's
        // stored settings.
        clickIcon("Increase")
        scrollToAndClick("Forest")
        scrollToAndClick("Free")
        scrollToAndClick("Quote")
        scrollToAndClick("Save")
        awaitText("Settings saved")
        val settings = device.settings()
        // The sound is compared lowercased, while the mode values must match exactly.
        assertEquals(41, settings.getJSONObject("tomato").getInt("focus"))
        assertEquals("forest", settings.getJSONObject("sounds").getString("sound").lowercase())
        assertEquals("free", settings.getJSONObject("mode").getString("interactive"))
        assertEquals("quote", settings.getJSONObject("mode").getString("shake"))
    }
}
