/*
 * Narrows ZipEntry to entries whose container is a PureZipFile and that expose an EntryLocation;
 * PureZipFile.getInputStream accepts only such entries and reads their data from that location's
 * local header offset.
 */
package org.obberen.comp.arch.zip.pure;

import org.obberen.comp.arch.zip.ZipEntry;

public interface PureZipEntry extends ZipEntry {
    
    //----------------------------------------------------------------------
    // Interface
    //----------------------------------------------------------------------
    
    //----------------------------------------
    // Container
    //----------------------------------------
    
    @Override
    public PureZipFile getContainer();
    
    //----------------------------------------
    // Accessors
    //----------------------------------------
    
    public EntryLocation getLocation();
    
}
