/*
 * Unrolled 6-bit form of a tree decode: six bits, most significant first, walk a 64-entry tree of
 * adaptive bit models from node 1.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.IOException;

public class   BitTreeDecoder6 {
   public   BitTreeDecoder6 () {
      models = new short [64];
      RangeCoding.Do. initBitModels(models);
   }

   public int   decode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      // m holds a leading 1 above the six bits, at most 127, so subtracting 64 leaves 0 to 63.
      return m - 64;
   }

   protected final int numBitLevels = 6;
   protected final int size = 64;
   protected short [] models;
}
