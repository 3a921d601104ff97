/*
 * Drives DeviceHttpClient against a device started by DeviceStandIn. One test lists the device's
 * files, downloads the first one, then confirms the download. The other stops the device before
 * downloading. Both reach the device through ResolvedDeviceHttpEndpoint wrapping
 * DeviceHttpAccessPointAddress.endpoint.
 */
package ai.zalberia.app.device.http

import ai.zalberia.app.testing.device.DeviceStandIn
import android.app.Application
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's HTTP client against the device stand-in's HTTP API. */
@RunWith(RobolectricTestRunner::class)
class DeviceHttpClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started at construction; JUnit builds a new instance for each test method, so every test
     * begins with its own running device.
     */
    private val device = DeviceStandIn().start()

    @After
    fun tearDown() = device.stop()

    @Test
    fun listsDownloadsAndCompletesARecording() = runBlocking {
        val client = DeviceHttpClient(app)
        val resolved = ResolvedDeviceHttpEndpoint(DeviceHttpAccessPointAddress.endpoint)
        val recording = client.fetchFiles(resolved).files.first()

        val download = client.downloadFile(resolved, recording.name)
        // Reading the duration from the file's metadata checks its contents as well as its byte
        // length against what the listing reported.
        val duration = MediaMetadataRetriever().run {
            setDataSource(download.localFile.path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        }
        assertEquals(recording.size, download.localFile.length())
        assertEquals(recording.durationMs.toString(), duration)

        // Completing the download removes the recording from the device, as fileNames() then
        // shows.
        client.markDownloadCompleted(resolved, recording.name)
        assertFalse(recording.name in device.fileNames())
    }

    @Test
    fun aDownloadFromADeviceThatIsGoneFailsAsANetworkFailure() = runBlocking {
        val client = DeviceHttpClient(app)
        val resolved = ResolvedDeviceHttpEndpoint(DeviceHttpAccessPointAddress.endpoint)
        val recording = client.fetchFiles(resolved).files.first()
        // Stopping after the listing leaves the file name known but the device unreachable;
        // tearDown calls stop() a second time.
        device.stop()

        // runCatching keeps the thrown error so the assertion can check its type and print it in
        // the failure message.
        val error = runCatching { client.downloadFile(resolved, recording.name) }.exceptionOrNull()
        assertTrue("$error", error is DeviceHttpException.NetworkFailure)
    }
}
