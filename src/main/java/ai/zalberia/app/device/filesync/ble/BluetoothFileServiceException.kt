/*
 * Defines a sealed set of exceptions for Bluetooth file service failures, each with a default or
 * built message. The base class exposes an availability notice and a suppression flag, defaulting
 * to null and false. Only InvalidBluetoothState and BluetoothUnavailable override them. Being
 * sealed, a `when` over these types can cover every case. The V2 mismatch types put their expected
 * and actual values into the message text.
 */
package ai.zalberia.app.device.filesync.ble

sealed class BluetoothFileServiceException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {
    /**
     * Null for every subclass except InvalidBluetoothState, where it is optional, and
     * BluetoothUnavailable, where it is required.
     */
    open val availabilityNotice: BluetoothAvailabilityNotice? = null
    /**
     * True only for BluetoothUnavailable, and for InvalidBluetoothState when it carries a notice.
     */
    open val shouldSuppressUserFacingError: Boolean = false

    class AlreadyRunning(
        message: String = "Another Bluetooth request is running"
    ) : BluetoothFileServiceException(message)

    class ServiceNotFound(
        message: String = "Bluetooth file service not found"
    ) : BluetoothFileServiceException(message)

    class CharacteristicNotFound(
        message: String = "Bluetooth characteristic not found"
    ) : BluetoothFileServiceException(message)

    class Disconnected(
        message: String = "Bluetooth device disconnected"
    ) : BluetoothFileServiceException(message)

    class Timeout(
        message: String = "Bluetooth request timed out"
    ) : BluetoothFileServiceException(message)

    class InvalidPayload(
        message: String = "Invalid Bluetooth payload"
    ) : BluetoothFileServiceException(message)

    /**
     * A blank or whitespace-only detail falls back to the default text, so "  " becomes "Device
     * rejected bluetooth request".
     */
    class DeviceError(
        detail: String
    ) : BluetoothFileServiceException(
        message = detail.ifBlank { "Device rejected bluetooth request" }
    )

    class ConnectionFailed(
        message: String = "Bluetooth connection failed"
    ) : BluetoothFileServiceException(message)

    class NotifySetupFailed(
        message: String = "Bluetooth notify setup failed"
    ) : BluetoothFileServiceException(message)

    /**
     * The label is kept as a property and also appears in the message, for example "Bluetooth
     * state is OFF".
     */
    class InvalidBluetoothState(
        val stateLabel: String,
        override val availabilityNotice: BluetoothAvailabilityNotice? = null
    ) : BluetoothFileServiceException(message = "Bluetooth state is $stateLabel") {
        // Suppression follows the notice: it is true exactly when a notice was passed, and false
        // for the default null.
        override val shouldSuppressUserFacingError: Boolean
            get() = availabilityNotice != null
    }

    /**
     * The notice cannot be null here, and the message has no default, so callers must supply both.
     */
    class BluetoothUnavailable(
        override val availabilityNotice: BluetoothAvailabilityNotice,
        message: String
    ) : BluetoothFileServiceException(message) {
        override val shouldSuppressUserFacingError: Boolean = true
    }

    class V2NotSupported(
        message: String = "Bluetooth V2 download is not supported"
    ) : BluetoothFileServiceException(message)

    /**
     * Only code is kept as a property. A blank detail is shown as "unknown", so code 3 with detail
     * "" gives "Bluetooth V2 protocol error code=3 detail=unknown".
     */
    class V2ProtocolError(
        val code: Int,
        detail: String
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 protocol error code=$code detail=${detail.ifBlank { "unknown" }}"
    )

    class V2CapabilityTimeout(
        message: String = "Bluetooth V2 capability query timed out"
    ) : BluetoothFileServiceException(message)

    class V2MetaTimeout(
        message: String = "Bluetooth V2 meta timed out"
    ) : BluetoothFileServiceException(message)

    class V2EndNotReceived(
        message: String = "Bluetooth V2 end not received"
    ) : BluetoothFileServiceException(message)

    /**
     * Expected and actual are plain parameters, not properties, so they survive only as text in
     * the message.
     */
    class V2SessionMismatch(
        expected: Int,
        actual: Int
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 session mismatch expected=$expected actual=$actual"
    )

    class V2SequenceMismatch(
        expected: Long,
        actual: Long
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 sequence mismatch expected=$expected actual=$actual"
    )

    class V2OffsetMismatch(
        expected: Long,
        actual: Long
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 offset mismatch expected=$expected actual=$actual"
    )

    /**
     * The CRC values are printed as lowercase hex without padding, so 4660 becomes 0x1234 and 10
     * becomes 0xa.
     */
    class V2ChunkCrcMismatch(
        expected: Int,
        actual: Int,
        sequence: Long,
        offset: Long
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 chunk CRC16 mismatch seq=$sequence offset=$offset expected=0x${expected.toString(16)} actual=0x${actual.toString(16)}"
    )

    class V2InvalidChunkLength(
        expected: Int,
        actual: Int
    ) : BluetoothFileServiceException(
        message = "Bluetooth V2 invalid chunk length expected=$expected actual=$actual"
    )

    class RemoteFileNotFound(
        message: String = "Bluetooth remote file not found"
    ) : BluetoothFileServiceException(message)

    class RemoteFileLocked(
        message: String = "Bluetooth remote file is being written"
    ) : BluetoothFileServiceException(message)

    class RemoteFileChangedDuringSend(
        message: String = "Bluetooth remote file changed during send"
    ) : BluetoothFileServiceException(message)
}
