/*
 * Shows and edits the tags of one song. onCreateView reads the file through a MediaFile, or reuses
 * one it was handed, then fills nine text fields and the cover, and marks the file changed on any
 * later edit. Saving copies the field text into the file's Metadata and calls MediaFile.save with
 * this fragment as listener; onSuccess() or onError() then closes the progress dialog and may pop
 * the back stack. The floating button starts an automatic tag lookup whose progress and result
 * come back through onLoading, onSuccess(Metadata) and onError(String). Leaving by Up or Back with
 * unsaved changes asks whether to save first.
 */
package com.cyraren.tagger.music.tag.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.MediaFile;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.BackPressedListener;
import com.cyraren.tagger.music.tag.editor.utils.MetadataWriterListener;
import com.cyraren.tagger.music.tag.editor.utils.ObservableScrollView;
import com.cyraren.tagger.music.tag.editor.utils.ResponceListener;
import com.cyraren.tagger.music.tag.editor.utils.ScrollViewListener;

import org.jaudiotagger.audio.exceptions.CannotReadException;

import java.io.Serializable;

public class SongFragment extends Fragment implements ResponceListener,
		TextWatcher, MetadataWriterListener, BackPressedListener
{
	/**
	 * Request code for the gallery pick; onActivityResult only handles results carrying this code.
	 */
	private static int IMAGE_PICKER_SELECT = 1;

	/**
	 * Holds the parsed file, its Metadata and the changed flag that drives the save item and the
	 * leave prompt.
	 */
	private MediaFile mMediaFile;
	private Song mSong;

	private ImageView mAlbumCover;
	private EditText artistEditText, albumEditText, titleEditText,
			genreEditText, yearEditText, trackEditText, diskNoEditText,
			composerEditText, commentEditText;

	private MenuItem saveMenuItem;

	private MaterialDialog saveDialog, applyChangesDialog, autoUpdateDialog,
			albumArtOptionsDialog;
	/**
	 * Set by save and read later in onSuccess() or onError(), because the save result arrives
	 * after save has returned.
	 */
	private boolean exitAfterSaving;

	private View mToolbarContainer, mToolbar;
	private FloatingActionButton mFloatingActionButton;
	private ObservableScrollView mScrollView;

	/**
	 * Used by the framework when it re-creates the fragment; the song comes back from the
	 * arguments, and onCreateView reads the file again.
	 */
	public SongFragment()
	{
	}

	/**
	 * The song travels in the arguments bundle, so the framework can rebuild it through the empty
	 * constructor; onCreate reads it back.
	 */
	public SongFragment(Song song)
	{
		Bundle args = new Bundle();
		args.putSerializable("song", (Serializable) song);
		setArguments(args);
	}

	/**
	 * Reuses an already parsed MediaFile, so onCreateView skips parsing and shows its metadata,
	 * including unsaved edits.
	 */
	private SongFragment(MediaFile mediaFile)
	{
		this(mediaFile.getSong());
		mMediaFile = mediaFile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSong = (Song) getArguments().getSerializable("song");
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		((MainActivity) getActivity()).setBackPressedListener(this);

		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				mSong.getTitle());
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				mSong.getArtist());
		((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);

		// The toolbar container is cleared of running animations and slid fully back into view, so
		// the page opens with the bar shown whatever scroll offset the previous screen left.
		mToolbarContainer = getActivity().findViewById(
				R.id.toolbar_container);
		mToolbarContainer.clearAnimation();
		mToolbarContainer.animate().translationY(0).start();

		mToolbar = getActivity().findViewById(R.id.toolbar);
		((SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs))
				.setVisibility(View.GONE);

		View view = inflater.inflate(R.layout.song_fragment, container, false);

		mFloatingActionButton = (FloatingActionButton) view
				.findViewById(R.id.fab_normal);
		mFloatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are copied into the metadata before autoUpdate is called, so the
				// MediaFile holds the current edits when the lookup starts; this fragment is
				// passed as the listener for its progress and result.
				autoUpdateDialog.show();
				applyMetadataChanges();
				mMediaFile.autoUpdate(SongFragment.this);
			}
		});

		mScrollView = (ObservableScrollView) view
				.findViewById(R.id.scrollView);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mScrollView
				.setScrollViewListener(new ScrollViewListener()
				{
					@Override
					public void onScrollChanged(ObservableScrollView scrollView,
							int x, int y, int oldx, int oldy)
					{
						// A positive dy means the content moved up, so the toolbar slides up by
						// the same amount; otherwise it slides back down.
						int dy = y - oldy;
						if (dy > 0)
						{
							hideToolbarBy(dy);
						} else
						{
							showToolbarBy(dy);
						}

					}

					private void hideToolbarBy(int dy)
					{
						// Translation is clamped to minus the toolbar's bottom edge. With a bottom
						// of 56, a translation of 0 and dy 20, |0-20| = 20 is not over 56, so the
						// translation becomes -20; a further dy of 50 gives |-20-50| = 70 > 56, so
						// it stops at -56.
						if (cannotHideMore(dy))
						{
							mToolbarContainer
									.setTranslationY(-mToolbar.getBottom());
						} else
						{
							mToolbarContainer
									.setTranslationY(mToolbarContainer
											.getTranslationY() - dy);
						}
					}

					private boolean cannotHideMore(int dy)
					{
						return Math.abs(mToolbarContainer.getTranslationY()
								- dy) > mToolbar.getBottom();
					}

					protected void showToolbarBy(int dy)
					{
						// dy is zero or negative here, so subtracting it moves the bar down; the
						// clamp stops at 0. From -56 with dy -30 the result is -26; then dy -40
						// would give 14 > 0, so it is set to 0.
						if (cannotShowMore(dy))
						{
							mToolbarContainer.setTranslationY(0);
						} else
						{
							mToolbarContainer
									.setTranslationY(mToolbarContainer
											.getTranslationY() - dy);
						}
					}

					private boolean cannotShowMore(int dy)
					{
						return mToolbarContainer.getTranslationY() - dy > 0;
					}
				});

		artistEditText = (EditText) view.findViewById(R.id.artist_edit_text);
		albumEditText = (EditText) view.findViewById(R.id.album_edit_text);
		titleEditText = (EditText) view.findViewById(R.id.title_edit_text);
		genreEditText = (EditText) view.findViewById(R.id.genre_edit_text);
		yearEditText = (EditText) view.findViewById(R.id.year_edit_text);
		trackEditText = (EditText) view.findViewById(R.id.track_edit_text);
		diskNoEditText = (EditText) view.findViewById(R.id.disk_no_edit_text);
		composerEditText = (EditText) view
				.findViewById(R.id.composer_edit_text);
		commentEditText = (EditText) view.findViewById(R.id.comment_edit_text);

		mAlbumCover = (ImageView) view.findViewById(R.id.album_cover);

		// A null MediaFile means a fresh start, so the file is parsed here. A MediaFile handed
		// over through the private constructor already holds its metadata and is shown as it is.
		if (mMediaFile == null)
		{
			mMediaFile = new MediaFile(getActivity(),
					((MainActivity) getActivity()).getRequestQueue(), mSong);
			try
			{
				mMediaFile.parse();
				artistEditText.setText(mMediaFile.getMetadata().getArtist());
				albumEditText.setText(mMediaFile.getMetadata().getAlbum());
				titleEditText.setText(mMediaFile.getMetadata().getTitle());
				genreEditText.setText(mMediaFile.getMetadata().getGenre());
				yearEditText.setText(mMediaFile.getMetadata().getYear());
				trackEditText.setText(mMediaFile.getMetadata().getTrack());
				diskNoEditText.setText(mMediaFile.getMetadata().getDiskNo());
				composerEditText.setText(mMediaFile.getMetadata().getComposer());
				commentEditText.setText(mMediaFile.getMetadata().getComment());
				if (mMediaFile.getMetadata().getAlbumArt() != null)
				{
					mAlbumCover.setImageBitmap(mMediaFile.getMetadata()
							.getAlbumArt());
				}
			} catch (CannotReadException e)
			{
				e.printStackTrace();
				// On a read error the fields stay empty, but the MediaFile is kept, so the other
				// handlers still have an object to work on.
				Toast.makeText(getActivity(), "Error reading file!",
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			artistEditText.setText(mMediaFile.getMetadata().getArtist());
			albumEditText.setText(mMediaFile.getMetadata().getAlbum());
			titleEditText.setText(mMediaFile.getMetadata().getTitle());
			genreEditText.setText(mMediaFile.getMetadata().getGenre());
			yearEditText.setText(mMediaFile.getMetadata().getYear());
			trackEditText.setText(mMediaFile.getMetadata().getTrack());
			diskNoEditText.setText(mMediaFile.getMetadata().getDiskNo());
			composerEditText.setText(mMediaFile.getMetadata().getComposer());
			commentEditText.setText(mMediaFile.getMetadata().getComment());
			if (mMediaFile.getMetadata().getAlbumArt() != null)
			{
				mAlbumCover.setImageBitmap(mMediaFile.getMetadata()
						.getAlbumArt());
			}
		}

		// Listeners are added only after the fields are filled, so loading the tags does not mark
		// the file changed. Later setText calls, such as those in onSuccess(Metadata), do mark it
		// changed.
		artistEditText.addTextChangedListener(this);
		albumEditText.addTextChangedListener(this);
		titleEditText.addTextChangedListener(this);
		genreEditText.addTextChangedListener(this);
		yearEditText.addTextChangedListener(this);
		trackEditText.addTextChangedListener(this);
		diskNoEditText.addTextChangedListener(this);
		composerEditText.addTextChangedListener(this);
		commentEditText.addTextChangedListener(this);

		// autoDismiss(false) keeps the buttons from closing the dialog by themselves, and
		// cancelable(false) blocks Back and outside taps; only the cancel button or a lookup
		// result closes it.
		autoUpdateDialog = new MaterialDialog.Builder(getActivity())
				.theme(Theme.LIGHT)
				.autoDismiss(false)
				.cancelable(false)
				.progress(true, 0)
				.title(R.string.update_dialog_title)
				.content(R.string.loading_tags)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onNegative(MaterialDialog dialog)
					{
						// The lookup is cancelled before the dialog closes, so no later result
						// fills the fields after the user gave up.
						mMediaFile.cancelAutoUpdate();
						autoUpdateDialog.cancel();
					}
				}).build();

		MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
				getActivity());
		// The order of these three items fixes the index that onSelection switches on: 0 picks
		// from the gallery, 1 removes the cover, and 2 only closes.
		adapter.add(new MaterialSimpleListItem.Builder(getActivity())
				.content(R.string.album_art_choose_from_gallery)
				.icon(R.drawable.ic_dialog_collections).build());
		adapter.add(new MaterialSimpleListItem.Builder(getActivity())
				.content(R.string.remove).icon(R.drawable.ic_dialog_remove)
				.build());
		adapter.add(new MaterialSimpleListItem.Builder(getActivity())
				.content(R.string.cancel).icon(R.drawable.ic_dialog_cancel)
				.build());

		albumArtOptionsDialog = new MaterialDialog.Builder(getActivity())
				.theme(Theme.LIGHT)
				.title(R.string.album_art_dialog_title)
				.adapter(adapter, new MaterialDialog.ListCallback()
				{
					@Override
					public void onSelection(MaterialDialog dialog, View itemView,
							int which, CharSequence text)
					{
						switch (which)
						{
							case 0:
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(intent, IMAGE_PICKER_SELECT);
								albumArtOptionsDialog.cancel();
								break;
							case 1:
								// Removing the cover clears the album art in the metadata, shows
								// the placeholder and marks the file changed, so the removal is
								// written on the next save.
								mMediaFile.getMetadata().setAlbumArt(null);
								mAlbumCover
										.setImageResource(R.drawable.no_cover_big);
								mMediaFile.setChanged(true);
								saveMenuItem.setVisible(true);
								albumArtOptionsDialog.cancel();
								break;
							default:
								albumArtOptionsDialog.cancel();
						}
					}
				}).build();
		saveDialog = new MaterialDialog.Builder(getActivity())
				.theme(Theme.LIGHT)
				.autoDismiss(false)
				.cancelable(false)
				.progress(true, 0)
				.title(R.string.save_dialog_title)
				.content(R.string.save_dialog_content).build();
		// The positive button saves and then leaves once the save ends; the negative button leaves
		// at once and drops the edits.
		applyChangesDialog = new MaterialDialog.Builder(getActivity())
				.theme(Theme.LIGHT)
				.autoDismiss(false)
				.cancelable(false)
				.title(R.string.apply_changes_dialog_title)
				.content(R.string.apply_changes_dialog_content)
				.positiveText(R.string.save)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						applyChangesDialog.cancel();
						save(true);
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{
						applyChangesDialog.cancel();
						// popBackStack is called only when the back stack has an entry, so this
						// fragment is never popped from an empty stack.
						if (getActivity().getSupportFragmentManager()
								.getBackStackEntryCount() > 0)
						{
							getActivity().getSupportFragmentManager()
									.popBackStack();
						}
					}
				}).build();
		mAlbumCover.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				albumArtOptionsDialog.show();
			}
		});

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// In landscape the dummy view passes its touches on to the cover
			View dummyView = view.findViewById(R.id.dummy_view);
			dummyView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes each event here, so the dummy view takes no action
					// of its own.
					mAlbumCover.dispatchTouchEvent(event);
					return true;
				}
			});
		}

		return view;
	}

	/**
	 * Copies the text of all nine fields into the shared Metadata; both the save and the automatic
	 * lookup rely on it running first.
	 */
	private void applyMetadataChanges()
	{
		mMediaFile.getMetadata().setAlbum(albumEditText.getText().toString());
		mMediaFile.getMetadata().setArtist(artistEditText.getText().toString());
		mMediaFile.getMetadata().setComment(
				commentEditText.getText().toString());
		mMediaFile.getMetadata().setComposer(
				composerEditText.getText().toString());
		mMediaFile.getMetadata().setDiskNo(diskNoEditText.getText().toString());
		mMediaFile.getMetadata().setGenre(genreEditText.getText().toString());
		mMediaFile.getMetadata().setTitle(titleEditText.getText().toString());
		mMediaFile.getMetadata().setTrack(trackEditText.getText().toString());
		mMediaFile.getMetadata().setYear(yearEditText.getText().toString());
	}

	private void save(boolean exit)
	{
		exitAfterSaving = exit;

		applyMetadataChanges();

		// The progress dialog cannot be dismissed by the user; it closes in onSuccess() or
		// onError().
		saveDialog.show();
		mMediaFile.save(getActivity(), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.song_fragment_menu, menu);
		saveMenuItem = menu.findItem(R.id.action_save);
		// The save item is visible only while the file has unsaved changes, which also holds after
		// the fragment is rebuilt around a changed MediaFile.
		saveMenuItem.setVisible(mMediaFile.isChanged());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_save:
			save(false);
			return true;
		case android.R.id.home:
			// Up behaves like Back: with unsaved changes it asks first, otherwise it simply pops.
			if (mMediaFile.isChanged())
			{
				applyChangesDialog.show();
			} else
			{
				if (getActivity().getSupportFragmentManager()
						.getBackStackEntryCount() > 0)
				{
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The field text is stored in the metadata before the fragment is replaced, because the
		// new instance fills its fields from the MediaFile and not from these views.
		mMediaFile.getMetadata().setArtist(artistEditText.getText().toString());
		mMediaFile.getMetadata().setAlbum(albumEditText.getText().toString());
		mMediaFile.getMetadata().setTitle(titleEditText.getText().toString());
		mMediaFile.getMetadata().setGenre(genreEditText.getText().toString());
		mMediaFile.getMetadata().setYear(yearEditText.getText().toString());
		mMediaFile.getMetadata().setTrack(trackEditText.getText().toString());
		mMediaFile.getMetadata()
				.setDiskNo(diskNoEditText.getText().toString());
		mMediaFile.getMetadata().setComposer(
				composerEditText.getText().toString());
		mMediaFile.getMetadata().setComment(
				commentEditText.getText().toString());

		// This fragment is popped and a new one is pushed around the same MediaFile, so a layout
		// for the new configuration is inflated without reading the file again, and edits and the
		// changed flag carry over.
		getActivity().getSupportFragmentManager().popBackStack();
		getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container,
						new SongFragment(mMediaFile)).addToBackStack(null)
				.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick or a different request code leaves the cover and the metadata
		// untouched.
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_OK)
		{
			Uri selectedImage = data.getData();
			String[] filePathColumn =
			{ MediaStore.Images.Media.DATA };

			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			// A provider without the data column, or with no row, gives no path; decodeFile then
			// returns null and the picked image is ignored.
			String filePath = null;
			if (cursor != null)
			{
				try
				{
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex != -1)
						filePath = cursor.getString(columnIndex);
				} finally
				{
					cursor.close();
				}
			}

			// The bounds are read first, and the image is decoded at the largest power-of-two
			// reduction that keeps its longer side at 800 or more, so a camera photo is not
			// decoded at full size before the scaling below.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = 1;
			// For a 4000x3000 image, 4000/2 and 4000/4 are both at least 800, so the sample size
			// rises to 4, and 4000/8 = 500 stops the loop; about 1000x750 is decoded.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 800)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap selectedBitmap = BitmapFactory.decodeFile(filePath, options);
			if (selectedBitmap != null)
			{
				// Images still larger than 800 on either side are scaled so their longer side is
				// 800 and the aspect ratio is kept; 1000x750 gives a scale of 0.8, so 800x600.
				if (selectedBitmap.getWidth() > 800
						|| selectedBitmap.getHeight() > 800)
				{
					double scale = 800.0
							/ Math.max(selectedBitmap.getWidth(),
									selectedBitmap.getHeight());
					selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap,
							(int) (selectedBitmap.getWidth() * scale),
							(int) (selectedBitmap.getHeight() * scale), false);
				}
				mMediaFile.getMetadata().setAlbumArt(selectedBitmap);

				mAlbumCover.setImageBitmap(selectedBitmap);
				mMediaFile.setChanged(true);
				saveMenuItem.setVisible(true);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		((MainActivity) getActivity()).setBackPressedListener(null);
	}

	/**
	 * Error path of the automatic lookup: the progress dialog closes and the message is shown,
	 * while the fields keep their values.
	 */
	@Override
	public void onError(String error)
	{
		autoUpdateDialog.dismiss();
		Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Progress messages from the lookup replace the dialog's text while it keeps spinning.
	 */
	@Override
	public void onLoading(String msg)
	{
		autoUpdateDialog.setContent(msg);
	}

	@Override
	public void onSuccess(Metadata result)
	{
		// The lookup result replaces the file's metadata, and the fields are reset from it.
		// Because the text listeners are attached, these setText calls mark the file changed and
		// show the save item.
		mMediaFile.setMetadata(result);

		artistEditText.setText(result.getArtist());
		albumEditText.setText(result.getAlbum());
		titleEditText.setText(result.getTitle());
		genreEditText.setText(result.getGenre());
		yearEditText.setText(result.getYear());
		trackEditText.setText(result.getTrack());
		diskNoEditText.setText(result.getDiskNo());
		composerEditText.setText(result.getComposer());
		commentEditText.setText(result.getComment());

		if (result.getAlbumArt() != null)
		{
			mAlbumCover.setImageBitmap(result.getAlbumArt());
		} else
		{
			// A result without album art shows the placeholder, so an old cover does not stay on
			// screen next to the new tags.
			mAlbumCover.setImageResource(R.drawable.no_cover_big);
		}

		autoUpdateDialog.dismiss();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Any edit to any field marks the file changed and shows the save item; no edit ever
		// clears the flag, and only a successful save does.
		mMediaFile.setChanged(true);
		saveMenuItem.setVisible(true);
	}

	@Override
	public void onSuccess()
	{
		// The work is posted to the view's UI thread, so the dialog, menu and fragment
		// transactions run there whatever thread reports the save.
		getView().post(new Runnable()
		{
			@Override
			public void run()
			{
				saveDialog.cancel();
				mMediaFile.setChanged(false);
				saveMenuItem.setVisible(false);
				// Only a save started from the leave prompt passes true, so saving from the menu
				// keeps the page open.
				if (exitAfterSaving)
				{
					if (getActivity().getSupportFragmentManager()
							.getBackStackEntryCount() > 0)
					{
						getActivity().getSupportFragmentManager()
								.popBackStack();
					}
				}

				// The song is looked up again by id in the media store, and its current values are
				// copied into mSong so it reflects the saved tags; if no row is found, mSong is
				// left as it was.
				Song song = DataHandler.getSongById(getActivity()
						.getContentResolver(), mSong.getId());
				if (song != null)
				{
					mSong.setAlbum(song.getAlbum());
					mSong.setAlbumId(song.getAlbumId());
					mSong.setArtist(song.getArtist());
					mSong.setArtistId(song.getArtsitId());
					mSong.setData(song.getData());
					mSong.setDuration(song.getDuration());
					mSong.setId(song.getId());
					mSong.setTitle(song.getTitle());
				}
			}
		});
	}

	@Override
	public void onError()
	{
		saveDialog.cancel();
		// A failed save still leaves the page when it was started from the leave prompt, and the
		// edits are then lost. The error dialog offers to open a store page from its positive
		// button.
		if (exitAfterSaving)
		{
			if (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}

		new MaterialDialog.Builder(getActivity())
				.theme(Theme.LIGHT)
				.title(R.string.saving_error_dialog_title)
				.content(R.string.saving_error_dialog_content)
				.positiveText(R.string.download)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=nextapp.sdfix")));
					}
				}).show();
	}

	/**
	 * Registered with the activity in onCreateView and unregistered in onDestroyView, so Back
	 * reaches this only while the view exists.
	 */
	@Override
	public void onBackPressed()
	{
		if (mMediaFile.isChanged())
		{
			applyChangesDialog.show();
		} else
		{
			if (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
	}

}
