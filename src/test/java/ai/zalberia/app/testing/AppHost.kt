// The app's host under Robolectric, for the tests and the start command (StartApp): starts the
// stand-ins, points the app at them, launches MainActivity as the launcher does (ZalberiaApp is the
// manifest's application, created by Robolectric before it) and saves what the screen shows.
package ai.zalberia.app.testing

import ai.zalberia.app.MainActivity
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.testing.device.DeviceStandIn
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * A JUnit rule: before a test it starts the backend and device stand-ins, points the app at them
 * and clears the stored preferences (a fresh install); [launch] starts MainActivity; after the test
 * the user is signed out while the app runs, then the activity closes and the device stops.
 */
class AppHost : ExternalResource() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var device: DeviceStandIn
        private set

    override fun before() {
        val backend = BackendStandIn.baseUrl
        System.setProperty("zalberia.apiBaseUrl", backend)
        System.setProperty("zalberia.socketBaseUrl", backend)
        // The phone's Bluetooth: LE present and on, the runtime permissions granted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        device = DeviceStandIn().start()
        // The preferences' DataStore outlives a test in the host's process.
        runBlocking { app.userPreferencesDataStore.edit { it.clear() } }
    }

    override fun after() {
        // Signed out while the app still runs, so it stops the per-user work as at a real sign-out.
        runBlocking { Clerk.auth.signOut() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scenario?.close()
        device.stop()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Draws the activity's window into a PNG at [file] (needs `@GraphicsMode(NATIVE)`). */
    fun screenshot(file: File) {
        checkNotNull(scenario) { "not launched" }.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /** The screen the host runs the app on (`@Config(qualifiers = AppHost.PHONE)`): a phone, not Robolectric's small default. */
        const val PHONE = "w360dp-h760dp"
    }
}
