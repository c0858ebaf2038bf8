/*
 * Range-decodes bits from a byte stream and keeps a 32-bit range and code as unsigned values in
 * ints. decodeBit splits the range by an adaptive 11-bit probability, and decodeDirectBits halves
 * it for bits with even odds. Both first shift in one byte whenever the range's top byte is zero.
 * Bytes come through a 4096-byte buffer refilled from the stream.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class   RangeDecoder  	implements RangeCoding {
   public   RangeDecoder (InputStream input) throws IOException {
      stream = input;
      buffer = new byte [4096];
      next = 0;
      size = 0;
      
      // Range starts as all ones. Five bytes are shifted into code, so the first one falls off the
      // top of the int.
      code = 0; range = -1;
      for (int i = 0; i < 5; i++) {
         code = (code << 8) | read ();
      }
   }

   public int   decodeDirectBits (int numTotalBits) throws IOException {
      int result = 0;
      for (int i = numTotalBits; i != 0; i--) {
         ensureRange (); 
         range >>>= 1;
         // t is 1 when code is below the halved range, giving bit 0. Otherwise range is subtracted
         // from code and bit 1 is produced.
         int t = (code - range) >>> 31;
         code -= range & (t - 1);
         result = (result << 1) | (1 - t);
      }
      return result;
   }

   public int   decodeBit (short [] probs, int index) throws IOException {
      ensureRange ();
      int prob = probs   [index];
      int newBound = ((range >>> 11)) * prob;
      // unsigned comparison of code against newBound
      if ( ((code ^ 0x80000000) < (newBound ^ 0x80000000))
         ) {
         range = newBound;
         // After a 0 the probability moves 1/32 of its distance toward 2048, and after a 1 it
         // moves 1/32 toward 0.
         probs [index] = (short)(prob + ((((1 << 11) - prob)) >>> 5));
         return 0;
      } else {
         range -= newBound;
         code -= newBound;
         probs [index] = (short)(prob - ((prob) >>> 5));
         return 1;
      }
   }

   protected void   ensureRange () throws IOException {
      if ((range & 0xFF000000) == 0) {
         code = ((code << 8) | read ());
         range <<= 8;
      }
   }

   protected int    read () throws IOException {
      if (next >= size) load ();
      return buffer [next++] & 0xff;
   }

   protected void   load () throws IOException  {
      int r = stream.   read (buffer);
      // Running out of input mid-decode raises EOFException.
      if (r < 0) throw new EOFException ();
      size = r;
      next = 0;
   }

   protected int    range;
   protected int    code;
   protected final InputStream stream;

   protected final byte  []   buffer;
   protected int    size;
   protected int    next;
}
