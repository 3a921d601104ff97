/*
 * Keeps one Socket.IO connection per signed-in user and turns server push events into local
 * content updates and refresh signals. start fetches a token and builds the socket on a background
 * coroutine. A generation counter lets a later start or stop throw away a connection that is still
 * being prepared. Transcription and enrichment events are handled one at a time under a mutex;
 * each patches the stored content row, or asks for a downstream sync when no row matches. Studio
 * task events only ask for an AI usage refresh.
 */
package ai.zalberia.app.core.socket

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.sync.ContentSyncCoordinator
import ai.zalberia.app.core.usage.AiUsageRefreshCoordinator
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContentSocketCoordinator(
    private val database: ZalberiaDatabase,
    private val tokenProvider: TokenProvider,
    private val contentSyncCoordinator: ContentSyncCoordinator,
    private val aiUsageRefreshCoordinator: AiUsageRefreshCoordinator
) {
    /**
     * SupervisorJob keeps one failing handler coroutine from cancelling the others; the IO
     * dispatcher runs the token fetch and database calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)
    /**
     * Each start and stop bumps this value, and a pending connection installs itself only if the
     * value it captured is still current.
     */
    private val generation = AtomicInteger(0)
    /**
     * Runs the two row-writing handlers one after the other, so two events for the same content
     * cannot both read the old row and overwrite each other's upsert. Studio updates write nothing
     * and skip it.
     */
    private val contentMutex = Mutex()

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var socket: Socket? = null

    fun start(userId: String) {
        // A repeat call for the same user with a live socket does nothing. While the token is
        // still being fetched, socket is null, so a second call tears down the first attempt and
        // starts again under a new generation.
        if (started.get() && currentUserId == userId && socket != null) return

        stop()
        currentUserId = userId
        started.set(true)
        val gen = generation.incrementAndGet()

        scope.launch {
            // With no token, nothing connects and socket stays null, so the next start call tries
            // again.
            val token = tokenProvider.getToken() ?: return@launch
            val opts = IO.Options.builder()
                .setPath("/socket.io")
                .setReconnection(true)
                .setForceNew(true)
                .setAuth(mapOf("token" to token))
                .build()

            val newSocket = IO.socket(URI.create(AppEnvironment.socketBaseUrl), opts)
            // Locks the same monitor as stop, so the generation check and the socket assignment
            // cannot interleave with a stop.
            synchronized(this@ContentSocketCoordinator) {
                // A later start or stop made while this connection was being prepared takes precedence.
                if (generation.get() != gen) return@launch
                registerListeners(newSocket, userId)
                socket = newSocket
                newSocket.connect()
            }
        }
    }

    fun stop() {
        synchronized(this) {
            generation.incrementAndGet()
            started.set(false)
            // Listeners are removed before disconnecting, so the old socket stops dispatching to
            // the handlers.
            socket?.off()
            socket?.disconnect()
            socket = null
            currentUserId = null
        }
    }

    fun close() {
        stop()
        // After cancel, the scope launches nothing more, so start cannot connect again.
        scope.cancel()
    }

    private fun registerListeners(socket: Socket, userId: String) {
        socket.on("transcription:update") { args ->
            val payload = args.firstOrNull() ?: return@on
            // The userId captured here keeps each handler writing under the user the socket was
            // opened for, even if the current user changes later.
            scope.launch { contentMutex.withLock { handleTranscriptionUpdate(userId, payload) } }
        }
        socket.on("content:enriched") { args ->
            val payload = args.firstOrNull() ?: return@on
            scope.launch { contentMutex.withLock { handleContentEnriched(userId, payload) } }
        }
        socket.on("studio:task:update") { args ->
            val payload = args.firstOrNull() ?: return@on
            scope.launch { handleStudioTaskUpdate(userId, payload) }
        }
    }

    /**
     * Fields missing from the payload keep their stored values, except processingReason and
     * processingError, which are overwritten and become null when absent.
     */
    private suspend fun handleTranscriptionUpdate(userId: String, payload: Any) {
        val json = payload.asJsonObject() ?: return
        val contentId = json.optStringOrNull("contentId") ?: return
        val dao = database.contentDao()
        val content = dao.getByServerContentId(userId, contentId) ?: run {
            contentSyncCoordinator.triggerDownstreamSync("socket_transcription_missing_content", userId)
            return
        }

        dao.upsert(
            content.copy(
                processingStage = json.optStringOrNull("processingStage") ?: content.processingStage,
                processingStatus = json.optStringOrNull("status") ?: content.processingStatus,
                processingReason = json.optStringOrNull("processingReason"),
                processingProgress = json.optDouble("progress").takeIf { !it.isNaN() } ?: content.processingProgress,
                processingError = json.optStringOrNull("error"),
                extractedText = json.optStringOrNull("extractedText") ?: content.extractedText,
                updatedAtEpochMs = System.currentTimeMillis()
            )
        )
    }

    private suspend fun handleContentEnriched(userId: String, payload: Any) {
        val json = payload.asJsonObject() ?: return
        val contentId = json.optStringOrNull("contentId") ?: return
        val dao = database.contentDao()
        val content = dao.getByServerContentId(userId, contentId) ?: run {
            contentSyncCoordinator.triggerDownstreamSync("socket_content_enriched_missing_content", userId)
            return
        }

        // Tags are stored as the raw JSON array text.
        val tagsJson = json.optJSONArray("tags")?.toString() ?: content.tagsJson
        val processingStatus = json.optStringOrNull("processingStatus") ?: content.processingStatus
        val updatedContent = content.copy(
            title = json.optStringOrNull("title") ?: content.title,
            processingStage = json.optStringOrNull("processingStage") ?: content.processingStage,
            processingStatus = processingStatus,
            processingReason = json.optStringOrNull("processingReason"),
            // The previous error is only kept while the content is still failed
            processingError = if (processingStatus == "FAILED") content.processingError else null,
            tagsJson = tagsJson,
            updatedAtEpochMs = json.optStringOrNull("updatedAt")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: System.currentTimeMillis()
        )
        dao.upsert(updatedContent)
        // A downstream sync is requested even after a successful local patch.
        contentSyncCoordinator.triggerDownstreamSync("socket_content_enriched", userId)
        aiUsageRefreshCoordinator.notifyRefresh("socket_content_enriched")
    }

    private suspend fun handleStudioTaskUpdate(userId: String, payload: Any) {
        val json = payload.asJsonObject() ?: return
        // Events with a different or missing userId are ignored, because null never equals the
        // non-null userId.
        if (json.optStringOrNull("userId") != userId) return
        aiUsageRefreshCoordinator.notifyRefresh("socket_studio_task_update")
    }
}
