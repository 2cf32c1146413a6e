/*
 * Chains track searches across several services for one artist and title, acting as its own
 * SearchCallback so each service's answer starts the next step. The stage field records which
 * service is pending: Spotify (1) falls back to Deezer (2), Deezer to LastFM (3), and every path
 * ends at iTunes (4). At stage 4 the first available earlier result, preferring Deezer, then
 * Spotify, then LastFM, is sent to the outer callback. When iTunes succeeded, that result is
 * filled in with iTunes fields first.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;
import music.tagging.TagData;

public class SearchCascade implements SearchCallback {
    public TagData spotifyResult;
    public TagData deezerResult;
    public TagData itunesResult;
    public TagData lastFmResult;

    public SearchCallback callback;

    /**
     * Read again at every stage transition, so both must be set before the first search starts;
     * they are passed unchanged to each service.
     */
    public String artist, title;
    /**
     * Decides how the next callback is read; a value outside 1 to 4 makes both callbacks do
     * nothing, so the outer callback is never called.
     */
    public int stage;

    public SearchCascade(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFound(TagData tag) {
        // stage 1: Spotify, 2: Deezer, 3: LastFM, 4: iTunes
        switch (stage) {
            case 1:
                // A null tag through onFound is handled like onNotFound for that stage.
                if (tag != null) {
                    spotifyResult = tag;

                    Log.d("SearchEngine", "Spotify - search successful");

                    Log.d("SearchEngine", "iTunes - start search");

                    // A Spotify hit skips Deezer and LastFM; iTunes is still queried to enrich it.
                    stage = 4;
                    MediaUtils.searchItunesTrack(artist, title, this);
                } else {
                    Log.e("SearchEngine", "Spotify - search unsuccessful");

                    Log.d("SearchEngine", "Deezer - start search");

                    stage = 2;
                    MediaUtils.searchDeezerTrackAsync(artist, title, this);
                }
                break;
            case 2:
                if (tag != null) {
                    deezerResult = tag;

                    Log.d("SearchEngine", "Deezer - search successful");

                    Log.d("SearchEngine", "iTunes - start search");

                    stage = 4;
                    MediaUtils.searchItunesTrack(artist, title, this);
                } else {
                    Log.e("SearchEngine", "Deezer - search unsuccessful");

                    Log.d("SearchEngine", "LastFM - start search");

                    stage = 3;
                    LastFmArtFetcher.fetchTrackInfo(artist, title, this);
                }
                break;
            case 3:
                if (tag != null) {
                    lastFmResult = tag;

                    Log.d("SearchEngine", "LastFM - search successful");

                    Log.d("SearchEngine", "iTunes - start search");

                    stage = 4;
                    MediaUtils.searchItunesTrack(artist, title, this);
                } else {
                    Log.e("SearchEngine", "Deezer - search unsuccessful");

                    Log.d("SearchEngine", "iTunes - start search");

                    stage = 4;
                    MediaUtils.searchItunesTrack(artist, title, this);
                }
                break;
            case 4:
                if (tag != null) {
                    itunesResult = tag;

                    Log.d("SearchEngine", "iTunes - search successful");

                    // Fields are copied into the stored result in place. Example: Spotify fails
                    // and Deezer finds the track, then iTunes returns genre, year, disc and track
                    // number; the Deezer TagData goes out carrying those four iTunes values. A
                    // Spotify result takes only genre and year.
                    if (deezerResult != null) {
                        deezerResult.genre = itunesResult.genre;
                        deezerResult.year = itunesResult.year;
                        deezerResult.discNumber = itunesResult.discNumber;
                        deezerResult.track = itunesResult.track;

                        callback.onFound(deezerResult);
                    } else if (spotifyResult != null) {
                        spotifyResult.genre = itunesResult.genre;
                        spotifyResult.year = itunesResult.year;

                        callback.onFound(spotifyResult);
                    } else if (lastFmResult != null) {
                        lastFmResult.genre = itunesResult.genre;
                        lastFmResult.year = itunesResult.year;
                        lastFmResult.discNumber = itunesResult.discNumber;
                        lastFmResult.track = itunesResult.track;

                        callback.onFound(lastFmResult);
                    } else {
                        // Reached only when every earlier stage produced nothing, so the iTunes
                        // tags are returned as they are.
                        callback.onFound(itunesResult);
                    }
                } else {
                    Log.e("SearchEngine", "iTunes - search unsuccessful");

                    callback.onNotFound("Nothing found");
                }
                break;
        }
    }

    /**
     * Advances through the stages the same way as onFound with a null tag, clearing that stage's
     * result first.
     */
    @Override
    public void onNotFound(String reason) {
        switch (stage) {
            case 1:
                spotifyResult = null;

                Log.e("SearchEngine", "Spotify - search unsuccessful");

                Log.d("SearchEngine", "Deezer - start search");

                stage = 2;
                MediaUtils.searchDeezerTrackAsync(artist, title, this);
                break;
            case 2:
                deezerResult = null;

                Log.e("SearchEngine", "Deezer - search unsuccessful");

                Log.d("SearchEngine", "LastFM - start search");

                stage = 3;
                LastFmArtFetcher.fetchTrackInfo(artist, title, this);
                break;
            case 3:
                lastFmResult = null;

                Log.e("SearchEngine", "LastFM - search unsuccessful");

                Log.d("SearchEngine", "iTunes - start search");

                stage = 4;
                MediaUtils.searchItunesTrack(artist, title, this);
                break;
            case 4:
                itunesResult = null;

                Log.e("SearchEngine", "iTunes - search unsuccessful");

                // iTunes failed, so the earlier result goes out without any iTunes fields, with
                // the same Deezer, Spotify, LastFM priority.
                if (deezerResult != null) {
                    callback.onFound(deezerResult);
                } else if (spotifyResult != null) {
                    callback.onFound(spotifyResult);
                } else if (lastFmResult != null) {
                    callback.onFound(lastFmResult);
                } else {
                    callback.onNotFound("Nothing found");
                }
                break;
        }
    }
}
