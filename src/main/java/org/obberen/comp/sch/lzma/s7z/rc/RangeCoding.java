package org.obberen.comp.sch.lzma.s7z.rc;

public interface   RangeCoding {

   public static class   Do {
      /**
       * Probabilities are 11-bit, so 1 << 10 is one half: neither bit is expected.
       */
      public static void   initBitModels (short [] probs) {
         java.util.Arrays.fill (probs, (short) (1 << 10));
      }
   }
}
