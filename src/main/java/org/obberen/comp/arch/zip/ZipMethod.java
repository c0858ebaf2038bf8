package org.obberen.comp.arch.zip;

/**
 * The compression methods of zip entries. Every method that the library cannot handle is UNKNOWN.
 */
public enum ZipMethod {
    STORED, DEFLATED, UNKNOWN
}
