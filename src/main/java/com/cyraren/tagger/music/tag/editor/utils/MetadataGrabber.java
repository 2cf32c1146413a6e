/*
 * Fetches track metadata for an AudioTag by chaining three lookups and merging what they return
 * into one result for the caller's ResponseListener. Spotify is tried first with the tag's artist
 * and title. Its result, or on failure a LastFMHelper result, feeds an iTunes lookup, and the
 * iTunes callback decides what to merge and report. The responses are kept in fields shared by the
 * three listener objects. Every callback checks isCanceled, so after cancel() no result reaches
 * the caller until getMetadata starts a new run.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.content.Context;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.api.LastFMHelper;
import com.cyraren.tagger.music.tag.editor.api.SpotifyHelper;
import com.cyraren.tagger.music.tag.editor.api.iTunesHelper;
import com.cyraren.tagger.music.tag.editor.data.AudioTag;
import com.cyraren.tagger.music.tag.editor.data.Metadata;

import java.io.IOException;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class MetadataGrabber {

    private static final String TAG = "MetadataGrabber";
    private ResponseListener mResponseListener;
    private Metadata iTunesResponse;
    private Metadata spotifyResponse;
    private Metadata lastFMResponse;
    private AudioTag mAudioTag;
    private Context mContext;
    private boolean isCanceled = false;

    public MetadataGrabber(Context context, AudioTag audioTag) {
        this.mContext = context;
        this.mAudioTag = audioTag;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    public void getMetadata(ResponseListener responseListener) {

        this.mResponseListener = responseListener;

        // Resetting here lets a canceled grabber be reused. A reply from the earlier run that
        // arrives after this point is no longer ignored, since there is only one flag.
        this.isCanceled = false;

        if (mAudioTag.isParsed()) {
            // The empty-field error is delivered synchronously, before getMetadata returns.
            if (mAudioTag.getArtist() != null && mAudioTag.getTitle() != null && !mAudioTag.getArtist().isEmpty() && !mAudioTag.getTitle().isEmpty())
                SpotifyHelper.getTrack(mAudioTag.getArtist(), mAudioTag.getTitle(), spotifyResponseListener);
            else
                mResponseListener.onError("Artist or title field is empty!");
        } else {
            try {
                mAudioTag.parse();
            } catch (CannotReadException | ReadOnlyFileException | TagException | InvalidAudioFrameException | IOException | UnsupportedOperationException e) {
                e.printStackTrace();
            } finally {
                if (mAudioTag.getArtist() != null && mAudioTag.getTitle() != null && !mAudioTag.getArtist().isEmpty() && !mAudioTag.getTitle().isEmpty())
                    SpotifyHelper.getTrack(mAudioTag.getArtist(), mAudioTag.getTitle(), spotifyResponseListener);
                else
                    mResponseListener.onError("Artist or title field is empty!");
            }
        }
    }

    private ResponseListener spotifyResponseListener = new ResponseListener() {
        @Override
        public void onLoading(String message) {

        }

        @Override
        public void onSuccess(Metadata data) {

            if (isCanceled) {
                return;
            }

            spotifyResponse = data;
            // Spotify's own artist, album and title, not the tag's, are used for the iTunes
            // lookup. spotifyResponse stays set so that the iTunes callback merges into it.
            new iTunesHelper(mContext, iTunesResponseListener, data.getArtist(), data.getAlbum(), data.getTitle());
        }

        @Override
        public void onError(String message) {

            if (isCanceled) {
                return;
            }
            // The field outlives a run, so a Spotify result left from an earlier call would
            // otherwise win in the iTunes callback.
            spotifyResponse = null;
            new LastFMHelper(mContext, lastFMResponseListener, mAudioTag.getArtist(), mAudioTag.getTitle());
        }
    };

    private ResponseListener lastFMResponseListener = new ResponseListener() {

        @Override
        public void onLoading(String message) {

        }

        @Override
        public void onSuccess(Metadata data) {

            if (isCanceled) {
                return;
            }

            lastFMResponse = data;
            // The caller gets a loading message only on this path, before the iTunes lookup
            // starts.
            mResponseListener.onLoading(mContext.getString(R.string.loading_tags));
            new iTunesHelper(mContext, iTunesResponseListener, data.getArtist(), data.getAlbum(), data.getTitle());
        }

        @Override
        public void onError(String message) {

            if (isCanceled) {
                return;
            }

            lastFMResponse = null;
            // With no LastFMHelper data, the iTunes lookup gets only the tag's artist and title,
            // and no album.
            new iTunesHelper(mContext, iTunesResponseListener, mAudioTag.getArtist(), mAudioTag.getTitle());
        }
    };

    private ResponseListener iTunesResponseListener = new ResponseListener() {
        @Override
        public void onLoading(String message) {

        }

        @Override
        public void onSuccess(Metadata data) {

            if (isCanceled) {
                return;
            }

            iTunesResponse = data;
            // Precedence: a Spotify result takes genre and year from iTunes. Otherwise an iTunes
            // result takes LastFMHelper's album art. Otherwise the iTunes data is sent as it is.
            if (spotifyResponse != null) {
                spotifyResponse.setGenre(iTunesResponse.getGenre());
                spotifyResponse.setYear(iTunesResponse.getYear());
                mResponseListener.onSuccess(spotifyResponse);
            } else if (lastFMResponse != null) {
                iTunesResponse.setAlbumArt(lastFMResponse.getAlbumArt());
                mResponseListener.onSuccess(iTunesResponse);
            } else {
                mResponseListener.onSuccess(iTunesResponse);
            }
        }

        @Override
        public void onError(String message) {

            if (isCanceled) {
                return;
            }

            iTunesResponse = null;
            // If iTunes fails, the earlier result is sent without merging, Spotify before
            // LastFMHelper. Only when both are null does the caller get the nothing_found error.
            if (spotifyResponse != null)
                mResponseListener.onSuccess(spotifyResponse);
            else if (lastFMResponse != null)
                mResponseListener.onSuccess(lastFMResponse);
            else
                mResponseListener.onError(mContext.getString(R.string.nothing_found));
        }
    };
}
