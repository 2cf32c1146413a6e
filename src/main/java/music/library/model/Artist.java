package music.library.model;

import java.io.Serializable;

/**
 * Defines an artist on the device
 */
public class Artist extends MediaItem implements Serializable {

    public long id;
    public String name;
    public String thumbnailUrl;
    public int albumCount;
    public int songCount;

    public Artist() {}

    /**
     * thumbnailUrl is not set here and stays null.
     */
    public Artist(long artistId, String name, int albumCount, int songCount) {

        this.id = artistId;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
