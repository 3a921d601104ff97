/*
 * Usage periods, each pairing a raw value with a display title.
 */
package ai.zalberia.app.feature.profile.vm

enum class UsageMetricsRange(val rawValue: String, val title: String) {
    Week("7d", "7d"),
    Month("30d", "30d"),
}
