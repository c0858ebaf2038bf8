/*
 * Holds decoded bytes in a fixed buffer between a write position _pos and a read position
 * _streamPos. putByte and copyBlock append at _pos, and read and skip hand out bytes from
 * _streamPos. Writing never wraps: once the buffer is full, a reader must drain it. When the last
 * byte is read, both positions return to 0 and any copy cut off at the end resumes. Earlier bytes
 * stay in place for back-references by distance.
 */
package org.obberen.comp.sch.lzma.s7z.win;

import java.io.IOException;

public class   OutWindow {
   public   OutWindow (int windowSize) {
      _buffer = new byte [windowSize];
      _windowSize = windowSize;
      _streamPos = 0;
      _pos = 0;
      pendOff = 0;
      pendCnt = 0;
   }

   public boolean  isEmpty () {
      return _streamPos == _pos;
   }
   public boolean  isFull () {
      return _pos == _windowSize;
   }

   public int        available () { return _pos - _streamPos; }
   public int        skip (int count) {
      int rc = Math.   min (count, _pos - _streamPos);
      flushed ( rc );
      return rc;
   }

   public int        read () {
      if (_streamPos >= _pos) return -1;
      int rc = _buffer [_streamPos] & 0xff;
      flushed (1);
      return rc;
   }
   public int        read (byte [] toBuffer, int toOffset, int toLength) {
      int rc = Math.   min (toLength, _pos - _streamPos);
      System.arraycopy (_buffer, _streamPos, toBuffer, toOffset, rc);
      flushed ( rc );
      return rc;
   }

   protected void         flushed (int count) {
      _streamPos += count;
      if (_streamPos == _pos && _pos == _windowSize) {
         _pos = 0;
         _streamPos = 0;
         if (pendCnt > 0) {
            int tmp_off = pendOff;
            int tmp_len = pendCnt;
            pendCnt = 0;
            pendOff = 0;
            copyBlock ( tmp_off, tmp_len );
         }
      }
   }

   public byte    getByte (int distance) {
      // Distance 0 means the last byte written; positions below 0 wrap to the end of the window.
      int pos = _pos - distance - 1;
      if (pos < 0) pos += _windowSize;
      return _buffer [pos];
   }
   public byte    getLastByte () {
      int pos = (_pos > 0 ? _pos : _windowSize) - 1;
      return _buffer [pos];
   }
   public void    putByte (byte b) throws IOException {
      // There is no bound check here, so callers test isFull and drain first.
      _buffer [_pos++] = b;
   }
   public void    copyBlock (int distance, int length) {
      int pos = _pos - distance - 1;
      if (pos < 0) pos += _windowSize;
      
      // Example: with window 8, _pos 6, distance 1 and length 5, pos is 4 and len is 2. Bytes 6
      // and 7 are written and 3 remain pending.
      int len = Math.min ( length, _windowSize - _pos );
      int srcLen = _windowSize - pos;
      if (len <= srcLen) {
         arraycopy (_buffer, pos, _pos, len);
      } else {
         arraycopy (_buffer, pos, _pos, srcLen);
         arraycopy (_buffer, 0, _pos + srcLen, len - srcLen);
      }
      _pos += len;
      
      // what doesn't fit before the window end is copied once it's flushed
      if (len < length) {
         pendOff = distance;
         pendCnt = length - len;
      }
   }

   // forward byte by byte copy, so overlapping ranges repeat the source
   protected static void   arraycopy (byte [] bs, int src, int dst, int n) {
      for (int i = 0; i < n; i++) {
         bs [dst + i] = bs [src + i];
      }
   }

   protected   byte []  _buffer;
   protected   int      _windowSize;
   protected   int      _pos;

   protected   int      _streamPos;
   protected   int      pendCnt;
   protected   int      pendOff;
}
