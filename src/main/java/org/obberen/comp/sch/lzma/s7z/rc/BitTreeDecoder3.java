/*
 * Unrolled 3-bit form of a tree decode: three bits, most significant first, walk an 8-entry tree
 * of adaptive bit models from node 1.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.IOException;

public class   BitTreeDecoder3 {
   public   BitTreeDecoder3 () {
      models = new short[8];
      RangeCoding.Do. initBitModels(models);
   }

   public int  decode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      // m is now in 8..15, so the result is in 0..7.
      return m - 8;
   }

   protected final int numBitLevels = 3;
   protected final int size = 8;
   protected short [] models;
}
