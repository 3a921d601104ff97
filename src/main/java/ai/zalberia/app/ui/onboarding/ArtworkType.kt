/*
 * Names the three artwork variants an onboarding page can draw.
 */
package ai.zalberia.app.ui.onboarding

internal enum class ArtworkType { Focus, Flow, Forge }
