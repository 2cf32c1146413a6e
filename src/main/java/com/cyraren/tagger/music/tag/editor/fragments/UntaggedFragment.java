/*
 * Shows the songs that DataHandler reports as untagged, lets the user multi-select them and runs
 * PackageMetadataGrabber over the selection behind a progress dialog. DataHandler.getUntaggedSongs
 * is requested on view creation, after a finished run and on each scan-completed broadcast, and
 * every answer arrives in onResult. The grabber reports back through onLoading, onError and
 * onFinished, which share autoUpdateDialog and the adapter's selection. When a write fails,
 * onError may ask for an SD card tree through the system picker, and onActivityResult stores the
 * granted URI in shared preferences and restarts the run over the same selection.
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

/**
 * Acts as its own listener for the adapter's selection events, the grabber's progress and
 * DataHandler's song queries, so all three feed state back into the same fields and views.
 */
public class UntaggedFragment extends Fragment implements
        MultipleSelectionListener, PackageMetadataGrabber.Listener,
        DataHandler.Listener<Song> {

    /**
     * Tags the document-tree picker requests so onActivityResult can tell their results from
     * others.
     */
    private static final int READ_REQUEST_CODE = 42;

    private RecyclerView mRecyclerView;
    private SongsAdapter mAdapter;
    /**
     * Starts empty so the adapter has a list before the first query result arrives; onResult
     * replaces the reference rather than filling this list.
     */
    private List<Song> mDataSet = new ArrayList<>();
    /**
     * Rebuilt for each update run; the cancel buttons act on whichever grabber was created last.
     */
    private PackageMetadataGrabber mMetadataGrabber;
    /**
     * Created by each run and used by onLoading, onError and onFinished to show progress or close
     * it.
     */
    private MaterialDialog autoUpdateDialog;
    /**
     * Registered when the view is created and unregistered when it is destroyed, so a view that is
     * recreated registers it again.
     */
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();
    private View progressView;
    private View errorContainer;
    private TextView errorMassage;
    /**
     * Found in the activity's layout, not in this fragment's view, and hidden when the view is
     * destroyed.
     */
    private FloatingActionButton mAutoUpdateButton;
    // The selected song that failed, kept for the picker's result, which carries no extras.
    private int mErrorPosition;

    public UntaggedFragment() {
    }

    /**
     * Builds a fresh fragment with the default constructor and copies nothing from the instance it
     * is called on.
     */
    public UntaggedFragment newInstance() {
        return new UntaggedFragment();
    }

    /**
     * Only an OK result for READ_REQUEST_CODE is handled here; a cancelled picker or another
     * request code goes to the superclass, and an OK result with no data does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // The failing song's position was kept when the picker was first requested, and
                // it stays for a re-pick.
                final int errorPosition = mErrorPosition;
                // The picked URI is checked against the SD card folder of the selected song at the
                // stored position before it is accepted.
                Uri uri = resultData.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);
                // A path such as /tree/ABCD-1234: splits into one segment because split drops the
                // trailing empty string, while /tree/ABCD-1234:Music splits into two, so only a
                // path with nothing after its colon, or no colon, passes the check below.
                String[] segments = uri.getPath().split(":");
                String extSdCard = FileUtils.getExtSdCardFolder(new File(mAdapter.getSelectedItems().get(errorPosition).getData()));
                // Accepted only when that song's file resolves to an SD card folder and that
                // folder's path ends with the picked directory's name; otherwise the user is asked
                // to pick again.
                if (segments.length == 1 && extSdCard != null && extSdCard.endsWith(pickedDir.getName())) {
                    // Persist URI in shared preference so that you can use it later.
                    if (Build.VERSION.SDK_INT >= 19) {
                        // Masks the result's flags down to the read and write grant bits, so only
                        // those are taken as persistable.
                        final int takeFlags = resultData.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putString("uri_extsdcard", uri.toString());
                    // commit writes synchronously and returns false on failure; in that case no
                    // run starts and the selection mode stays as it is.
                    if (editor.commit()) {
                        List<Song> selectedItems = mAdapter.getSelectedItems();
                        // Starts a new run over the whole current selection, built the same way as
                        // onPermissionGranted, so the progress maximum equals the number of
                        // selected songs.
                        if (!selectedItems.isEmpty()) {
                            mMetadataGrabber = new PackageMetadataGrabber(getActivity(), selectedItems);
                            mMetadataGrabber.getMetadata(this);
                            autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.DARK)
                                    .title(R.string.update_dialog_title)
                                    .content(R.string.loading_tags)
                                    .progress(false, selectedItems.size(), true)
                                    .cancelable(false)
                                    .negativeText(R.string.cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            mMetadataGrabber.cancel();
                                            // Cancelling stops the grabber and leaves multiple
                                            // selection, which clears the selection the run was
                                            // working on.
                                            mAdapter.setMultipleChoiseMode(false);
                                        }
                                    }).show();
                        } else {
                            mAdapter.setMultipleChoiseMode(false);
                        }
                    }
                } else {
                    // The retry dialog opens a new picker with the same request code but leaves
                    // mErrorPosition unchanged, so the next result checks the same song.
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.DARK)
                            .title(R.string.sd_card_select_title)
                            .content(R.string.non_sd_card_selected)
                            .positiveText(R.string.select)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, READ_REQUEST_CODE);
                                }
                            }).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Repeats the padding and margin choice made in onCreateView so a rotation without recreation
     * keeps the same layout rules.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int paddingStart;
        int paddingEnd;
        int errorContainerMargin;
        // Top and bottom padding are read back and kept; only start and end change with
        // orientation.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();
        // Landscape uses the horizontal margin for the list padding and the error box margins;
        // portrait uses the vertical margin for the padding and a separate dimension for the error
        // box.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            paddingStart = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            paddingEnd = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorContainerMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        }else{
            paddingStart = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            paddingEnd = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            // getDimensionPixelSize rounds to whole pixels, while the casts above truncate the
            // float dimension.
            errorContainerMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        mRecyclerView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        // errorContainerMargin is applied to the left and right margins of the error container.
        layoutParams.rightMargin = errorContainerMargin;
        layoutParams.leftMargin = errorContainerMargin;
        errorContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the select-all item appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_songs_menu, menu);
    }

    /**
     * Starts the untagged-song query first and shows the progress view until onResult hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DataHandler.getUntaggedSongs(this);
        ((MainActivity) getActivity()).showHamburger();
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().setTitle(getString(R.string.navigation_untagged));
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setLogo(null);
        }
        // The tab strip belongs to the activity and is hidden here because this screen shows a
        // single list.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);
        View rootView = inflater.inflate(R.layout.tab_layout, container, false);
        progressView = rootView.findViewById(R.id.progress_view);
        progressView.setVisibility(View.VISIBLE);
        errorContainer = rootView.findViewById(R.id.error_container);
        errorMassage = (TextView) rootView.findViewById(R.id.error_massage);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        int paddingStart;
        int paddingEnd;
        int errorContainerMargin;
        // Orientation comes from the activity's current configuration, matching the rule in
        // onConfigurationChanged.
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            paddingStart = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            paddingEnd = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorContainerMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        }else{
            paddingStart = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            paddingEnd = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorContainerMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        mRecyclerView.setPadding(paddingStart,
                mRecyclerView.getPaddingTop(),
                paddingEnd,
                mRecyclerView.getPaddingBottom());


        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        layoutParams.rightMargin = errorContainerMargin;
        layoutParams.leftMargin = errorContainerMargin;
        errorContainer.setLayoutParams(layoutParams);

        errorContainer.setLayoutParams(layoutParams);
        // The button's click handler is replaced each time the view is created, so it always
        // refers to this fragment's current adapter.
        mAutoUpdateButton = (FloatingActionButton) getActivity().findViewById(R.id.auto_update_button);
        mAutoUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty selection the click just leaves multiple selection; with a
                // selection it asks for write permission first.
                if (!mAdapter.getSelectedItems().isEmpty()) {
                    // Check if write external storage permission is granted
                    if (ContextCompat.checkSelfPermission(view.getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Check if we can show the request permission rationale
                        if (ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) view.getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(view.getContext())
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.permission_request)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The permission result goes to the activity under
                                            // request code 669, not to this fragment;
                                            // onPermissionGranted is public so it can be called
                                            // from there.
                                            ActivityCompat.requestPermissions((BaseActivity) view.getContext(),
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    669);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else {
                            // no explanation needed; request the permission
                            ActivityCompat.requestPermissions((BaseActivity) view.getContext(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    669);
                        }
                    } else {
                        // permission has been granted, continue as usual
                        onPermissionGranted();
                    }
                } else {
                    mAdapter.setMultipleChoiseMode(false);
                }
            }
        });
        // A one-column grid, which gives the divider decoration a vertical orientation.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets this fragment as its selection listener, which drives the selection
        // callbacks below.
        mAdapter = new SongsAdapter(getActivity(), this, mDataSet);
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(),
                layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // The action string must match what the scanning side broadcasts, or the list never
        // refreshes after a scan.
        IntentFilter filter = new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");
        getContext().registerReceiver(mScanCompletedReceiver, filter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAutoUpdateButton.hide();
        // Pairs with the registration in onCreateView; unregistering a receiver that was never
        // registered throws.
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    /**
     * Closes the progress dialog first; the picker dialog is offered only on Lollipop or later and
     * only while no tree URI is stored, otherwise nothing more is shown.
     */
    @Override
    public void onError(final int position) {
        autoUpdateDialog.cancel();
        // An empty default stands for no stored URI, so any stored value, even one for another
        // card, skips the picker.
        String treeUri = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("uri_extsdcard", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && treeUri.isEmpty()) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.DARK)
                    .title(R.string.sd_card_select_title)
                    .content(R.string.sd_card_select_content)
                    .positiveText(R.string.select)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The failing position is kept so onActivityResult can find that
                            // song's SD card folder.
                            mErrorPosition = position;
                            startActivityForResult(intent, READ_REQUEST_CODE);
                        }
                    }).show();
        }
    }

    /**
     * View.post queues the work on the main thread, so the dialog and adapter are touched there
     * whichever thread calls this method.
     */
    @Override
    public void onFinished() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                autoUpdateDialog.cancel();
                mAdapter.setMultipleChoiseMode(false);
                // Re-queries the list so songs tagged by the run disappear from it.
                DataHandler.getUntaggedSongs(UntaggedFragment.this);
            }
        });
    }

    /**
     * Button visibility follows the adapter's own selection count, while the title count comes
     * from the list passed in.
     */
    @Override
    public void onItemSelected(List<Song> selectedItems) {
        if (mAdapter.getSelectedItems().size() == 0) {
            mAutoUpdateButton.hide();
        } else {
            mAutoUpdateButton.show();
        }
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Shows the count as a literal English string, for example "3 selected" for three
            // songs.
            act.getSupportActionBar().setTitle(selectedItems.size() + " selected");
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setLogo(null);
        }
    }

    /**
     * Progress is the number of songs handled so far out of the maximum set when the dialog was
     * built, and the content shows the current path.
     */
    @Override
    public void onLoading(int progress, String path) {
        // Skips updates when no run has created a dialog yet.
        if (autoUpdateDialog != null) {
            autoUpdateDialog.setProgress(progress);
            autoUpdateDialog.setContent(path);
        }
    }

    /**
     * The home button first leaves multiple selection, then pops the fragment back stack, and only
     * when neither applies falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mAdapter.isMultipleChoiseMode()) {
                    mAdapter.setMultipleChoiseMode(false);
                } else if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    return super.onOptionsItemSelected(item);
                }
                return true;
            case R.id.action_select_all:
                // Select-all is limited to premium users; others get a dialog whose positive
                // button starts the activity's upgrade flow.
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
                            }).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs over the adapter's current selection and sizes the progress bar to its count, so the
     * selection must not change until the run ends.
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
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mMetadataGrabber.cancel();
                        mAdapter.setMultipleChoiseMode(false);
                    }
                }).show();
    }

    /**
     * Replaces the data set reference and hands it to the adapter, then shows the songs-not-found
     * message only for an empty result.
     */
    @Override
    public void onResult(List<Song> dataSet) {
        progressView.setVisibility(View.GONE);
        mDataSet = dataSet;
        mAdapter.setDataSet(mDataSet);
        if(mDataSet.isEmpty()){
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.songs_not_found);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the first song is selected, which is why the title starts at one; the toolbar
     * arrow then exits multiple selection instead of opening the drawer.
     */
    @Override
    public void onStartMultipleSelection() {
        ((MainActivity) getActivity()).showBackArrow();
        ((MainActivity) getActivity()).getActionBarDrawerToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving multiple selection is expected to trigger onStopMultipleSelection, which
                // restores the toolbar.
                mAdapter.setMultipleChoiseMode(false);
            }
        });
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().setTitle("1 selected");
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setLogo(null);
        }
    }

    /**
     * Restores the hamburger, the screen title and a hidden button once the selection ends,
     * matching the state set up in onCreateView.
     */
    @Override
    public void onStopMultipleSelection() {
        ((MainActivity) getActivity()).showHamburger();
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().setTitle(getString(R.string.navigation_untagged));
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setLogo(null);
        }
        mAutoUpdateButton.hide();
    }

    /**
     * Refreshes the list whenever a media scan completes, because new files may be untagged.
     */
    private class ScanCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows progress and empties the list before the query so old rows are not shown while
            // it runs; onResult later fills it and hides the progress view.
            progressView.setVisibility(View.VISIBLE);
            mAdapter.setDataSet(new ArrayList<Song>());
            DataHandler.getUntaggedSongs(UntaggedFragment.this);
        }
    }
}
