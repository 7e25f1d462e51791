package net.sourceforge.soldefen.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Keeps written data in memory up to a given size and moves it to a temporary file past it.
 */
public class MemoryAndDiskOutputStream extends DeferredFileOutputStream {

    public MemoryAndDiskOutputStream( int inMemorySize ) throws IOException {
        super( inMemorySize, createTempFile() );
    }

    private static File createTempFile() throws IOException {
        File file = File.createTempFile( "soldefen", ".piece" );
        file.deleteOnExit();
        return file;
    }
}
