/*
 * Delivers a thumbnail result for a request id: a file path, URL, marker or null.
 */
package albumart.search;

public interface ArtistThumbCallback {

    void onThumbLoaded(int requestId, String localPath);
}
