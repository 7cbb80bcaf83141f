package app.websocket.compress

import okio.ByteString.Companion.decodeHex

/**
 * Bytes that the deflater output is checked against at its end.
 */
internal object DeflateTrailer {
  /**
   * These five bytes are compared against the end of the deflater output.
   */
  val TAIL = "000000ffff".decodeHex()
}
