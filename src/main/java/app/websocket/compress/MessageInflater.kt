package app.websocket.compress

import okio.Buffer
import okio.InflaterSource
import java.io.Closeable
import java.util.zip.Inflater

internal class MessageInflater(
  private val noContextTakeover: Boolean
) : Closeable {
  private val buffer = Buffer()
  private val inflater = Inflater(true)
  private val inflaterSource = InflaterSource(buffer, inflater)

  fun decompress(message: Buffer) {
    require(buffer.size == 0L)

    if (noContextTakeover) inflater.reset()

    // Write the message as well as the trailer (0x00 0x00 0xff 0xff) to the inflater and have the
    // inflater read from it.
    buffer.writeAll(message)
    // This restores the four trailer bytes that the deflater trims before the message is sent.
    buffer.writeInt(0x0000ffff)

    // Copy all bytes from the inflater to the message.
    val originalBytesRead = inflater.bytesRead + buffer.size
    // The loop runs until the inflater has consumed every byte queued above, including the
    // appended trailer.
    do {
      inflaterSource.readOrInflate(message, Long.MAX_VALUE)
    } while (inflater.bytesRead < originalBytesRead)
  }

  override fun close() {
    inflaterSource.close()
  }

}
