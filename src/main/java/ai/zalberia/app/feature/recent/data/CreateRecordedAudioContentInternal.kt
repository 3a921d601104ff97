/*
 * Stores a recorded audio file as content by persisting it, resolving its duration and creating an
 * audio content row whose id is returned.
 */
package ai.zalberia.app.feature.recent.data

import java.io.File

internal suspend fun RecentRepositoryImpl.createRecordedAudioContentInternal(
    recordedFile: File,
    userId: String,
    durationSec: Double?
): String {
    require(recordedFile.exists() && recordedFile.length() > 0L) { "Recording file missing" }
    val persisted = persistFile(
        userId = userId,
        fileType = "audio",
        sourceFile = recordedFile,
        preferredName = recordedFile.name
    )
    // Duration is read from the persisted file and may stay null here.
    val resolvedDuration = durationSec ?: readAudioDuration(persisted)
    return createAudioContentEntity(
        userId = userId,
        sourceType = "MOBILE_APP",
        persistedAudio = persisted,
        durationSec = resolvedDuration
    )
}
