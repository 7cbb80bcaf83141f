/*
 * Immutable search node for the encoder: the token chain so far, the current mode, the count of
 * bytes pending in an open binary shift (0 when none) and the running bit total. Each transition
 * returns a new State that extends the shared chain, and isBetterThan lets the encoder prune
 * candidates. toBitArray closes any open binary shift and writes the chain in order.
 */
package aztec;

import com.google.zxing.common.BitArray;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

final class State {
   static final State INITIAL;
   private final Token token;
   private final int mode;
   private final int bytes;
   private final int bits;

   private State(Token token, int mode, int bytes, int bits) {
      this.token = token;
      this.mode = mode;
      this.bytes = bytes;
      this.bits = bits;
   }

   /**
    * Adds the latch code only when the mode changes, then the value in 4 bits for DIGIT or 5 bits
    * otherwise; the result never has a binary shift open.
    */
   State latchTo(int mode, int value) {
      Token token = this.token;
      int bits = this.bits;
      if(mode != this.mode) {
         int[] table = HighLevelEncoder.latchTable[this.mode];
         int latch = table[mode];
         token = token.addSimpleToken(latch & '\uffff', latch >> 16);
         bits += latch >> 16;
      }

      int latchModeBitCount = mode == 2?4:5;
      Token newToken = token.addSimpleToken(value, latchModeBitCount);
      return new State(newToken, mode, 0, bits + latchModeBitCount);
   }

   /**
    * The shift code takes the current mode's width and the value takes 5 bits, and the mode stays
    * the same.
    */
   State shiftTo(int mode, int value) {
      Token token = this.token;
      int thisModeBitCount = this.mode == 2?4:5;
      int bits = this.bits;
      Token newToken = token.addSimpleToken(HighLevelEncoder.shiftTable[this.mode][mode], thisModeBitCount);
      token = newToken.addSimpleToken(value, 5);
      bits += thisModeBitCount + 5;
      return new State(token, this.mode, 0, bits);
   }

   State addBinaryShiftByte(int index) {
      Token token = this.token;
      int mode = this.mode;
      int bits = this.bits;
      // A binary shift from PUNCT or DIGIT first latches to UPPER.
      if(mode == 4 || mode == 2) {
         int latch = HighLevelEncoder.latchTable[mode][0];
         int latchModeBitCount = latch >> 16;
         token = token.addSimpleToken(latch & '\uffff', latchModeBitCount);
         bits += latchModeBitCount;
         mode = 0;
      }

      // The first byte costs 18 bits, the 32nd (bytes 31) 18 again, the 63rd 9, and all others 8,
      // so 3 bytes cost 18 + 8 + 8 = 34.
      int deltaBitCount = this.bytes == 0 || this.bytes == 31 ? 18 : (this.bytes == 62 ? 9 : 8);
      State newState = new State(token, mode, this.bytes + 1, bits + deltaBitCount);
      // At 2078 pending bytes, the run is closed at the next index.
      return newState.bytes == 2078?newState.endBinaryShift(index + 1):newState;
   }

   State endBinaryShift(int i) {
      if(this.bytes == 0) {
         return this;
      } else {
         // The run covers the bytes positions just before i: 3 bytes ending at i = 10 start at 7.
         // Bits stay the same because each byte was counted when it was added.
         Token t = this.token.addBinaryShift(i - this.bytes, this.bytes);
         return new State(t, this.mode, 0, this.bits);
      }
   }

   int getBytes() {
      return this.bytes;
   }

   int getBits() {
      return this.bits;
   }

   int getMode() {
      return this.mode;
   }

   boolean isBetterThan(State that) {
      // Adds the bits needed to latch into that state's mode (0 on the table's diagonal), plus 10
      // when that state has pending bytes and this one has none or more; this state wins if the
      // total is not larger.
      int mySize = this.bits + (HighLevelEncoder.latchTable[this.mode][that.mode] >> 16);
      if(that.bytes > 0 && (this.bytes == 0 || this.bytes > that.bytes)) {
         mySize += 10;
      }

      return mySize <= that.bits;
   }

   BitArray toBitArray(byte[] text) {
      Deque symbols = new LinkedList();

      // Walks back from the last token to EMPTY, adding each one to the front so the chain replays
      // oldest first.
      for(Token endToken = this.endBinaryShift(text.length).token; endToken != null; endToken = endToken.getPrevious()) {
         symbols.addFirst(endToken);
      }

      BitArray bitArray = new BitArray();
      Iterator symbolIterator = symbols.iterator();

      while(symbolIterator.hasNext()) {
         Token symbol = (Token)symbolIterator.next();
         symbol.appendTo(bitArray, text);
      }

      return bitArray;
   }

   @Override
   public String toString() {
      return String.format("%s bits=%d bytes=%d", new Object[]{HighLevelEncoder.modeNames[this.mode], Integer.valueOf(this.bits), Integer.valueOf(this.bytes)});
   }

   static {
      INITIAL = new State(Token.EMPTY, 0, 0, 0);
   }
}
