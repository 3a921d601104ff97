/*
 * Lists the mask treatments for onboarding page artwork, including none.
 */
package ai.zalberia.app.ui.onboarding

internal enum class MaskStyle { None, FlowLens, ForgePortal }
