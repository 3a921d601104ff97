package ai.zalberia.app.core.socket

import org.json.JSONObject

/**
 * The JSON object a socket event argument carries: the client hands over a JSONObject, a JSON
 * text is parsed, anything else gives null.
 */
internal fun Any.asJsonObject(): JSONObject? = when (this) {
    is JSONObject -> this
    is String -> runCatching { JSONObject(this) }.getOrNull()
    else -> null
}

/** A string field of an event, or null when it is absent, JSON null, not a string or blank. */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else (opt(key) as? String)?.takeIf { it.isNotBlank() }
