/*
 * Decodes one 8-bit value, most significant bit first, walking down a 256-entry tree of adaptive
 * bit models from node 1. Each bit's probability therefore depends on the bits decoded before it.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.IOException;

public class   BitTreeDecoder8 {
   public   BitTreeDecoder8 () {
      models = new short [256];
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
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      // m lies in 256..511; removing the leading 1 leaves 0..255.
      return m - 256;
   }

   protected final int numBitLevels = 8;
   protected final int size = 256;
   protected short [] models;
}
