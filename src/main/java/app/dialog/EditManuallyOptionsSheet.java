/*
 * Options sheet for the parent's selected files: listing them, clearing every tag field while
 * staging album art deletion, or leaving the editor with its changes unmarked. Each click casts
 * the parent to EditTrackFragment, writes its fields directly and then dismisses the sheet.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.about.EditTrackFragment;
import music.tagging.TagData;

public class EditManuallyOptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dialog = inflater.inflate(R.layout.edit_manually_options_bottom_sheet, container, false);
		View showFilesBtn = dialog.findViewById(R.id.button_show_files);
		View deleteTagsBtn = dialog.findViewById(R.id.button_delete_tags);
		View closeBtn = dialog.findViewById(R.id.button_close);

		showFilesBtn.setOnClickListener(this);
		deleteTagsBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onClick(View view)
	{
		EditTrackFragment fragment = (EditTrackFragment)getParentFragment();
		switch(view.getId())
		{
			case R.id.button_show_files:
				String files = "";
				// Paths are joined with a blank line between them and none after the last, so
				// ["a", "b"] becomes "a\n\nb". An empty list shows an empty message.
				for(int i = 0; i < fragment.filePaths.size(); i++)
				{
					files += fragment.filePaths.get(i) + (i == fragment.filePaths.size() - 1 ? "" : "\n\n");
				}
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getContext());
				builder.setTitle("Selected files");
				builder.setMessage(files);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
				break;
			case R.id.button_delete_tags:
				// Nine fields are cleared; setText(null) leaves each one empty.
				fragment.titleLayout.getEditText().setText(null);
				fragment.artistLayout.getEditText().setText(null);
				fragment.albumLayout.getEditText().setText(null);
				fragment.genreLayout.getEditText().setText(null);
				fragment.yearLayout.getEditText().setText(null);
				fragment.diskNoLayout.getEditText().setText(null);
				fragment.trackLayout.getEditText().setText(null);
				fragment.composerLayout.getEditText().setText(null);
				fragment.commentLayout.getEditText().setText(null);
				if(fragment.metadata == null)
					fragment.metadata = new TagData();
				// Album art deletion is staged the same way as the album art sheet's delete: an
				// empty array plus the will-be-deleted warning, with metadata created first if
				// missing.
				fragment.metadata.artwork = new byte[0];
				fragment.albumArtView.setImageResource(R.drawable.no_album);
				fragment.hasChanges = true;
				fragment.saveItem.setVisible(true);
				fragment.albumArtWarning.setVisibility(View.VISIBLE);
				fragment.albumArtWarning.setText(R.string.album_art_will_be_deleted);
				fragment.albumArtWarning.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.design_error));
				break;
			case R.id.button_close:
				// The save item and hasChanges are reset before the back stack pop, so the editor
				// is left with its pending edits no longer marked as changed.
				fragment.saveItem.setVisible(false);
				fragment.hasChanges = false;
				fragment.getActivity().getSupportFragmentManager().popBackStack();
				break;
		}
		dismiss();
	}
}
