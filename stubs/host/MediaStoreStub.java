/*
 * Unlike the platform's MediaProvider, it keeps no lasting index, accepts no writes, announces no
 * changes and knows only the columns created in loadDatabase, so the app sees a smaller store than
 * on a device.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * Stand-in for the device's media store (MediaProvider, authority "media"), which the host lacks.
 * It answers queries on MediaStore.Audio.Media, .Artists and .Albums EXTERNAL_CONTENT_URI from the
 * audio files under musicFolder: each query reads the folder afresh (tags through jaudiotagger),
 * loads the rows into an in-memory SQLite table "audio" with the views "audio_artists" and
 * "audio_albums" built on it as in the real provider, and runs the caller's projection, selection,
 * arguments and sort order on it. So a rename, a tag write or a delete shows at the next query.
 * Ids are derived from the file path, the album (with its artist) and the artist name, so they
 * stay the same from one query to the next. It also serves the embedded cover of an album at
 * content://media/external/audio/albumart/ID, which the app's Album and Song name as albumArt.
 * Set up from a test: MediaStoreStub.musicFolder = folder;
 * Robolectric.setupContentProvider(MediaStoreStub.class, "media");
 */
public class MediaStoreStub extends ContentProvider {

    /**
     * The folder whose audio files (and those of its subfolders) the store lists. Set by the test
     * or the start command before the first query; null lists nothing.
     */
    public static File musicFolder;

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "flac", "ogg", "oga",
            "opus", "m4a", "m4b", "wav", "wma", "aif", "aiff", "aifc", "dsf");
    // As in the real scanner, audio kept in these standard folders is not music.
    private static final List<String> NOT_MUSIC_FOLDERS = Arrays.asList("ringtones", "notifications",
            "alarms", "podcasts", "audiobooks", "recordings");
    private static final String UNKNOWN = "<unknown>";

    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_ARTISTS = 2;
    private static final int AUDIO_ALBUMS = 3;
    private static final int AUDIO_ALBUMART = 4;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The volume segment is "external" in EXTERNAL_CONTENT_URI; any volume name is taken.
        URI_MATCHER.addURI("media", "*/audio/media", AUDIO_MEDIA);
        URI_MATCHER.addURI("media", "*/audio/artists", AUDIO_ARTISTS);
        URI_MATCHER.addURI("media", "*/audio/albums", AUDIO_ALBUMS);
        URI_MATCHER.addURI("media", "*/audio/albumart/#", AUDIO_ALBUMART);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null for URIs other than the three audio collections, as a resolver does for a
     * provider that has nothing there.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case AUDIO_MEDIA:
                table = "audio";
                break;
            case AUDIO_ARTISTS:
                table = "audio_artists";
                break;
            case AUDIO_ALBUMS:
                table = "audio_albums";
                break;
            // A single-row URI, such as EXTERNAL_CONTENT_URI with an id appended, matches none of
            // the patterns and gives null here, while a device returns that one row.
            default:
                return null;
        }

        SQLiteDatabase db = loadDatabase();
        try {
            Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            // The rows are copied out, so the database can be closed before the caller reads them.
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }
                result.addRow(row);
            }
            cursor.close();
            return result;
        } finally {
            db.close();
        }
    }

    /**
     * The cover of album ID: the first embedded picture among the album's tracks, written to the
     * cache dir and opened read-only. An album without one is FileNotFoundException, as on a device.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URI_MATCHER.match(uri) != AUDIO_ALBUMART) {
            throw new FileNotFoundException("No file at " + uri);
        }
        long albumId = Long.parseLong(uri.getLastPathSegment());
        for (File file : listAudioFiles()) {
            Object[] row = readRow(file);
            // Index 10 is album_id, in the column order of the audio table.
            if ((Long) row[10] != albumId) {
                continue;
            }
            try {
                Tag tag = AudioFileIO.read(file).getTag();
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                if (artwork == null || artwork.getBinaryData() == null) {
                    continue;
                }
                File artFile = new File(new File(getContext().getCacheDir(), "albumart"), albumId + "");
                artFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(artFile)) {
                    out.write(artwork.getBinaryData());
                }
                return ParcelFileDescriptor.open(artFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // An unreadable file has no cover to give; the next track of the album is tried.
            }
        }
        throw new FileNotFoundException("No album art for album " + albumId);
    }

    /**
     * MediaStore.scanFile, which MediaScannerConnection calls: there is nothing to index, as every
     * query reads the folder afresh, so the reply only names the file's row (null when the store
     * lists no such file).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri uri = null;
        for (File file : listAudioFiles()) {
            if (canonicalPath(file).equals(canonicalPath(new File(arg)))) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        idFor(file.getAbsolutePath()));
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // A device answers with the MIME type of the collection or item, such as
        // vnd.android.cursor.dir/audio; here every URI has none.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media store stand-in only answers queries");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in only answers queries");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in only answers queries");
    }

    /**
     * A fresh in-memory database holding one row per audio file found now.
     */
    private static SQLiteDatabase loadDatabase() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The device's audio table has many more columns, such as album_artist, composer and
        // genre; a projection or selection naming one of those fails here with an SQLite error
        // instead of reading it.
        db.execSQL("CREATE TABLE audio (_id INTEGER, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " title TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                + " album_key TEXT, album_id INTEGER, track INTEGER, year INTEGER, duration INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, is_music INTEGER)");
        // Columns are named bare, not through MIN(), so they keep the table's INTEGER affinity and
        // a selection such as "artist_id=?" with a string argument still matches.
        db.execSQL("CREATE VIEW audio_artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(DISTINCT _id) AS number_of_tracks"
                + " FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW audio_albums AS SELECT album_id AS _id, album_id, album, album_key,"
                + " artist, artist_id, artist_key, COUNT(DISTINCT _id) AS numsongs, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, NULL AS album_art FROM audio WHERE is_music = 1 GROUP BY album_id");
        for (File file : listAudioFiles()) {
            db.execSQL("INSERT INTO audio VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", readRow(file));
        }
        return db;
    }

    /**
     * The audio files below musicFolder, by path order. Hidden entries and folders holding a
     * .nomedia file are skipped, as the real scanner does.
     */
    private static List<File> listAudioFiles() {
        List<File> found = new ArrayList<>();
        if (musicFolder != null) {
            collect(musicFolder, found);
        }
        return found;
    }

    private static void collect(File folder, List<File> found) {
        File[] children = folder.listFiles();
        if (children == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, found);
            } else if (AUDIO_EXTENSIONS.contains(extension(child.getName()))) {
                found.add(child);
            }
        }
    }

    /**
     * One row of the audio table, in its column order. A missing title is the file name without
     * its extension, a missing artist "<unknown>", a missing album the folder's name (as on
     * Android 10 and later). track is disc * 1000 + track when the disc number is set, as the real
     * scanner stores it. A file whose tags can't be read keeps those defaults.
     */
    private static Object[] readRow(File file) {
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = UNKNOWN;
        String album = file.getParentFile().getName();
        Integer track = null;
        Integer year = null;
        long duration = 0;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            duration = Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = orDefault(tag.getFirst(FieldKey.TITLE), title);
                artist = orDefault(tag.getFirst(FieldKey.ARTIST), artist);
                album = orDefault(tag.getFirst(FieldKey.ALBUM), album);
                year = leadingNumber(tag.getFirst(FieldKey.YEAR));
                track = leadingNumber(tag.getFirst(FieldKey.TRACK));
                Integer disc = leadingNumber(tag.getFirst(FieldKey.DISC_NO));
                if (track != null && disc != null) {
                    track = disc * 1000 + track % 1000;
                }
            }
        } catch (Exception e) {
            // Listed with the defaults above, as the real scanner lists files it can't parse.
        }
        String path = file.getAbsolutePath();
        boolean isMusic = true;
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (NOT_MUSIC_FOLDERS.contains(parent.getName().toLowerCase(Locale.ROOT))) {
                isMusic = false;
            }
        }
        long artistId = idFor(artist.toLowerCase(Locale.ROOT));
        long albumId = idFor(album.toLowerCase(Locale.ROOT) + "\n" + artist.toLowerCase(Locale.ROOT));
        // date_added is the file's modification time here, whereas a device records when the file
        // entered its database, so both date columns are equal in every row.
        return new Object[]{idFor(path), path, name, file.length(), title, artist, artistId,
                artist.toLowerCase(Locale.ROOT), album, album.toLowerCase(Locale.ROOT), albumId, track, year,
                duration, file.lastModified() / 1000, file.lastModified() / 1000, isMusic ? 1 : 0};
    }

    /**
     * A positive id that depends only on key, so it is the same at every query.
     */
    private static long idFor(String key) {
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() + 1;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * "7", "7/12" and "2014-05-01" give 7, 7 and 2014; no leading digits give null.
     */
    private static Integer leadingNumber(String value) {
        if (value == null) {
            return null;
        }
        int end = 0;
        String text = value.trim();
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(text.substring(0, end));
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
