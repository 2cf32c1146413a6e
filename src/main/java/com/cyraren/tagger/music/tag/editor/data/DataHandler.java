/*
 * Reads the device's audio catalog from Android's MediaStore and hands it to callers as lists of
 * Folder, Album, Artist and Song objects. Every public method starts an AsyncTask. Its
 * doInBackground runs one or more ContentResolver queries, copies each cursor row into a new model
 * object and closes the cursor in a finally block. onPostExecute then passes the finished list to
 * the supplied Listener on the main thread. Every song query drops rows whose IS_MUSIC is 0, while
 * the album and artist queries apply no such filter. The only shared helper is the private
 * getSongsByAlbum, which getUntaggedSongs calls once per album; no state is kept between calls.
 */
package com.cyraren.tagger.music.tag.editor.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.cyraren.tagger.music.tag.editor.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Has no fields, so each call builds its own task, lists and cursors, and concurrent calls share
 * nothing but the ContentResolver. AsyncTask.execute() uses a single serial executor by default.
 * Tasks started here therefore run one after another in call order, and a slow one such as
 * getUntaggedSongs delays the rest.
 */
public class DataHandler {

    // all folders which have audio files
    public static void getAllFolders(final Listener<Folder> listener) {
        // The folder list is derived from song paths rather than read from a folder table. The
        // outer query yields every music file, and each parent directory not yet in the list
        // triggers a second query that fills in its count and artwork.
        new AsyncTask<Void, Void, List<Folder>>() {
            @Override
            protected List<Folder> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Folder> list = new ArrayList<>();
                // TITLE_KEY order only decides which file of a directory is reached first; the
                // finished list is re-sorted by name further down.
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + "<> ?",
                        new String[]{"0"},
                        MediaStore.Audio.Media.TITLE_KEY);
                try {
                    // A null cursor or an empty result skips the loop entirely, so the listener
                    // gets an empty list rather than null.
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                        do {
                            String path = cursor.getString(index);
                            // continue inside a do-while jumps to the moveToNext test, so a row
                            // with a null DATA path is skipped and the walk carries on with the
                            // next row.
                            if (path == null) {
                                continue;
                            }
                            // Only the immediate parent directory names the folder:
                            // /sdcard/Music/Rock/a.mp3 gives name Rock and path
                            // /sdcard/Music/Rock.
                            File parent = new File(path).getParentFile();
                            Folder folder = new Folder(parent.getName(), parent.getPath());
                            // contains goes through Folder.equals, and a new Folder is built for
                            // every row. The per-folder query below therefore runs once per
                            // directory only if equals treats two instances with the same name and
                            // path as equal.
                            if (!list.contains(folder)) {
                                // set folder song count and album art thumbnails
                                Cursor c = resolver.query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        null,
                                        MediaStore.Audio.AudioColumns.IS_MUSIC + "<> ? AND " + MediaStore.Audio.AudioColumns.DATA + " LIKE ?",
                                        new String[]{"0", folder.getPath() + "/%"},
                                        MediaStore.Audio.AudioColumns.TITLE_KEY);
                                // LIKE with the folder path plus "/%" is a prefix match. Files in
                                // nested folders under this path are counted and their art
                                // included too; a sibling whose name starts the same is not.
                                if (c != null && c.moveToFirst()) {
                                    // The count is the row total of the prefix query. It uses the
                                    // same IS_MUSIC and LIKE selection as getSongsByFolder, so it
                                    // matches the length of that method's list for the same folder
                                    // as long as the store has not changed in between.
                                    folder.setCount(c.getCount());
                                    int albumIdColumn = c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                                    // A set, so songs that share an album add its art URI only
                                    // once: a folder of 12 tracks from 2 albums ends up with 2
                                    // thumbnails.
                                    HashSet<String> thumbs = new HashSet<>();
                                    do {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, c.getInt(albumIdColumn));
                                        thumbs.add(albumArtUri.toString());
                                    } while (c.moveToNext());
                                    // The thumbnails are handed over in HashSet iteration order,
                                    // which is not the order in which the songs were read.
                                    folder.addThumbs(thumbs);
                                    c.close();
                                }
                                // add folder to list
                                list.add(folder);
                            }
                        } while (cursor.moveToNext());
                    }
                    // String.compareTo is case-sensitive and compares UTF-16 code units, so ASCII
                    // upper-case initials sort before lower-case ones: "Rock" comes before "jazz",
                    // unlike the upper() ordering the other queries use. Collections.sort is
                    // stable, so folders with equal names keep the order in which the outer cursor
                    // first reached them.
                    Collections.sort(list, new Comparator<Folder>() {
                        @Override
                        public int compare(Folder f1, Folder f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });
                } finally {
                    // Only the outer cursor is closed here, and this happens even if building a
                    // folder throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Folder> list) {
                // onPostExecute runs on the main thread, so the listener receives the list there,
                // once per call.
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Reads the album table directly, so each Album carries the provider's own song count and
     * ALBUM_ART value instead of figures derived from song rows.
     */
    public static void getAllAlbums(final Listener<Album> listener) {
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Album> list = new ArrayList<>();
                // upper() makes the order case-insensitive for ASCII letters. "abba" (ABBA) sorts
                // before "Beatles" (BEATLES), whereas a plain sort would put "Beatles" first.
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        "upper(" + MediaStore.Audio.Albums.ALBUM + ") ASC");
                try {
                    // Column indexes are resolved once, after moveToFirst succeeds, and reused for
                    // every row.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        final int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        // The song count is the provider's NUMBER_OF_SONGS as stored. It is not
                        // filtered by IS_MUSIC the way getSongsByAlbum is, so the two figures need
                        // not agree.
                        final int songsColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                        do {
                            // The argument order follows the Album constructor: id, album title,
                            // artist, song count, art value.
                            list.add(new Album(
                                    cursor.getInt(idColumn),
                                    cursor.getString(albumColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(songsColumn),
                                    cursor.getString(artColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Album> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Lists every artist from the artists table in case-insensitive name order, with no IS_MUSIC
     * filter.
     */
    public static void getAllArtists(final Listener<Artist> listener) {
        new AsyncTask<Void, Void, List<Artist>>() {
            @Override
            protected List<Artist> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Artist> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        "upper(" + MediaStore.Audio.Artists.ARTIST + ") ASC");

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                        // The count is the provider's NUMBER_OF_TRACKS taken as-is. It is not
                        // restricted to IS_MUSIC rows as getSongsByArtist is, so the two figures
                        // need not match.
                        final int countColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                        do {
                            list.add(new Artist(
                                    cursor.getInt(idColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(countColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Artist> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Returns every music row in the store, ordered by title without regard to ASCII case.
     */
    public static void getAllSongs(final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                // Binding "0" as the argument of IS_MUSIC <> ? keeps only rows whose flag is
                // something other than 0.
                final Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + "<> ?",
                        new String[]{"0"},
                        "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            // Each Song is created from its id and filled by setters. The same
                            // eight columns are copied the same way in all seven song-building
                            // loops of this class, so a new Song field has to be added to each of
                            // them.
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            // DURATION is read as MediaStore stores it, in milliseconds.
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Returns songs added within 2678400 seconds (31 days) of the newest music file, newest first.
     * The window is anchored to the latest addition, not to the current time, unless no music row
     * exists.
     */
    public static void getRecentlyAddedSongs(final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                // Holds the cutoff in DATE_ADDED units, which MediaStore keeps in seconds since
                // the epoch; 0 marks that no newest row was found.
                long monthAgo;
                // A one-column projection sorted descending, so the first row is the most recent
                // addition and only its value is read.
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.AudioColumns.DATE_ADDED},
                        MediaStore.Audio.AudioColumns.IS_MUSIC + "<> ?",
                        new String[]{"0"},
                        MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED);
                        // For example, a newest DATE_ADDED of 5,000,000 gives a cutoff of
                        // 5,000,000 − 2,678,400 = 2,321,600.
                        monthAgo = cursor.getLong(index) - 2678400;
                    } else {
                        // With a null or empty cursor the cutoff is left at 0, and the second
                        // query replaces it with the current time minus 31 days.
                        monthAgo = 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Reuses the cursor variable after the first query was closed in its finally
                // block. The comparison is strict, so with a cutoff of 2,321,600 a song added at
                // exactly 2,321,600 is left out. The fallback divides currentTimeMillis by 1000 to
                // match DATE_ADDED's seconds.
                cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.AudioColumns.IS_MUSIC + "<> ? AND " + MediaStore.Audio.AudioColumns.DATE_ADDED + " > ?",
                        new String[]{"0", String.valueOf(monthAgo == 0 ? System.currentTimeMillis() / 1000 - 2678400 : monthAgo)},
                        MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Synchronous counterpart of the public getSongsByAlbum, with the same selection and mapping.
     * It queries on the caller's thread, which in this class is only the background thread of
     * getUntaggedSongs. It returns a new list, which is empty when the album has no music rows.
     */
    private static List<Song> getSongsByAlbum(Album album) {
        final ContentResolver resolver = Application.getContext().getContentResolver();
        final List<Song> list = new ArrayList<>();
        // Matches on the numeric ALBUM_ID, so two albums that share a title stay separate.
        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + " <> ? AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{"0", String.valueOf(album.getId())},
                "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                do {
                    Song song = new Song(cursor.getInt(idColumn));
                    song.setAlbum(cursor.getString(albumColumn));
                    song.setAlbumId(cursor.getInt(albumIdColumn));
                    song.setArtist(cursor.getString(artistColumn));
                    song.setArtistId(cursor.getInt(artistIdColumn));
                    song.setData(cursor.getString(dataColumn));
                    song.setDuration(cursor.getInt(durationColumn));
                    song.setTitle(cursor.getString(titleColumn));
                    list.add(song);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    // get album songs
    public static void getSongsByAlbum(final Album album, final Listener<Song> listener) {
        // Same query and mapping as the private overload, wrapped in an AsyncTask so that the
        // result reaches the listener on the main thread.
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + " <> ? AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                        new String[]{"0", String.valueOf(album.getId())},
                        "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Selects by ARTIST_ID, so every music row credited to that id is returned, across all of its
     * albums and ordered by title.
     */
    public static void getSongsByArtist(final Artist artist, final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + " <> ? AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?",
                        new String[]{"0", String.valueOf(artist.getId())},
                        "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Unlike getSongsByArtist, this filters on the artist name with =, an exact text match. An
     * album whose ARTIST text is spelled differently from artist.getArtist() is not returned.
     */
    public static void getAlbumsByArtist(final Artist artist, final Listener<Album> listener) {
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Album> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Albums.ARTIST + "=?",
                        new String[]{artist.getArtist()},
                        "upper(" + MediaStore.Audio.Albums.ALBUM + ") ASC");

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        final int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        final int songsColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                        do {
                            list.add(new Album(
                                    cursor.getInt(idColumn),
                                    cursor.getString(albumColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(songsColumn),
                                    cursor.getString(artColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Album> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Uses the same IS_MUSIC and path + "/%" LIKE selection as the folder count in getAllFolders,
     * so the returned list and that count describe the same rows.
     */
    public static void getSongsByFolder(final Folder folder, final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.AudioColumns.IS_MUSIC + "<> ? AND " + MediaStore.Audio.Media.DATA + " LIKE ?",
                        new String[]{"0", folder.getPath() + "/%"},
                        "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Collects songs whose album has no stored art. The first query picks albums whose ALBUM_ART
     * is null or empty. Each album's music rows are then fetched by a separate query, so the cost
     * grows with the number of such albums.
     */
    public static void getUntaggedSongs(final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                // Start time for the elapsed-time log line below, in milliseconds.
                final long time = System.currentTimeMillis();
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Album> albums = new ArrayList<>();
                final List<Song> songs = new ArrayList<>();

                // The OR is the whole selection, so it needs no parentheses. The bound argument
                // catches rows whose column holds an empty string rather than NULL. No sort order
                // is given, so album order is left to the provider.
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.AlbumColumns.ALBUM_ART + " is null or " + MediaStore.Audio.AlbumColumns.ALBUM_ART + " = ?",
                        new String[]{""},
                        null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        final int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        final int songsColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                        do {
                            // Only each Album's id is used afterwards, by the private
                            // getSongsByAlbum.
                            albums.add(new Album(
                                    cursor.getInt(idColumn),
                                    cursor.getString(albumColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(songsColumn),
                                    cursor.getString(artColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Songs come grouped by album, in the order the unsorted album query returned, and
                // by upper-cased title within each album; the combined list is not re-sorted.
                for (int i = 0; i < albums.size(); i++) {
                    songs.addAll(getSongsByAlbum(albums.get(i)));
                }
                // Logs the elapsed milliseconds at debug level under the tag DH.getUntaggedSongs.
                Log.d("DH.getUntaggedSongs", String.valueOf(System.currentTimeMillis() - time));
                return songs;
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                listener.onResult(songs);
            }
        }.execute();
    }

    /**
     * Substring search over the title, album and artist of music rows. The query is wrapped as
     * %query%, so "love" becomes "%love%", and a null query becomes the literal text "%null%"
     * through string concatenation.
     */
    public static void searchSongs(final String query, final Listener<Song> listener) {
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Song> list = new ArrayList<>();
                // The parentheses keep the IS_MUSIC test applied to all three alternatives.
                // Without them AND binds tighter than OR, and non-music rows matching on album or
                // artist would come back. SQLite's LIKE ignores ASCII case by default, so "LOVE"
                // finds the same rows.
                final Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + " <> ? AND " +
                                "(" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                                MediaStore.Audio.Media.ALBUM + " LIKE ? OR " +
                                MediaStore.Audio.Media.ARTIST + " LIKE ?)",
                        new String[]{"0", "%" + query + "%", "%" + query + "%", "%" + query + "%"},
                        "upper(" + MediaStore.Audio.Media.TITLE + ") ASC");

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        final int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        do {
                            Song song = new Song(cursor.getInt(idColumn));
                            song.setAlbum(cursor.getString(albumColumn));
                            song.setAlbumId(cursor.getInt(albumIdColumn));
                            song.setArtist(cursor.getString(artistColumn));
                            song.setArtistId(cursor.getInt(artistIdColumn));
                            song.setData(cursor.getString(dataColumn));
                            song.setDuration(cursor.getInt(durationColumn));
                            song.setTitle(cursor.getString(titleColumn));
                            list.add(song);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Song> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Matches albums whose title or artist contains the query. No IS_MUSIC filter is applied, and
     * the order is by upper-cased album title.
     */
    public static void searchAlbums(final String query, final Listener<Album> listener) {
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Album> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Albums.ALBUM + " LIKE ? OR " +
                                MediaStore.Audio.Albums.ARTIST + " LIKE ?",
                        new String[]{"%" + query + "%", "%" + query + "%"},
                        "upper(" + MediaStore.Audio.Albums.ALBUM + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        final int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        final int countColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                        do {
                            list.add(new Album(
                                    cursor.getInt(idColumn),
                                    cursor.getString(albumColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(countColumn),
                                    cursor.getString(artColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Album> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * Matches only artist names that contain the query, in case-insensitive order; an artist is
     * not found through the titles or albums of its songs.
     */
    public static void searchArtists(final String query, final Listener<Artist> listener) {
        new AsyncTask<Void, Void, List<Artist>>() {
            @Override
            protected List<Artist> doInBackground(Void... voids) {
                final ContentResolver resolver = Application.getContext().getContentResolver();
                final List<Artist> list = new ArrayList<>();
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Artists.ARTIST + " LIKE ?",
                        new String[]{"%" + query + "%"},
                        "upper(" + MediaStore.Audio.Artists.ARTIST + ") ASC");
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                        final int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                        final int countColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                        do {
                            list.add(new Artist(
                                    cursor.getInt(idColumn),
                                    cursor.getString(artistColumn),
                                    cursor.getInt(countColumn)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Artist> list) {
                listener.onResult(list);
            }
        }.execute();
    }

    /**
     * The callback used by every loader in this class. The BaseModel bound ties it to the model
     * types. Each call delivers one list, built fresh for that call, on the main thread.
     */
    public interface Listener<T extends BaseModel> {
        /**
         * Receives an empty list, never null, when the query finds nothing or the provider returns
         * no cursor.
         */
        void onResult(List<T> list);
    }
}
