/*
 * Token that writes a fixed value in a fixed number of bits; both are held as shorts.
 */
package aztec;

import com.google.zxing.common.BitArray;

final class SimpleToken extends Token {
   private final short value;
   private final short bitCount;

   SimpleToken(Token previous, int value, int bitCount) {
      super(previous);
      this.value = (short)value;
      this.bitCount = (short)bitCount;
   }

   @Override
   void appendTo(BitArray bitArray, byte[] text) {
      bitArray.appendBits(this.value, this.bitCount);
   }

   @Override
   public String toString() {
      int mask = (1 << this.bitCount) - 1;
      int maskedValue = this.value & mask;
      // Setting the bit above the value keeps leading zeros, and substring(1) then drops that
      // marker: value 5 with 5 bits gives 100101, shown as <00101>.
      String str = Integer.toBinaryString(maskedValue | 1 << this.bitCount | 1 << this.bitCount);
      return '<' + str.substring(1) + '>';
   }
}
