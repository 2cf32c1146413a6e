/*
 * Holds the editable tag fields of one song's audio file, read with jaudiotagger. parse opens the
 * file at the song's data path, copies each text field and decodes the embedded artwork into a
 * Bitmap. If reading fails, it falls back to the song's own artist, album and title. setTempFile
 * and clearTempFile switch the AudioFile between another file and the song's own file without
 * rereading the stored fields. The changed flag is only set from outside.
 */
package com.cyraren.tagger.music.tag.editor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyraren.tagger.music.tag.editor.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;

public class AudioTag {
    /**
     * Null unless setTempFile was called; clearTempFile resets it to null.
     */
    private File tempFile;
    private AudioFile audioFile;
    private String title, album, artist, year, genre, track, diskNo, composer, comment, encodingType;
    private Bitmap albumArt;
    /**
     * Null only when built with the no-argument constructor; parse and clearTempFile read
     * song.getData() and so need it set.
     */
    private Song song;
    private boolean parsed = false, changed = false;

    public AudioTag() {
    }

    public AudioTag(Song song) {
        this.song = song;
        // Needs a non-null song; the extension of its path is only logged.
        Log.d("AudioTag", FileUtils.getExtension(song.getData()));
    }

    /**
     * Drops the temp file and reopens the song's own file, so getAudioFile refers to the original
     * again; the stored field values are kept.
     */
    public void clearTempFile() throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException {
        tempFile = null;
        audioFile = AudioFileIO.read(new File(song.getData()));
    }

    public String getAlbum() {
        return album;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public String getArtist() {
        return artist;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public String getComment() {
        return comment;
    }

    public String getComposer() {
        return composer;
    }

    public String getDiskNo() {
        return diskNo;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public String getGenre() {
        return genre;
    }

    public Song getSong() {
        return song;
    }

    public File getTempFile() {
        return tempFile;
    }

    public String getTitle() {
        return title;
    }

    public String getTrack() {
        return track;
    }

    public String getYear() {
        return year;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * A tag with no song has no file to read, so it counts as already parsed.
     */
    public boolean isParsed() {
        if (song != null)
            return parsed;
        else
            return true;
    }

    public void parse() throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, NumberFormatException {
        // NumberFormatException is not in the catch list, so it propagates without the fallback
        // values and without setting parsed.
        try {
            byte[] data;
            audioFile = AudioFileIO.read(new File(song.getData()));

            if (audioFile != null) {
                // Creates a default tag when the file has none, so the reads below also work on
                // untagged files.
                Tag tag = audioFile.getTagOrCreateAndSetDefault();

                // Stored in lower case, so callers compare it against lowercase names.
                encodingType = audioFile.getAudioHeader()
                        .getEncodingType().toLowerCase();

                setArtist(tag.getFirst(FieldKey.ARTIST));

                setAlbum(tag.getFirst(FieldKey.ALBUM));
                setTitle(tag.getFirst(FieldKey.TITLE));
                setGenre(tag.getFirst(FieldKey.GENRE));
                setYear(tag.getFirst(FieldKey.YEAR));
                setTrack(tag.getFirst(FieldKey.TRACK));
                setDiskNo(tag.getFirst(FieldKey.DISC_NO));
                setComposer(tag.getFirst(FieldKey.COMPOSER));
                setComment(tag.getFirst(FieldKey.COMMENT));

                // Only the first embedded picture is used; if BitmapFactory cannot decode it,
                // albumArt becomes null.
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null) {
                    data = artwork.getBinaryData();

                    if (data != null) {
                        albumArt = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            }
            parsed = true;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException
                | IllegalArgumentException | UnsupportedOperationException | StringIndexOutOfBoundsException e) {
            // Fall back to the values known from the song itself
            setArtist(song.getArtist());
            setAlbum(song.getAlbum());
            setTitle(song.getTitle());
            // parsed is set even when reading failed, so isParsed reports true afterwards; the
            // exception is still rethrown for the caller to handle.
            parsed = true;
            e.printStackTrace();

            throw e;
        }
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumArt(Bitmap albumArt) {
        // Replacing the art with a different bitmap recycles the old one and frees its pixels, so
        // code still holding the old bitmap must not draw it; passing an equal bitmap keeps it.
        if (this.albumArt != null && !this.albumArt.equals(albumArt)) {
            if (!this.albumArt.isRecycled())
                this.albumArt.recycle();
        }
            this.albumArt = albumArt;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public void setDiskNo(String diskNo) {
        this.diskNo = diskNo;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTempFile(File tempFile) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException {
        // Points audioFile at the given file instead of the song's own; the stored tag fields are
        // not reread from it.
        this.tempFile = tempFile;
        audioFile = AudioFileIO.read(this.tempFile);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
