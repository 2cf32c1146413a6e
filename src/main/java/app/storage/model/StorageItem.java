/*
 * A FolderItem for a storage root, built from a path plus read-only, removable and card-index
 * flags. These flags, not the file name, decide its display name and icon. Listing and path-based
 * equality come from FolderItem.
 */
package app.storage.model;

import com.cyraren.tagger.music.tag.editor.R;

import java.io.File;
import java.io.Serializable;

public class StorageItem extends FolderItem implements Serializable {
    public boolean readOnly, removable;
    public int sdCardIndex;

    /**
     * The name field stays null here; getName is overridden, so it does not read it.
     */
    public StorageItem(String path, boolean readOnly, boolean removable, int sdCardIndex) {
        this.path = path;
        this.file = new File(path);
        this.readOnly = readOnly;
        this.removable = removable;
        this.sdCardIndex = sdCardIndex;
    }

    @Override
    public String getName() {
        StringBuilder builder = new StringBuilder();
        if (removable == false) {
            builder.append("Internal SD card");
        } else {
            // Example: removable with index 2 and readOnly gives "SD card 2 (Read only)"; index 0
            // or 1 gives plain "SD card".
            if (sdCardIndex > 1) {
                builder.append("SD card ").append(sdCardIndex);
            } else {
                builder.append("SD card");
            }
        }

        if (readOnly == true) {
            builder.append(" (Read only)");
        }

        return builder.toString();
    }

    @Override
    public int getIconResource() {
        if (removable == false) {
            return R.drawable.ic_storage_white_24dp;
        } else {
            return R.drawable.ic_sd_storage_white_24dp;
        }
    }
}
