/*
 * Decodes numBitLevels-bit symbols from a range decoder by walking a binary tree of adaptive bit
 * models, where node 1 is the root and node m has children 2m and 2m+1. decode reads bits most
 * significant first. The reverseDecode forms read them least significant first, and the static
 * form does this over a slice of the caller's array starting at startIndex.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import java.io.IOException;

public class   BitTreeDecoder {
   
   public  			   BitTreeDecoder (int numBitLevels) {
      this.numBitLevels = numBitLevels;
      // Tree nodes run from 1 to 2^n−1, so slot 0 is never used.
      models = new short  [1 << numBitLevels];
      RangeCoding.Do  .   initBitModels (models);
   }

   public int         	decode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      for (int bitIndex = numBitLevels; bitIndex != 0; bitIndex--) m = (m << 1) + rangeDecoder.	   decodeBit (models, m);
      // m ends with a leading 1 above the n bits. For example, with n=3 and bits 1,0,1, m goes
      // 1,3,6,13, and 13−8 gives 5.
      return            	m - (1 << numBitLevels);
   }

   public int         	reverseDecode (RangeDecoder rangeDecoder) throws IOException {
      int m = 1;
      int s = 0;
      for (int bitIndex = 0; bitIndex < numBitLevels; bitIndex++) {
         int bit =        rangeDecoder.	   decodeBit (models, m);
         m <<= 1;
         m += bit;
         s += (bit << bitIndex);
      }
      return s;
   }

   public static int  	reverseDecode (short [] models, int startIndex, RangeDecoder rangeDecoder, int numBitLevels) throws IOException {
      int m = 1;
      int s = 0;
      for (int bitIndex = 0; bitIndex < numBitLevels; bitIndex++) {
         int bit =        rangeDecoder.	   decodeBit (models, startIndex + m);
         m <<= 1;
         m += bit;
         s += (bit << bitIndex);
      }
      return s;
   }

   protected short [] models;
   protected int numBitLevels;
}
