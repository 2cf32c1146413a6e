/*
 * Plays one Song inside an alert dialog that shows its album art, title and artist, and starts
 * preparing a MediaPlayer asynchronously as soon as the dialog is built. The play/pause button,
 * onPrepared and the audio-focus callbacks share the userPaused and prepared flags and the
 * button's selected state to decide whether playback may start. While playing, a
 * PlaybackProgressTask polls the player every 200 ms and maps its position onto a 0–100 seek bar,
 * and dragging the bar maps back to milliseconds. Dismissing the dialog or losing audio focus for
 * good releases the player and sets it to null, so the next tap on play builds a new one.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;

import music.library.model.Song;

public class PlayerDialog extends DialogFragment implements
        SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Focus is requested in onCreateDialog and abandoned in onDismiss, with this fragment as the
     * listener both times.
     */
    public AudioManager audioManager;
    /**
     * Null before prepareMediaPlayer and again after release, which is why each callback and the
     * progress task check it before use.
     */
    public MediaPlayer mediaPlayer;
    public Song track;

    //Used to pause/resume MediaPlayer

    public boolean userPaused = false;
    /**
     * Set true only in onPrepared; the button handler calls start and pause only while it holds.
     */
    public boolean prepared = false;
    public ImageView playPauseButton;
    public AppCompatSeekBar seekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The argument must be supplied, because onCreateDialog reads track's fields without a
            // null check.
            track = (Song) getArguments().getSerializable("track");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Manage audio focus
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Passing this routes later focus changes to onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View playerDialogView = inflater.inflate(R.layout.player_dialog, null);

        ImageView trackAlbumArt = playerDialogView.findViewById(R.id.track_album_cover);
        Glide
                .with(trackAlbumArt)
                .load(track.albumArt)
                .into(trackAlbumArt);

        TextView title = playerDialogView.findViewById(R.id.track_title);
        TextView artist = playerDialogView.findViewById(R.id.track_artist);

        title.setText(track.title);
        artist.setText(track.artist);

        playPauseButton = playerDialogView.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means playing or about to play, so a tap in that state pauses.
                if (playPauseButton.isSelected()) {
                    // Set even before preparation ends, so onPrepared sees it and does not
                    // auto-start.
                    userPaused = true;
                    seekBar.setEnabled(false);
                    playPauseButton.setSelected(false);
                    if (prepared && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } else {
                    // The player is null after focus loss released it; it is rebuilt, and
                    // onPrepared starts it because userPaused is still false.
                    if (mediaPlayer == null) {
                        prepareMediaPlayer();
                    } else {
                        userPaused = false;
                        playPauseButton.setSelected(true);
                        // If preparation is still running, only the flags change, and onPrepared
                        // starts playback later because userPaused is now false.
                        if (prepared) {
                            mediaPlayer.start();
                            seekBar.setEnabled(true);
                            // A new task is needed for each start, since the previous one stops
                            // looping once isPlaying turns false.
                            new PlaybackProgressTask().execute();
                        }
                    }
                }
            }
        });

        seekBar = playerDialogView.findViewById(R.id.player_seek_bar);
        // A max of 100 makes progress a percentage, the scale that onProgressChanged and
        // PlaybackProgressTask both assume.
        seekBar.setMax(100);
        seekBar.setSecondaryProgress(0);
        // Stays disabled until playback actually starts, so drags before preparation do nothing.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);

        File trackFile = new File(track.path);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(trackFile.getName());
        builder.setView(playerDialogView);
        builder.setNegativeButton(R.string.close, null);
        AlertDialog alertDialog = builder.create();

        // Must come after both views are looked up: prepareMediaPlayer uses playPauseButton at
        // once, and onPrepared later uses seekBar.
        prepareMediaPlayer();

        return alertDialog;
    }

    public final void prepareMediaPlayer() {
        // Marks the intent to play, which onAudioFocusChange checks before resuming.
        playPauseButton.setSelected(true);
        // An existing player is reused with its listeners already attached; only a fresh one gets
        // them.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        try {
            mediaPlayer.setDataSource(track.path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) { //Set only if value was changed by user
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                //Now set value
                int newPosition = progress * mediaPlayer.getDuration() / 100;
                mediaPlayer.seekTo(newPosition);
            }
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
        // If the user tapped pause during preparation, the player stays prepared but idle until
        // the next tap on play.
        if (!userPaused) {
            mediaPlayer.start();
            seekBar.setEnabled(true);
            new PlaybackProgressTask().execute();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing the selection keeps a focus regain from restarting a finished track, and the
        // next tap goes through the start branch of the button handler.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        playPauseButton.setSelected(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false means the error is not handled, so MediaPlayer goes on to call
        // onCompletion, which resets the UI.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffered percent shares the 0–100 scale of the bar and shows as secondary progress.
        seekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.e("PlayerDialog", "onDismiss");

        //Release audio focus
        audioManager.abandonAudioFocus(this);

        //Reset to defaults
        userPaused = false;
        prepared = false;
        playPauseButton.setSelected(false);

        //Also release MediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field ends the progress task's loop on its next check.
            mediaPlayer = null;
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //Pause playback
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // A transient loss only pauses and leaves the button selected, so
                    // AUDIOFOCUS_GAIN can resume.
                    if (!userPaused) mediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //Lower the volume
                if (mediaPlayer != null) {
                    // Ducks to 10% volume; AUDIOFOCUS_GAIN restores 1.0.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                //Raise the volume
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    //Start playing if it is prepared and was playing, not paused by user or ended
                    if (!userPaused && prepared && playPauseButton.isSelected()) {
                        mediaPlayer.start();
                        new PlaybackProgressTask().execute();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                //Release mediaPlayer completely
                prepared = false;
                userPaused = false;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;

                    seekBar.setProgress(0);
                    seekBar.setSecondaryProgress(0);
                    seekBar.setEnabled(false);
                    playPauseButton.setSelected(false);
                }
                break;
        }
    }

    /**
     * An inner class, so it reads the outer mediaPlayer field and seekBar directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class PlaybackProgressTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                double percentage;
                MediaPlayer player;
                // The field is read again on each pass because the UI thread may release it and
                // set it to null; the local copy keeps it from going null between the check and
                // the call.
                while ((player = mediaPlayer) != null && player.isPlaying()) {
                    try {
                        Thread.sleep(200); //Update every 200ms
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if ((player = mediaPlayer) != null) {
                        // E.g. position 30000 of 120000 ms gives 25.0, published as 25.
                        percentage = 100.0 * player.getCurrentPosition() / player.getDuration();
                        publishProgress((int) percentage);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, and a programmatic setProgress reports fromUser false, so
            // onProgressChanged does not seek.
            seekBar.setProgress(values[0]);

            super.onProgressUpdate(values);
        }
    }
}
