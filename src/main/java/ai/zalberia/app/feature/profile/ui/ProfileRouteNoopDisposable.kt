/*
 * A DisposableEffect result for effects that have nothing to release.
 */
package ai.zalberia.app.feature.profile.ui

import androidx.compose.runtime.DisposableEffectResult

class ProfileRouteNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
