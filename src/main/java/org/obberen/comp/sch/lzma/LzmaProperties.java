/*
 * Declares the lzma settings as setters annotated with Parameter. Each annotation lists the names
 * a configuration string may use, a help text giving the accepted values, and for the dictionary
 * size a parser named storage. LzmaCompression.Configuration implements every setter, but it
 * checks only the implementation and match finder names.
 */
package org.obberen.comp.sch.lzma;

import org.obberen.cc.strconf.Parameter;

/**
 * The settings of an lzma coder, each one settable from a configuration string.
 */
public interface   LzmaProperties {

   @Parameter (name = {"implementation", "impl"},
	       help = "Coder implementation; only t7z")
   void   setImplementation (String impl);

   @Parameter (name = {"algorithm", "a"},
	       help = "Compression mode: 0 fast, 1 or 2 normal")
   void   setAlgorithm (int algorithm);

   /**
    * The only setting that names a parser, and the only one taking a long.
    */
   @Parameter (name = {"dictionary-size", "dictionary", "d"}, parser = "storage",
	       help = "Dictionary size, up to 512m")
   void   setDictionarySize (long size);

   @Parameter (name = {"fast-bytes", "fb"},
	       help = "Number of fast bytes, 5..273")
   void   setFastBytes (int fb);

   @Parameter (name = {"match-cycles", "mc"},
	       help = "Match finder cycles; not used by t7z")
   void   setMatchCycles (int mc);

   @Parameter (name = {"literal-context", "lc"},
	       help = "Literal context bits, 0..8")
   void   setLiteralContext (int lc);

   @Parameter (name = {"literal-pos", "lp"},
	       help = "Literal position bits, 0..4")
   void   setLiteralPos (int lp);

   @Parameter (name = {"pos", "pb"},
	       help = "Position bits, 0..4")
   void   setPos (int pb);

   /**
    * Sets the same field as match-finder-width, by name rather than number, so whichever is
    * applied later holds.
    */
   @Parameter (name = {"match-finder", "mf"},
	       help = "Match finder: bt2 or bt4")
   void   setMatchFinder (String mf);

   @Parameter (name = {"match-finder-width", "mfw"},
	       help = "Bytes hashed by the match finder: 2 or 4")
   void   setMatchFinderWidth (int mfw);

   @Parameter (name = {"with-size", "size"},
	       help = "Write the size after the header")
   void   setWithSize (boolean ws);

   @Parameter (name = {"with-end-mark", "eos"},
	       help = "End the data with an end mark")
   void   setWithEndMark (boolean wem);
}
