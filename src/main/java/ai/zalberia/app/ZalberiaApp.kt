package ai.zalberia.app

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import android.app.Application
import com.dradalin.api.Clerk

/**
 * Application entry point. Android instantiates it once before any component - the place to wire the
 * process-wide [AppGraph].
 */
class ZalberiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)

        // Configure the Clerk Android SDK once for the whole process with the publishable key.
        Clerk.initialize(this, AppEnvironment.clerkPublishableKey)
    }
}
