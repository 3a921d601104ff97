/*
 * Gives a Compose disposable effect a result that detaches a lifecycle observer when the effect is
 * disposed.
 */
package ai.zalberia.app.feature.profile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes exactly the observer instance given to the constructor; any other instance stays
     * registered.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
