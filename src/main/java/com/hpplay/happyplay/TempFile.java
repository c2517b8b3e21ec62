/*
 * Creates an empty, uniquely named file with prefix "NanoHTTPD-" in a given directory and exposes
 * its absolute path and deletion; construction throws IOException if the file cannot be created
 * there.
 */
package com.hpplay.happyplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempFile {
    private File tempFile;
    
    public TempFile(String tempdir)
        throws IOException {
        this.tempFile = File.createTempFile("NanoHTTPD-", "", new File(tempdir));
        FileOutputStream fstream = new FileOutputStream(tempFile);
        fstream.close();
    }

    public void delete() {
        this.tempFile.delete();
    }

    public String getPath() {
        return this.tempFile.getAbsolutePath();
    }
}
