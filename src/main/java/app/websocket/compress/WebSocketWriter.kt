/*
 * Encodes WebSocket frames onto a BufferedSink, writing each data message as one final frame.
 * Ping, pong and close payloads go through writeControlFrame, which flushes at once. Messages are
 * staged in messageBuffer, optionally compressed by a lazily created MessageDeflater, and then
 * copied to the sink. When acting as a client, every frame is masked with a fresh random 4-byte
 * key using a reusable unsafe cursor. writeClose sets closed, so any later frame write throws,
 * while close() only releases the deflater.
 */
package app.websocket.compress

import java.io.Closeable
import java.io.IOException
import java.util.Random
import okhttp3.internal.ws.WebSocketProtocol
import okio.Buffer
import okio.BufferedSink
import okio.ByteString

/**
 * Writes binary or text data to a web socket.
 * <p>
 * Each message is written as a single final frame, optionally deflated and masked.
 */
class WebSocketWriter(
    private val isClient: Boolean,
    private val sink: BufferedSink, private val random: Random, private val perMessageDeflate: Boolean,
    private val noContextTakeover: Boolean, private val minimumDeflateSize: Long
) : Closeable {
    /**
     * Set by writeClose even when writing the close frame fails.
     */
    private var closed: Boolean = false

    /** The [sink] buffer.  */
    private val sinkBuffer: Buffer = sink.buffer
    /**
     * Holds one message payload while it is compressed and masked. It is fully drained into the
     * sink on each write, so it starts empty for the next message.
     */
    private val messageBuffer: Buffer = Buffer()
    private var deflater: MessageDeflater? = null

    /** Random bytes used to mask frames from the client.  */
    private val maskKey: ByteArray?
    private val maskCursor: Buffer.UnsafeCursor?

    init {
        closed = false
        // Only clients mask frames, so the later non-null assertions depend on isClient.
        maskKey = if (isClient) ByteArray(4) else null
        maskCursor = if (isClient) Buffer.UnsafeCursor() else null
    }

    /**
     * Write a ping with the supplied payload.
     */
    @Throws(IOException::class)
    fun writePing(payload: ByteString) {
        writeControlFrame(OPCODE_PING, payload)
    }

    /**
     * Write a pong with the supplied payload.
     */
    @Throws(IOException::class)
    fun writePong(payload: ByteString) {
        writeControlFrame(OPCODE_PONG, payload)
    }

    /** Send a close frame with optional code and reason.  */
    @Throws(IOException::class)
    fun writeClose(code: Int, reason: ByteString?) {
        // With code 0 and no reason, the payload is empty. Code 1000 with reason "bye" gives a
        // 2-byte big-endian code followed by 3 reason bytes, 5 bytes in all.
        var payload: ByteString = ByteString.EMPTY
        if (code != 0 || reason != null) {
            if (code != 0) {
                WebSocketProtocol.validateCloseCode(code)
            }
            val buffer: Buffer = Buffer()
            buffer.writeShort(code)
            if (reason != null) {
                buffer.write(reason)
            }
            payload = buffer.readByteString()
        }

        // The finally block marks the writer closed whether or not the frame was written.
        try {
            writeControlFrame(OPCODE_CONTROL_CLOSE, payload)
        } finally {
            closed = true
        }
    }

    @Throws(IOException::class)
    private fun writeControlFrame(opcode: Int, payload: ByteString) {
        if (closed) throw IOException("closed")

        val length = payload.size.toLong()
        // Control payloads must fit the 7-bit length field, so at most 125 bytes and never an
        // extended length.
        require(length <= PAYLOAD_BYTE_MAX) { "Payload size must be less than or equal to 125" }

        var b0 = opcode or OPCODE_FLAG_FIN
        sinkBuffer.writeByte(b0)

        // 128 is the mask bit of the second header byte; servers leave it clear.
        var b1 = (if (isClient) 128 else 0) /* MASK */
        b1 = b1 or length.toInt()
        sinkBuffer.writeByte(b1)

        if (isClient) {
            random.nextBytes(maskKey!!)
            sinkBuffer.write(maskKey)

            if (length > 0L) {
                // Records where the payload begins, so only payload bytes are XORed, not the
                // header or key already in the buffer.
                val payloadStart: Long = sinkBuffer.size
                sinkBuffer.write(payload)

                sinkBuffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(payloadStart)
                WebSocketProtocol.toggleMask(maskCursor, maskKey)
                maskCursor.close()
            }
        } else {
            sinkBuffer.write(payload)
        }

        sink.flush()
    }

    @Throws(IOException::class)
    fun writeMessageFrame(formatOpcode: Int, data: ByteString) {
        if (closed) throw IOException("closed")

        messageBuffer.write(data)

        var b = formatOpcode or OPCODE_FLAG_FIN

        // Compresses only when deflate is enabled and the uncompressed size reaches
        // minimumDeflateSize. One deflater is created on first use and reused afterwards.
        if (perMessageDeflate && data.size >= minimumDeflateSize) {
            var currentDeflater: MessageDeflater? = this.deflater
            if (currentDeflater == null) {
                currentDeflater = MessageDeflater(noContextTakeover)
                this.deflater = currentDeflater
            }

            // Compress the bytes in messageBuffer.
            currentDeflater.compress(messageBuffer)
            // Sets the RSV1 bit that marks a per-message-deflate compressed frame.
            b = b or OPCODE_FLAG_COMPRESSED

        }

        // Read after compression, so the length field describes the bytes actually sent.
        val dataSize = messageBuffer.size

        sinkBuffer.writeByte(b)
        var payloadLength: Int
        payloadLength = if (isClient) 128 else 0 /* MASK */
        // Lengths up to 125 fit in the second byte. Up to 65535, 126 is followed by a 2-byte
        // length, so 300 bytes encode as 126 and then 0x012C. Larger sizes use 127 and an 8-byte
        // length.
        if (dataSize <= PAYLOAD_BYTE_MAX) {
            payloadLength = payloadLength or dataSize.toInt()
            sinkBuffer.writeByte(payloadLength)
        } else if (dataSize <= PAYLOAD_SHORT_MAX) {
            payloadLength = payloadLength or PAYLOAD_SHORT
            sinkBuffer.writeByte(payloadLength)
            sinkBuffer.writeShort(dataSize.toInt())
        } else {
            payloadLength = payloadLength or PAYLOAD_LONG
            sinkBuffer.writeByte(payloadLength)
            sinkBuffer.writeLong(dataSize)
        }

        if (isClient) {
            random.nextBytes(maskKey!!)

            sinkBuffer.write(maskKey)

            // messageBuffer holds only the payload, so masking starts at offset 0.
            if (dataSize > 0L) {
                messageBuffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(0)
                WebSocketProtocol.toggleMask(maskCursor, maskKey)
                maskCursor.close()
            }
        }

        // Moves the whole payload after the header and key and leaves messageBuffer empty.
        sinkBuffer.write(messageBuffer, dataSize)

        // Data frames are emitted in full, including any partial segment, while control frames are
        // flushed at once.
        sink.emit()
    }

    @Throws(IOException::class)
    override fun close() {
        deflater?.close()
    }

    companion object {
        private val OPCODE_FLAG_COMPRESSED: Int = 0x40

        private val PAYLOAD_SHORT: Int = 126

        private val PAYLOAD_LONG: Int = 127

        /** Flag marking the final frame of a message.  */
        private val OPCODE_FLAG_FIN: Int = 0x80

        private val PAYLOAD_BYTE_MAX: Int = 125

        val PAYLOAD_SHORT_MAX: Int = 0xffff

        private val OPCODE_CONTROL_CLOSE: Int = 0x8

        private val OPCODE_PING: Int = 0x9

        private val OPCODE_PONG: Int = 0xa
    }
}
