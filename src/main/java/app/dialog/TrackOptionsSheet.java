/*
 * Bottom sheet of single-track actions: file info, copying the file name, playback, deletion,
 * jumping to the track's album or artist in the music library, and closing the editor. Each click
 * either opens a dialog under the parent's child fragment manager or navigates through the
 * activity, which is cast to FragmentHost. Every click then dismisses the sheet. Album and artist
 * lookups query MediaStore by the ids stored on the parent's track.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.widget.FragmentHost;
import app.about.AlbumFragment;
import app.about.DeleteClickListener;
import app.about.EditSingleTrackFragment;
import app.about.ArtistFragment;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;
import music.tagging.TrackInfo;

import app.media.MediaUtils;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

/**
 * Options for a single track. Every action reads its data from the parent, which must be an
 * EditSingleTrackFragment.
 */
public class TrackOptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
	/**
	 * Set from the "track" argument. It only decides whether the album and artist buttons are
	 * shown, since onClick reads the parent's track instead.
	 */
	public Song track;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			track = (Song)getArguments().get("track");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dialog = inflater.inflate(R.layout.track_options_bottom_sheet, container, false);

		View infoBtn = dialog.findViewById(R.id.button_info);
		View deleteBtn = dialog.findViewById(R.id.button_delete);
		View playBtn = dialog.findViewById(R.id.button_play);
		View copyFilenameBtn = dialog.findViewById(R.id.button_copy_filename);
		View goToArtistBtn = dialog.findViewById(R.id.button_go_to_artist);
		View goToAlbumBtn = dialog.findViewById(R.id.button_go_to_album);
		View closeBtn = dialog.findViewById(R.id.button_close);

		infoBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		playBtn.setOnClickListener(this);
		copyFilenameBtn.setOnClickListener(this);
		goToArtistBtn.setOnClickListener(this);
		goToAlbumBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		// Without a track argument the album and artist buttons are hidden, so their lookups run
		// only when one was passed.
		if(track == null)
		{
			goToArtistBtn.setVisibility(View.GONE);
			goToAlbumBtn.setVisibility(View.GONE);
		}

		return dialog;
	}

	@Override
	public void onClick(View view)
	{
		EditSingleTrackFragment fragment = (EditSingleTrackFragment)getParentFragment();
		switch(view.getId())
		{
			case R.id.button_info:
				// A failure while reading track info is printed and reported in a toast, and no
				// dialog appears.
				try
				{
					// readFileInfo reads the file at the parent's track path. Its TrackInfo is
					// handed to TrackInfoDialog as a serializable under "track_info".
					TrackInfo mediaInfo = MediaUtils.readFileInfo(fragment.track.path);
					TrackInfoDialog infoDialog = new TrackInfoDialog();
					Bundle bundle = new Bundle();
					bundle.putSerializable("track_info", mediaInfo);
					infoDialog.setArguments(bundle);
					infoDialog.show(fragment.getChildFragmentManager(), "TRACK_INFO_DIALOG");
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(fragment.getContext(), "Error reading track info", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.button_copy_filename:
				// Only the last path segment goes to the clipboard, so "/music/a/song.mp3" copies
				// "song.mp3".
				File file = new File(fragment.filePath);
				ClipboardManager clipboard = (ClipboardManager)fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("file_name", file.getName());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(fragment.getContext(), "File name copied to buffer", Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_play:
				Song song = fragment.track;
				PlayerDialog playerDialog = new PlayerDialog();
				Bundle args = new Bundle();
				args.putSerializable("track", song);
				playerDialog.setArguments(args);
				playerDialog.show(fragment.getChildFragmentManager(), "PLAYER_DIALOG");
				break;
			case R.id.button_delete:
				// The positive button is handled by DeleteClickListener, which is given the parent
				// fragment; the negative button only closes the alert.
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
				builder.setTitle(R.string.delete_file_title);
				builder.setMessage(R.string.delete_file_message);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.delete, new DeleteClickListener(fragment));
				builder.show();
				break;
			case R.id.button_go_to_album:
				song = fragment.track;
				Album album = null;
				ContentResolver resolver = MusicTagEditorApplication.context.getContentResolver();
				// Looks up the album row whose _id equals the track's albumId, and only the first
				// row is read.
				Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, "_id=?", new String[] {String.valueOf(song.albumId)}, "upper(album) ASC");
				if(cursor != null)
				{
					try
					{
						if(cursor.moveToFirst())
						{
							// Columns are found by name, so the full-column projection (null) does
							// not need to be in any particular order.
							int albumCol = cursor.getColumnIndex("album");
							int artistCol = cursor.getColumnIndex("artist");
							int idCol = cursor.getColumnIndex("_id");
							int albumArtCol = cursor.getColumnIndex("album_art");
							int numOfSongsCol = cursor.getColumnIndex("numsongs");
							album = new Album(cursor.getLong(idCol), cursor.getString(albumCol), cursor.getString(artistCol), cursor.getInt(numOfSongsCol), cursor.getString(albumArtCol));
						}
					}
					finally
					{
						// Closed in finally so the cursor is released even if a column read or the
						// Album constructor throws.
						cursor.close();
					}
				}
				// A null cursor and an empty result both end in the not-found toast.
				if(album != null)
					((FragmentHost)fragment.requireActivity()).navigateTo(AlbumFragment.newInstance(album), true);
				else
					Toast.makeText(fragment.getContext(), "Album not found in music library", Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_go_to_artist:
				song = fragment.track;
				Artist artist = null;
				resolver = MusicTagEditorApplication.context.getContentResolver();
				cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, "_id= ?", new String[] {String.valueOf(song.artistId)}, "artist_key");
				if(cursor != null)
				{
					try
					{
						if(cursor.moveToFirst())
						{
							int artistCol = cursor.getColumnIndex("artist");
							int idCol = cursor.getColumnIndex("_id");
							int numOfTracksCol = cursor.getColumnIndex("number_of_tracks");
							int numOfAlbumsCol = cursor.getColumnIndex("number_of_albums");
							// Artist takes the album count before the track count, the reverse of
							// the order in which the columns are looked up.
							artist = new Artist(cursor.getLong(idCol), cursor.getString(artistCol), cursor.getInt(numOfAlbumsCol), cursor.getInt(numOfTracksCol));
						}
					}
					finally
					{
						cursor.close();
					}
				}
				// The artist is handed to ArtistFragment under the "artist" key.
				if(artist != null)
				{
					FragmentHost host = (FragmentHost)fragment.requireActivity();
					Fragment artistFragment = new ArtistFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("artist", artist);
					artistFragment.setArguments(bundle);
					host.navigateTo(artistFragment, true);
				}
				else
					Toast.makeText(fragment.getContext(), "Artist not found in music library", Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_close:
				// Hides the parent's save item and pops the activity's back stack; nothing here
				// saves pending edits.
				fragment.saveMenuItem.setVisible(false);
				fragment.requireActivity().getSupportFragmentManager().popBackStack();
				break;
		}
		// Every click ends here, so the sheet closes even when the info read fails or a lookup
		// finds nothing.
		dismiss();
	}
}
