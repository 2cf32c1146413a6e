/*
 * Shows a read-only dialog describing one audio file. onCreate pulls a TrackInfo from the
 * "track_info" argument. onCreateDialog copies its text fields into the inflated layout, formats
 * its length in seconds as mm:ss, and wraps the view in a Material alert dialog with one close
 * button.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.cyraren.tagger.music.tag.editor.R;
import music.tagging.TrackInfo;

public class TrackInfoDialog extends DialogFragment {


    /**
     * Set in onCreate, which runs before onCreateDialog; it stays null when the fragment has no
     * arguments.
     */
    public TrackInfo trackInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            trackInfo = (TrackInfo) args.getSerializable("track_info");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the alert dialog, not a container, hosts the view.
        View layout =  getActivity().getLayoutInflater().inflate(R.layout.track_info_dialog, null);

        TextView fileName = layout.findViewById(R.id.file_name);
        TextView filePath = layout.findViewById(R.id.file_path);
        TextView dateLastModified = layout.findViewById(R.id.date_last_modified);
        TextView fileSize = layout.findViewById(R.id.file_size);
        TextView bitRate = layout.findViewById(R.id.bit_rate);
        TextView sampleRate = layout.findViewById(R.id.sample_rate);
        TextView length = layout.findViewById(R.id.length);
        TextView format = layout.findViewById(R.id.format);


        fileName.setText(trackInfo.fileName);
        filePath.setText(trackInfo.filePath);
        dateLastModified.setText(trackInfo.dateLastModified);
        fileSize.setText(trackInfo.fileSize);
        bitRate.setText(trackInfo.bitRate);
        sampleRate.setText(trackInfo.sampleRate);

        // length is taken as whole seconds: 125 gives 2 minutes and 5 seconds, which the code
        // below shows as 02:05.
        int minutes = trackInfo.length / 60;
        int seconds = trackInfo.length % 60;

        String durationRet;

        // Each part is padded to two digits; minutes of 100 or more print in full, so 6000 seconds
        // shows as 100:00.
        if (minutes == 0)
            durationRet = "00:";
        else if (minutes < 10)
            durationRet = "0" + minutes + ":";
        else
            durationRet = "" + minutes + ":";

        if (seconds == 0)
            durationRet += "00";

        else if (seconds < 10)
            durationRet += "0" + seconds;

        else durationRet += "" + seconds;
        length.setText(durationRet);
        format.setText(trackInfo.format);


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.file_info);
        builder.setView(layout);
        // A null listener means the close button only dismisses the dialog.
        builder.setNegativeButton(R.string.close, null);

        return builder.create();
    }
}
