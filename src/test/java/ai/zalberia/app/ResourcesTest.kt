/*
 * Checks under Robolectric that the application context resolves R.string.app_name to "Zalberia",
 * so the generated R id and the string resource agree.
 */
package ai.zalberia.app

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringReadThroughTheGivenRIdIsTheTextInStringsXml() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Zalberia", context.getString(R.string.app_name))
    }
}
