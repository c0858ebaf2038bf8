/*
 * Adapts the SevenZip LZMA Encoder and Decoder as stream transforms configured from the inherited
 * conf. Compression writes the coder properties, then optionally eight zero bytes for a size, then
 * the coded data. Decompression reads back those 5 or 13 header bytes and builds a Decoder from
 * them. It then decodes up to the end mark or, when there is none, until the input runs out.
 */
package org.obberen.comp.sch.lzma.t7z;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.trans.Agent;
import org.obberen.comp.trans.Transform;

public class LzmaCompression 
       extends   org.obberen.comp.sch.lzma.LzmaCompression
{
   public static final LzmaCompression instance = new LzmaCompression ();
   public static LzmaCompression getInstance () { return instance; }
   
   public LzmaCompression () { super (1); }
   public LzmaCompression (Configuration conf) { super (conf); }

   protected Transform buildCompression () {
      return new Transform.Adapted () {
	    public int preferredMethods () { return 1; }
	    protected int bufferSize () { return 
		  				 conf.getBufferSize (); }
	    public Agent agent () { return compressionAgent (); }
	 };
   }
   protected Transform buildDecompression () {
      return new Transform.Adapted () {
	    public int preferredMethods () { return 1; }
	    protected int bufferSize () { return 
		  				 conf.getBufferSize (); }
	    public Agent agent () { return decompressionAgent (); }
	 };
   }

   protected static final byte []  ZERO_SIZE = new byte [8];

   protected Agent compressionAgent () {
      return new Agent () { public void transform (InputStream in, OutputStream out) throws IOException {
	    Encoder encoder = new Encoder ();
	    // Each setter returns false for a value it rejects, and configured turns that into an
	    // IOException naming the setting.
	    configured ("algorithm", 
			encoder.SetAlgorithm (conf.getAlgorithm ()));
	    configured ("dictionary size", 
			encoder.SetDictionarySize ((int)
						   conf.getDictionarySize ()));
	    configured ("fast bytes", 
			encoder.SetNumFastBytes (conf.getFastBytes ()));
	    configured ("literal context, literal pos or pos",
			encoder.SetLcLpPb (conf.getLiteralContext (),
					   conf.getLiteralPos (),
					   conf.getPos ()));
	    configured ("match finder", 
			encoder.SetMatchFinder (conf.getMatchFinderWidth () == 2 ? 0 : 1));

	    encoder.SetEndMarkerMode (conf.getWithEndMark ());
	    
	    // The properties come first so the reading side can configure its Decoder before any coded
	    // data arrives.
	    encoder. WriteCoderProperties (out);
	    if (conf.getWithSize ()) {
	       // the size isn't known here; zeros are written in its place
	       out. write (ZERO_SIZE);
	    }
	    encoder.Code (in, out, -1, -1, null);
	 } };
   }

   protected void configured (String what, boolean correct) throws IOException {
      if (! correct) throw new IOException ("Cannot set " +what);
   }

   protected Agent decompressionAgent () {
      return new Agent () { public void transform (InputStream in, OutputStream out) throws IOException {
	    // The header is the 5 property bytes plus the 8 size bytes when getWithSize is set, so
	    // both sides must agree on that flag.
	    byte [] props = new byte [5 + (conf.getWithSize () ? 8 : 0)];
	    int read = 0;
	    while (read < props.length) {
	       // read may return fewer bytes than asked for, so it loops until the header is complete;
	       // a result of zero or end of stream fails.
	       int r = in.read (props, read, props.length - read);
	       if (r <= 0) throw new IOException ("Cannot read lzma properties");
	       read += r;
	    }
	    Decoder decoder = new Decoder ();
	    configured ("properties", decoder.SetDecoderProperties (props));
	    // With an end mark, the decoder finds the end of the coded data within the data itself.
	    if (conf.getWithEndMark ()) decoder.Code (in, out, -1);
	    else codeToInputEnd (decoder, in, out);
	 } };
   }

   /**
    * Thrown at the end of the coded data when there is no end mark to stop the decoder.
    */
   protected static class InputEnd extends IOException {}

   /**
    * Without an end mark the decoder stops only where its input ends; the bytes still in its
    * window are flushed then. A decoder may give a few more bytes than were coded, which the
    * reader of a sized stream drops.
    */
   protected void codeToInputEnd (Decoder decoder, final InputStream in, OutputStream out)
      throws IOException
   {
      try {
	 // Only read() is overridden, so single-byte reads raise InputEnd at the end of input instead
	 // of returning -1.
	 decoder.Code (new java.io.FilterInputStream (in) {
	       public int read () throws IOException {
		  int b = in.read ();
		  if (b < 0) throw new InputEnd ();
		  return b;
	       }
	    }, out, -1);
      } catch (InputEnd e) {
	 try {
	    // m_OutWindow is private, so reflection is used to reach the window and call Flush on it.
	    java.lang.reflect.Field window = Decoder.class.getDeclaredField ("m_OutWindow");
	    window.setAccessible (true);
	    ((SevenZip.Compression.LZ.OutWindow) window.get (decoder)). Flush ();
	 } catch (ReflectiveOperationException re) {
	    // Any reflective failure, such as a missing field, surfaces as an IOException with the
	    // cause kept.
	    throw (IOException) new IOException ("Cannot flush the lzma window").initCause (re);
	 }
      }
   }

}
