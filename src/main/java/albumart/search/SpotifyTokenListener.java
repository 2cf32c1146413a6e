/*
 * Reports the result of a Spotify token request: either a token or an error.
 */
package albumart.search;

public interface SpotifyTokenListener {

    void onTokenReceived(SpotifyToken token);
    void onTokenError();
}
