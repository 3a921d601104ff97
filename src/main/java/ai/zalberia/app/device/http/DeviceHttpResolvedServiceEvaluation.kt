/*
 * Result of evaluateResolvedStaService, where accepted also requires a non-blank host address.
 */
package ai.zalberia.app.device.http

data class DeviceHttpResolvedServiceEvaluation(
    val txtMatches: Boolean,
    val hostMatches: Boolean,
    val accepted: Boolean
)
