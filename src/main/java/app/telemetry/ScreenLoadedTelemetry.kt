package app.telemetry

import com.dradalin.telemetry.TelemetryCollector
import com.dradalin.telemetry.TelemetryEvents
import com.dradalin.telemetry.telemetryPayload

/**
 * Records a view-appeared telemetry event for the auth screen, tagged with the screen's [mode].
 */
class ScreenLoadedTelemetry(
    private val collector: TelemetryCollector,
    private val mode: String,
) {
    suspend fun send() {
        val event = TelemetryEvents.viewDidAppear(
            "AuthView",
            telemetryPayload("mode" to mode),
        )
        collector.record(event)
    }
}
