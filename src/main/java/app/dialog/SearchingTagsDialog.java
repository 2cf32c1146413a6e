/*
 * Shows a bottom sheet that the user cannot dismiss while tags or album art are being searched,
 * either indeterminate or, in mode 2, as progress toward a known count with a percentage.
 * newInstance or callers setting arguments directly supply the mode, onCreate reads it,
 * onCreateView sets up the views, and updateProgress advances them. The title and message come
 * from the layout as inflated, and cancelling is passed to the parent through
 * SearchCancelListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SearchingTagsDialog extends BottomSheetDialogFragment {

    /**
     * Callers may set only "mode", as the album-art search does with 1; count is then never read.
     */
    public int mode;
    public int count;

    public ProgressBar progressBar;
    public TextView percentageView, progressView;

    @NonNull
    public static SearchingTagsDialog newInstance(int mode, int count) {
        SearchingTagsDialog dialog = new SearchingTagsDialog();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("count", count);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the user from closing the sheet by back press or outside tap while a search runs.
        setCancelable(false); //Make this dialog not dismissible

        if (getArguments() != null) {
            mode = getArguments().getInt("mode");

            //Mode 2 shows determinate progress up to count
            if (mode == 2) {
                count = getArguments().getInt("count");
            }
        }
    }

    /**
     * Simply updates the progress bar
     * @param progress Current value of progress within max
     */
    public void updateProgress(int progress) {
        // Has an effect only in mode 2 and after onCreateView; e.g. progress 5 of count 20 shows
        // "25%" and "5/20".
        if (mode == 2) {
            progressBar.setProgress(progress, true);
            percentageView.setText((progress * 100) / count + "%");
            progressView.setText(progress + "/" + count);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Must load dialog layout
        View dialogView = inflater.inflate(R.layout.tags_search_bottom_sheet, container, false);

        progressBar = dialogView.findViewById(R.id.progress_bar);
        percentageView = dialogView.findViewById(R.id.dialog_progress_percentage);
        progressView = dialogView.findViewById(R.id.dialog_progress);

        if (mode == 2) {
            dialogView.findViewById(R.id.progress_indicators_container).setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            // Max equals count, so updateProgress takes raw item numbers.
            progressBar.setMax(count);

            percentageView.setText("0%");
            progressView.setText("0/" + count);
        }

        //Must add click listener to dialog buttons
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is looked up at click time, so a sheet hosted by a fragment without
                // the listener ignores the tap.
                Fragment parentFragment = getParentFragment();
                // Both calls run only when the parent implements SearchCancelListener; otherwise
                // the button does nothing.
                if (parentFragment instanceof SearchCancelListener) { //If parent implements listener
                    dismiss();
                    ((SearchCancelListener) parentFragment).onCancel();
                }
            }
        });

        return dialogView;
    }

    /**
     * Implemented by the host fragment to abort the search when the user cancels.
     */
    public interface SearchCancelListener {

        void onCancel();
    }
}
