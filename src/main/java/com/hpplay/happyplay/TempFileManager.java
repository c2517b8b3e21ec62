/*
 * Records every TempFile it creates in one directory so clear can delete them together; the
 * directory is read once from SessionState's dataDir when the manager is built.
 */
package com.hpplay.happyplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFileManager {
    private final String tempDir;
    private final List files;

    public TempFileManager() {
    	this.files = new ArrayList();
    	this.tempDir = SessionState.getInstance().dataDir;
    }

    public TempFile createFile()
        throws IOException {
        TempFile tempFile = new TempFile(this.tempDir);
        this.files.add(tempFile);
        return tempFile;
    }

    public void clear() {
        // A failing delete is swallowed so the remaining files are still attempted, and the list
        // is emptied either way.
        for (TempFile file : (List<TempFile>)this.files) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
        this.files.clear();
    }
}
