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

/**
 * Progress sheet shown during tag searches. Unlike SavingTagsDialog it keeps the layout's own
 * title and message. Mode 2 shows progress against count.
 */
public class SearchingTagsDialog extends c.d.b.b.i.e {

    public int mode;
    public int count;

    public ProgressBar progressBar;
    public TextView percentageView, progressView;

    @NonNull
    public static c.d.b.b.i.e newInstance(int mode, int count) {
        SearchingTagsDialog f = new SearchingTagsDialog();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("count", count);
        f.N0(args);

        return f;
    }

    @Override
    public void c0(@Nullable Bundle savedInstanceState) {
        super.c0(savedInstanceState);

        Y0(false); //Make this dialog not dismissible

        if (h != null) {
            mode = h.getInt("mode");

            //Mode 2 shows determinate progress up to count
            if (mode == 2) {
                count = h.getInt("count");
            }
        }
    }

    /**
     * Simply updates the progress bar
     * @param progress Current value of progress within max
     */
    public void updateProgress(int progress) {
        // Does nothing outside mode 2. The percentage truncates: progress 5 of count 12 shows 41%.
        if (mode == 2) {
            progressBar.setProgress(progress, true);
            percentageView.setText((progress * 100) / count + "%");
            progressView.setText(progress + "/" + count);
        }
    }

    @Nullable
    @Override
    public View g0(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Must load dialog layout
        View dialogView = inflater.inflate(R.layout.tags_search_bottom_sheet, container, false);

        progressBar = dialogView.findViewById(R.id.progress_bar);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        percentageView = dialogView.findViewById(R.id.dialog_progress_percentage);
        progressView = dialogView.findViewById(R.id.dialog_progress);

        if (mode == 2) {
            dialogView.findViewById(R.id.progress_indicators_container).setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setMax(count);

            percentageView.setText("0%");
            progressView.setText("0/" + count);
        }

        //Must add click listener to dialog buttons
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parentFragment = w_2;
                // b1() and onCancel run only when w_2 implements SearchCancelListener; otherwise
                // the button does nothing.
                if (parentFragment instanceof SearchCancelListener) { //If parent implements listener
                    b1();
                    ((SearchCancelListener) parentFragment).onCancel();
                }
            }
        });

        return dialogView;
    }

    public interface SearchCancelListener {

        void onCancel();
    }
}
