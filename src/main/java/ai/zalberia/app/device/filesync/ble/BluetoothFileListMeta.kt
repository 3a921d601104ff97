/*
 * Paging counters describing one page of a file list.
 */
package ai.zalberia.app.device.filesync.ble

data class BluetoothFileListMeta(
    val offset: Int,
    val returned: Int,
    val total: Int,
    val hasMore: Boolean,
) {
    /**
     * True only when all three counters are zero and hasMore is false; a total of 1 makes it
     * false.
     */
    val isPlaceholderEmptySummary: Boolean
        get() = offset == 0 && returned == 0 && total == 0 && !hasMore
}
