/*
 * Chooses the shortest Aztec bit encoding for a byte string by carrying a set of candidate States
 * forward one input position at a time. Each step expands every state with each way to encode the
 * next byte (latch, shift or binary shift) or a two-byte punctuation pair, then drops any
 * candidate that another one beats. States are immutable and share their token chains, so
 * branching is cheap. After the last byte, the state with the fewest bits writes its tokens into a
 * BitArray. The static tables map each byte to its code in each mode and hold the codes for
 * changing modes.
 */
package aztec;

import com.google.zxing.common.BitArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class HighLevelEncoder {
   /**
    * Mode numbers across the package index this array: 0 UPPER, 1 LOWER, 2 DIGIT, 3 MIXED, 4
    * PUNCT.
    */
   static final String[] modeNames = new String[]{"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};
   // Each entry holds the bit count in the upper 16 bits and the code in the lower 16 bits.
   static final int[][] latchTable = new int[][]{{0, 327708, 327710, 327709, 656318}, {590318, 0, 327710, 327709, 656318}, {262158, 590300, 0, 590301, 932798}, {327709, 327708, 656318, 0, 327710}, {327711, 656380, 656382, 656381, 0}};
   /**
    * charMap[mode][byte] is the byte's code in that mode, or 0 when the mode cannot encode it; the
    * static block below fills it.
    */
   private static final int[][] charMap = new int[5][256];
   /**
    * shiftTable[from][to] is the shift code written in the from-mode's width, or -1 when there is
    * no such shift.
    */
   static final int[][] shiftTable = new int[6][6];
   private final byte[] text;

   public HighLevelEncoder(byte[] text) {
      this.text = text;
   }

   /**
    * A new state is dropped if any kept state is better than it, and kept states that the new one
    * beats are removed, so no state in the result is beaten by another.
    */
   private static Collection<State> simplifyStates(Iterable<State> states) {
      List<State> result = new LinkedList();
      Iterator stateIterator = states.iterator();

      while(stateIterator.hasNext()) {
         State newState = (State)stateIterator.next();
         boolean add = true;
         Iterator iterator = result.iterator();

         while(iterator.hasNext()) {
            State oldState = (State)iterator.next();
            if(oldState.isBetterThan(newState)) {
               add = false;
               break;
            }

            if(newState.isBetterThan(oldState)) {
               iterator.remove();
            }
         }

         if(add) {
            result.add(newState);
         }
      }

      return result;
   }

   private void addCharTransitions(State state, int index, Collection<State> result) {
      char ch = (char)(this.text[index] & 255);
      boolean charInCurrentTable = charMap[state.getMode()][ch] > 0;
      State backShiftResult = null;

      State shiftResult;
      for(int mode = 0; mode <= 4; ++mode) {
         int charInMode = charMap[mode][ch];
         if(charInMode > 0) {
            // A pending binary shift is closed once, on first need, and reused for every mode that
            // can take the character.
            if(backShiftResult == null) {
               backShiftResult = state.endBinaryShift(index);
            }

            // A latch is tried when the current mode lacks the character, when the target is the
            // current mode (which adds only the code), and always for DIGIT.
            if(!charInCurrentTable || mode == state.getMode() || mode == 2) {
               shiftResult = backShiftResult.latchTo(mode, charInMode);
               result.add(shiftResult);
            }

            if(!charInCurrentTable && shiftTable[state.getMode()][mode] >= 0) {
               shiftResult = backShiftResult.shiftTo(mode, charInMode);
               result.add(shiftResult);
            }
         }
      }

      // Binary shift continues, or starts, when one is already open or when the current mode lacks
      // the character; for byte 97 in UPPER, charMap[0][97] is 0, so a binary-shift byte is one
      // candidate beside latching to LOWER.
      if(state.getBytes() > 0 || charMap[state.getMode()][ch] == 0) {
         result.add(state.addBinaryShiftByte(index));
      }

   }

   private static void addBinaryShiftTransitions(State state, int index, int length, Collection<State> result) {
      State bsState = state.endBinaryShift(index);
      // length is the pair's PUNCT code, 2 to 5, written by latching or shifting into PUNCT.
      result.add(bsState.latchTo(4, length));
      if(state.getMode() != 4) {
         result.add(bsState.shiftTo(4, length));
      }

      if(length == 3 || length == 4) {
         // The pairs with codes 3 and 4 can also go through DIGIT: 16 - 3 gives 13, the DIGIT code
         // of byte 46, and 16 - 4 gives 12 for byte 44; the second latchTo(2, 1) adds the space,
         // which is code 1 in DIGIT.
         result.add(bsState.latchTo(2, 16 - length).latchTo(2, 1));
      }

      // Inside an open binary shift, the pair can also stay as two raw bytes.
      if(state.getBytes() > 0) {
         State nextState = state.addBinaryShiftByte(index);
         nextState = nextState.addBinaryShiftByte(index + 1);
         result.add(nextState);
      }

   }

   private Collection<State> updateStates(Iterable<State> states, int index) {
      List<State> result = new LinkedList();
      Iterator stateIterator = states.iterator();

      while(stateIterator.hasNext()) {
         State state = (State)stateIterator.next();
         this.addCharTransitions(state, index, result);
      }

      return simplifyStates(result);
   }

   private static Collection<State> updateStatesForShift(Iterable<State> states, int index, int charCount) {
      List<State> result = new LinkedList();
      Iterator stateIterator = states.iterator();

      while(stateIterator.hasNext()) {
         State state = (State)stateIterator.next();
         addBinaryShiftTransitions(state, index, charCount, result);
      }

      return simplifyStates(result);
   }

   public BitArray encode() {
      Collection states = Collections.singletonList(State.INITIAL);

      int index = 0;
      byte next;
      int cnt_shift_byte;
      while(index < this.text.length) {
         next = 0;
         // next stays 0 at the last byte, so no pair can start there.
         if(index + 1 < this.text.length) {
            next = this.text[index + 1];
         }

         // Two-character sequences that have a single code in punctuation mode
         cnt_shift_byte = 0;
         switch(this.text[index]) {
         case 13:
            if(next == 10) {
               cnt_shift_byte = 2;
            }
            break;
         case 44:
            if(next == 32) {
               cnt_shift_byte = 4;
            }
            break;
         case 46:
            if(next == 32) {
               cnt_shift_byte = 3;
            }
            break;
         case 58:
            if(next == 32) {
               cnt_shift_byte = 5;
            }
         }

         if(cnt_shift_byte > 0) {
            states = updateStatesForShift((Iterable)states, index, cnt_shift_byte);
            // The extra increment skips the pair's second byte, which the pair code already
            // covers.
            ++index;
         } else {
            states = this.updateStates((Iterable)states, index);
         }

         ++index;
      }

      return ((State)Collections.min((Collection)states, new Comparator<State>() {
         @Override
         public int compare(State a, State b) {
            return a.getBits() - b.getBits();
         }
      })).toBitArray(this.text);
   }

   static {
      charMap[0][32] = 1;

      int i;
      for(i = 65; i <= 90; ++i) {
         // Byte 65 gets code 2 and byte 90 code 27; the space is code 1 in this mode.
         charMap[0][i] = i - 65 + 2;
      }

      charMap[1][32] = 1;

      for(i = 97; i <= 122; ++i) {
         charMap[1][i] = i - 97 + 2;
      }

      charMap[2][32] = 1;

      for(i = 48; i <= 57; ++i) {
         charMap[2][i] = i - 48 + 2;
      }

      charMap[2][44] = 12;
      charMap[2][46] = 13;
      // The index in this table is the MIXED code: byte 64 sits at index 20, so charMap[3][64] is
      // 20.
      int[] mixedTable = new int[]{0, 32, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 27, 28, 29, 30, 31, 64, 92, 94, 95, 96, 124, 126, 127};

      for(i = 0; i < mixedTable.length; ++i) {
         charMap[3][mixedTable[i]] = i;
      }

      // Zero entries are skipped; indices 2 to 5 are the codes encode() passes for the two-byte
      // pairs.
      int[] punctTable = new int[]{0, 13, 0, 0, 0, 0, 33, 39, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 91, 93, 123, 125};

      for(i = 0; i < punctTable.length; ++i) {
         if(punctTable[i] > 0) {
            charMap[4][punctTable[i]] = i;
         }
      }

      int[][] tables = shiftTable;
      int tableCount = tables.length;

      for(int tableIndex = 0; tableIndex < tableCount; ++tableIndex) {
         int[] table = tables[tableIndex];
         Arrays.fill(table, -1);
      }

      // Shifts exist only into PUNCT from UPPER, LOWER, DIGIT and MIXED, and into UPPER from LOWER
      // (code 28) and from DIGIT (code 15).
      shiftTable[0][4] = 0;
      shiftTable[1][4] = 0;
      shiftTable[1][0] = 28;
      shiftTable[3][4] = 0;
      shiftTable[2][4] = 0;
      shiftTable[2][0] = 15;
   }
}
