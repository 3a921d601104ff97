// Stand-in for the sign-in SDK: its telemetry. No server to send to: the collector keeps what it
// records (events) and logs each event.
package com.dradalin.telemetry

import com.dradalin.api.log.ClerkLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class TelemetryEvent(val name: String, val payload: Map<String, String>)

class TelemetryCollector {
    private val recorded = MutableStateFlow<List<TelemetryEvent>>(emptyList())

    /** Every event recorded so far, oldest first. */
    val events: StateFlow<List<TelemetryEvent>> = recorded.asStateFlow()

    suspend fun record(event: TelemetryEvent) {
        recorded.update { it + event }
        ClerkLog.d("Telemetry ${event.name} ${event.payload}")
    }

    inner class EventBuilder {
        private var eventName = ""
        private val payload = mutableMapOf<String, String>()

        fun setEventName(name: String): EventBuilder = apply { eventName = name }

        fun setScreenName(name: String): EventBuilder = apply { payload["screen"] = name }

        suspend fun send() = record(TelemetryEvent(eventName, payload.toMap()))
    }
}

object TelemetryEvents {
    fun viewDidAppear(view: String, payload: Map<String, String>) =
        TelemetryEvent("VIEW_DID_APPEAR", mapOf("view" to view) + payload)
}

fun telemetryPayload(vararg pairs: Pair<String, String>): Map<String, String> = mapOf(*pairs)
