package clerk.config.internal

import com.dradalin.api.Clerk
import com.dradalin.api.configuration.ConfigurationManager

/**
 * Calls the manager when a session is present.
 * @param manager ConfigurationManager instance
 */
private suspend fun SessionRefreshCheck(manager: ConfigurationManager) {
    // The manager is only called when a session value is present; with null nothing happens.
    if (Clerk.l.value != null) {
        manager.a()
    }
}
