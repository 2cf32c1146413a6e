/*
 * Wraps a File with a selected flag, false until set, and reports the file's name.
 */
package app.storage.model;

import java.io.File;

public class FileItem {
    public File file;
    public boolean selected;

    public FileItem(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }
}
