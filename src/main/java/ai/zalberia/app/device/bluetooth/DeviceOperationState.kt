/*
 * Records which single device operation is running, when it started and, optionally, which owner
 * runs it. IDLE means no operation is running.
 */
package ai.zalberia.app.device.bluetooth

data class DeviceOperationState(
    val kind: Kind,
    val startedAtMillis: Long,
    val operationOwner: String? = null,
) {
    enum class Kind {
        IDLE,
        SCANNING,
        CONNECTING,
        SYNCING_TIME,
        READING_SNAPSHOT,
        READING_SETTINGS,
        SAVING_SETTINGS,
    }

    /**
     * Any kind other than IDLE counts as active.
     */
    val isActive: Boolean
        get() = kind != Kind.IDLE

    companion object {
        /**
         * A shared idle value whose start time is zero.
         */
        val idle = DeviceOperationState(kind = Kind.IDLE, startedAtMillis = 0L)
    }
}
