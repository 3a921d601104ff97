/*
 * Defines the data types for a Bluetooth file service, without any transfer logic. Status events
 * carry progress, code-and-message status, or a V2 status packet. Parsed status messages describe
 * list, settings and state metadata, file size, resume offset, completion and plain text. Private
 * types keep progress-throttle bookkeeping and merge data chunks with status events into a single
 * stream type.
 */
package ai.zalberia.app.device.filesync.ble

object BluetoothFileService {

    internal sealed class BluetoothStatusEvent {
        data class Progress(
            val operation: Int,
            val progress: Float,
        ) : BluetoothStatusEvent()

        data class Status(
            val code: Int,
            val message: String,
        ) : BluetoothStatusEvent()

        data class V2(
            val packet: BluetoothFileV2StatusPacket,
        ) : BluetoothStatusEvent()
    }

    /**
     * Because this is a data class holding a ByteArray, generated equals and hashCode compare the
     * array reference, not its contents.
     */
    internal data class V2DownloadAttemptState(
        var committedBytes: ByteArray,
    )

    /**
     * NaN compares unequal to every number, itself included, so no progress value ever matches the
     * initial state.
     */
    private data class DownloadProgressThrottleState(
        var lastEmittedProgress: Double = Double.NaN,
        var lastEmissionAtMillis: Long = 0L,
    )

    /**
     * One sealed type lets a single stream carry file bytes and status events in arrival order.
     */
    private sealed class DownloadStreamEvent {
        data class Data(
            val chunk: ByteArray,
        ) : DownloadStreamEvent()

        data class Status(
            val event: BluetoothStatusEvent,
        ) : DownloadStreamEvent()
    }

    internal sealed class BluetoothStatusMessage {
        data class ListMeta(
            val meta: BluetoothFileListMeta,
        ) : BluetoothStatusMessage()

        data class SettingsMeta(
            val length: Int,
        ) : BluetoothStatusMessage()

        data class StateMeta(
            val length: Int,
        ) : BluetoothStatusMessage()

        data class Meta(
            val fileSize: Int,
        ) : BluetoothStatusMessage()

        data class Resume(
            val offset: Int,
        ) : BluetoothStatusMessage()

        /**
         * The nullable Long can hold the full unsigned 32-bit CRC range, which exceeds Int.
         */
        data class Done(
            val bytes: Int,
            val crc32: Long?,
        ) : BluetoothStatusMessage()

        data class Plain(
            val raw: String,
        ) : BluetoothStatusMessage()
    }

}
