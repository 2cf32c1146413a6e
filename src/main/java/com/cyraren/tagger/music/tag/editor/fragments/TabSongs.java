/*
 * Lists songs, either all of them, one artist's or a search result depending on the arguments,
 * loading them through DataHandler into a SongsAdapter that supports multiple selection. The
 * shared floating button checks storage write permission, then runs a PackageMetadataGrabber over
 * the selected songs behind a progress dialog that this fragment feeds from the grabber's
 * callbacks. If the grabber reports an error and no SD card tree URI is stored, the user picks a
 * document tree; a matching tree is persisted under "uri_extsdcard" and the run restarts. A
 * finished run or a scan-completed broadcast reloads the list with the same kind of query. The
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.Manifest;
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
import androidx.annotation.Nullable;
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
import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.FileUtils;
import com.cyraren.tagger.music.tag.editor.utils.MultipleSelectionListener;
import com.cyraren.tagger.music.tag.editor.utils.PackageMetadataGrabber;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TabSongs extends Fragment implements MultipleSelectionListener, PackageMetadataGrabber.Listener, DataHandler.Listener<Song> {

    /**
     * Request code used by both picker launches and checked in onActivityResult; the pickers are
     * started through the parent fragment, not this one.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Progress dialog of the current metadata run, built in onPermissionGranted or after an SD
     * card grant and cancelled by onError and onFinished; it is null until the first run, which
     * onLoading guards against.
     */
    private MaterialDialog autoUpdateDialog;
    /**
     * Replaced on every run, so the Cancel button always stops the most recent grabber.
     */
    private PackageMetadataGrabber mMetadataGrabber;
    private RecyclerView mRecyclerView;
    private View progressView;
    private View errorContainer;
    /**
     * Starts empty so the adapter can be built before any result arrives; onResult swaps in the
     * delivered list, which onError then indexes.
     */
    private List<Song> mDataSet = new ArrayList<>();
    private SongsAdapter mAdapter;
    private FloatingActionButton mAutoUpdateButton;
    /**
     * At most one of mArtist and mQuery is set, because onCreate checks the "artist" key before
     * "query".
     */
    private Artist mArtist;
    private String mQuery;
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();
    // The selected song that failed, kept for the picker's result, which carries no extras.
    private int mErrorPosition;


    /**
     * Without arguments the fragment loads all songs.
     */
    public static TabSongs newInstance() {
        return new TabSongs();
    }

    /**
     * The "artist" key wins over "query" wherever the arguments are read.
     */
    public static TabSongs newInstance(Artist artist) {
        TabSongs fragment = new TabSongs();
        Bundle bundle = new Bundle();
        bundle.putSerializable("artist", artist);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static TabSongs newInstance(String query) {
        TabSongs fragment = new TabSongs();
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        fragment.setArguments(bundle);
        return fragment;
    }

    public SongsAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == READ_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            if (resultData != null) {
                // The position was kept when the picker was requested, and it indexes the
                // adapter's current selection.
                int position = mErrorPosition;
                Uri treeUri = resultData.getData();
                DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri);
                String[] parts = treeUri.getPath().split(":");

                //check if user granted permission to SD card or not
                String filePath = FileUtils.getExtSdCardFolder(new File(mAdapter.getSelectedItems().get(position).getData()));
                if (parts.length == 1 && filePath != null && filePath.endsWith(documentFile.getName())) {
                    int takeFlags = resultData.getFlags();
                    // Keeps only the read and write grant bits from the result flags; these are
                    // the only flags takePersistableUriPermission accepts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persistable URI permissions exist from API 19.
                    if (Build.VERSION.SDK_INT >= 19) {
                        getContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putString("uri_extsdcard", treeUri.toString());
                    // commit writes synchronously and reports success, so the run restarts only
                    // once the URI is actually stored.
                    if (editor.commit()) {
                        List<Song> items = mAdapter.getSelectedItems();
                        if (!items.isEmpty()) {
                            // Restarts over the whole current selection, not only the song that
                            // failed.
                            mMetadataGrabber = new PackageMetadataGrabber(getActivity(), items);
                            mMetadataGrabber.getMetadata(this);

                            autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.DARK)
                                    .title(R.string.update_dialog_title)
                                    .content(R.string.loading_tags)
                                    .progress(false, items.size(), true)
                                    .cancelable(false)
                                    .negativeText(R.string.cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            mMetadataGrabber.cancel();
                                            mAdapter.setMultipleChoiseMode(false);
                                        }
                                    })
                                    .show();
                        } else
                            mAdapter.setMultipleChoiseMode(false);
                    }
                } else
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.DARK)
                            .title(R.string.sd_card_select_title)
                            .content(R.string.non_sd_card_selected)
                            .positiveText(R.string.select)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    getParentFragment().startActivityForResult(intent, READ_REQUEST_CODE);
                                }
                            })
                            .show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();

        int horizontalMargin;
        int errorViewhMargin;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the list padding and error margins share one value; getDimension is
            // truncated by the cast, e.g. 16.6px becomes 16.
            horizontalMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorViewhMargin = horizontalMargin;
        }

        else {
            horizontalMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            // getDimensionPixelSize rounds instead of truncating, so this value can differ by one
            // pixel from a truncated one.
            errorViewhMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }

        mRecyclerView.setPadding(horizontalMargin, paddingTop, horizontalMargin, paddingBottom);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        params.rightMargin = errorViewhMargin;
        params.leftMargin = errorViewhMargin;
        errorContainer.setLayoutParams(params);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("artist"))
                mArtist = (Artist) bundle.getSerializable("artist");
            else if (bundle.containsKey("query"))
                mQuery = bundle.getString("query");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_songs_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("artist"))
                DataHandler.getSongsByArtist(mArtist, this);
            else if (bundle.containsKey("query"))
                DataHandler.searchSongs(mQuery, this);
            else
                DataHandler.getAllSongs(this);
        } else
            DataHandler.getAllSongs(this);

        View view = inflater.inflate(R.layout.tab_layout, container, false);

        progressView = view.findViewById(R.id.progress_view);
        // Stays visible until onResult hides it.
        progressView.setVisibility(View.VISIBLE);
        errorContainer = view.findViewById(R.id.error_container);
        TextView errorMessage = (TextView) view.findViewById(R.id.error_massage);
        errorMessage.setText(R.string.songs_not_found);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        int horizontalMargin;
        int errorViewhMargin;

        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizontalMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorViewhMargin = horizontalMargin;
        }

        else {
            horizontalMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorViewhMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }

        mRecyclerView.setPadding(horizontalMargin, mRecyclerView.getPaddingTop(), horizontalMargin, mRecyclerView.getPaddingBottom());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        params.rightMargin = errorViewhMargin;
        params.leftMargin = errorViewhMargin;
        errorContainer.setLayoutParams(params);


        // The button belongs to the activity's layout, so each instance of this fragment replaces
        // its click listener.
        mAutoUpdateButton = (FloatingActionButton) getActivity().findViewById(R.id.auto_update_button);
        mAutoUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With an empty selection a click just leaves selection mode.
                if (!mAdapter.getSelectedItems().isEmpty()) {
                    // A run starts at once only if permission is already held; otherwise the
                    // request goes through the hosting BaseActivity with code 669, after a
                    // rationale dialog when the system asks for one.
                    if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(((BaseActivity) v.getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.permission_request)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions((BaseActivity) v.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 669);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();

                        else
                            ActivityCompat.requestPermissions((BaseActivity) v.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 669);
                    } else
                        onPermissionGranted();
                } else
                    mAdapter.setMultipleChoiseMode(false);
            }
        });

        // A one-column grid acts as a vertical list, and the divider takes its orientation from
        // it.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new SongsAdapter(getActivity(), this, mDataSet);

        mRecyclerView.setAdapter(mAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                gridLayoutManager.getOrientation());

        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Each registration here is paired with the unregister in onDestroyView, so the receiver
        // lives only as long as the view.
        IntentFilter intentFilter = new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");
        getContext().registerReceiver(mScanCompletedReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mAdapter.setMultipleChoiseMode(false);
        mAutoUpdateButton.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    @Override
    public void onError(final int position) {
        autoUpdateDialog.cancel();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String uri = sharedPreferences.getString("uri_extsdcard", "");
        if (Build.VERSION.SDK_INT >= 21 && uri.isEmpty()) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.DARK)
                    .title(R.string.sd_card_select_title)
                    .content(R.string.sd_card_select_content)
                    .positiveText(R.string.select)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            mErrorPosition = position;
                            // The path is taken from the full list, while onActivityResult reads
                            // the stored position from the selection.
                            intent.putExtra("file_path", mDataSet.get(position).getData());
                            getParentFragment().startActivityForResult(intent, READ_REQUEST_CODE);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onFinished() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                autoUpdateDialog.cancel();
                mAdapter.setMultipleChoiseMode(false);

                // Reloads with the same argument rules as onCreateView so the list shows the
                // updated tags.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    if (bundle.containsKey("artist"))
                        DataHandler.getSongsByArtist(mArtist, TabSongs.this);
                    else if (bundle.containsKey("query"))
                        DataHandler.searchSongs(mQuery, TabSongs.this);
                    else
                        DataHandler.getAllSongs(TabSongs.this);
                } else
                    DataHandler.getAllSongs(TabSongs.this);
            }
        });
    }

    @Override
    public void onItemSelected(List<Song> items) {
        if (mAdapter.getSelectedItems().size() == 0)
            mAutoUpdateButton.hide();
        else
            mAutoUpdateButton.show();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            String title = items.size() + " selected";
            activity.getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onLoading(int progress, String currentTag) {
        if (autoUpdateDialog != null) {
            autoUpdateDialog.setProgress(progress);
            autoUpdateDialog.setContent(currentTag);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home first leaves selection mode, and only outside it acts as back.
            case android.R.id.home:
                if (mAdapter.isMultipleChoiseMode())
                    mAdapter.setMultipleChoiseMode(false);
                else
                    getActivity().onBackPressed();
                return true;

            case R.id.action_select_all:
                // Select-all is limited to premium users; others get an upgrade prompt that defers
                // to the activity.
                if (((BaseActivity) getActivity()).mIsPremium)
                    mAdapter.selectAll();
                else
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.DARK)
                            .title(R.string.upgrade_title)
                            .content(R.string.select_all_not_available)
                            .positiveText(R.string.upgrade)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    ((BaseActivity) getActivity()).onUpgradeAppButtonClicked();
                                }
                            })
                            .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a run over the current selection; the grabber starts before the dialog is built, and
     * the dialog's maximum is the selection size when the dialog is created.
     */
    public void onPermissionGranted() {
        mMetadataGrabber = new PackageMetadataGrabber(getActivity(), mAdapter.getSelectedItems());
        mMetadataGrabber.getMetadata(this);

        autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .title(R.string.update_dialog_title)
                .content(R.string.loading_tags)
                .progress(false, mAdapter.getSelectedItems().size(), true)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Cancel stops the grabber and clears the selection, but leaves the
                        // dialog's own dismissal to the library.
                        mMetadataGrabber.cancel();
                        mAdapter.setMultipleChoiseMode(false);
                    }
                })
                .show();
    }

    @Override
    public void onResult(List<Song> dataSet) {
        progressView.setVisibility(View.GONE);
        mDataSet = dataSet;
        mAdapter.setDataSet(dataSet);
    }

    @Override
    public void onStartMultipleSelection() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackArrow();
            ((MainActivity) getActivity()).getActionBarDrawerToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.setMultipleChoiseMode(false);
                }
            });
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            // The title starts at one because selection begins with a single song; onItemSelected
            // updates the count afterwards.
            String title = "1 selected";
            activity.getSupportActionBar().setTitle(title);
        }

        mAutoUpdateButton.show();
    }

    @Override
    public void onStopMultipleSelection() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            if (mArtist != null)
                activity.getSupportActionBar().setTitle(mArtist.getArtist());
            else if (mQuery != null)
                activity.getSupportActionBar().setTitle(mQuery);
            else {
                ((MainActivity) getActivity()).showHamburger();
                activity.getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }

        mAutoUpdateButton.hide();
    }

    /**
     * Reloads the list whenever the scan-completed broadcast arrives, choosing the query from the
     * arguments the same way as onCreateView.
     */
    private class ScanCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("artist"))
                    DataHandler.getSongsByArtist(mArtist, TabSongs.this);
                else if (bundle.containsKey("query"))
                    DataHandler.searchSongs(mQuery, TabSongs.this);
                else
                    DataHandler.getAllSongs(TabSongs.this);
            } else
                DataHandler.getAllSongs(TabSongs.this);
        }
    }
}
