package ai.zalberia.app.feature.recent.domain.model

/** Server `syncStatus`; missing or unknown values map to [LOCAL]. */
enum class SyncStatus {
    LOCAL,
    SYNCING,
    SYNCED,
    SYNC_FAILED,
    ;

    companion object {
        /**
         * Case-insensitive, so "synced" also gives SYNCED.
         */
        fun fromApi(raw: String?): SyncStatus = when (raw?.uppercase()) {
            "LOCAL" -> LOCAL
            "SYNCING" -> SYNCING
            "SYNCED" -> SYNCED
            "SYNC_FAILED" -> SYNC_FAILED
            else -> LOCAL
        }
    }
}
