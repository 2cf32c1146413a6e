/*
 * Shows a dialog that plays one song's audio file and keeps its controls in step with a
 * MediaPlayer. The constructor requests audio focus, fills the dialog from the Song, shows it and
 * calls play(), which prepares the player asynchronously so that onPrepared starts it unless the
 * user paused first. The play button moves between play(), pause() and resume() based on its
 * selected state and on whether a MediaPlayer exists. While audio plays, a background
 * PlaybackProgressHandler polls the position and moves the seek bar. Focus changes pause, duck,
 * resume or release the player, and closing the dialog releases it and gives focus back.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class Player implements SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener,
        DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    private Context mContext;
    private Song mSong;

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    private ImageView mAlbumCover;
    private TextView mTrackTitle;
    private TextView mTrackArtist;
    private AppCompatSeekBar mSeekBar;

    private ImageView mPlayButton;

    /**
     * Set by pause() and cleared by resume(), so that onPrepared and focus regain do not start
     * playback the user has paused.
     */
    private boolean paused = false;
    /**
     * True once prepareAsync has finished; pause() and resume() only touch the player after that.
     */
    private boolean prepared = false;

    public Player(Context context, Song song) {
        mContext = context;
        mSong = song;

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Focus is held for the dialog's lifetime: onAudioFocusChange reacts when other apps take
        // it, and dismiss or cancel gives it back.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .customView(R.layout.player_dialog, false);

        MaterialDialog dialog = builder.build();

        View dialogLayout = dialog.getCustomView();

        mAlbumCover = dialogLayout.findViewById(R.id.player_album_cover);

        mTrackTitle = dialogLayout.findViewById(R.id.player_track_title);
        mTrackArtist = dialogLayout.findViewById(R.id.player_track_artist);

        mSeekBar = dialogLayout.findViewById(R.id.player_seek_bar);
        // Both the seek bar and buffering updates use a percentage of the duration, from 0 to 100.
        mSeekBar.setMax(100);

        mSeekBar.setOnSeekBarChangeListener(this);

        // Without art, the layout's own image stays; Picasso shows the no-cover drawable while
        // loading and on failure.
        if (mSong.getAlbumArt() != null && !mSong.getAlbumArt().isEmpty()) {
            Picasso.with(dialogLayout.getContext())
                    .load(mSong.getAlbumArt())
                    .placeholder(R.drawable.ic_album_no_cover_128)
                    .error(R.drawable.ic_album_no_cover_128)
                    .into(mAlbumCover);
        }

        mTrackTitle.setText(mSong.getTitle());
        mTrackArtist.setText(mSong.getArtist());

        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        // Seeking stays disabled until onPrepared starts playback.
        mSeekBar.setEnabled(false);

        mPlayButton = dialogLayout.findViewById(R.id.player_play_button);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means playing or about to play. With no player yet, or after
                // one was released on error or focus loss, play() builds and prepares a new one;
                // otherwise the existing player is resumed.
                if (mPlayButton.isSelected()) {
                    pause();
                } else if (mMediaPlayer == null) {
                    play();
                } else {
                    resume();
                }
            }
        });

        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);

        dialog.show();

        // Playback starts as soon as the dialog opens, so the first click normally pauses.
        play();
    }

    private void initializeMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    private void pause() {
        paused = true;

        mSeekBar.setEnabled(false);
        mPlayButton.setSelected(false);

        // Before preparation ends only the flag is set, and onPrepared then skips starting. The
        // progress task stops on its own once isPlaying turns false.
        if (prepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    private void play() {
        mPlayButton.setSelected(true);

        // Every shown call reaches here with no player, so a fresh one gets the data source;
        // prepareAsync returns at once, and onPrepared or onError follows.
        if (mMediaPlayer == null) initializeMediaPlayer();

        try {
            mMediaPlayer.setDataSource(mSong.getData());
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing can play, so the player is dropped and the controls reset as after a
            // playback error.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        paused = false;

        mPlayButton.setSelected(true);

        // While preparation is still running, clearing paused is enough, because onPrepared will
        // start playback. After completion, start() plays the track again from the beginning.
        if (prepared) {
            mMediaPlayer.start();
            mSeekBar.setEnabled(true);
            new PlaybackProgressHandler().execute();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Progress is a percentage, so 50 on a 200000 ms track seeks to 100000 ms. Drags made
            // while paused are ignored, and the bar is disabled then anyway.
            mMediaPlayer.seekTo(progress * mMediaPlayer.getDuration() / 100);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        if (!paused) {
            mMediaPlayer.start();
            mSeekBar.setEnabled(true);
            new PlaybackProgressHandler().execute();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the controls are reset; the player is kept, so the next click goes to resume() and
        // plays the track again.
        mSeekBar.setEnabled(false);
        mSeekBar.setProgress(0);
        mPlayButton.setSelected(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released as on focus loss, so the next click goes to play() and prepares
        // it again. Returning true keeps MediaPlayer from calling onCompletion, which is called
        // here to reset the controls.
        prepared = false;
        paused = false;
        mp.release();
        mMediaPlayer = null;
        onCompletion(mp);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffered share of the stream is drawn as the bar's secondary progress, on the same 0
        // to 100 scale.
        mSeekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss drops the player entirely, and a later click prepares a new one
                // through play().
                prepared = false;
                paused = false;

                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;

                    mSeekBar.setProgress(0);
                    mSeekBar.setSecondaryProgress(0);
                    mSeekBar.setEnabled(false);
                    mPlayButton.setSelected(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Transient loss pauses without setting paused or clearing the button, so
                // AUDIOFOCUS_GAIN can tell it apart from a user pause and restart playback.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !paused) {
                    mMediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    // Undoes any ducking from AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }

                // Only a prepared player whose button still shows playing is restarted, not one
                // still preparing or one whose track has completed.
                if (mMediaPlayer != null && prepared && mPlayButton.isSelected() && !mMediaPlayer.isPlaying() && !paused) {
                    mMediaPlayer.start();
                    // A new task is needed because the previous one ended when isPlaying turned
                    // false.
                    new PlaybackProgressHandler().execute();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null) {
                    // Ducks to a tenth of full volume while another app plays briefly.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismiss and cancel do the same cleanup; the player must be released, or its native
        // resources stay held.
        mAudioManager.abandonAudioFocus(this);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mAudioManager.abandonAudioFocus(this);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Runs off the UI thread for as long as the player keeps playing and publishes the position as
     * a percentage every 200 ms; each start, resume or focus regain launches a new one.
     */
    public class PlaybackProgressHandler extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The field is read once per pass, because the UI thread may set it to null at any
                // time; a player released after the read throws IllegalStateException, caught below.
                MediaPlayer player = mMediaPlayer;
                while (player != null && player.isPlaying()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    player = mMediaPlayer;
                    if (player != null) {
                        // For example, position 30000 ms of 120000 ms gives 30000 * 100 / 120000 =
                        // 25; the double arithmetic avoids int truncation before the final cast.
                        double progress = player.getCurrentPosition();
                        progress *= 100;
                        progress /= player.getDuration();
                        publishProgress((int) progress);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, where the seek bar may be touched; it triggers
            // onProgressChanged with fromUser false, so it causes no seek.
            mSeekBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }
}
