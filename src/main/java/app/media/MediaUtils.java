/*
 * Static helpers for a music tag editor. They read and write audio tags and file details through
 * jaudiotagger, and rename or delete files either directly or through Storage Access Framework
 * tree grants. They also query songs, artists and albums from MediaStore, and queue Volley lookups
 * against Spotify, Deezer and iTunes for track data and cover art. A file counts as external when
 * its canonical path lies under a volume root derived from getExternalFilesDirs; getDocumentFile
 * then maps such a path onto a persisted grant, which renameFile and deleteFile use. Spotify
 * searches share the static spotifyToken and, when it is missing or expired, go through
 * refreshSpotifyToken with a retry handler instead of the request queue. The scroll and HTTP cache
 * helpers keep no state.
 */
package app.media;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Property;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import albumart.search.AlbumArtCallback;
import albumart.search.ArtistThumbCallback;
import albumart.search.ArtistThumbLoader;
import albumart.search.DeezerAlbumCoverResponse;
import albumart.search.DeezerArtistPictureListener;
import albumart.search.DeezerCoverResponse;
import albumart.search.ITunesErrorListener;
import albumart.search.DeezerErrorListener;
import albumart.search.DeezerTrackArtErrorListener;
import albumart.search.DeezerAlbumErrorListener;
import albumart.search.DeezerTrackResponseHandler;
import albumart.search.ITunesResponseHandler;
import albumart.search.SearchCallback;
import albumart.search.SpotifyTrackArtErrorListener;
import albumart.search.SpotifyAlbumErrorListener;
import albumart.search.SpotifyTrackArtRequest;
import albumart.search.SpotifyTrackRequest;
import albumart.search.SpotifyAlbumRequest;
import albumart.search.SpotifyResponseHandler;
import albumart.search.SpotifySearchErrorListener;
import albumart.search.SpotifySearchRetryHandler;
import albumart.search.SpotifyToken;
import albumart.search.SpotifyTokenCallback;
import albumart.search.SpotifyTokenErrorListener;
import albumart.search.SpotifyTokenListener;
import albumart.search.SpotifyTokenResponseListener;
import albumart.search.SpotifyTokenRetryHandler;
import albumart.search.SpotifyTrackResponseListener;
import albumart.search.TrackArtResponseListener;

import app.rating.dialog.RateDismissListener;
import app.rating.dialog.RateOpenMarketListener;
import app.storage.model.FolderItem;
import app.storage.model.StorageItem;

import music.library.MediaScanner;
import music.library.SortField;
import music.library.SortOrder;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;

import music.tagging.FileRenameCompleteListener;
import music.tagging.DocumentRenameCompleteListener;
import music.tagging.TagCallback;
import music.tagging.TagData;
import music.tagging.TagWriter;
import music.tagging.TrackInfo;

import com.android.volley.Request;
import com.bumptech.glide.load.ImageHeaderParser;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.InvalidTagException;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import static java.lang.String.format;

/**
 * Holds only static members. Methods that need a Context mostly take
 * MusicTagEditorApplication.context, and network calls go to
 * MusicTagEditorApplication.requestQueue; only showRateDialog and getExternalStorages receive a
 * Context as a parameter.
 */
public final class MediaUtils {

    /**
     * Value of the TRACE_TAG_APP field of Trace. The reflective fallback in isTraceEnabled reads
     * it once, together with isTagEnabledMethod, and reuses it on later calls.
     */
    public static long traceTagApp;
    /**
     * Cached reflective handle to Trace.isTagEnabled(long). Once it is non-null, isTraceEnabled
     * skips Trace.isEnabled() entirely and always invokes this method.
     */
    public static Method isTagEnabledMethod;
    /**
     * Access token shared by the three Spotify search methods. Each of them treats a null value,
     * or an expiresAt at or before System.currentTimeMillis(), as needing a refresh. Nothing in
     * this class assigns it.
     */
    public static SpotifyToken spotifyToken;


    /**
     * Renames the file in place to the name that generateFileName builds, with newTitle used as
     * the placeholder pattern. Any exception, including tag read errors, ends in
     * callback.onFailure(), and so does a rename that returns false. On success, reporting is left
     * to the rename-complete listener driven by a media scan, so onFailure is the only callback
     * this method invokes directly.
     */
    public static void renameFile(String filePath, String newTitle, TagCallback callback) {
        try {
            String newFileName = generateFileName(filePath, newTitle);

            File orgFile = new File(filePath);
            File newFile = new File(orgFile.getParent(), newFileName);

            Log.d("TagEngine", "Start rename file from " + orgFile.getPath() + " \n to " + newFile.getPath());
            // isExternalStorage is true for any path under a storage volume root, primary shared
            // storage included. This File.renameTo branch is therefore taken only for paths
            // outside every such root.
            if (!isExternalStorage(filePath)) {
                Log.d("TagEngine", "Internal storage file. Trying to rename file");
    
                if (orgFile.renameTo(newFile)) {
                    MediaScanner mediaScanner = new MediaScanner(new FileRenameCompleteListener(callback, newFile));
                    // path and connection are assigned before connect(), so both are in place when
                    // the connection calls back into the scanner, which is also its client. The
                    // path scanned is the old filePath, not newFile.
                    mediaScanner.path = filePath;
                    mediaScanner.connection = new MediaScannerConnection(MusicTagEditorApplication.context, mediaScanner);
                    mediaScanner.connection.connect();
                } else {
                    callback.onFailure();
                }
            } else {
                Log.d("TagEngine", "External storage file. Using storage access framework to rename file");

                // A null result (no volume root, or no persisted grant reaching the file) makes
                // requireNonNull throw a NullPointerException, which the outer catch turns into
                // onFailure.
                DocumentFile documentFile = getDocumentFile(new File(filePath));
                Objects.requireNonNull(documentFile);
                boolean renamed = false;
                try {
                    // DocumentFile.renameTo takes only the new display name, not a path. Any
                    // exception it throws is treated the same as a false result.
                    renamed = documentFile.renameTo(newFileName);
                } catch (Exception ignored) {
                }
                if (renamed) {
                    MediaScanner mediaScanner = new MediaScanner(new DocumentRenameCompleteListener(callback, newFile));
                    mediaScanner.path = filePath;
                    mediaScanner.connection = new MediaScannerConnection(MusicTagEditorApplication.context, mediaScanner);
                    mediaScanner.connection.connect();
                } else {
                    callback.onFailure();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Hands the single TagData to a new TagWriter that holds the callback. The caller learns the
     * outcome only through that callback, because nothing is returned.
     */
    public static void updateTags(String filePath, TagData data, TagCallback callback) {
        TagWriter tagWriter = new TagWriter(filePath, callback);
        tagWriter.execute(new TagData[]{data});
    }

    /**
     * Fills a name pattern from the file's current tags and appends the original extension. Each
     * %TITLE%, %ARTIST%, %ALBUM%, %YEAR%, %TRACK% and %DISK% placeholder is replaced by the tag
     * value with the characters ? : double quote * | / < > removed. Text outside placeholders is
     * copied as is. Example: pattern "%ARTIST% - %TITLE%", artist "A/B", title "Why?" and file
     * x.mp3 give "AB - Why.mp3".
     */
    public static String generateFileName(String filePath, String format) throws IOException, CannotReadException,
            ReadOnlyFileException, InvalidTagException, TagException, InvalidAudioFrameException {
        // Tags are read again from disk, so the name reflects what is stored now rather than any
        // unsaved edits.
        TagData tagData = readTagInfo(filePath);

        File file = new File(filePath);
        String fileName = file.getName();
        // The extension keeps its dot and starts at the last dot, so a.b.flac keeps .flac. A name
        // with no dot makes substring(-1) throw StringIndexOutOfBoundsException.
        String ext = fileName.substring(fileName.lastIndexOf("."));
        // Tag values are inserted literally, so characters like '$' in them are kept as they are
        String newTitle = format.replace("%TITLE%", tagData.title.replaceAll("[?:\"*|/\\<>]", ""))
                .replace("%ARTIST%", tagData.artist.replaceAll("[?:\"*|/\\<>]", ""))
                .replace("%ALBUM%", tagData.album.replaceAll("[?:\"*|/\\<>]", ""))
                .replace("%YEAR%", tagData.year.replaceAll("[?:\"*|/\\<>]", ""))
                .replace("%TRACK%", tagData.track.replaceAll("[?:\"*|/\\<>]", ""))
                .replace("%DISK%", tagData.discNumber.replaceAll("[?:\"*|/\\<>]", "")) + ext;

        Log.i("TagEngine", "Generated new file name:\n    old file name: " + fileName + "\n    new file name : " + newTitle);

        return newTitle;
    }

    /**
     * Copies nine text fields via getFirst, plus the bytes of the first embedded picture, into a
     * new TagData. A file with no tag yields a default empty tag that is not attached to the
     * AudioFile, and nothing is written back to disk.
     */
    public static TagData readTagInfo(String filePath) throws IOException, CannotReadException,
            ReadOnlyFileException, InvalidTagException, TagException, InvalidAudioFrameException {
        File file = new File(filePath);
        // AudioFileIO chooses its reader from the file extension; an unsupported or unreadable
        // file surfaces as one of the declared exceptions.
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateDefault();

        TagData tagData = new TagData();
        tagData.artist = tag.getFirst(FieldKey.ARTIST);
        tagData.album = tag.getFirst(FieldKey.ALBUM);
        tagData.title = tag.getFirst(FieldKey.TITLE);
        tagData.genre = tag.getFirst(FieldKey.GENRE);
        tagData.year = tag.getFirst(FieldKey.YEAR);
        tagData.track = tag.getFirst(FieldKey.TRACK);
        tagData.discNumber = tag.getFirst(FieldKey.DISC_NO);
        tagData.composer = tag.getFirst(FieldKey.COMPOSER);
        tagData.comment = tag.getFirst(FieldKey.COMMENT);

        // Only the first picture is copied; when the tag has none, artwork is left unassigned.
        Artwork artwork = tag.getFirstArtwork();

        if (artwork != null) {
            tagData.artwork = artwork.getBinaryData();
        }

        return tagData;
    }

    /**
     * Gathers header and file-system details for display. Bit rate and sample rate become strings
     * with units, for example 320 kbps and 44100 Hz. Format and length come from the header; name,
     * path, size (via formatFileSize) and last-modified date come from the file itself.
     */
    public static TrackInfo readFileInfo(String filePath) throws IOException, CannotReadException,
            ReadOnlyFileException, InvalidTagException, TagException, InvalidAudioFrameException {

        AudioFile audioFile = AudioFileIO.read(new File(filePath));

        TrackInfo trackInfo = new TrackInfo();
        AudioHeader audioHeader = audioFile.getAudioHeader();
        trackInfo.bitRate = format("%s kbps", audioHeader.getBitRate());
        trackInfo.sampleRate = format("%s Hz", audioHeader.getSampleRate());
        audioHeader.getEncodingType();
        audioHeader.getChannels();
        trackInfo.format = audioHeader.getFormat();
        trackInfo.length = audioHeader.getTrackLength();

        Artwork artwork = audioFile.getTagOrCreateAndSetDefault().getFirstArtwork();

        if (artwork != null) {
            artwork.getWidth();
            artwork.getHeight();
            int coverSize = artwork.getBinaryData().length;
            formatFileSize(coverSize);
        }

        File audioFileObj = audioFile.getFile();

        trackInfo.fileName = audioFileObj.getName();
        trackInfo.filePath = audioFileObj.getPath();
        trackInfo.fileSize = formatFileSize(audioFileObj.length());
        // The date uses the device's own date format through the app context, so the same file can
        // show different text on different devices.
        trackInfo.dateLastModified = DateFormat.getDateFormat(MusicTagEditorApplication.context).format(new Date(audioFileObj.lastModified()));

        return trackInfo;
    }

    /**
     * Chooses the unit by powers of 1024 and always prints two decimals. Below 1,048,576 bytes the
     * value is shown in Kb, below 1,073,741,824 in Mb, and otherwise in Gb. Examples: 1536 gives
     * 1.50 Kb, 3,145,728 gives 3.00 Mb, and 5 gives 0.00 Kb, because small sizes still use Kb.
     */
    public static String formatFileSize(long size) {
        String hrSize;
        // A DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator may be a comma, as in 1,50 Kb.
        DecimalFormat dec = new DecimalFormat("0.00");

        // The size is held as a float so the divisions below keep their fraction instead of
        // truncating as integer division would.
        float fileSize = size;

        if (fileSize < 1024 * 1024) {
            hrSize = dec.format(fileSize / 1024).concat(" Kb");
        } else if (fileSize < 1024 * 1024 * 1024) {
            hrSize = dec.format(fileSize / (1024 * 1024)).concat(" Mb");
        } else {
            hrSize = dec.format(fileSize / (1024 * 1024 * 1024)).concat(" Gb");
        }
        return hrSize;
    }

    /**
     * Returns the raw bytes of the first embedded picture, or null when there is none. Any
     * exception, whether from reading the file or from a file without a tag, is printed and also
     * gives null.
     */
    public static byte[] readArtwork(File file) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            Artwork artwork = audioFile.getTag().getFirstArtwork();

            if (artwork != null) {
                return artwork.getBinaryData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports whether app tracing is on. It first calls Trace.isEnabled(); where that is missing,
     * the NoSuchMethodError or NoClassDefFoundError is swallowed and the method falls back to
     * invoking isTagEnabled(TRACE_TAG_APP) by reflection, caching both in the static fields.
     * Failures in the reflective lookup are logged at verbose level and give false.
     */
    @SuppressLint("NewApi")
    public static boolean isTraceEnabled() {
        try {
            // The NewApi lint suppression covers this direct call. On platforms without the
            // method, the catch below absorbs the error.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
        }
        boolean result = false;
        try {
            if (isTagEnabledMethod == null) {
                // TRACE_TAG_APP is a static field, so getLong receives null as its instance.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            result = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled arrives wrapped in
            // InvocationTargetException. Its cause is rethrown as is when unchecked, and otherwise
            // wrapped in a RuntimeException.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();

                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException carrying message when validation is false, and does nothing
     * otherwise.
     */
    public static void checkArgument(boolean validation, String message) {
        if (!validation) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Scrollbar extent. All three scroll methods return 0 when layoutManager.getChildCount() or
     * state.getItemCount() is 0, or when either view is null. Without smoothScroll the result
     * counts positions: getPosition values 3 and 7 give 5.
     */
    public static int getScrollExtent(RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper helper, View startView, View endView,
                                      RecyclerView.LayoutManager layoutManager, boolean smoothScroll) {
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startView != null && endView != null) {
            if (!smoothScroll) {
                return Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1;
            }
            // With smoothScroll, the result is helper.getDecoratedEnd(endView) -
            // helper.getDecoratedStart(startView), capped by helper.getTotalSpace().
            int extent = helper.getDecoratedEnd(endView) - helper.getDecoratedStart(startView);
            return Math.min(helper.getTotalSpace(), extent);
        }
        return 0;
    }

    /**
     * Scrollbar offset. itemsBefore is the smaller getPosition value normally, or
     * state.getItemCount() - max - 1 when reversed. With 100 items and a max of 90, the reversed
     * case gives 9.
     */
    public static int getScrollOffset(RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper helper, View startView, View endView,
                                      RecyclerView.LayoutManager layoutManager, boolean smoothScroll, boolean reverseLayout) {
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startView != null && endView != null) {
            // Taking the min and max makes the result the same whichever of the two views comes
            // first in layout order.
            int minPosition = Math.min(layoutManager.getPosition(startView), layoutManager.getPosition(endView));
            int maxPosition = Math.max(layoutManager.getPosition(startView), layoutManager.getPosition(endView));
            int itemsBefore;
            if (reverseLayout) {
                // Math.max keeps the count non-negative: a max position of 100 with 100 items
                // would give -1, which becomes 0.
                itemsBefore = Math.max(0, state.getItemCount() - maxPosition - 1);
            } else {
                itemsBefore = Math.max(0, minPosition);
            }
            if (!smoothScroll) {
                return itemsBefore;
            }
            // Scales itemsBefore by the average span per position, then adds
            // helper.getStartAfterPadding() - helper.getDecoratedStart(startView). Example: a span
            // of 500 over positions 3 to 7 (5 positions) is
            // 100 per position, so 10 items before give 1000 plus that term. The +1 makes the
            // count inclusive and keeps the divisor at least 1 when both views are the same.
            return Math.round(itemsBefore
                    * ((float) Math.abs(helper.getDecoratedEnd(endView) - helper.getDecoratedStart(startView))
                    / (Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1))
                    + (helper.getStartAfterPadding() - helper.getDecoratedStart(startView)));
        }
        return 0;
    }

    /**
     * Scrollbar range. Without smoothScroll it is state.getItemCount(). With it, it is the average
     * span per position times state.getItemCount(): 100 per position and 50 items give 5000.
     */
    public static int getScrollRange(RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper helper, View startView, View endView,
                                     RecyclerView.LayoutManager layoutManager, boolean smoothScroll) {
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startView != null && endView != null) {
            if (!smoothScroll) {
                return state.getItemCount();
            }
            // The division is done in float and then truncated by the int cast rather than
            // rounded. Example: 499 pixels over 5 positions is 99.8 per position; times 3 items
            // that is 299.4, giving 299.
            return (int) ((float) (helper.getDecoratedEnd(endView) - helper.getDecoratedStart(startView))
                    / (Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1) * state.getItemCount());
        }
        return 0;
    }

    /**
     * Loads every MediaStore audio row whose is_music value is not 0 into Song objects, ordered by
     * one column compared in upper case. Sort field ordinal 1 means artist, 2 album, 3 date added,
     * and any other ordinal title. Sort order ordinal 1 gives DESC and any other ASC, so ordinals
     * 2 and 1 produce upper(album) DESC. A null cursor yields an empty list.
     */
    public static List<Song> querySongs(SortField sortField, SortOrder sortOrder) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Song> songs = new ArrayList<>();
        Uri uri = Media.EXTERNAL_CONTENT_URI;

        String selection = Media.IS_MUSIC + "<> ?";
        String[] selectArgs = {"0"};

        // Only the opening upper( is written here; the order switch below appends the closing
        // parenthesis and direction, so both switches must run for the clause to be valid.
        String sortOrderStmt = "upper(" + Media.TITLE;

        // Sort column picked by the position of the sort field
        switch (sortField.ordinal()) {
            case 1:
                sortOrderStmt = "upper(" + Media.ARTIST;
                break;
            case 2:
                sortOrderStmt = "upper(" + Media.ALBUM;
                break;
            case 3:
                sortOrderStmt = "upper(" + Media.DATE_ADDED;
                break;
        }

        switch (sortOrder.ordinal()) {
            case 1:
                sortOrderStmt += ") DESC";
                break;
            default:
                sortOrderStmt += ") ASC";
        }

        // A null projection returns all columns, which the getColumnIndex lookups below depend on.
        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        // If reading rows throws, the cursor is closed and the exception rethrown. Otherwise it is
        // closed after this block, so every path closes it exactly once. The other queries in this
        // class follow the same pattern.
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column indexes are resolved once, after moveToFirst confirms at least one
                    // row, and then reused for every row.
                    int idCol = cursor.getColumnIndex(Media._ID);
                    int albumIdCol = cursor.getColumnIndex(Media.ALBUM_ID);
                    int artistIdCol = cursor.getColumnIndex(Media.ARTIST_ID);
                    int titleCol = cursor.getColumnIndex(Media.TITLE);
                    int artistCol = cursor.getColumnIndex(Media.ARTIST);
                    int dataCol = cursor.getColumnIndex(Media.DATA);
                    int durationCol = cursor.getColumnIndex(Media.DURATION);
                    int albumCol = cursor.getColumnIndex(Media.ALBUM);
                    int trackNumberCol = cursor.getColumnIndex(Media.TRACK);

                    do {
                        Song song = new Song(cursor.getLong(idCol));
                        song.album = cursor.getString(albumCol);

                        song.setAlbumId(cursor.getLong(albumIdCol));

                        song.artist = cursor.getString(artistCol);

                        song.artistId = cursor.getLong(artistIdCol);

                        song.path = cursor.getString(dataCol);

                        song.setDuration(cursor.getInt(durationCol));

                        song.title = cursor.getString(titleCol);

                        song.trackNumber = cursor.getInt(trackNumberCol);

                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return songs;
    }

    /**
     * Loads MediaStore artist rows, excluding the <unknown> placeholder artist, each with id,
     * name, album count and track count. Sort field ordinal 4 sorts by track count, 5 by album
     * count, and any other by upper-cased name. The count columns are wrapped only in parentheses,
     * so they sort as numbers. Sort order ordinal 1 gives DESC, otherwise ASC.
     */
    public static List<Artist> queryArtists(SortField sortField, SortOrder sortOrder) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Artist> artists = new ArrayList<>();
        Uri uri = Artists.EXTERNAL_CONTENT_URI;

        String selection = Artists.ARTIST + "<> ?";
        String[] selectArgs = {"<unknown>"};
        String sortOrderStmt;

        // Sort column picked by the position of the sort field
        switch (sortField.ordinal()) {
            case 4:
                sortOrderStmt = "(" + Artists.NUMBER_OF_TRACKS;
                break;
            case 5:
                sortOrderStmt = "(" + Artists.NUMBER_OF_ALBUMS;
                break;
            default:
                sortOrderStmt = "upper(" + Artists.ARTIST;
                break;
        }

        switch (sortOrder.ordinal()) {
            case 1:
                sortOrderStmt += ") DESC";
                break;
            default:
                sortOrderStmt += ") ASC";
        }

        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Media.ARTIST and Media._ID are the same column names that the artists table
                    // exposes, so they resolve here.
                    int nameIndex = cursor.getColumnIndex(Media.ARTIST);
                    int idIndex = cursor.getColumnIndex(Media._ID);
                    int tracksIndex = cursor.getColumnIndex(Artists.NUMBER_OF_TRACKS);
                    int albumsIndex = cursor.getColumnIndex(Artists.NUMBER_OF_ALBUMS);

                    do {
                        // Arguments go in the order id, name, album count, track count.
                        Artist artist = new Artist(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(albumsIndex), cursor.getInt(tracksIndex));
                        artists.add(artist);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return artists;
    }

    /**
     * Loads every MediaStore album row with no filter. Sort field ordinal 1 sorts by artist, 4 by
     * song count numerically, and any other by album title; sort order ordinal 1 gives DESC,
     * otherwise ASC. Each Album receives id, title, artist, song count and the album_art column
     * text as it stands.
     */
    public static List<Album> queryAlbums(SortField sortField, SortOrder sortOrder) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Album> albums = new ArrayList<>();
        Uri uri = Albums.EXTERNAL_CONTENT_URI;

        String selection = null;
        String[] selectArgs = null;
        String sortOrderStmt = "upper(" + Albums.ALBUM;

        // Sort column picked by the position of the sort field
        switch (sortField.ordinal()) {
            case 1:
                sortOrderStmt = "upper(" + Albums.ARTIST;
                break;
            case 4:
                sortOrderStmt = "(" + Albums.NUMBER_OF_SONGS;
                break;
        }

        switch (sortOrder.ordinal()) {
            case 1:
                sortOrderStmt += ") DESC";
                break;
            default:
                sortOrderStmt += ") ASC";
        }

        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int titleIndex = cursor.getColumnIndex(Albums.ALBUM);
                    int artistIndex = cursor.getColumnIndex(Albums.ARTIST);
                    int idIndex = cursor.getColumnIndex(Media._ID);
                    int coverIndex = cursor.getColumnIndex(Albums.ALBUM_ART);
                    int songsIndex = cursor.getColumnIndex(Albums.NUMBER_OF_SONGS);

                    do {
                        Album album = new Album(cursor.getLong(idIndex), cursor.getString(titleIndex), cursor.getString(artistIndex), cursor.getInt(songsIndex), cursor.getString(coverIndex));
                        albums.add(album);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }

        return albums;
    }

    /**
     * Same row-to-Song mapping as querySongs, limited to music rows whose album id equals album.id
     * and sorted by title ascending. The id is bound as a string argument rather than concatenated
     * into the SQL.
     */
    public static List<Song> getSongsByAlbum(Album album) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Song> songs = new ArrayList<>();
        Uri uri = Media.EXTERNAL_CONTENT_URI;

        String selection = Media.IS_MUSIC + " <> ? AND " + Media.ALBUM_ID
                + " = ?";
        String[] selectArgs = {"0", String.valueOf(album.id)};
        String sortOrderStmt = "upper(" + Media.TITLE + ") ASC";

        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idCol = cursor.getColumnIndex(Media._ID);
                    int albumIdCol = cursor.getColumnIndex(Media.ALBUM_ID);
                    int artistIdCol = cursor.getColumnIndex(Media.ARTIST_ID);
                    int titleCol = cursor.getColumnIndex(Media.TITLE);
                    int artistCol = cursor.getColumnIndex(Media.ARTIST);
                    int dataCol = cursor.getColumnIndex(Media.DATA);
                    int durationCol = cursor.getColumnIndex(Media.DURATION);
                    int albumCol = cursor.getColumnIndex(Media.ALBUM);
                    int trackNumberCol = cursor.getColumnIndex(Media.TRACK);

                    do {
                        Song song = new Song(cursor.getLong(idCol));
                        song.album = cursor.getString(albumCol);

                        song.setAlbumId(cursor.getLong(albumIdCol));

                        song.artist = cursor.getString(artistCol);

                        song.artistId = cursor.getLong(artistIdCol);

                        song.path = cursor.getString(dataCol);

                        song.setDuration(cursor.getInt(durationCol));

                        song.title = cursor.getString(titleCol);

                        song.trackNumber = cursor.getInt(trackNumberCol);

                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }

        return songs;
    }

    /**
     * Same as getSongsByAlbum, but matches on the artist id column against artist.id.
     */
    public static List<Song> getSongsByArtist(Artist artist) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Song> songs = new ArrayList<>();
        Uri uri = Media.EXTERNAL_CONTENT_URI;

        String selection = Media.IS_MUSIC + " <> ? AND " + Media.ARTIST_ID
                + " = ?";
        String[] selectArgs = {"0", String.valueOf(artist.id)};
        String sortOrderStmt = "upper(" + Media.TITLE + ") ASC";

        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idCol = cursor.getColumnIndex(Media._ID);
                    int albumIdCol = cursor.getColumnIndex(Media.ALBUM_ID);
                    int artistIdCol = cursor.getColumnIndex(Media.ARTIST_ID);
                    int titleCol = cursor.getColumnIndex(Media.TITLE);
                    int artistCol = cursor.getColumnIndex(Media.ARTIST);
                    int dataCol = cursor.getColumnIndex(Media.DATA);
                    int durationCol = cursor.getColumnIndex(Media.DURATION);
                    int albumCol = cursor.getColumnIndex(Media.ALBUM);
                    int trackNumberCol = cursor.getColumnIndex(Media.TRACK);

                    do {
                        Song song = new Song(cursor.getLong(idCol));
                        song.album = cursor.getString(albumCol);

                        song.setAlbumId(cursor.getLong(albumIdCol));

                        song.artist = cursor.getString(artistCol);

                        song.artistId = cursor.getLong(artistIdCol);

                        song.path = cursor.getString(dataCol);

                        song.setDuration(cursor.getInt(durationCol));

                        song.title = cursor.getString(titleCol);

                        song.trackNumber = cursor.getInt(trackNumberCol);

                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }

        return songs;
    }

    /**
     * Accepts sizes up to 512 wide and 384 high: 512 by 384 passes and 513 by 10 fails.
     * Integer.MIN_VALUE in either argument is rejected explicitly because it would otherwise pass
     * both upper bounds. Other zero or negative values pass.
     */
    public static boolean isValidImageSize(int w, int h) {
        return w != Integer.MIN_VALUE && h != Integer.MIN_VALUE && w <= 512 && h <= 384;
    }

    /**
     * Moves property along the points of path. The null TypeConverter requires the property to
     * take PointF directly, which the signature enforces.
     */
    public static <T> ObjectAnimator createPathAnimator(T target, Property<T, PointF> property, Path path) {
        return ObjectAnimator.ofObject(target, property, null, path);
    }

    /**
     * True only for content URIs whose authority is MediaStore's. A null URI, a file URI or
     * another provider's URI gives false.
     */
    public static boolean isMediaStoreUri(Uri imageUri) {
        return imageUri != null
                && ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())
                && MediaStore.AUTHORITY.equals(imageUri.getAuthority());
    }

    /**
     * Finds which mounted volume holds file. getExternalFilesDirs gives one app folder per volume,
     * with null for unavailable volumes. Each folder path is cut at its last /Android/data and
     * canonicalized, so /storage/emulated/0/Android/data/<package>/files/external becomes
     * /storage/emulated/0. The first root that starts the file's canonical path is returned;
     * otherwise null, including when the file cannot be canonicalized.
     */
    public static String getExternalStorageRoot(File file) {
        File[] files = ContextCompat.getExternalFilesDirs(MusicTagEditorApplication.context, "external");
        List<String> externalRoots = new ArrayList<>();
        for (File f : files) {
            if (f == null) {
                continue;
            }
            String path = f.getAbsolutePath();
            int rootIndex = path.lastIndexOf("/Android/data");
            if (rootIndex < 0) {
                Log.w("FileUtils", "Unexpected external file dir: " + f.getAbsolutePath());
            } else {
                String extRootPath = f.getAbsolutePath().substring(0, rootIndex);
                try {
                    // If canonicalizing the root fails, the uncanonicalized prefix is kept and
                    // still used for matching.
                    extRootPath = new File(extRootPath).getCanonicalPath();
                } catch (IOException ignored) {
                }
                externalRoots.add(extRootPath);
            }
        }

        String[] externalRootsArray = externalRoots.toArray(new String[externalRoots.size()]);
        try {
            for (String externalRoot : externalRootsArray) {
                // Both sides are canonical paths, so different spellings of the same location,
                // such as through a symbolic link, still match.
                if (file.getCanonicalPath().startsWith(externalRoot)) {
                    return externalRoot;
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the path lies under any volume root found by getExternalStorageRoot, including
     * primary shared storage, not only removable cards.
     */
    public static boolean isExternalStorage(String filePath) {
        String externalRoot = getExternalStorageRoot(new File(filePath));

        return externalRoot != null;
    }

    /**
     * Maps a file to a DocumentFile through the app's persisted tree-URI grants. The path relative
     * to its volume root is split on /, and for each grant in turn it is walked down from the
     * grant's top folder by matching child display names. The first grant under which every
     * remaining segment is found wins. The result is null when the file is under no volume root,
     * its canonical path cannot be read, or no grant reaches it.
     */
    public static DocumentFile getDocumentFile(File file) {
        String baseFolder = getExternalStorageRoot(file);

        if (baseFolder == null) {
            Log.e("FileUtils", "Could not find external storage root folder");
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The +1 skips the slash after the root: root /storage/emulated/0 and file
            // /storage/emulated/0/Music/a.mp3 give Music/a.mp3.
            relativePath = fullPath.substring(baseFolder.length() + 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Context context = MusicTagEditorApplication.context;

        List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();

        for (UriPermission permission : uriPermissions) {
            Uri root = permission.getUri();

            // A tree URI path has the form /tree/<volume>:<folder>. Splitting on : and dropping
            // the first piece leaves the granted folder, so /tree/primary:Music gives [Music].
            String rootPath = root.getPath();
            String[] rootParts = rootPath.split(":");
            rootParts = Arrays.copyOfRange(rootParts, 1, rootParts.length);
            int lastPathIndex = 0;
            // Counts how far the granted folder lines up with the start of relativePath, so the
            // walk below can begin inside it. With [Music] and Music/Album/a.mp3 the first pieces
            // match and lastPathIndex becomes 1, leaving Album and a.mp3 to walk.
            for (int i = 0; i < Math.min(rootParts.length, relativePath.split("\\/").length); i++) {
                if (rootParts[lastPathIndex].equals(relativePath.split("\\/")[lastPathIndex])) {
                    // Part index i matches; increment matched parts
                    Log.d("FileUtils", "Matched part " + rootParts[lastPathIndex]);
                    lastPathIndex = i + 1;
                }
            }

            String[] folders = relativePath.split("/");
            // fromTreeUri gives the grant's top folder, and each step of the walk replaces
            // lastFile with its matching child.
            DocumentFile lastFile = DocumentFile.fromTreeUri(context, root);

            for (int i = lastPathIndex; i < folders.length; i++) {
                String folderName = folders[i];

                // List the children of the current folder
                // A failed listing leaves the children empty, which ends the walk under this
                // grant.
                DocumentFile[] children = lastFile.listFiles();

                // Find the child whose display name matches the folder name
                lastFile = null;
                // Matching is an exact, case-sensitive comparison against each child's display
                // name, and the first match is taken.
                for (DocumentFile child : children) {
                    String childName = child.getName();
                    if (folderName.equals(childName)) {
                        lastFile = child;
                        break;
                    }
                }

                // A segment with no matching child abandons this grant, and the outer loop tries
                // the next one.
                if (lastFile == null) {
                    break;
                }
                // Only a match on the final segment, the file itself, is returned. If the matched
                // prefix already covers every segment, the walk does not run and this grant yields
                // nothing.
                if (i == folders.length - 1) {
                    return lastFile;
                }
            }
        }

        return null;
    }

    /**
     * Tries File.delete() first. Only if that fails and the path is under a volume root does it
     * resolve a DocumentFile and delete through DocumentsContract. The result is false when the
     * path is outside every root, no grant reaches the file, or the provider reports it missing.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.delete()) {
            return true;
        } else if (isExternalStorage(path)) {
            // That didn't work, try deleting through DocumentsContract
            DocumentFile documentFile = getDocumentFile(file);
            if (documentFile == null) {
                return false;
            }
            try {
                return DocumentsContract.deleteDocument(MusicTagEditorApplication.context.getContentResolver(),
                        documentFile.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds conditional request headers from a cached entry. As set by parseCacheEntry, etag holds
     * the ETag and lastModified the Last-Modified time. A lastModified of 0 or less adds no
     * If-Modified-Since. A null entry gives an empty, unmodifiable map.
     */
    public static Map<String, String> buildRequestHeaders(com.android.volley.Cache.Entry entry) {
        if (entry == null) {
            return Collections.emptyMap();
        }

        Map<String, String> headersMap = new HashMap<>();
        if (entry.etag != null) {
            headersMap.put("If-None-Match", entry.etag);
        }

        if (entry.lastModified > 0) {
            // HTTP dates need English day and month names in GMT whatever the device settings,
            // hence Locale.US and the fixed time zone. The pattern writes GMT as literal text.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(entry.lastModified);
            headersMap.put("If-Modified-Since", sdf.format(date));
        }

        return headersMap;
    }

    /**
     * Turns a Volley response into a cache entry, or null when it has no headers or Cache-Control
     * contains no-cache or no-store. With Cache-Control, the soft expiry is now plus max-age and
     * the hard expiry adds stale-while-revalidate, unless must-revalidate or proxy-revalidate
     * makes them equal. Example: max-age=60 and stale-while-revalidate=30 give softTtl now+60000
     * and ttl now+90000.
     */
    public static com.android.volley.Cache.Entry parseCacheEntry(com.android.volley.NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        if (headers == null) {
            return null;
        }

        long serverDate = 0;
        long lastModified = 0;
        long serverExpires = 0;
        long softExpire = 0;
        long finalExpire = 0;
        long maxAge = 0;
        long staleWhileRevalidate = 0;
        boolean hasCacheControl = false;
        boolean mustRevalidate = false;

        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = parseHttpDate(headerValue);
        }

        headerValue = headers.get("Cache-Control");
        if (headerValue != null) {
            hasCacheControl = true;
            // Directives are split on commas and trimmed, and matching is case-sensitive. A
            // directive whose number fails to parse leaves that value at 0.
            String[] tokens = headerValue.split(",", 0);

            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // substring(8) drops the eight characters of max-age=, leaving the
                        // seconds.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (Exception ignored){
                    }
                } else if (token.startsWith("stale-while-revalidate=")) {
                    try {
                        // substring(23) drops the 23 characters of stale-while-revalidate=.
                        staleWhileRevalidate = Long.parseLong(token.substring(23));
                    } catch (Exception ignored) {
                    }
                } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                    mustRevalidate = true;
                }
            }
        }

        headerValue = headers.get("Expires");
        if (headerValue != null) {
            serverExpires = parseHttpDate(headerValue);
        }

        headerValue = headers.get("Last-Modified");
        if (headerValue != null) {
            lastModified = parseHttpDate(headerValue);
        }

        serverEtag = headers.get("ETag");

        // When Cache-Control is present without max-age, maxAge stays 0, so the entry is
        // soft-expired at once; Expires is not consulted in that case.
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
            finalExpire = mustRevalidate
                    ? softExpire
                    : softExpire + staleWhileRevalidate * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            softExpire = now + (serverExpires - serverDate);
            finalExpire = softExpire;
        }

        com.android.volley.Cache.Entry entry = new com.android.volley.Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        entry.allResponseHeaders = response.allHeaders;

        return entry;
    }

    /**
     * Returns the charset parameter of Content-Type, or defaultCharset. Parameters after the first
     * semicolon are trimmed and split on =, and the key must be exactly charset in lower case.
     * Example: text/html; charset=UTF-8 gives UTF-8. A null map, a missing header, or a parameter
     * without exactly one = falls back to the default.
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        if (headers == null) {
            return defaultCharset;
        }
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=", 0);
                if (pair.length == 2) {
                    if (pair[0].equals("charset")) {
                        return pair[1];
                    }
                }
            }
        }

        return defaultCharset;
    }

    /**
     * Parses an RFC 1123 style HTTP date into epoch milliseconds. Text that does not fit the
     * pattern returns 0, which parseCacheEntry treats as no value for Date, Expires or
     * Last-Modified.
     */
    public static long parseHttpDate(String dateStr) {
        try {
            // A new formatter is built on every call because SimpleDateFormat instances are not
            // thread-safe to share.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.parse(dateStr).getTime();
        } catch (ParseException e) {
            // The values 0 and -1 are logged only at Volley debug level; any other unparseable
            // value is logged as an error with its stack trace.
            if ("0".equals(dateStr) || "-1".equals(dateStr)) {
                com.android.volley.VolleyLog.d("Unable to parse dateStr: %s, falling back to 0", dateStr);
            } else {
                Log.e("Volley", String.format("Unable to parse dateStr: %s, falling back to 0", dateStr), e);
            }

            return 0;
        }
    }

    /**
     * Searches Spotify tracks using artist and track filters. Null names become empty strings
     * before encoding, and the doubled percent sign in the format yields a literal %20 between the
     * two filters. With a valid spotifyToken the request is queued directly. Otherwise the request
     * and callback go to a SpotifySearchRetryHandler, and only a token refresh is queued here.
     */
    public static void searchSpotifyTrack(String artistName, String trackTitle, SearchCallback searchCallback) {
        String trackRequestUrl = format("https://api.spotify.com/v1/search?q=artist:%s%%20track:%s&type=track",
                Uri.encode(artistName != null ? artistName : ""),
                Uri.encode(trackTitle != null ? trackTitle : ""));

        final SpotifySearchErrorListener errorListener = new SpotifySearchErrorListener(artistName, trackTitle, searchCallback);

        final SpotifyTrackRequest trackRequest = new SpotifyTrackRequest(Request.Method.GET,
                trackRequestUrl,
                null,
                new SpotifyTrackResponseListener(searchCallback, artistName),
                errorListener);

        // expiresAt is compared in epoch milliseconds, so a token that expires exactly now counts
        // as expired.
        if (spotifyToken == null || spotifyToken.expiresAt <= System.currentTimeMillis()) {
            Log.e("Spotify", "Spotify access token is null! Requesting new access token");

            SpotifyTokenListener spotifyTokenRetryHandler = new SpotifySearchRetryHandler(trackRequest, searchCallback);
            refreshSpotifyToken(spotifyTokenRetryHandler);
        } else {
            MusicTagEditorApplication.requestQueue.add(trackRequest);
        }
    }

    /**
     * Queues a JSON GET to the app's token endpoint. The success and error listeners both wrap the
     * given listener, so it hears about either outcome. This method does not assign spotifyToken
     * itself.
     */
    public static void refreshSpotifyToken(SpotifyTokenListener spotifyTokenListener) {
        com.android.volley.toolbox.JsonObjectRequest tokenRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                "https://music-tag-editor.appspot.com",
                null,
                new SpotifyTokenResponseListener(spotifyTokenListener),
                new SpotifyTokenErrorListener(spotifyTokenListener));

        MusicTagEditorApplication.requestQueue.add(tokenRequest);
        Log.d("SpotifyHelper", "refreshing access token");
    }

    /**
     * Searches iTunes with a single term made of the encoded artist and title joined by %20, with
     * nulls replaced by empty strings. No token is involved, so the request is queued at once and
     * its results and errors go to searchCallback.
     */
    public static void searchItunesTrack(String artistName, String trackTitle, SearchCallback searchCallback) {
        String itunesUrl = "https://itunes.apple.com/search?" +
                "term=" +
                Uri.encode(artistName != null ? artistName : "") +
                "%20" +
                Uri.encode(trackTitle != null ? trackTitle : "");

        Log.d("iTunes", itunesUrl);

        com.android.volley.toolbox.JsonObjectRequest trackRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                itunesUrl,
                null,
                new ITunesResponseHandler(searchCallback),
                new ITunesErrorListener(searchCallback));

        MusicTagEditorApplication.requestQueue.add(trackRequest);
    }

    /**
     * Deezer track search with strict matching, both filter values in double quotes, and a doubled
     * percent sign again producing a literal %20. The request is queued at once without any token.
     */
    public static void searchDeezerTrackAsync(String artistName, String trackTitle, final SearchCallback searchCallback) {
        String deezerUrl = format("https://api.deezer.com/search/track/?strict=on&q=artist:\"%s\"%%20track:\"%s\"",
                Uri.encode(artistName),
                Uri.encode(trackTitle));

        Log.d("Deezer", deezerUrl);

        com.android.volley.toolbox.JsonObjectRequest trackRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                deezerUrl,
                null,
                new DeezerTrackResponseHandler(searchCallback),
                new DeezerErrorListener(searchCallback));

        MusicTagEditorApplication.requestQueue.add(trackRequest);
    }

    /**
     * Same query shape as the Deezer track search, but against album search with an album filter.
     * The cover response handler receives albumArtCallback.
     */
    public static void searchDeezerAlbum(String artistName, String albumTitle, AlbumArtCallback albumArtCallback) {
        String deezerUrl = format("https://api.deezer.com/search/album/?strict=on&q=artist:\"%s\"%%20album:\"%s\"",
                Uri.encode(artistName),
                Uri.encode(albumTitle));

        Log.d("Deezer", deezerUrl);

        final com.android.volley.toolbox.JsonObjectRequest albumRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                deezerUrl,
                null,
                new DeezerCoverResponse(albumArtCallback),
                new DeezerAlbumErrorListener(albumArtCallback));

        MusicTagEditorApplication.requestQueue.add(albumRequest);
    }

    /**
     * Builds the same URL as searchDeezerTrackAsync but attaches a cover-oriented response handler
     * and an AlbumArtCallback, so a track lookup can supply artwork.
     */
    public static void searchDeezerTrackArt(String artistName, String trackTitle, AlbumArtCallback albumArtCallback) {
        String deezerUrl = format("https://api.deezer.com/search/track/?strict=on&q=artist:\"%s\"%%20track:\"%s\"",
                Uri.encode(artistName),
                Uri.encode(trackTitle));

        Log.d("Deezer", deezerUrl);

        final com.android.volley.toolbox.JsonObjectRequest trackRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                deezerUrl,
                null,
                new DeezerAlbumCoverResponse(albumArtCallback),
                new DeezerTrackArtErrorListener(albumArtCallback));

        MusicTagEditorApplication.requestQueue.add(trackRequest);
    }

    /**
     * Album variant of searchSpotifyTrack: it uses type=album with an album filter and, when the
     * token needs refreshing, a SpotifyTokenRetryHandler holding the request.
     */
    public static void searchSpotifyAlbum(String artistName, String albumTitle, AlbumArtCallback albumArtCallback) {
        String albumRequestUrl = format("https://api.spotify.com/v1/search?q=artist:%s%%20album:%s&type=album",
                Uri.encode(artistName != null ? artistName : ""),
                Uri.encode(albumTitle != null ? albumTitle : ""));

        final SpotifyAlbumErrorListener errorListener = new SpotifyAlbumErrorListener(artistName, albumTitle, albumArtCallback);

        final SpotifyAlbumRequest albumRequest = new SpotifyAlbumRequest(Request.Method.GET,
                albumRequestUrl,
                null,
                new SpotifyResponseHandler(albumArtCallback),
                errorListener);

        if (spotifyToken == null || spotifyToken.expiresAt <= System.currentTimeMillis()) {
            Log.e("Spotify", "Spotify access token is null! Requesting new access token");

            SpotifyTokenRetryHandler spotifyTokenRetryHandler = new SpotifyTokenRetryHandler(albumRequest, albumArtCallback);
            refreshSpotifyToken(spotifyTokenRetryHandler);
        } else {
            MusicTagEditorApplication.requestQueue.add(albumRequest);
        }
    }

    /**
     * Track search like searchSpotifyTrack, but results go to an AlbumArtCallback, and a missing
     * or expired token routes the request through a SpotifyTokenCallback.
     */
    public static void searchSpotifyTrackForEditor(String artistName, String trackTitle, AlbumArtCallback albumArtCallback) {
        String trackRequestUrl = format("https://api.spotify.com/v1/search?q=artist:%s%%20track:%s&type=track",
                Uri.encode(artistName != null ? artistName : ""),
                Uri.encode(trackTitle != null ? trackTitle : ""));

        final SpotifyTrackArtErrorListener errorListener = new SpotifyTrackArtErrorListener(artistName, trackTitle, albumArtCallback);

        final SpotifyTrackArtRequest trackRequest = new SpotifyTrackArtRequest(Request.Method.GET,
                trackRequestUrl,
                null,
                new TrackArtResponseListener(albumArtCallback),
                errorListener);

        if (spotifyToken == null || spotifyToken.expiresAt <= System.currentTimeMillis()) {
            Log.e("Spotify", "Spotify access token is null! Requesting new access token");

            SpotifyTokenListener spotifyTokenRetryHandler = new SpotifyTokenCallback(trackRequest, albumArtCallback);
            refreshSpotifyToken(spotifyTokenRetryHandler);
        } else {
            MusicTagEditorApplication.requestQueue.add(trackRequest);
        }
    }

    /**
     * Shows a material dialog asking for a rating. The later button has no listener, so it just
     * closes the dialog; the rate button uses RateOpenMarketListener; and the no button is added
     * only when extended is true.
     */
    public static void showRateDialog(Context context, boolean extended) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.nav_back_drop_rate_app);
        builder.setMessage(R.string.rate_app_message);
        builder.setIcon(R.drawable.ic_baseline_star_white_24);

        builder.setNeutralButton(R.string.later, null);

        builder.setPositiveButton(R.string.rate_it, new RateOpenMarketListener(context));

        if (extended) {
            builder.setNegativeButton(R.string.no, new RateDismissListener(context));
        }

        builder.show();
    }

    /**
     * Returns the plain column index when the column exists. Otherwise it looks up the same name
     * wrapped in backticks, and getColumnIndexOrThrow throws IllegalArgumentException if that is
     * absent too.
     */
    public static int getColumnIndexSafe(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        return idx >= 0 ? idx : cursor.getColumnIndexOrThrow("`" + col + "`");
    }

    /**
     * Looks up an artist through Deezer's artist search, asking for only the first result, and
     * reports through DeezerArtistPictureListener together with requestId. A null or empty name
     * skips the network and reports not_supported at once. That path casts callback to
     * ArtistThumbLoader, so any other callback type throws ClassCastException there.
     */
    public static void fetchArtistId(Artist artist, final int requestId, ArtistThumbCallback callback) {
        if (artist.name == null || artist.name.isEmpty()) {
            ((ArtistThumbLoader) callback).onThumbLoaded(requestId, "not_supported");
            return;
        }

        // The second argument of Uri.encode lists characters to leave unescaped. These are all
        // unreserved already, so the output matches a plain Uri.encode.
        String url = "https://api.deezer.com/search/artist/?q=" + Uri.encode(artist.name, "UTF-8")
                + "&index=0&limit=1&output=json";

        com.android.volley.toolbox.JsonObjectRequest jsonRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new DeezerArtistPictureListener(callback, requestId),
                null);

        MusicTagEditorApplication.requestQueue.add(jsonRequest);
    }

    /**
     * Finds music rows whose title, album or artist contains query anywhere, sorted by title
     * ascending. SQLite LIKE ignores case for ASCII letters. The query is bound as an argument,
     * but a percent sign or underscore inside it still acts as a LIKE wildcard. Unlike the other
     * song queries, this one does not read the track number column.
     */
    public static List<Song> searchSongs(String query) {
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        List<Song> songs = new ArrayList<>();
        Uri uri = Media.EXTERNAL_CONTENT_URI;

        String selection = Media.IS_MUSIC + " <> ? AND (title LIKE ? OR album LIKE ? OR artist LIKE ?)";
        String[] selectArgs = {"0", "%" + query + "%", "%" + query + "%", "%" + query + "%"};
        String sortOrderStmt = "upper(" + Media.TITLE + ") ASC";

        Cursor cursor = contentResolver.query(uri,
                null,
                selection,
                selectArgs,
                sortOrderStmt);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idCol = cursor.getColumnIndex(Media._ID);
                    int albumIdCol = cursor.getColumnIndex(Media.ALBUM_ID);
                    int artistIdCol = cursor.getColumnIndex(Media.ARTIST_ID);
                    int titleCol = cursor.getColumnIndex(Media.TITLE);
                    int artistCol = cursor.getColumnIndex(Media.ARTIST);
                    int dataCol = cursor.getColumnIndex(Media.DATA);
                    int durationCol = cursor.getColumnIndex(Media.DURATION);
                    int albumCol = cursor.getColumnIndex(Media.ALBUM);

                    do {
                        Song song = new Song(cursor.getLong(idCol));
                        song.album = cursor.getString(albumCol);

                        song.setAlbumId(cursor.getLong(albumIdCol));

                        song.artist = cursor.getString(artistCol);

                        song.artistId = cursor.getLong(artistIdCol);

                        song.path = cursor.getString(dataCol);

                        song.setDuration(cursor.getInt(durationCol));

                        song.title = cursor.getString(titleCol);

                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        if(cursor != null) {
            cursor.close();
        }

        return songs;
    }

    /**
     * Lists one StorageItem per available volume, deriving the root as getExternalStorageRoot
     * does. The volume whose app folder equals getExternalFilesDir gets false as the third
     * argument and index -1. Every other volume gets true and a running index starting at 1, so
     * primary storage plus one card gives -1 and 1. Folders without /Android/data are logged and
     * skipped without using up an index.
     */
    public static List<FolderItem> getExternalStorages(Context context) {
        File[] files = ContextCompat.getExternalFilesDirs(context, "external");
        List<FolderItem> items = new ArrayList<>();
        int index = 1;

        for (File f : files) {
            if (f == null) {
                continue;
            }

            //this indicates primary storage
            if (f.equals(context.getExternalFilesDir("external"))) {
                final String path = f.getAbsolutePath();
                int rootIndex = path.lastIndexOf("/Android/data");
                if (rootIndex < 0) {
                    Log.w("FileUtils", "Unexpected external file dir: " + f.getAbsolutePath());
                } else {
                    String extRootPath = f.getAbsolutePath().substring(0, rootIndex);
                    try {
                        extRootPath = new File(extRootPath).getCanonicalPath();
                    } catch (IOException ignored) {
                    }

                    // The primary volume is always added with index -1, so it never takes one of
                    // the running numbers.
                    items.add(new StorageItem(extRootPath, false, false, -1));
                }
            } else {
                final String path = f.getAbsolutePath();
                int rootIndex = path.lastIndexOf("/Android/data");
                if (rootIndex < 0) {
                    Log.w("FileUtils", "Unexpected external file dir: " + f.getAbsolutePath());
                } else {
                    String extRootPath = f.getAbsolutePath().substring(0, rootIndex);
                    try {
                        extRootPath = new File(extRootPath).getCanonicalPath();
                    } catch (IOException ignored) {
                    }

                    // index advances only here, after a non-primary root has been added.
                    items.add(new StorageItem(extRootPath, false, true, index++));
                }
            }
        }

        return items;
    }

}
