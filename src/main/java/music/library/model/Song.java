/*
 * Represents one song on the device, identified by its id. Equality and hashing use only that id,
 * so two Song objects with the same id count as one entry in sets and maps. The artwork URI comes
 * from the album id through setAlbumId, and the duration is stored as m:ss text through
 * setDuration.
 */
package music.library.model;

import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

/**
 * Defines a song on the device
 */
public class Song extends MediaItem implements Serializable {

    public long id;
    public long albumId;
    public long artistId;
    public String artist;
    public String title;
    public String album;
    public int trackNumber;
    public String path;
    /**
     * Holds the m:ss text produced by setDuration, not a count of milliseconds.
     */
    public String duration;
    public String albumArt;
    public boolean flagged;

    public Song(long songId) {
        id = songId;
    }

    /**
     * Turns milliseconds into minutes:seconds and drops any fraction of a second; for example
     * 185400 gives 185 s, which is 3 min 5 s, shown as "3:05". Minutes are not wrapped into hours,
     * so 3725000 gives "62:05".
     */
    private String formatDuration(int duration) {

        int seconds = duration/1000;
        int minutes = seconds/60;
        int sec_rem = seconds%60;

        String songDuration = "" + minutes + ":";

        // Pads single-digit seconds so that 5 s shows as ":05" rather than ":5".
        if(sec_rem<10)
            songDuration += "0";

        songDuration += sec_rem;

        return songDuration;
    }

    /**
     * Also overwrites albumArt with the albumart content URI for this id, so any albumArt assigned
     * earlier is lost.
     */
    public void setAlbumId(long albumId) {

        this.albumId = albumId;

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

        albumArt = uri.toString();

        Log.d("Track", albumArt);
    }

    public void setDuration(int duration) {

        this.duration = formatDuration(duration);

    }

    /**
     * Compares ids only; title, path and the other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Song) {

            Song otherSong = (Song) obj;

            if (otherSong.id == id) {

                return true;
            }
        }

        return false;
    }

    /**
     * Hashes the id alone, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return  "id - " + this.id + "\n" +
                "albumId - " + this.albumId + "\n" +
                "artistId - " + this.artistId + "\n" +
                "artist - " + this.artist + "\n" +
                "title - " + this.title + "\n" +
                "album - " + this.album + "\n" +
                "data - " + this.path + "\n" +
                "albumArt - " + this.albumArt;
    }
}
