/*
 * Lists the recently added songs and lets the user select several of them for automatic tag
 * updating. onCreateView asks DataHandler for the songs, builds the RecyclerView around a
 * SongsAdapter and registers a receiver that reloads on the scan-completed broadcast. Each load
 * ends in onResult, which swaps the adapter's data. The activity's floating button starts an
 * update after a storage permission check. onPermissionGranted hands the selection to a
 * PackageMetadataGrabber, whose onLoading, onError and onFinished callbacks drive the progress
 * dialog in autoUpdateDialog. When a write fails and no SD card tree URI is stored, a
 * document-tree picker is opened, and onActivityResult stores the granted URI and restarts the
 * update.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.BaseActivity;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.adapters.SongsAdapter;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.FileUtils;
import com.cyraren.tagger.music.tag.editor.utils.MultipleSelectionListener;
import com.cyraren.tagger.music.tag.editor.utils.PackageMetadataGrabber;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentlyAddedFragment extends Fragment implements MultipleSelectionListener,
        PackageMetadataGrabber.Listener, DataHandler.Listener<Song> {

    /**
     * Matches the tree picker's answer in onActivityResult. The permission request below uses 669
     * instead and goes through the activity.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Starts empty so the adapter has a list before the first load; onResult replaces it as a
     * whole.
     */
    private List<Song> mDataSet = new ArrayList<>();
    private PackageMetadataGrabber mMetadataGrabber;
    private RecyclerView mRecyclerView;
    private SongsAdapter mAdapter;
    private View progressView;
    private View errorContainer;
    private TextView errorMassage;
    private FloatingActionButton mAutoUpdateButton;
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();
    /**
     * Stays null until an update starts. onLoading checks for null, but onError and onFinished
     * cancel it directly, so they assume an update has begun.
     */
    private MaterialDialog autoUpdateDialog;
    // The selected song that failed, kept for the picker's result, which carries no extras.
    private int mErrorPosition;

    public static RecentlyAddedFragment newInstance() {
        return new RecentlyAddedFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any other request code, or a cancelled picker, falls through to super; an OK result with
        // no data does nothing.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // The failing song's position was kept when the picker was first requested.
                int errorPosition = mErrorPosition;
                Uri treeUri = resultData.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), treeUri);
                // Splitting drops trailing empty strings. "/tree/ABCD-1234:" gives one part, but a
                // subfolder such as "/tree/ABCD-1234:Music" gives two and is rejected below.
                String[] parts = treeUri.getPath().split(":");
                // Finds the SD card folder of the song that failed; a null result means that song
                // is not on a recognised external card.
                String selectedPath = FileUtils.getExtSdCardFolder(new File(mAdapter.getSelectedItems().get(errorPosition).getData()));

                // The picked tree must be the root of the SD card
                if (parts.length != 1 || selectedPath == null || !selectedPath.endsWith(pickedDir.getName())) {
                    // Rejecting a subfolder reopens the picker, and a retry resolves against the
                    // same kept position.
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.DARK)
                            .title(R.string.sd_card_select_title)
                            .content(R.string.non_sd_card_selected)
                            .positiveText(R.string.select)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The reopened picker answers through this same method again.
                                    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(open, READ_REQUEST_CODE);
                                }
                            })
                            .show();
                    // Leaves the selection and multiple-choice mode untouched, so the user can
                    // still retry.
                    return;
                }
                // Only the read and write grant bits are kept, because
                // takePersistableUriPermission accepts no other flags.
                int takeFlags = resultData.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                // onError reads this key; once it is set, a later write error no longer opens the
                // picker.
                editor.putString("uri_extsdcard", treeUri.toString());
                // commit is synchronous. If it returns false, nothing restarts and the selection
                // stays as it was.
                if (editor.commit()) {
                    List<Song> songList = mAdapter.getSelectedItems();
                    if (!songList.isEmpty()) {
                        // Restarts the grabber over the whole current selection, not only the song
                        // that failed.
                        mMetadataGrabber = new PackageMetadataGrabber(getActivity(), songList);
                        mMetadataGrabber.getMetadata(this);
                        autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                                .theme(Theme.DARK)
                                .title(R.string.update_dialog_title)
                                .content(R.string.loading_tags)
                                .progress(false, songList.size(), true)
                                .cancelable(false)
                                .negativeText(R.string.cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        mMetadataGrabber.cancel();
                                        mAdapter.setMultipleChoiseMode(false);
                                    }
                                })
                                .show();
                    } else {
                        mAdapter.setMultipleChoiseMode(false);
                    }

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the current top and bottom padding so only the sides change with orientation.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();
        int listPadding, leftRightMargin;
        // In landscape the list padding and the error margin share one value; portrait uses two
        // separate dimensions.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftRightMargin = listPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            listPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            leftRightMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        // listPadding is used here as the list's left and right padding.
        mRecyclerView.setPadding(listPadding, paddingTop, listPadding, paddingBottom);
        // The cast holds only while the error container's parent in tab_layout is a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        lp.leftMargin = leftRightMargin;
        lp.rightMargin = leftRightMargin;
        errorContainer.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_songs_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onResult touches progressView and mAdapter, which are assigned further down, so this
        // depends on the result arriving after onCreateView has returned.
        DataHandler.getRecentlyAddedSongs(this);
        ((MainActivity) getActivity()).showHamburger();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.navigation_recently_added));
        }

        ((TabLayout) getActivity().findViewById(R.id.tabs)).setVisibility(View.GONE);

        View mainView = inflater.inflate(R.layout.tab_layout, container, false);
        progressView = mainView.findViewById(R.id.progress_view);
        // The spinner stays visible until onResult hides it.
        progressView.setVisibility(View.VISIBLE);
        errorContainer = mainView.findViewById(R.id.error_container);
        errorMassage = (TextView) mainView.findViewById(R.id.error_massage);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);

        int listPadding, leftRightMargin;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftRightMargin = listPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            listPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            leftRightMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        mRecyclerView.setPadding(listPadding, mRecyclerView.getPaddingTop(), listPadding, mRecyclerView.getPaddingBottom());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        lp.leftMargin = leftRightMargin;
        lp.rightMargin = leftRightMargin;
        errorContainer.setLayoutParams(lp);
        errorContainer.setLayoutParams(lp);

        // The button lives in the activity's layout, not in this fragment's view, so onDestroyView
        // hides it when the view goes away.
        mAutoUpdateButton = (FloatingActionButton) getActivity().findViewById(R.id.auto_update_button);
        mAutoUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click with nothing selected only leaves multiple-choice mode.
                if (!mAdapter.getSelectedItems().isEmpty()) {
                    if (ContextCompat.checkSelfPermission(v.getContext(),
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // When Android asks for an explanation first, the request waits behind a
                        // dialog; cancelling it sends no request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) v.getContext(),
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.permission_request)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions((BaseActivity) v.getContext(),
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    669);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions((BaseActivity) v.getContext(),
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    669);
                        }
                    } else {
                        // With the permission already held, the update starts straight away.
                        onPermissionGranted();
                    }
                } else {
                    mAdapter.setMultipleChoiseMode(false);
                }
            }
        });

        // A one-column grid lays out as a vertical list, and the divider takes its orientation
        // from it.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(layoutManager);

        // Passes this fragment as the selection listener, which is how onStartMultipleSelection,
        // onItemSelected and onStopMultipleSelection get called.
        mAdapter = new SongsAdapter(getActivity(), this, mDataSet);
        mRecyclerView.setAdapter(mAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Registered on every onCreateView and unregistered in onDestroyView, so each view has
        // exactly one registration.
        IntentFilter filter = new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");
        getContext().registerReceiver(mScanCompletedReceiver, filter);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAutoUpdateButton.hide();
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    @Override
    public void onError(final int position) {
        // Closes the progress dialog first, whether or not the picker is offered.
        autoUpdateDialog.cancel();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String uri = preferences.getString("uri_extsdcard", "");
        // The picker is offered only on Lollipop or later and only when no tree URI is stored;
        // otherwise the error just ends the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri.isEmpty()) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.DARK)
                    .title(R.string.sd_card_select_title)
                    .content(R.string.sd_card_select_content)
                    .positiveText(R.string.select)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The position is kept only when the user chooses Select, just before
                            // the picker opens.
                            mErrorPosition = position;
                            startActivityForResult(open, READ_REQUEST_CODE);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onFinished() {
        // post runs this block on the UI thread, whichever thread reports completion.
        mRecyclerView.post(new Runnable() {
            public void run() {
                autoUpdateDialog.cancel();
                mAdapter.setMultipleChoiseMode(false);
                // Reloads the list so the updated tags show; the result returns through onResult.
                DataHandler.getRecentlyAddedSongs(RecentlyAddedFragment.this);
            }
        });
    }

    @Override
    public void onItemSelected(List<Song> selectedItems) {
        // Shows or hides the button based on the adapter's selection count, while the title uses
        // the passed list. With three songs selected, the title reads "3 selected".
        if (mAdapter.getSelectedItems().size() == 0) {
            mAutoUpdateButton.hide();
        } else {
            mAutoUpdateButton.show();
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(selectedItems.size() + " selected");
        }
    }

    @Override
    public void onLoading(int progress, String name) {
        // Progress updates that arrive before any update has started are ignored.
        if (autoUpdateDialog != null) {
            autoUpdateDialog.setProgress(progress);
            autoUpdateDialog.setContent(name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home first leaves multiple-choice mode, then pops the back stack, and only otherwise
        // falls back to default handling.
        if (id == android.R.id.home) {
            if (mAdapter.isMultipleChoiseMode()) {
                mAdapter.setMultipleChoiseMode(false);
                return true;
            } else if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_select_all) {
            // Select all is for premium users only; others see an upgrade prompt. The item counts
            // as handled either way.
            if (((BaseActivity) getActivity()).mIsPremium) {
                mAdapter.selectAll();
            } else {
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.DARK)
                        .title(R.string.upgrade_title)
                        .content(R.string.select_all_not_available)
                        .positiveText(R.string.upgrade)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                ((BaseActivity) getActivity()).onUpgradeAppButtonClicked();
                            }
                        })
                        .show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPermissionGranted() {
        // Reads the selection twice, once for the grabber and once for the bar maximum. With five
        // songs selected, the bar runs from 0 to 5.
        mMetadataGrabber = new PackageMetadataGrabber(getActivity(),
                mAdapter.getSelectedItems());
        mMetadataGrabber.getMetadata(RecentlyAddedFragment.this);
        autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.update_dialog_title)
                .content(R.string.loading_tags)
                .progress(false, mAdapter.getSelectedItems().size(), true)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mMetadataGrabber.cancel();
                        mAdapter.setMultipleChoiseMode(false);
                    }
                })
                .show();
    }

    @Override
    public void onResult(List<Song> dataSet) {
        progressView.setVisibility(View.GONE);
        // Replaces the reference so the field and the adapter share the new list.
        mDataSet = dataSet;
        mAdapter.setDataSet(mDataSet);

        // An empty result shows the not-found message in place of the list.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.songs_not_found);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartMultipleSelection() {
        ((MainActivity) getActivity()).showBackArrow();
        ((MainActivity) getActivity()).getActionBarDrawerToggle().setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdapter.setMultipleChoiseMode(false);
                    }
                });

        // The title starts at one item on entry; onItemSelected replaces it with the real count as
        // the selection changes.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle("1 selected");
        }
    }

    @Override
    public void onStopMultipleSelection() {
        ((MainActivity) getActivity()).showHamburger();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.navigation_recently_added));
        }
        // Leaving selection mode also hides the update button, since no songs are selected any
        // more.
        mAutoUpdateButton.hide();
    }

    /**
     * Reloads the recently added list whenever the scan-completed broadcast arrives; the new data
     * returns through onResult.
     */
    private class ScanCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataHandler.getRecentlyAddedSongs(RecentlyAddedFragment.this);
        }
    }
}
