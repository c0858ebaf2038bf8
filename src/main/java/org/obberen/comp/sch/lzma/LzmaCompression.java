/*
 * Lzma compression whose settings live in a Configuration that each instance clones when built and
 * again when handing it out, so later changes to a caller's configuration never reach a built
 * compression. Configuration.newInstance always builds the LzmaCompression of the t7z package,
 * which supplies the two transforms. compression() and decompression() call the build methods
 * afresh, so each call yields a new transform. The setters are the ones LzmaProperties exposes to
 * configuration strings, and only setImplementation and setMatchFinder check their input.
 */
package org.obberen.comp.sch.lzma;

import org.obberen.comp.trans.Compression;
import org.obberen.comp.trans.Transform;

/**
 * Lzma through some implementation, which the configuration names. Subclasses build the two
 * transforms.
 */
public abstract class LzmaCompression 
       extends   Compression
{
   /**
    * Owned by this instance: both constructors make a new or cloned object, so no caller holds
    * this reference.
    */
   protected final Configuration conf;

   /**
    * Default settings, with the given compression mode.
    */
   protected LzmaCompression (int algorithm) {
      conf = new Configuration ();
      conf.setAlgorithm (algorithm);
   }
   protected LzmaCompression (Configuration conf) { this.conf = conf.clone (); }

   protected abstract Transform buildCompression ();
   protected abstract Transform buildDecompression ();

   public Transform compression () { return buildCompression (); }
   public Transform decompression () { return buildDecompression (); }

   /**
    * A copy, so changing it leaves this compression as it is.
    */
   public Configuration getConfiguration () { return conf.clone (); }

   public static class Configuration
	  implements Compression.Configuration<LzmaCompression>, LzmaProperties, Cloneable
   {
      private static final long serialVersionUID = 1L;

      /**
       * setImplementation accepts only t7z, and newInstance builds the t7z class whatever this
       * field holds.
       */
      protected String implementation = "t7z";
      protected int bufferSize = Transform.Adapted.DEFAULT_BUFFER_SIZE;
      protected int algorithm = 1;
      /**
       * 1 << 22 is 4,194,304 bytes, 4 MiB.
       */
      protected long dictionarySize = 1 << 22;
      protected int fastBytes = 32;
      protected int matchCycles = 0;
      protected int literalContext = 3;
      protected int literalPos = 0;
      protected int pos = 2;
      /**
       * 4 matches the default bt4 finder; setMatchFinder and setMatchFinderWidth both write this
       * field, so whichever is called last wins.
       */
      protected int matchFinderWidth = 4;
      protected boolean withSize = false;
      protected boolean withEndMark = true;

      public LzmaCompression newInstance () {
	 return new org.obberen.comp.sch.lzma.t7z.LzmaCompression (this);
      }

      /**
       * Object.clone makes a shallow copy, and every field is a primitive or an immutable String,
       * so the copy shares nothing that can change.
       */
      public Configuration clone () {
	 try {
	    return (Configuration) super.clone ();
	 } catch (CloneNotSupportedException e) {
	    // Cannot happen, since the class implements Cloneable.
	    throw new AssertionError (e);
	 }
      }

      public void setImplementation (String impl) {
	 // A null impl also fails here, because equals is called on the literal.
	 if (! "t7z".equals (impl))
	    throw new IllegalArgumentException ("Unknown lzma implementation: " +impl);
	 implementation = impl;
      }
      public void setAlgorithm (int algorithm) { this.algorithm = algorithm; }
      public void setDictionarySize (long size) { dictionarySize = size; }
      public void setFastBytes (int fb) { fastBytes = fb; }
      public void setMatchCycles (int mc) { matchCycles = mc; }
      public void setLiteralContext (int lc) { literalContext = lc; }
      public void setLiteralPos (int lp) { literalPos = lp; }
      public void setPos (int pb) { pos = pb; }
      /**
       * bt2 or bt4: a binary tree match finder hashing 2 or 4 bytes.
       */
      public void setMatchFinder (String mf) {
	 // Case does not matter, so BT4 also gives width 4; any other name, null included, throws.
	 if ("bt2".equalsIgnoreCase (mf)) matchFinderWidth = 2;
	 else if ("bt4".equalsIgnoreCase (mf)) matchFinderWidth = 4;
	 else throw new IllegalArgumentException ("Unknown lzma match finder: " +mf);
      }
      public void setMatchFinderWidth (int mfw) { matchFinderWidth = mfw; }
      public void setWithSize (boolean ws) { withSize = ws; }
      public void setWithEndMark (boolean wem) { withEndMark = wem; }

      public int getBufferSize () { return bufferSize; }
      public int getAlgorithm () { return algorithm; }
      public long getDictionarySize () { return dictionarySize; }
      public int getFastBytes () { return fastBytes; }
      public int getLiteralContext () { return literalContext; }
      public int getLiteralPos () { return literalPos; }
      public int getPos () { return pos; }
      public int getMatchFinderWidth () { return matchFinderWidth; }
      public boolean getWithSize () { return withSize; }
      public boolean getWithEndMark () { return withEndMark; }
   }
}
