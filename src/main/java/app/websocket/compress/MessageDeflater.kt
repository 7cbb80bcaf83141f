package app.websocket.compress

import okio.Buffer
import okio.ByteString
import okio.DeflaterSink
import java.io.Closeable
import java.util.zip.Deflater

internal class MessageDeflater(
  private val noContextTakeover: Boolean
) : Closeable {
  private val buffer = Buffer()
  private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
  private val deflaterSink = DeflaterSink(buffer, deflater)

  private fun Buffer.endsWithTail(tail: ByteString): Boolean {
    return rangeEquals(size - tail.size, tail)
  }

  fun compress(message: Buffer) {
    // The shared buffer must be empty on entry, because each call drains it fully into message.
    require(buffer.size == 0L)

    // Without context takeover, each message is compressed independently of earlier ones.
    if (noContextTakeover) deflater.reset()

    // Write the message into the deflater. It'll be written into buffer.
    deflaterSink.write(message, message.size)
    deflaterSink.flush()

    // When the output ends with the five-byte tail, four bytes are trimmed, leaving one trailing
    // zero byte either way.
    if (buffer.endsWithTail(DeflateTrailer.TAIL)) {
      // Drop the last four bytes of the trailer (0x00 0x00 0xff 0xff), keeping its leading 0x00.
      buffer.readAndWriteUnsafe().use {
        it.resizeBuffer(buffer.size - 4)
      }
    } else {
      // No trailer: append a single 0x00 byte.
      buffer.writeByte(0)
    }

    message.write(buffer, buffer.size)
  }

  override fun close() {
    deflaterSink.close()
  }

}
