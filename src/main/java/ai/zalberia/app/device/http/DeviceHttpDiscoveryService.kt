package ai.zalberia.app.device.http

private const val SUPPORTED_BOARD = "esp32s3"

fun evaluateResolvedStaService(
    expectedHost: String,
    hostName: String?,
    hostAddress: String?,
    board: String?
): DeviceHttpResolvedServiceEvaluation {
    val txtMatches = board == null || board == SUPPORTED_BOARD
    val hostMatches = hostName == expectedHost
    val accepted = txtMatches && !hostAddress.isNullOrBlank()
    return DeviceHttpResolvedServiceEvaluation(
        txtMatches = txtMatches,
        hostMatches = hostMatches,
        accepted = accepted
    )
}
