/*
 * Holds a Spotify access token and its expiresAt value.
 */
package albumart.search;

public class SpotifyToken {

    public String accessToken;
    public long expiresAt;

    public SpotifyToken() {
    }
}
