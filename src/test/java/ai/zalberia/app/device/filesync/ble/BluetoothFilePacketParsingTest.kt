/*
 * Checks the byte-level decoders for V2 status packets and chunk frames, and the service's parser
 * for text status lines. Each decoder is fed hand-built little-endian byte arrays. The tests
 * assert the decoded fields and show that short, overlong or unknown input yields null. The text
 * parser is an instance method, so one test builds a service to call it.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothFileV2ChunkFrame
import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothFileV2StatusPacket
import ai.zalberia.app.device.filesync.ble.BluetoothFileService.BluetoothStatusMessage
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context that the status-line test needs to build a
 * BluetoothFileService.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothFilePacketParsingTest {
    /**
     * Each Int is cut to its low byte, so values such as 200, 0xEF and 0xFF can be written as
     * unsigned numbers.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun v2StatusPacketsDecodeLittleEndianFieldsAndRejectShortInput() {
        // META without the accepted-prefix CRC: session 0x0102, chunk 200, window 1, size 0x80000001.
        val metaBytes = bytes(0x81, 0x02, 0x02, 0x01, 200, 0, 1, 0, 1, 0, 0, 0x80, 0xEF, 0xBE, 0xAD, 0xDE, 4, 0, 0, 0)
        // The cast fails the test if the 0x81 op byte decodes to any packet type other than Meta.
        val meta = (BluetoothFileV2StatusPacket.parse(metaBytes) as BluetoothFileV2StatusPacket.Meta).meta
        assertEquals(0x0102, meta.sessionId)
        assertEquals(200, meta.chunkSize)
        // Size bytes 01 00 00 80 have the top bit set but still decode to a positive Long, so the
        // 4-byte fields are read unsigned.
        assertEquals(0x80000001L, meta.fileSize)
        assertEquals(0xDEADBEEFL, meta.fileCrc32)
        assertEquals(4L, meta.acceptedOffset)
        assertTrue(meta.restartRequired)
        assertFalse(meta.hasAcceptedPrefixCrc32)
        val withPrefix = (BluetoothFileV2StatusPacket.parse(metaBytes + bytes(0x78, 0x56, 0x34, 0x12))
            as BluetoothFileV2StatusPacket.Meta).meta
        // The four extra bytes, read low byte first, are the optional accepted-prefix CRC.
        assertEquals(0x12345678L, withPrefix.acceptedPrefixCrc32)
        // One byte short of the 20-byte META gives null, not a partial packet.
        assertNull(BluetoothFileV2StatusPacket.parse(metaBytes.copyOf(19)))

        val end = (BluetoothFileV2StatusPacket.parse(bytes(0x82, 7, 0, 3, 0, 0, 0, 10, 0, 0, 0, 1, 2, 3, 4))
            as BluetoothFileV2StatusPacket.End).end
        // END is 15 bytes: session, chunk count, file size and CRC-32, each little-endian.
        assertEquals(listOf(7L, 3L, 10L, 0x04030201L), listOf(end.sessionId.toLong(), end.totalChunks, end.fileSize, end.fileCrc32))

        val done = BluetoothFileV2StatusPacket.parse(bytes(0x83, 7, 0, 1)) as BluetoothFileV2StatusPacket.Done
        assertEquals(7 to 1, done.sessionId to done.result)

        // The trailing 0xFF lies past the declared 2-byte detail, so it is ignored and the detail
        // reads "hi".
        val error = (BluetoothFileV2StatusPacket.parse(bytes(0x84, 7, 0, 15, 0, 2, 0, 'h'.code, 'i'.code, 0xFF))
            as BluetoothFileV2StatusPacket.Error).error
        assertEquals(15 to "hi", error.errorCode to error.detail)
        // The declared detail is longer than the bytes that follow.
        assertNull(BluetoothFileV2StatusPacket.parse(bytes(0x84, 7, 0, 15, 0, 5, 0, 'h'.code)))

        // Bytes 0x00, 0x02 at positions 4–5 give the maximum chunk of 512, and 0x04, 0x00 at
        // positions 6–7 give the window of 4.
        val caps = (BluetoothFileV2StatusPacket.parse(bytes(0x85, 1, 2, 5, 0, 2, 4, 0))
            as BluetoothFileV2StatusPacket.Caps).capabilities
        assertTrue(caps.supportsDownload && caps.supportsResumePrefixCrc32)
        assertEquals(512 to 4, caps.maxChunkSize to caps.maxWindowSize)
        // An unknown op byte yields null.
        assertNull(BluetoothFileV2StatusPacket.parse(bytes(0x86, 0, 0, 0)))
    }

    @Test
    fun chunkFrameNeedsItsOpAndExactlyItsDeclaredLength() {
        // 19 bytes: a 16-byte header followed by the 3-byte payload its length field declares.
        val frame = bytes(0x21, 0, 7, 0, 2, 0, 0, 0, 8, 0, 0, 0, 3, 0, 0x34, 0x12, 'a'.code, 'b'.code, 'c'.code)
        val parsed = BluetoothFileV2ChunkFrame.parse(frame, 0x21)!!
        assertEquals(listOf(7L, 2L, 8L, 3L, 0x1234L), listOf(parsed.sessionId.toLong(), parsed.sequence, parsed.offset, parsed.dataLength.toLong(), parsed.payloadCrc16.toLong()))
        assertArrayEquals("abc".toByteArray(), parsed.payload)
        // The expected op is passed in, and a frame whose first byte differs is rejected.
        assertNull(BluetoothFileV2ChunkFrame.parse(frame, 0x22))
        // Unlike ERROR, a frame must end exactly at its payload, so one extra byte is rejected.
        assertNull(BluetoothFileV2ChunkFrame.parse(frame + bytes(0), 0x21))
        assertNull(BluetoothFileV2ChunkFrame.parse(frame.copyOf(18), 0x21))
    }

    @Test
    fun statusMessagesParseMetaLinesAndFallBackToPlain() {
        val service = BluetoothFileService(ApplicationProvider.getApplicationContext())
        assertEquals(
            BluetoothStatusMessage.ListMeta(BluetoothFileListMeta(20, 5, 31, true)),
            service.parseStatusMessage(" LIST_META|20|5|31|2\n"),
        )
        // A non-numeric field, or too few fields, drops the line back to Plain instead of null.
        assertEquals(BluetoothStatusMessage.Plain("LIST_META|0|0|x|0"), service.parseStatusMessage("LIST_META|0|0|x|0"))
        assertEquals(BluetoothStatusMessage.Plain("LIST_META|0|0|0"), service.parseStatusMessage("LIST_META|0|0|0"))
        assertEquals(BluetoothStatusMessage.StateMeta(312), service.parseStatusMessage("STATE_META|312"))
        // An empty STATE_META value yields null, not Plain.
        assertNull(service.parseStatusMessage("STATE_META|"))
        // The checksum field is read as hex with a 0x prefix: 0x1a2b becomes 0x1A2B.
        assertEquals(BluetoothStatusMessage.Done(7, 0x1A2BL), service.parseStatusMessage("DONE|7|0x1a2b"))
        // RECV_DONE is read as a DONE, and without a checksum field that field becomes null.
        assertEquals(BluetoothStatusMessage.Done(7, null), service.parseStatusMessage("RECV_DONE|7"))
        assertEquals(BluetoothStatusMessage.Plain("DONE|x"), service.parseStatusMessage("DONE|x"))
        assertEquals(BluetoothStatusMessage.Plain("ok"), service.parseStatusMessage("ok"))
    }
}
