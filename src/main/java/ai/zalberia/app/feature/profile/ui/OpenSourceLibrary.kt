/*
 * Groups a library's name, version and link as one value with structural equality.
 */
package ai.zalberia.app.feature.profile.ui

internal data class OpenSourceLibrary(
    val name: String,
    val version: String,
    val url: String,
)
