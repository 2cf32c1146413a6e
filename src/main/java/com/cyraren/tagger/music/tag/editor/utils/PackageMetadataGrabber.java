/*
 * Tags a list of songs one at a time. For each position a MetadataGrabber fetches metadata,
 * onSuccess copies it into that song's AudioTag and starts a MetadataWriter, and the writer's
 * callbacks move on to the next position. currentPosition is the cursor every callback reads. Grab
 * failures and most save failures just skip the song, while an SD-card access denial stops the
 * batch and reports the position instead of onFinished. Cancellation is a flag that each callback
 * checks before it reports onFinished.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.content.Context;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.data.AudioTag;
import com.cyraren.tagger.music.tag.editor.data.ErrorType;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.data.Song;

import java.util.ArrayList;
import java.util.List;

public class PackageMetadataGrabber implements ResponseListener, MetadataWriter.Listener {
    private Context mContext;
    private List<AudioTag> mDataSet = new ArrayList<>();
    private MetadataGrabber mMetadataGrabber;
    private int currentPosition = 0;
    private Listener mListener;
    private boolean isCanceled = false;

    public interface Listener {
        void onLoading(int progress, String message);
        void onFinished();
        void onError(int position);
    }

    public PackageMetadataGrabber(Context context, List<Song> dataSet) {
        mContext = context;
        for(Song song : dataSet) {
            mDataSet.add(new AudioTag(song));
        }
    }

    /**
     * The progress passed to onLoading is the zero-based index, so the third song reports 2.
     */
    private void getMetadata(int position) {
        if(isCanceled) {
            mListener.onFinished();
            return;
        }

        currentPosition = position;
        mMetadataGrabber = new MetadataGrabber(mContext, mDataSet.get(currentPosition));
        mMetadataGrabber.getMetadata(this);
        mListener.onLoading(currentPosition, mContext.getResources().getString(R.string.loading_tags));
    }

    /**
     * Expects getMetadata(Listener) to have run, so that a grabber exists. A MetadataWriter
     * already running is not stopped; its callback then sees the flag and reports onFinished.
     */
    public void cancel() {
        isCanceled = true;
        mMetadataGrabber.cancel();
    }

    /**
     * Resets the flag so a cancelled batch can be rerun from position 0 on the same AudioTags.
     */
    public void getMetadata(Listener listener) {
        isCanceled = false;
        mListener = listener;
        getMetadata(0);
    }

    @Override
    public void onError(String errorMessage) {
        if(isCanceled) {
            mListener.onFinished();
            return;
        }

        // Advances while a later song exists: with three songs, position 2 is the last, so the
        // batch ends with onFinished.
        if(currentPosition < mDataSet.size() - 1) {
            getMetadata(currentPosition + 1);
        }
        else {
            mListener.onFinished();
        }
    }

    @Override
    public void onLoading(String message) {
        mListener.onLoading(currentPosition, message);
    }

    @Override
    public void onSuccess(Metadata metadata) {
        if(isCanceled) {
            mListener.onFinished();
            return;
        }

        AudioTag audioTag = mDataSet.get(currentPosition);
        audioTag.setAlbumArt(metadata.getAlbumArt());
        audioTag.setArtist(metadata.getArtist());
        audioTag.setAlbum(metadata.getAlbum());
        audioTag.setTitle(metadata.getTitle());
        audioTag.setGenre(metadata.getGenre());
        audioTag.setYear(metadata.getYear());
        audioTag.setTrack(metadata.getTrack());
        audioTag.setDiskNo(metadata.getDiskNo());
        audioTag.setComposer(metadata.getComposer());
        audioTag.setComment(metadata.getComment());

        // The writer starts itself and calls back onSavingSuccess or onSavingError on this object.
        new MetadataWriter(mContext, this, audioTag);
    }

    @Override
    public void onSavingSuccess() {
        if(isCanceled) {
            mListener.onFinished();
            return;
        }

        if(currentPosition < mDataSet.size() - 1) {
            getMetadata(currentPosition + 1);
        }
        else {
            mListener.onFinished();
        }
    }

    @Override
    public void onSavingError(ErrorType errorType) {
        if(isCanceled) {
            mListener.onFinished();
            return;
        }

        switch (errorType) {
            // onError gets the failing position, and no further songs or onFinished follow.
            case EXTERNAL_SD_CARD_ACCESS_DENIED:
                mListener.onError(currentPosition);
                break;

            default:
                // We are just moving on to next song
                if(currentPosition < mDataSet.size() - 1) {
                    getMetadata(currentPosition + 1);
                }
                else {
                    mListener.onFinished();
                }
        }
    }
}
