/*
 * Provides the pure-Java zip implementation: a shared instance opens files as read-only
 * PureZipFile2 containers and wraps input streams in PureZipInputStream.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipImplementation;
import org.obberen.comp.arch.zip.ZipInputStream;
import org.obberen.comp.arch.zip.ZipOutputStream;

public class PureZipImplementation extends ZipImplementation.Skeleton {
    
    //----------------------------------------------------------------------
    // Components
    //----------------------------------------------------------------------
    
    public static final PureZipImplementation instance =
        new PureZipImplementation();
    public static PureZipImplementation getInstance() {
        return instance;
    }
    
    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    
    public PureZipImplementation() {
        super("Pure zip from Obberen");
    }
    
    //----------------------------------------------------------------------
    // Interface
    //----------------------------------------------------------------------
    
    @Override
    public ZipFile openFile(File filename, String mode) throws IOException {
        // The mode argument is not used; every file opens as a read-only PureZipFile2.
        return new PureZipFile2(this, filename);
    }
    
    @Override
    public ZipInputStream openInputStream(InputStream in) throws IOException {
        return new PureZipInputStream(this, in);
    }
    
    @Override
    public ZipOutputStream openOutputStream(OutputStream out)
        throws IOException {
        return null;
    }
    
}
