/*
 * Composable wrapper that renders OrganizeRoute with no arguments or state.
 */
package ai.zalberia.app.ui.tabs

import ai.zalberia.app.feature.organize.ui.OrganizeRoute
import androidx.compose.runtime.Composable

@Composable
fun OrganizeScreen() {
    OrganizeRoute()
}
