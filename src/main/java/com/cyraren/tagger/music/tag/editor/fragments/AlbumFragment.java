/*
 * Shows one album (cover, title, artist, track count and an artist thumbnail) above a list of its
 * tracks that the user can select in bulk. A long press on a row starts an action mode through the
 * adapter's SelectionListener, and ActionModeCallback slides in the multiselect button bar, then
 * clears every selection when the mode ends. The buttons read the selection through the adapter,
 * so they must collect paths before finishing the action mode. Search and delete hand the selected
 * paths to a TagTask kept in tagTask. When that task finishes or fails, the track list is rebuilt
 * from u.Q0(albumInfo) and the adapter redrawn.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import a.b.k.u;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import b.d.b.b.z.b_2;
import base.common.music.tag.editor.shared.FragmentHost;
import base.common.music.tag.editor.shared.listeners.SelectionListener;
import base.common.music.tag.editor.shared.thumbs.ThumbCallback;
import base.common.music.tag.editor.shared.thumbs.ThumbLoader;
import base.common.music.tag.editor.shared.dialogs.DeletingDialog;
import base.common.music.tag.editor.shared.dialogs.SearchingDialog;
import base.common.music.tag.editor.shared.screens.EditTagsFragment;
import base.common.music.tag.editor.shared.screens.RenameFragment;
import base.common.music.tag.editor.shared.data.model.Album;
import base.common.music.tag.editor.shared.data.model.ThumbRequest;
import base.common.music.tag.editor.shared.data.model.Track;
import base.common.music.tag.editor.shared.tasks.TagTask;

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as click listener for the bar's six buttons and as the SearchingDialog listener,
 * whose cancel reaches the running tagTask.
 */
public class AlbumFragment extends Fragment implements
	View.OnClickListener, SearchingDialog.Listener {
	/**
	 * Request code for the folder picker. The first grant and every re-pick use this same code, so
	 * each result comes back through onActivityResult.
	 */
	private static final int REQUEST_CODE_FILES_PERMISSION = 42;

	/**
	 * Rows the adapter shows; the field is reassigned after each task rather than edited, and each
	 * Track's selected flag holds the selection state.
	 */
	public List<Track> tracks;
	public Album albumInfo;
	public TrackAdapter adapter;
	public ImageView albumCover;
	public RecyclerView recyclerView;
	public View multiselectContainer;
	public TextView selectedCounter;
	/**
	 * Visible only for a non-premium user with more than five rows selected; onCountChanged
	 * switches it.
	 */
	public View lockIndicator;
	/**
	 * Null whenever no selection mode is running; set by the listener's onStart and cleared after
	 * every finish call.
	 */
	public ActionMode actionMode;
	/**
	 * The most recent task, shared by search and delete; onCancel acts on whichever one was
	 * created last.
	 */
	public TagTask tagTask;

	/**
	 * The album goes into the arguments under the key "album", and onCreate reads it back from there.
	 */
	public static Fragment newInstance(Album album) {
		Fragment fragment = new AlbumFragment();
		Bundle args = new Bundle();
		args.putSerializable("album", album);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the album once from the arguments that newInstance wrote.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			albumInfo = (Album) args.getSerializable("album");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.album_fragment, container, false);

		albumCover = (ImageView) root.findViewById(R.id.album_cover);
		Glide.with(this)
				.load(albumInfo.coverUrl)
				.placeholder(R.drawable.no_album)
				.error(R.drawable.no_album)
				.into(albumCover);

		// The same u.Q0 call rebuilds this list after every task.
		tracks = u.Q0(albumInfo);

		View nestedScrollView = root.findViewById(R.id.nested_scroll_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Pull the content up under the status bar
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();
			// If the platform has no status_bar_height dimen the id is 0, the height stays 0 and
			// the margin change has no effect.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = 0;
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			params.setMargins(0, -statusBarHeight, 0, 0);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			root.findViewById(R.id.main_content_container).setBackgroundResource(R.drawable.music_library_background_shape);
		}

		((TextView) root.findViewById(R.id.album_name)).setText(albumInfo.albumName);
		((TextView) root.findViewById(R.id.artist_name)).setText(albumInfo.artistName);
		((TextView) root.findViewById(R.id.tracks_count)).setText(
				getResources().getQuantityString(R.plurals.songs_count, albumInfo.trackCount, albumInfo.trackCount));

		final ImageView artistThumb = (ImageView) root.findViewById(R.id.artist_thumb);
		artistThumb.setImageResource(R.drawable.no_artists);
		ThumbLoader thumbLoader = new ThumbLoader(new ThumbCallback() {
			@Override
			public void onThumbLoaded(int type, String path) {
				if (m() != null) {
					Glide.with(AlbumFragment.this)
							.load(path)
							.placeholder(R.drawable.no_artists)
							.error(R.drawable.no_artists)
							.into(artistThumb);
				}
			}
		});
		// cacheEnabled comes from the "cache_artist_thumb" preference and is true when the key has
		// never been written.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(p());
		thumbLoader.cacheEnabled = sharedPreferences.getBoolean("cache_artist_thumb", true);

		// The request names only the artist; the no_artists drawable set above stays until the
		// callback receives a path.
		ThumbRequest request = new ThumbRequest();
		request.artist = albumInfo.artistName;
		thumbLoader.load(request);

		recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(p()));
		// Ties the adapter to the action mode: onStart opens it, onEnd closes it, and
		// onCountChanged keeps the counter text and the lock indicator current.
		adapter = new TrackAdapter(new SelectionListener() {
			@Override
			public void onCountChanged(int selected) {
				selectedCounter.setText(getResources().getQuantityString(R.plurals.selected_tracks_count, selected, selected));
				if (!((MainActivity) m()).isPremium) {
					MusicTagEditorApplication.refreshLicense();
					// The lock shows from six selected rows up: 6 shows it and 5 hides it,
					// matching the limit the buttons enforce.
					if (selected > 5) {
						lockIndicator.setVisibility(View.VISIBLE);
					} else {
						lockIndicator.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onStart() {
				AppCompatActivity activity = (AppCompatActivity) m();
				// Starting the mode calls ActionModeCallback.onCreateActionMode, which slides the
				// bar in; onEnd's finish leads to onDestroyActionMode, which clears all selected
				// flags.
				actionMode = activity.getDelegate().startSupportActionMode(new ActionModeCallback());
				actionMode.setTitle(R.string.selection_mode);
			}

			@Override
			public void onEnd() {
				actionMode.finish();
				actionMode = null;
			}
		});
		recyclerView.setAdapter(adapter);

		multiselectContainer = root.findViewById(R.id.multiselect_actions_container);
		selectedCounter = (TextView) multiselectContainer.findViewById(R.id.multiselect_counter);
		Button selectAllButton = (Button) multiselectContainer.findViewById(R.id.multiselect_select_all_button);
		Button closeButton = (Button) multiselectContainer.findViewById(R.id.multiselect_close_button);
		Button autoTagButton = (Button) multiselectContainer.findViewById(R.id.multiselect_autotag_button);
		Button editButton = (Button) multiselectContainer.findViewById(R.id.multiselect_edit_button);
		Button renameButton = (Button) multiselectContainer.findViewById(R.id.multiselect_rename_button);
		Button deleteButton = (Button) multiselectContainer.findViewById(R.id.multiselect_delete_button);
		lockIndicator = multiselectContainer.findViewById(R.id.lock_indicator);
		// All six buttons share this fragment as listener, and onClick dispatches on the view id.
		selectAllButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		autoTagButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		renameButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		return root;
	}

	@Override
	public void onClick(View v) {
		b_2 builder;
		switch (v.getId()) {
			// Marks every row selected and reports the count straight to the listener, leaving
			// selectionMode as it is. The instanceof test only skips null entries, since the list
			// is typed as Track.
			case R.id.multiselect_select_all_button: {
				TrackAdapter adapter = this.adapter;
				int counter = 0;
				for (int i = 0; i < tracks.size(); i++) {
					if (tracks.get(i) instanceof Track) {
						tracks.get(i).selected = true;
						++counter;
					}
				}
				adapter.notifyDataSetChanged();
				adapter.selectionListener.onCountChanged(counter);
				break;
			}
			// Finishing the mode runs onDestroyActionMode, which deselects every row and turns
			// selectionMode off.
			case R.id.multiselect_close_button:
				actionMode.finish();
				actionMode = null;
				break;
			case R.id.multiselect_autotag_button:
				// A non-premium user may act on at most five tracks. With six or more, an upgrade
				// dialog is built and the method returns with the selection and action mode left
				// open; exactly five proceeds. The same block guards edit, rename and delete.
				if (!((MainActivity) m()).isPremium) {
					int selected = adapter.getSelectedCount();
					MusicTagEditorApplication.refreshLicense();
					if (selected > 5) {
						builder = new b_2(p());
						builder.m(R.string.premium_feature_alert_title);
						builder.i(R.string.premium_feature_alert_message);
						builder.a_5.c = R.drawable.ic_diamond_white_24dp;
						builder.j(R.string.cancel, null);
						builder.l(R.string.upgrade, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) m()).openPremiumPurchase();
							}
						});
						builder.h();
						return;
					}
				}
				boolean needPermission = false;
				// Before KitKat no check runs and the tags are searched directly. The scan stops
				// at the first selected track whose path satisfies u.Z0 and for which u.n0 returns
				// null, since one such track is enough to ask for folder access.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					List<Track> tracks = adapter.getSelectedTracks();
					for (Track t: tracks) {
						if (u.Z0(t.path)) {
							if (u.n0(new File(t.path)) == null) {
								needPermission = true;
								break;
							}
						}
					}
				}
				// This branch leaves the action mode open, so onActivityResult can still read the
				// selection after the folder pick.
				if (needPermission) {
					builder = new b_2(p());
					builder.m(R.string.saf_permission_title);
					builder.i(R.string.saf_permission_message);
					builder.l(R.string.grant, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, REQUEST_CODE_FILES_PERMISSION);
						}
					});
					builder.j(R.string.cancel, null);
					builder.h();
				} else {
					List<Track> tracks = adapter.getSelectedTracks();
					searchTags(tracks);
				}
				break;
			case R.id.multiselect_edit_button:
				if (!((MainActivity) m()).isPremium) {
					int selected = adapter.getSelectedCount();
					MusicTagEditorApplication.refreshLicense();
					if (selected > 5) {
						builder = new b_2(p());
						builder.m(R.string.premium_feature_alert_title);
						builder.i(R.string.premium_feature_alert_message);
						builder.a_5.c = R.drawable.ic_diamond_white_24dp;
						builder.j(R.string.cancel, null);
						builder.l(R.string.upgrade, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) m()).openPremiumPurchase();
							}
						});
						builder.h();
						return;
					}
				}
				FragmentHost fragmentHost = (FragmentHost) m();
				// getTrackPaths runs before the action mode ends. Once onDestroyActionMode sets
				// selectionMode to false, getSelectedTracks returns null.
				fragmentHost.showFragment(EditTagsFragment.newInstance(getTrackPaths()), true);
				actionMode.finish();
				actionMode = null;
				break;
			// As with edit, the paths are gathered before finish clears the selection.
			case R.id.multiselect_rename_button:
				if (!((MainActivity) m()).isPremium) {
					int selected = adapter.getSelectedCount();
					MusicTagEditorApplication.refreshLicense();
					if (selected > 5) {
						builder = new b_2(p());
						builder.m(R.string.premium_feature_alert_title);
						builder.i(R.string.premium_feature_alert_message);
						builder.a_5.c = R.drawable.ic_diamond_white_24dp;
						builder.j(R.string.cancel, null);
						builder.l(R.string.upgrade, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) m()).openPremiumPurchase();
							}
						});
						builder.h();
						return;
					}
				}
				fragmentHost = (FragmentHost) m();
				fragmentHost.showFragment(RenameFragment.newInstance(getTrackPaths()), true);
				actionMode.finish();
				actionMode = null;
				break;
			case R.id.multiselect_delete_button:
				if (!((MainActivity) m()).isPremium) {
					int selected = adapter.getSelectedCount();
					MusicTagEditorApplication.refreshLicense();
					if (selected > 5) {
						builder = new b_2(p());
						builder.m(R.string.premium_feature_alert_title);
						builder.i(R.string.premium_feature_alert_message);
						builder.a_5.c = R.drawable.ic_diamond_white_24dp;
						builder.j(R.string.cancel, null);
						builder.l(R.string.upgrade, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) m()).openPremiumPurchase();
							}
						});
						builder.h();
						return;
					}
				}
				// No work starts here; the task is created only inside the listener paired with
				// R.string.delete.
				builder = new b_2(p());
				builder.m(R.string.delete_files_alert_title);
				builder.i(R.string.delete_files_alert_message);
				builder.a_5.c = R.drawable.ic_delete_forever_white_24dp;
				builder.l(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action mode is still open while the dialog is up, so
						// getSelectedTracks returns a list rather than null, and its size becomes
						// the dialog's total.
						List<Track> tracks = adapter.getSelectedTracks();
						final DeletingDialog deletingDialog = DeletingDialog.newInstance(tracks.size());
						deletingDialog.P0(getChildFragmentManager(), "DELETING_DIALOG");
						ArrayList<String> trackPaths = new ArrayList<>();
						for (Track t: tracks) {
							trackPaths.add(t.path);
						}
						tagTask = new TagTask(trackPaths);
						// Unlike search, the action mode stays open while this task runs and is
						// finished only in onFinished or onFailed, both of which also call J0 on
						// the dialog and reload the list.
						TagTask.Listener listener = new TagTask.Listener() {
							@Override
							public void onFinished() {
								deletingDialog.J0();
								actionMode.finish();
								actionMode = null;
								AlbumFragment.this.tracks = u.Q0(albumInfo);
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onFailed() {
								deletingDialog.J0();
								actionMode.finish();
								actionMode = null;
								AlbumFragment.this.tracks = u.Q0(albumInfo);
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onProgress(int processed, int total) {
								deletingDialog.setProgress(processed);
							}
						};
						tagTask.cancelled = false;
						tagTask.listener = listener;
						// Started with startInBackground(0), whereas searchTags uses start(0).
						tagTask.startInBackground(0);
					}
				});
				builder.j(R.string.cancel, null);
				builder.h();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, and a pick that returns anything but RESULT_OK does
		// nothing.
		if (requestCode == REQUEST_CODE_FILES_PERMISSION) {
			if (resultCode == Activity.RESULT_OK) {
				b_2 builder;
				String path = data.getData().getPath();
				// For example, a tree path "/tree/X:Music" splits into two parts and sends the
				// user back to the picker. "/tree/X:" gives one part, because split drops the
				// trailing empty string, so it is accepted.
				String[] arr = path.split(":");
				// A folder below the root of the storage volume was picked
				if (arr.length > 1) {
					builder = new b_2(p());
					builder.m(R.string.saf_wrong_folder_title);
					builder.i(R.string.saf_wrong_folder_message);
					builder.l(R.string.select, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, REQUEST_CODE_FILES_PERMISSION);
						}
					});
					builder.j(R.string.cancel, null);
					builder.h();
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Log.d("EditTrack", "Storing permission");
					// The mask keeps only the read and write grant bits from the returned intent,
					// the only bits takePersistableUriPermission accepts; the grant then survives
					// app restarts.
					int takeFlags = data.getFlags();
					takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					p().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
					// The selection is still readable here because the permission branch of
					// onClick did not finish the action mode.
					searchTags(adapter.getSelectedTracks());
				} else {
					Log.e("EditTrack", "WTF");
				}
			}
		}
	}

	/**
	 * Shows a SearchingDialog sized to the track count, runs a TagTask over the tracks' paths and
	 * ends selection mode. The paths are copied out of the Track list passed in, which keeps its
	 * entries when onDestroyActionMode later clears every selected flag. Finished or failed, J0 is
	 * called on the dialog and the list is rebuilt from the album.
	 */
	public void searchTags(final List<Track> tracks) {
		final SearchingDialog dialog = (SearchingDialog) SearchingDialog.newInstance(2, tracks.size());
		dialog.P0(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");
		ArrayList<String> trackPaths = new ArrayList<>();
		for (Track t: tracks) {
			trackPaths.add(t.path);
		}
		tagTask = new TagTask(trackPaths);
		TagTask.Listener listener = new TagTask.Listener() {
			@Override
			public void onFinished() {
				dialog.J0();
				AlbumFragment.this.tracks = u.Q0(albumInfo);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed() {
				dialog.J0();
				AlbumFragment.this.tracks = u.Q0(albumInfo);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress(int processed, int total) {
				dialog.setProgress(processed);
			}
		};
		tagTask.cancelled = false;
		tagTask.listener = listener;
		tagTask.start(0);
		actionMode.finish();
		actionMode = null;
	}

	/**
	 * Cancels whatever task tagTask last held, so a search or delete must have created one first.
	 */
	@Override
	public void onCancel() {
		tagTask.cancel();
	}

	/**
	 * Only onDestroyActionMode and onCreateActionMode do any work. The menu callbacks return false.
	 */
	public class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			AlbumFragment.setActionsVisible(AlbumFragment.this, false);
			TrackAdapter adapter = AlbumFragment.this.adapter;
			int i;
			// Only rows whose flag was set are cleared, and each is redrawn on its own instead of
			// rebinding the whole list.
			for (i = 0; i < tracks.size(); i++) {
				if (tracks.get(i) instanceof Track) {
					if (tracks.get(i).selected) {
						tracks.get(i).selected = false;
						adapter.notifyItemChanged(i);
					}
				}
			}
			// From here getSelectedTracks returns null until the next long press sets
			// selectionMode again.
			adapter.selectionMode = false;
			// Drops the bottom padding that onCreateActionMode added for the action bar.
			recyclerView.setPadding(0, 0, 0, 0);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			setActionsVisible(AlbumFragment.this, true);
			// The bar has only just been made visible and has no measured height yet, so the
			// padding is computed after the next layout pass. For example, a 56 px bar with 8 px
			// top and bottom margins gives 72 px of bottom padding, so the last row can scroll
			// clear of the bar.
			multiselectContainer.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) multiselectContainer.getLayoutParams();
					int height = multiselectContainer.getMeasuredHeight()
							+ params.bottomMargin
							+ params.topMargin;
					Log.d("TracksTabFragment", "height - " + height);
					recyclerView.setPadding(0, 0, 0, height);
				}
			});
			// Returning true lets the action mode start; false would abort it.
			return true;
		}
	}

	/**
	 * Slides the bar to or from the bottom over 600 ms. beginDelayedTransition on the root view
	 * must run before the visibility change so that the change is animated.
	 */
	public static void setActionsVisible(AlbumFragment fragment, boolean isVisible) {
		Transition transition = new Slide(Gravity.BOTTOM);
		transition.setDuration(600L);
		transition.addTarget(fragment.multiselectContainer);
		TransitionManager.beginDelayedTransition((ViewGroup) fragment.multiselectContainer.getRootView(), transition);
		fragment.multiselectContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Works only while selection mode is on, because getSelectedTracks returns null otherwise;
	 * edit and rename call it before finishing the mode.
	 */
	public final ArrayList<String> getTrackPaths() {
		List<Track> tracks = adapter.getSelectedTracks();
		ArrayList<String> result = new ArrayList<>();
		for (Track t: tracks) {
			result.add(t.path);
		}
		return result;
	}

	/**
	 * Binds the fragment's tracks field directly, so after that field is reassigned,
	 * notifyDataSetChanged is enough to show the new rows. selectionMode decides whether a tap
	 * opens a track or toggles it.
	 */
	public class TrackAdapter extends RecyclerView.Adapter {
		public SelectionListener selectionListener;
		public boolean selectionMode = false;

		public TrackAdapter(SelectionListener selectionListener) {
			this.selectionListener = selectionListener;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.album_track_list_item, parent, false);
			return new TrackViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			TrackViewHolder holder = (TrackViewHolder) viewHolder;
			Track track = tracks.get(position);
			holder.trackDuration.setText(track.duration);
			holder.trackTitle.setText(track.title);
			// Only the last three digits of large track numbers are shown
			if (track.number >= 1000) {
				// For track 1012 this shows 12, not 012, because the remainder is printed as a
				// plain number.
				holder.trackNumber.setText(String.valueOf(track.number % 1000));
			} else {
				holder.trackNumber.setText(String.valueOf(track.number));
			}

			boolean selected = track.selected;
			// The selected flag drives the row view's selected drawable state.
			holder.itemView.setSelected(selected);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		/**
		 * Returns null outside selection mode; otherwise a new list of the selected tracks in list
		 * order.
		 */
		public List<Track> getSelectedTracks() {
			if (!selectionMode) return null;
			List<Track> list = new ArrayList<>();
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i) instanceof Track && tracks.get(i).selected) {
					list.add(tracks.get(i));
				}
			}
			return list;
		}

		/**
		 * Unlike getSelectedTracks, this counts regardless of selectionMode and returns 0 when
		 * nothing is selected.
		 */
		public int getSelectedCount() {
			int counter = 0;
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i) instanceof Track && tracks.get(i).selected) {
					++counter;
				}
			}
			return counter;
		}

		public class TrackViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener, View.OnLongClickListener {
			public TextView trackNumber;
			public TextView trackTitle;
			public TextView trackDuration;

			public TrackViewHolder(View itemView) {
				super(itemView);
				trackNumber = (TextView) itemView.findViewById(R.id.track_number);
				trackTitle = (TextView) itemView.findViewById(R.id.track_title);
				trackDuration = (TextView) itemView.findViewById(R.id.track_duration);
				itemView.setOnClickListener(this);
				// Without a listener the long-click handler is never set, so rows can never start
				// selection mode.
				if (selectionListener != null) {
					itemView.setOnLongClickListener(this);
				}
			}

			@Override
			public void onClick(View v) {
				if (!selectionMode) {
					FragmentHost fragmentHost = (FragmentHost) v.getContext();
					// Outside selection mode a tap opens EditTrackFragment for the track at
					// position e(), with the view's context cast to FragmentHost.
					fragmentHost.showFragment(EditTrackFragment.newInstance(tracks.get(e())), true);
				} else {
					toggleItem(TrackAdapter.this, e());
				}
			}

			@Override
			public boolean onLongClick(View v) {
				// onStart runs before selectionMode is set, so the action mode and bar exist
				// before the first toggle reports its count. Returning true consumes the long
				// press, so no click follows it.
				if (!selectionMode) {
					selectionListener.onStart();
					selectionMode = true;
				}
				toggleItem(TrackAdapter.this, e());
				return true;
			}
		}

		/**
		 * Flips one row's flag and recounts the whole list. It then either reports the new count
		 * or, when the count drops to zero, turns selectionMode off and lets onEnd finish the
		 * action mode. For example, with one row selected, toggling it gives 0, so onEnd runs and
		 * onDestroyActionMode hides the bar.
		 */
		public static void toggleItem(TrackAdapter adapter, int position) {
			adapter.getFragment().tracks.get(position).selected ^= true;
			adapter.notifyItemChanged(position, null);
			int selected = 0;
			for (int i = 0; i < adapter.getFragment().tracks.size(); i++) {
				if (adapter.getFragment().tracks.get(i) instanceof Track
						&& adapter.getFragment().tracks.get(i).selected) {
					++selected;
				}
			}
			if (selected > 0) {
				adapter.selectionListener.onCountChanged(selected);
			} else {
				adapter.selectionMode = false;
				adapter.selectionListener.onEnd();
			}
		}

		/**
		 * Lets the static toggleItem reach the outer fragment's tracks.
		 */
		private AlbumFragment getFragment() {
			return AlbumFragment.this;
		}
	}

}
