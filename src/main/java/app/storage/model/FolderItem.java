/*
 * Represents a directory that lists its visible subdirectories, sorted by name, and its visible
 * media files, wrapped as FolderItem or FileItem. Equality and hashing go by the wrapped File's
 * path, except that a PlainFolderItem argument equals only itself. Subclasses such as StorageItem
 * use the empty constructor and assign file and path themselves.
 */
package app.storage.model;

import com.cyraren.tagger.music.tag.editor.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderItem implements Serializable {
    public File file;
    public String path;
    public String name;

    /**
     * Leaves every field null, so file must be assigned before listing, comparing or hashing.
     */
    public FolderItem() {

    }

    public FolderItem(File file) {
        this.file = file;
        this.path = this.file.getPath();
        this.name = file.getName();
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return R.drawable.ic_folder_white_24dp;
    }

    public List<FolderItem> listSubFolders() {
        ArrayList<FolderItem> subFolders = new ArrayList<>();

        File[] childFiles = file.listFiles();

        for (File f : childFiles) {
            if (f.isDirectory() && !f.isHidden()) {
                subFolders.add(new FolderItem(f));
            }
        }

        // String.compareTo is case-sensitive, so "Zed" sorts before "alpha" because uppercase
        // letters have lower char values.
        Collections.sort(subFolders, new Comparator<FolderItem>() {
            @Override
            public int compare(FolderItem o1, FolderItem o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return subFolders;
    }

    public List<FileItem> listMediaFiles() {
        ArrayList<FileItem> files = new ArrayList<>();

        File[] childFiles = file.listFiles();
        for (File f : childFiles) {
            if (f.isFile() && !f.isHidden()) {
                String name = f.getName();
                // Matching is on the exact lowercase suffix, so "song.mp3" is kept but "song.MP3"
                // is skipped; results keep the order listFiles returned.
                boolean ok = name.endsWith(".3gp")
                        || name.endsWith(".mp4")
                        || name.endsWith(".m4a")
                        || name.endsWith(".aac")
                        || name.endsWith(".ts")
                        || name.endsWith(".flac")
                        || name.endsWith(".mp3")
                        || name.endsWith(".mkv")
                        || name.endsWith(".wav")
                        || name.endsWith(".ogg");
                if (ok) files.add(new FileItem(f));
            }
        }

        return files;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Checked before the FolderItem test because a PlainFolderItem is itself a FolderItem and
        // would otherwise reach the path comparison.
        if (obj instanceof PlainFolderItem) {
            return false;
        }
        if (!(obj instanceof FolderItem)) {
            return false;
        }

        FolderItem item = (FolderItem) obj;

        return item.file.getPath().equals(file.getPath());
    }

    @Override
    public int hashCode() {
        return file.getPath().hashCode();
    }
}
