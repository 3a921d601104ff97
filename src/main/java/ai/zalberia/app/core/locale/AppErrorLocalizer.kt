/*
 * Turns a Throwable into a user-facing message. A null throwable uses the caller's fallback
 * resource, and known network exception types map to fixed network or timeout strings. For other
 * errors the message text is tried first through ProcessingErrorLocalizer, whose non-null result
 * wins, and then through keyword matching. A non-blank message that matches nothing is returned
 * unchanged.
 */
package ai.zalberia.app.core.locale

import ai.zalberia.app.R
import android.content.Context
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

object AppErrorLocalizer {
    fun localize(
        context: Context,
        throwable: Throwable?,
        fallbackResId: Int,
    ): String {
        if (throwable == null) {
            return context.getString(fallbackResId)
        }

        if (throwable is UnknownHostException || throwable is ConnectException) {
            return context.getString(R.string.error_network_unavailable)
        }
        if (throwable is SocketTimeoutException) {
            return context.getString(R.string.error_request_timeout)
        }

        // Trimming first and then orEmpty means a null, empty or whitespace-only message falls
        // back to fallbackResId.
        val rawMessage = throwable.message?.trim().orEmpty()
        if (rawMessage.isBlank()) {
            return context.getString(fallbackResId)
        }

        val processingMessage = ProcessingErrorLocalizer.maybeLocalize(context, rawMessage)
        if (processingMessage != null) {
            return processingMessage
        }

        // Locale.US lowercasing keeps keyword matching the same whatever the device locale is.
        // Branches are checked in order, so text containing both "quota limit" and "timeout" maps
        // to the quota string.
        val normalized = rawMessage.lowercase(Locale.US)
        return when {
            // "quota" alone is not enough: "Quota exceeded" matches, but a bare "quota error"
            // falls through to the later checks.
            normalized.contains("quota") &&
                (normalized.contains("recover") || normalized.contains("exceed") || normalized.contains("limit")) ->
                context.getString(R.string.error_quota_exceeded)
            normalized.contains("unauthorized") ||
                normalized.contains("auth token") ||
                normalized.contains("missing auth token") ->
                context.getString(R.string.error_auth_required)
            normalized.contains("timeout") ->
                context.getString(R.string.error_request_timeout)
            normalized.contains("network") ||
                normalized.contains("unable to resolve host") ->
                context.getString(R.string.error_network_unavailable)
            else -> rawMessage
        }
    }
}
