/*
 * Names the fields a library listing can be ordered by.
 */
package music.library;

public enum SortField {
    TITLE,
    ARTIST,
    ALBUM,
    DATE_ADDED,
    NUMBER_OF_SONGS,
    NUMBER_OF_ALBUMS
}
