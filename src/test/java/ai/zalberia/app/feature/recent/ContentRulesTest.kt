/*
 * Pins the pure rules behind Home cards: resolveContentCardState,
 * resolveAvailableProcessingActions and the two error localizers, each called directly with
 * hand-built inputs. The helpers state() and actions() fill in defaults, a synced audio content
 * with server id srv-1, so each assertion changes only the input it is about. Robolectric supplies
 * the context, so expected texts come from the same string resources the localizers read.
 */
package ai.zalberia.app.feature.recent

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.core.locale.ProcessingErrorLocalizer
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction.CONTINUE_PROCESSING
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction.REPROCESS
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction.RESTART
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction.RETRY
import ai.zalberia.app.feature.recent.domain.model.ContentType
import ai.zalberia.app.feature.recent.domain.model.ProcessingReason
import ai.zalberia.app.feature.recent.domain.model.ProcessingStage
import ai.zalberia.app.feature.recent.domain.model.ProcessingStatus
import ai.zalberia.app.feature.recent.domain.model.SyncStatus
import ai.zalberia.app.feature.recent.domain.model.resolveAvailableProcessingActions
import ai.zalberia.app.feature.recent.domain.model.resolveContentCardState
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Card states, offered processing actions and error texts: the rules the Home cards follow. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
    /**
     * Application context used to resolve expected strings and to pass to the localizers.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Defaults to a synced audio content with no stage, reason, text or title. Passes text to both
     * text arguments and null as the last argument.
     */
    private fun state(
        status: ProcessingStatus,
        stage: ProcessingStage? = null,
        reason: ProcessingReason? = null,
        type: ContentType = ContentType.AUDIO,
        sync: SyncStatus = SyncStatus.SYNCED,
        text: String? = null,
        title: String? = null,
    ) = resolveContentCardState(sync, stage, status, reason, type, text, text, title, null)

    /**
     * Always uses a server id and SYNCED, so only state, type and error text vary.
     */
    private fun actions(state: ContentCardState, error: String? = null, type: ContentType = ContentType.AUDIO) =
        resolveAvailableProcessingActions("srv-1", SyncStatus.SYNCED, state, type, error)

    @Test
    fun cardStateFollowsSyncThenOutcomeThenStage() {
        // Sync state wins over outcome: syncing is UPLOADING even when FAILED, and a failed sync
        // is UPLOAD_FAILED even when COMPLETED.
        assertEquals(ContentCardState.UPLOADING, state(ProcessingStatus.FAILED, sync = SyncStatus.SYNCING))
        assertEquals(ContentCardState.UPLOAD_FAILED, state(ProcessingStatus.COMPLETED, sync = SyncStatus.SYNC_FAILED))
        // No usable output on audio is "saved", not a failure.
        assertEquals(ContentCardState.NO_TRANSCRIPT, state(ProcessingStatus.FAILED, reason = ProcessingReason.NO_USABLE_OUTPUT))
        assertEquals(ContentCardState.PROCESSING_FAILED, state(ProcessingStatus.FAILED, reason = ProcessingReason.NO_USABLE_OUTPUT, type = ContentType.TEXT))
        // BLOCKED in transcription waits for quota when the reason is QUOTA_EXCEEDED and stays
        // TRANSCRIBING without a reason.
        assertEquals(ContentCardState.WAITING_FOR_QUOTA, state(ProcessingStatus.BLOCKED, ProcessingStage.TRANSCRIPTION, ProcessingReason.QUOTA_EXCEEDED))
        assertEquals(ContentCardState.TRANSCRIBING, state(ProcessingStatus.BLOCKED, ProcessingStage.TRANSCRIPTION))
        // Without a stage from the server it is inferred from the texts present.
        assertEquals(ContentCardState.TRANSCRIBING, state(ProcessingStatus.PROCESSING))
        // No text gives TRANSCRIBING, text alone gives PROCESSING, and text with a title gives
        // INDEXING.
        assertEquals(ContentCardState.PROCESSING, state(ProcessingStatus.PROCESSING, text = "hello"))
        assertEquals(ContentCardState.INDEXING, state(ProcessingStatus.PROCESSING, text = "hello", title = "Hello"))
        assertEquals(ContentCardState.COMPLETED, state(ProcessingStatus.COMPLETED))
    }

    @Test
    fun actionsDependOnStateTypeAndWhetherTheFailureCanRecover() {
        // Waiting for quota offers continuing or restarting.
        assertEquals(listOf(CONTINUE_PROCESSING, RESTART), actions(ContentCardState.WAITING_FOR_QUOTA))
        // The error text decides between RETRY and RESTART or nothing: a failed transcription is
        // retryable, audio too short is not.
        assertEquals(listOf(RETRY, RESTART), actions(ContentCardState.PROCESSING_FAILED, "Transcription failed"))
        assertEquals(emptyList<Any>(), actions(ContentCardState.PROCESSING_FAILED, "Audio is too short to process"))
        // A too-short error from the voice isolator is recoverable.
        assertEquals(listOf(RETRY, RESTART), actions(ContentCardState.PROCESSING_FAILED, "Voice isolator: audio_too_short"))
        // Completed audio can be reprocessed, but completed images and enhancing audio offer
        // nothing.
        assertEquals(listOf(REPROCESS), actions(ContentCardState.COMPLETED))
        assertEquals(emptyList<Any>(), actions(ContentCardState.COMPLETED, type = ContentType.IMAGE))
        assertEquals(emptyList<Any>(), actions(ContentCardState.AUDIO_ENHANCING))
        // With no server id, even a completed text offers nothing.
        assertEquals(emptyList<Any>(), resolveAvailableProcessingActions(null, SyncStatus.SYNCED, ContentCardState.COMPLETED, ContentType.TEXT, null))
    }

    @Test
    fun errorsAreLocalisedByTypeThenByWording() {
        // R.string.error_action_failed is the fallback for errors no rule matches.
        fun localize(error: Throwable?) = AppErrorLocalizer.localize(context, error, R.string.error_action_failed)
        // Exception type is checked first: host and timeout errors map to network and timeout
        // texts whatever their message.
        assertEquals(context.getString(R.string.error_network_unavailable), localize(UnknownHostException("api")))
        assertEquals(context.getString(R.string.error_request_timeout), localize(SocketTimeoutException()))
        // A blank message falls back to the given default.
        assertEquals(context.getString(R.string.error_action_failed), localize(IllegalStateException("  ")))
        // Otherwise the wording picks the text: quota, missing auth, voice isolation too short,
        // and a generic processing failure.
        assertEquals(context.getString(R.string.error_quota_exceeded), localize(IllegalStateException("Quota limit exceeded")))
        assertEquals(context.getString(R.string.error_auth_required), localize(IllegalStateException("Missing auth token")))
        assertEquals(context.getString(R.string.error_processing_voice_isolation_too_short), localize(IllegalStateException("ElevenLabs voice isolation: audio_too_short")))
        assertEquals(context.getString(R.string.error_processing_generic), localize(IllegalStateException("Processing failed at step 2")))
        // A message that matches no rule is shown as written, trimmed.
        assertEquals("Folder name taken", localize(IllegalStateException(" Folder name taken ")))
        // A blank processing error gives null rather than a text.
        assertEquals(null, ProcessingErrorLocalizer.localize(context, " "))
        // device_file_missing is non-recoverable; an HTTP 503 is not.
        assertTrue(ProcessingErrorLocalizer.isNonRecoverableProcessingFailure("device_file_missing"))
        assertFalse(ProcessingErrorLocalizer.isNonRecoverableProcessingFailure("HTTP 503"))
    }
}
