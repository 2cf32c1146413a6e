/*
 * Receives the outcome of an artwork search: a failure, or the image bytes found.
 */
package albumart.search;

public interface AlbumArtCallback {

    void onSearchFailed();
    void onSearchSucceeded(byte[] artwork);
}
