/*
 * Shows five album art buttons and, on a click, writes straight into the parent fragment's fields
 * before closing itself. With an EditSingleTrackFragment parent, changes are staged in
 * editedMetadata. That object is created on demand as a clone of originalMetadata, so the original
 * stays available for restore and for saving when nothing was edited. With an EditTrackFragment
 * parent, changes go into its metadata object, its hasChanges flag, its warning label and its save
 * item. The mode argument only changes how the sheet looks, not what the clicks do.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import app.about.EditTrackFragment;
import app.about.EditSingleTrackFragment;
import music.tagging.TagData;

/**
 * Bottom sheet of album art actions. It acts on its parent fragment, which must be an
 * EditSingleTrackFragment or an EditTrackFragment, and each parent type handles the buttons
 * differently.
 */
public class AlbumArtOptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
	/**
	 * Read from the "mode" argument in onCreate. The default of 1 survives only when no arguments
	 * are set at all, since a bundle without that key yields 0. Only the value 2 changes the
	 * layout.
	 */
	public int mode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			mode = getArguments().getInt("mode");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dialog = inflater.inflate(R.layout.album_art_options_bottom_sheet, container, false);

		MaterialButton searchBtn = dialog.findViewById(R.id.button_search);
		MaterialButton chooseFromGallery = dialog.findViewById(R.id.button_choose_from_gallery);
		MaterialButton saveToGallery = dialog.findViewById(R.id.button_save_to_gallery);
		MaterialButton restoreDefault = dialog.findViewById(R.id.button_restore_default);
		MaterialButton deleteBtn = dialog.findViewById(R.id.button_delete);

		// Mode 2 relabels the search button and hides save-to-gallery; every other value keeps the
		// layout as inflated.
		if(mode == 2)
		{
			searchBtn.setText("Search");
			saveToGallery.setVisibility(View.GONE);
		}

		searchBtn.setOnClickListener(this);
		chooseFromGallery.setOnClickListener(this);
		saveToGallery.setOnClickListener(this);
		restoreDefault.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onClick(View view)
	{
		Fragment parent = getParentFragment();
		if(parent instanceof EditSingleTrackFragment)
		{
			EditSingleTrackFragment fragment = (EditSingleTrackFragment)getParentFragment();
			switch(view.getId())
			{
				case R.id.button_choose_from_gallery:
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The picked image is delivered to the parent fragment's onActivityResult with
					// request code 16901, not to this sheet, which is dismissed by then.
					fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 16901);
					break;
				case R.id.button_save_to_gallery:
					// Edited metadata wins whenever it exists, even if its artwork is null because
					// it was deleted. The original is used only when nothing has been edited yet.
					if(fragment.editedMetadata != null)
					{
						if(fragment.editedMetadata.artwork != null)
						{
							fragment.saveAlbumArt(fragment.editedMetadata);
						}
						else
							Toast.makeText(fragment.getContext(), "Albumart is empty. There is nothing to save...", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(fragment.originalMetadata.artwork != null)
							fragment.saveAlbumArt(fragment.originalMetadata);
						else
							Toast.makeText(fragment.getContext(), "Albumart is empty. There is nothing to save...", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.button_search:
					fragment.startTagSearch(2);
					break;
				case R.id.button_restore_default:
					// Without edited metadata the shown art is already the original, so nothing
					// happens. Otherwise the original artwork is copied back by reference,
					// reloaded with Glide, and the save item is shown.
					if(fragment.editedMetadata != null)
					{
						fragment.editedMetadata.artwork = fragment.originalMetadata.artwork;
						Glide.with(fragment).load(fragment.editedMetadata.artwork).into(fragment.albumArtView);
						fragment.saveMenuItem.setVisible(true);
					}
					break;
				case R.id.button_delete:
					// The first edit clones originalMetadata, so deleting never touches the
					// original that restore default copies from.
					if(fragment.editedMetadata == null)
						fragment.editedMetadata = fragment.originalMetadata.clone();
					fragment.editedMetadata.artwork = null;
					fragment.albumArtView.setImageResource(R.drawable.no_album);
					fragment.saveMenuItem.setVisible(true);
					break;
			}
		}
		else if(parent instanceof EditTrackFragment)
		{
			EditTrackFragment fragment = (EditTrackFragment)getParentFragment();
			switch(view.getId())
			{
				case R.id.button_search:
					// The search uses whatever is currently typed in the fields, including unsaved
					// edits.
					String title = fragment.titleLayout.getEditText().getText().toString();
					String album = fragment.albumLayout.getEditText().getText().toString();
					String artist = fragment.artistLayout.getEditText().getText().toString();
					SearchAlbumArtDialog dialog = new SearchAlbumArtDialog();
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("album", album);
					bundle.putString("artist", artist);
					dialog.setArguments(bundle);
					// The dialog is shown through the parent's child fragment manager, so its
					// parent is the EditTrackFragment, not this sheet, which is dismissed right
					// after.
					dialog.show(fragment.getChildFragmentManager(), "ALBUM_ART_SEARCH_OPTIONS");
					break;
				case R.id.button_choose_from_gallery:
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 16901);
					break;
				case R.id.button_restore_default:
					// Restoring only clears a staged artwork back to null and hides the warning;
					// when nothing is staged it does nothing.
					if(fragment.metadata != null && fragment.metadata.artwork != null)
					{
						fragment.metadata.artwork = null;
						fragment.albumArtView.setImageResource(R.drawable.no_album);
						fragment.saveItem.setVisible(true);
						fragment.hasChanges = true;
						fragment.albumArtWarning.setVisibility(View.GONE);
					}
					break;
				case R.id.button_delete:
					if(fragment.metadata == null)
						fragment.metadata = new TagData();
					// An empty array, not null, is what this branch stages for deletion, paired
					// with the will-be-deleted warning; restore default resets it to null. A
					// missing metadata object is created first.
					fragment.metadata.artwork = new byte[0];
					fragment.albumArtView.setImageResource(R.drawable.no_album);
					fragment.saveItem.setVisible(true);
					fragment.hasChanges = true;
					fragment.albumArtWarning.setVisibility(View.VISIBLE);
					fragment.albumArtWarning.setText(R.string.album_art_will_be_deleted);
					fragment.albumArtWarning.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.design_error));
					break;
			}
		}
		// Runs after every click, including ids with no case in a branch and parents of neither
		// type, so the sheet always closes.
		dismiss();
	}
}
