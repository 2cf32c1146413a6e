/*
 * Bottom sheet that shows determinate delete progress against a fixed total. It is built by
 * newInstance and updated by the caller through updateProgress. It can be cancelled only through
 * its cancel button, which hands control back to a parent that implements CancelListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DeleteProgressSheet extends BottomSheetDialogFragment {

	public int total;
	public ProgressBar progressBar;
	public TextView percentView;
	public TextView progressView;

	/**
	 * The total travels in the arguments under "count" so it survives fragment recreation;
	 * onCreate copies it into total before the view uses it as the bar's maximum.
	 */
	public static DeleteProgressSheet newInstance(int total) {
		DeleteProgressSheet sheet = new DeleteProgressSheet();
		Bundle args = new Bundle();
		args.putInt("count", total);
		sheet.setArguments(args);
		return sheet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside taps cannot close the sheet, which leaves the cancel button as
		// the only way out.
		setCancelable(false);
		if(getArguments() != null)
			total = getArguments().getInt("count");
	}

	/**
	 * Calls made before onCreateView has set the views are ignored. The percentage uses integer
	 * math with the multiplication first, so 2 of 3 gives 200 / 3 = 66%. The total must not be 0.
	 */
	public void updateProgress(int progress) {
		if(progressBar == null) return;
		progressBar.setProgress(progress, true);
		percentView.setText(progress * 100 / total + "%");
		progressView.setText(progress + "/" + total);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the tag search sheet layout, replacing its title and message and making its
		// progress indicator container visible.
		View dialog = inflater.inflate(R.layout.tags_search_bottom_sheet, container, false);

		TextView titleView = dialog.findViewById(R.id.dialog_title);
		TextView messageView = dialog.findViewById(R.id.dialog_message);
		titleView.setText("Deleting");
		messageView.setText("Please wait, deleting files...");
		progressBar = dialog.findViewById(R.id.progress_bar);

		percentView = dialog.findViewById(R.id.dialog_progress_percentage);
		progressView = dialog.findViewById(R.id.dialog_progress);

		View indicatorContainer = dialog.findViewById(R.id.progress_indicators_container);
		indicatorContainer.setVisibility(View.VISIBLE);

		progressBar.setIndeterminate(false);
		progressBar.setMax(total);
		percentView.setText("0%");
		progressView.setText("0/" + total);

		Button cancelBtn = dialog.findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment parent = getParentFragment();
				// Cancel only acts when the parent implements CancelListener, which stops its running
				// batch.
				if(parent instanceof CancelListener) {
					// The sheet is dismissed before the parent's onCancel runs.
					dismiss();
					((CancelListener) parent).onCancel();
				}
			}
		});

		return dialog;
	}

	public interface CancelListener {
		void onCancel();
	}
}
