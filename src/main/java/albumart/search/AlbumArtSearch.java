/*
 * Chains three artwork sources and tries each in turn until one returns a non-empty image. This
 * object is passed as the callback to every lookup it starts, so each answer comes back through
 * its own two methods. searchStep records which source is answering, and both methods move it from
 * 1 to 2 to 3 before starting the next lookup. The first lookup is started elsewhere, so
 * searchStep must already be 1 when its answer arrives, or the chain never continues. Only the
 * outer callback hears the final result.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;

/**
 * Flow controller - uses different objects to perform different steps of search flow
 */

public class AlbumArtSearch implements AlbumArtCallback {

    /**
     * These search terms are read each time a later lookup starts. A non-empty title selects the
     * track lookups, and album is used only when title is null or empty.
     */
    public String album;
    public String title;
    public String artist;

    // 1 = Spotify, 2 = Deezer, 3 = LastFM
    public int searchStep;
    /**
     * The outer receiver. It gets either the artwork from whichever source succeeds first, or a
     * single failure after the third source misses.
     */
    public AlbumArtCallback callback;

    public AlbumArtSearch(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSearchFailed() {

        // There is no default, so a value matching none of 1 to 3 ends the flow without calling
        // callback.
        switch (searchStep) {

            case 1:
                Log.e("AlbumArtSearchEngine", "Spotify - search unsuccessful");
                Log.d("AlbumArtSearchEngine", "Deezer - start search");

                // The step must advance before the call, because the Deezer lookup answers back to
                // this object. That answer has to be handled as step 2; otherwise Deezer would be
                // queried again.
                searchStep = 2;

                // A track title, when present, selects the track lookup. A null or empty title
                // falls back to the album name.
                if (title != null && !title.isEmpty()) {
                    MediaUtils.searchDeezerTrackArt(artist, title, this);
                } else {
                    MediaUtils.searchDeezerAlbum(artist, album, this);
                }
                break;
            case 2:
                Log.e("AlbumArtSearchEngine", "Deezer - search unsuccessful");
                Log.d("AlbumArtSearchEngine", "LastFM - start search");

                // This advances the step for the same reason as before: LastFmArtFetcher reports
                // back here, and its answer must land in case 3.
                searchStep = 3;

                if (title != null && !title.isEmpty()) {
                    LastFmArtFetcher.fetchTrackArt(artist, title, this);
                } else {
                    LastFmArtFetcher.fetchAlbumArt(artist, album, this);
                }
                break;
            case 3:
                Log.e("AlbumArtSearchEngine", "LastFM - search unsuccessful");

                // All three sources have failed, so only now is the outer callback told.
                callback.onSearchFailed();
                break;
        }
    }

    @Override
    public void onSearchSucceeded(byte[] artwork) {

        // An empty array counts as a miss, so it continues the chain just like onSearchFailed. For
        // example, a zero-length result at step 1 sets step 2 and queries Deezer.
        switch (searchStep) {

            case 1:
                if (artwork.length > 0) {
                    Log.d("AlbumArtSearchEngine", "Spotify - search successful");

                    callback.onSearchSucceeded(artwork);

                } else {
                    Log.d("AlbumArtSearchEngine", "Spotify - search unsuccessful");
                    Log.d("AlbumArtSearchEngine", "Deezer - start search");

                    searchStep = 2;

                    if (title != null && !title.isEmpty()) {
                        MediaUtils.searchDeezerTrackArt(artist, title, this);
                    } else {
                        MediaUtils.searchDeezerAlbum(artist, album, this);
                    }
                }
                break;
            case 2:
                if (artwork.length > 0) {
                    Log.d("AlbumArtSearchEngine", "Deezer - search successful");

                    callback.onSearchSucceeded(artwork);

                } else {
                    Log.d("AlbumArtSearchEngine", "Deezer - search unsuccessful");
                    Log.d("AlbumArtSearchEngine", "LastFM - start search");

                    searchStep = 3;

                    if (title != null && !title.isEmpty()) {
                        LastFmArtFetcher.fetchTrackArt(artist, title, this);
                    } else {
                        LastFmArtFetcher.fetchAlbumArt(artist, album, this);
                    }
                }
                break;
            case 3:
                if (artwork.length > 0) {
                    Log.d("AlbumArtSearchEngine", "LastFM - search successful");

                    callback.onSearchSucceeded(artwork);

                } else {
                    Log.d("AlbumArtSearchEngine", "LastFM - search unsuccessful");

                    // An empty result from the last source is reported as a failure, not as an
                    // empty success.
                    callback.onSearchFailed();
                }
                break;
        }
    }
}
