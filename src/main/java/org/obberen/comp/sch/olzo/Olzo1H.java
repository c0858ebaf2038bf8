package org.obberen.comp.sch.olzo;

/**
 * The olzo1h format. Codes, by their first byte c0:
 * <ul>
 * <li>0x80-0xff: match of length 3 + bits 3-6 of c0 (15: 15 plus an extension), offset
 * ((c0 &amp; 7) &lt;&lt; 8 | c1) + 1, up to 2048.</li>
 * <li>0x40-0x7f: c0, then a 16-bit big-endian m. With m &gt;= 2048, a match of length 3 + (c0
 * &amp; 63) (63: plus an extension) and offset m + 1. Below, with c0 &amp; 63 &lt; 32, a run of
 * ((c0 &amp; 63) &lt;&lt; 11 | m) + 1 literal bytes; 0x60 0 0 is the end mark.</li>
 * <li>0x3c-0x3f: a run of (c0 &amp; 3) + 1 literal bytes.</li>
 * <li>0x00-0x3b: a literal run then a match, in 24 bits: a prefix, then literal length - 1,
 * match length - 3 and an offset - 1 relative to the variant's base (all-ones lengths take an
 * extension). By prefix: 0x38 (3, 5, 10 bits, base 0), 0x34 (3, 5, 10, 1024), 0x30 (2, 5, 11,
 * 2048), 0x28 (2, 5, 12, 4096), 0x20 (2, 4, 13, 8192), 0x10 (2, 4, 14, 16384), 0x00 (2, 3, 15,
 * 32768).</li>
 * </ul>
 * An extension adds to its field's all-ones value up to four bytes, stopping after one below
 * 255, and after four 255s a 16-bit big-endian value. Literal bytes follow their code.
 */
public interface Olzo1H
{
}
