/*
 * Node in a backward-linked token list that states share as a common prefix; EMPTY, a zero-bit
 * SimpleToken with no predecessor, is the root of every chain. Each add method returns a new token
 * that points back at this one.
 */
package aztec;

import com.google.zxing.common.BitArray;

abstract class Token {
   static final Token EMPTY = new SimpleToken((Token)null, 0, 0);
   private final Token previous;

   Token(Token previous) {
      this.previous = previous;
   }

   final Token addSimpleToken(int value, int bitCount) {
      return new SimpleToken(this, value, bitCount);
   }

   final Token addBinaryShift(int start, int byteCount) {
      return new BinaryShiftToken(this, start, byteCount);
   }

   final Token getPrevious() {
      return this.previous;
   }

   abstract void appendTo(BitArray bitArray, byte[] text);
}
