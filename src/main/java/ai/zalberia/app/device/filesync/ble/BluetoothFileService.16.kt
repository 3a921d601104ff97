/*
 * Decodes the byte packets of a Bluetooth file-transfer protocol: chunk frames that carry file
 * data, and status packets (meta, end, done, error, capabilities) chosen by their first opcode
 * byte. Each parser checks lengths before reading any field and returns null for short, mismatched
 * or unknown input instead of throwing. Multi-byte fields are little-endian unsigned and are read
 * by private helpers, which each companion repeats. The 32-bit fields widen to Long, so values of
 * 2^31 and above stay positive. Status packets keep their raw bytes beside the decoded fields.
 */
package ai.zalberia.app.device.filesync.ble

import java.nio.charset.StandardCharsets

// File-transfer v2 frame, end, error, meta and status-packet types and their byte parsers.
class BluetoothFileService {

    /**
     * A chunk frame has a 16-byte header followed by the payload. The opcode is at 0, flags at 1,
     * session at 2–3, sequence at 4–7, offset at 8–11, data length at 12–13 and payload CRC16 at
     * 14–15.
     */
    private data class BluetoothFileV2ChunkFrame(
        val flags: Int,
        val sessionId: Int,
        val sequence: Long,
        val offset: Long,
        val dataLength: Int,
        val payloadCrc16: Int,
        val payload: ByteArray
    ) {
        companion object {
            fun parse(value: ByteArray, expectedOp: Int): BluetoothFileV2ChunkFrame? {
                // The caller passes the opcode it expects, so a frame with the right layout but a
                // different opcode is still rejected.
                if (value.size < 16 || (value[0].toInt() and 0xff) != expectedOp) return null
                val dataLength = value.readLeUInt16(12)
                // The size must match exactly, not just reach a minimum. With dataLength 240, only
                // a 256-byte array parses, and both truncated and padded frames return null.
                if (value.size != 16 + dataLength) return null
                // The payload is copied out of the input, so later changes to the input array do
                // not reach the frame.
                return BluetoothFileV2ChunkFrame(
                    flags = value[1].toInt() and 0xff,
                    sessionId = value.readLeUInt16(2),
                    sequence = value.readLeUInt32(4),
                    offset = value.readLeUInt32(8),
                    dataLength = dataLength,
                    payloadCrc16 = value.readLeUInt16(14),
                    payload = value.copyOfRange(16, value.size)
                )
            }

            // Little-endian unsigned 16-bit value at the given offset.
            private fun ByteArray.readLeUInt16(offset: Int): Int {
                val low = this[offset].toInt() and 0xff
                // Byte offset holds the low half. For example, bytes 0x34, 0x12 give 0x1234 =
                // 4660.
                return ((this[offset + 1].toInt() and 0xff) shl 8) or low
            }

            // Little-endian unsigned 32-bit value at the given offset.
            private fun ByteArray.readLeUInt32(offset: Int): Long {
                // Each byte is masked with 0xffL before shifting so that sign extension cannot set
                // high bits. For example, four 0xFF bytes give 4294967295, not -1.
                val low = (this[offset].toLong() and 0xffL) or
                    ((this[offset + 1].toLong() and 0xffL) shl 8) or
                    ((this[offset + 2].toLong() and 0xffL) shl 16)
                return ((this[offset + 3].toLong() and 0xffL) shl 24) or low
            }
        }
    }

    private data class BluetoothFileV2End(
        val sessionId: Int,
        val totalChunks: Long,
        val fileSize: Long,
        val fileCrc32: Long
    )

    private data class BluetoothFileV2ErrorPacket(
        val sessionId: Int,
        val errorCode: Int,
        val detail: String
    )

    private data class BluetoothFileV2Meta(
        val flags: Int,
        val sessionId: Int,
        val chunkSize: Int,
        val windowSize: Int,
        val fileSize: Long,
        val fileCrc32: Long,
        val acceptedOffset: Long,
        val acceptedPrefixCrc32: Long,
        val hasAcceptedPrefixCrc32: Boolean
    ) {
        /**
         * Only bit 1 (value 2) of flags is tested, so flags 3 or 2 give true and flags 1 gives
         * false.
         */
        val restartRequired: Boolean
            get() = (flags and 2) != 0
    }

    /**
     * The op field holds the fixed opcode that each subclass passes up, and raw holds the
     * undecoded packet it came from.
     */
    private sealed class BluetoothFileV2StatusPacket(
        val op: Int,
        val raw: ByteArray
    ) {

        class Caps(
            val capabilities: BluetoothFileV2Capabilities,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(133, raw)

        class Done(
            val sessionId: Int,
            val result: Int,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(131, raw)

        class End(
            val end: BluetoothFileV2End,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(130, raw)

        class Error(
            val error: BluetoothFileV2ErrorPacket,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(132, raw)

        class Meta(
            val meta: BluetoothFileV2Meta,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(129, raw)

        companion object {
            fun parse(value: ByteArray): BluetoothFileV2StatusPacket? {
                if (value.isEmpty()) return null
                // The opcode is read unsigned, so a first byte of 0x81 matches 129 rather than
                // -127.
                return when (value[0].toInt() and 0xff) {
                    129 -> {
                        // Meta needs 20 bytes. If 24 or more are present, the accepted prefix CRC
                        // is read from 20. Otherwise it is 0L and the has-flag is false, so
                        // callers must check the flag rather than treat 0 as a real CRC.
                        if (value.size < 20) return null
                        val hasCrc = value.size >= 24
                        Meta(
                            meta = BluetoothFileV2Meta(
                                flags = value[1].toInt() and 0xff,
                                sessionId = value.readLeUInt16(2),
                                chunkSize = value.readLeUInt16(4),
                                windowSize = value.readLeUInt16(6),
                                fileSize = value.readLeUInt32(8),
                                fileCrc32 = value.readLeUInt32(12),
                                acceptedOffset = value.readLeUInt32(16),
                                acceptedPrefixCrc32 = if (hasCrc) value.readLeUInt32(20) else 0L,
                                hasAcceptedPrefixCrc32 = hasCrc
                            ),
                            raw = value
                        )
                    }
                    130 -> {
                        // End has no flags byte, so its session starts at 1. Its fields sit at 1,
                        // 3, 7 and 11, and the last one ends at byte 15.
                        if (value.size < 15) return null
                        End(
                            end = BluetoothFileV2End(
                                sessionId = value.readLeUInt16(1),
                                totalChunks = value.readLeUInt32(3),
                                fileSize = value.readLeUInt32(7),
                                fileCrc32 = value.readLeUInt32(11)
                            ),
                            raw = value
                        )
                    }
                    131 -> {
                        // Done is four bytes: the opcode, a two-byte session and a one-byte
                        // unsigned result.
                        if (value.size < 4) return null
                        Done(
                            sessionId = value.readLeUInt16(1),
                            result = value[3].toInt() and 0xff,
                            raw = value
                        )
                    }
                    132 -> {
                        if (value.size < 7) return null
                        // The declared detail length is read from 5–6, and the check below makes
                        // sure that many bytes follow offset 7. For example, a length of 5 needs
                        // at least 12 bytes. Any extra trailing bytes are ignored, and a length of
                        // 0 gives an empty detail.
                        val detailLength = value.readLeUInt16(5)
                        if (value.size < 7 + detailLength) return null
                        Error(
                            error = BluetoothFileV2ErrorPacket(
                                sessionId = value.readLeUInt16(1),
                                errorCode = value.readLeUInt16(3),
                                detail = value.copyOfRange(7, 7 + detailLength).toString(StandardCharsets.UTF_8)
                            ),
                            raw = value
                        )
                    }
                    133 -> {
                        // Caps holds one byte each for major version, minor version and feature
                        // flags, then two-byte maximum chunk and window sizes, for 8 bytes in all.
                        if (value.size < 8) return null
                        Caps(
                            capabilities = BluetoothFileV2Capabilities(
                                versionMajor = value[1].toInt() and 0xff,
                                versionMinor = value[2].toInt() and 0xff,
                                featureFlags = value[3].toInt() and 0xff,
                                maxChunkSize = value.readLeUInt16(4),
                                maxWindowSize = value.readLeUInt16(6)
                            ),
                            raw = value
                        )
                    }
                    else -> null
                }
            }

            // Little-endian unsigned 16-bit value at the given offset.
            private fun ByteArray.readLeUInt16(offset: Int): Int {
                // This helper works the same way as the chunk frame's; each companion keeps its
                // own private copy.
                val low = this[offset].toInt() and 0xff
                return ((this[offset + 1].toInt() and 0xff) shl 8) or low
            }

            // Little-endian unsigned 32-bit value at the given offset.
            private fun ByteArray.readLeUInt32(offset: Int): Long {
                // The 32-bit fields of Meta and End all go through this helper, so each comes back
                // as a non-negative Long no greater than 4294967295.
                val low = (this[offset].toLong() and 0xffL) or
                    ((this[offset + 1].toLong() and 0xffL) shl 8) or
                    ((this[offset + 2].toLong() and 0xffL) shl 16)
                return ((this[offset + 3].toLong() and 0xffL) shl 24) or low
            }
        }
    }

}
