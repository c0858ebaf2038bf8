/*
 * Decodes 4-bit symbols from a 16-entry tree of adaptive bit models, where node m has children 2m
 * and 2m+1. decode returns the bits most significant first. reverseDecode walks the same tree but
 * puts the first bit it decodes at bit 0 of the result.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.IOException;

public class   BitTreeDecoder4 {
   public   BitTreeDecoder4 () {
      models = new short[16];
      RangeCoding.Do. initBitModels(models);
   }

   public int   decode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      m = (m << 1) + rangeDecoder. decodeBit(models, m);
      return m - 16;
   }

   public int   reverseDecode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      int r = rangeDecoder. decodeBit(models, m);
      m = (m << 1) + r;
      
      int r0 = rangeDecoder. decodeBit(models, m);
      m = (m << 1) + r0;
      r += (r0 << 1);
      
      r0 = rangeDecoder. decodeBit(models, m);
      m = (m << 1) + r0;
      r += (r0 << 2);
      
      // The fourth bit needs no child node, so m is not advanced.
      r0 = rangeDecoder. decodeBit(models, m);
      r += (r0 << 3);
      
      return r;
   }

   protected final int numBitLevels = 4;
   protected final int size         = 16;
   protected short [] models;
}
