/*
 * Error types for device HTTP work; the sealed hierarchy lets callers match exhaustively on
 * identity, network, status, response and file-state failures.
 */
package ai.zalberia.app.device.http

sealed class DeviceHttpException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class InvalidDeviceIdentity : DeviceHttpException("Missing device identity for HTTP discovery")

    /**
     * Uses the cause's message when it has one, and a fixed text otherwise.
     */
    class NetworkFailure(cause: Throwable) : DeviceHttpException(
        message = cause.message ?: "HTTP request failed",
        cause = cause
    )

    /**
     * Keeps the HTTP status code next to the message for callers.
     */
    class ServerError(val statusCode: Int, message: String) : DeviceHttpException(message)

    class InvalidResponse(message: String) : DeviceHttpException(message)

    class FileLocked : DeviceHttpException("Remote file is locked")

    class FileNotFound : DeviceHttpException("Remote file not found")
}
