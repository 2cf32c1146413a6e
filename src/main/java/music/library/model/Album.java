/*
 * Holds one album's id, name, artist, song count and an artwork content URI that the full
 * constructor builds from the id.
 */
package music.library.model;

import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

/**
 * Defines an album on the device
 */
public class Album extends MediaItem implements Serializable {

    /**
     * Album id, which the constructor appends to the albumart content URI to form albumArt.
     */
    public long id;
    public String album;
    public String artist;
    public int songsCount;
    public String albumArt;

    /**
     * Leaves every field at its default, so albumArt stays null until assigned.
     */
    public Album() {}

    public Album(long albumId, String albumName, String artistName, int songsCount, String location) {

        id = albumId;
        album = albumName;
        artist = artistName;
        albumArt = location;
        Log.d("Albumart", "db - " + location);
        this.songsCount = songsCount;

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, id);

        albumArt = uri.toString();
        Log.d("Albumart", "cr - " + albumArt);
    }

    @Override
    public String toString() {
        return  "album - " + this.album + "\n" +
                "artist - " + this.artist + "\n" +
                "id - " + this.id + "\n" +
                "albumArt - " + this.albumArt + "\n" +
                "songsCount - " + this.songsCount;
    }

}
