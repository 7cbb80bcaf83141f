package aztec;

import com.google.zxing.common.BitArray;

/**
 * byteCount bytes of the text, from start on, sent as raw 8-bit bytes after a binary shift
 * (B/S, code 31 in 5 bits) and its length: 5 bits for up to 31 bytes; for 32 to 62 bytes, 31 first
 * and a second B/S before byte 31 with the rest; beyond 62, the length less 31 in 16 bits.
 */
final class BinaryShiftToken extends Token {
   private final int binaryShiftStart;
   private final int binaryShiftByteCount;

   BinaryShiftToken(Token previous, int binaryShiftStart, int binaryShiftByteCount) {
      super(previous);
      this.binaryShiftStart = binaryShiftStart;
      this.binaryShiftByteCount = binaryShiftByteCount;
   }

   @Override
   void appendTo(BitArray bitArray, byte[] text) {
      int count = this.binaryShiftByteCount;
      for (int i = 0; i < count; i++) {
         if (i == 0 || (i == 31 && count <= 62)) {
            bitArray.appendBits(31, 5);
            if (count > 62) {
               bitArray.appendBits(count - 31, 16);
            } else if (i == 0) {
               bitArray.appendBits(Math.min(count, 31), 5);
            } else {
               bitArray.appendBits(count - 31, 5);
            }
         }
         bitArray.appendBits(text[this.binaryShiftStart + i], 8);
      }
   }

   @Override
   public String toString() {
      return "<" + this.binaryShiftStart + "::" + (this.binaryShiftStart + this.binaryShiftByteCount - 1) + '>';
   }
}
