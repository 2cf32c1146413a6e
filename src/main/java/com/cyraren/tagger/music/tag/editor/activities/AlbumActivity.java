/*
 * Shows the songs of one album, passed in as the "album" intent extra, and lets the user pick
 * several of them to auto-update their tags. Songs load asynchronously through DataHandler and
 * arrive in onResult, which fills the single-column RecyclerView's SongsAdapter. The floating
 * button checks storage write permission and then starts a PackageMetadataGrabber on the
 * selection. Its progress, finish and error callbacks drive the progress dialog, reload the list
 * or ask for an SD card folder. The header album art is fetched with Picasso and its Palette tints
 * the toolbar scrims and button, and a broadcast receiver registered in onCreate and removed in
 * onDestroy reloads the songs after a scan.
 */
package com.cyraren.tagger.music.tag.editor.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.adapters.SongsAdapter;
import com.cyraren.tagger.music.tag.editor.api.SpotifyHelper;
import com.cyraren.tagger.music.tag.editor.data.Album;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.ColorUtil;
import com.cyraren.tagger.music.tag.editor.utils.MultipleSelectionListener;
import com.cyraren.tagger.music.tag.editor.utils.PackageMetadataGrabber;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for three sources: the adapter reports selection changes, the metadata
 * grabber reports progress, finish and errors, and DataHandler delivers the loaded songs.
 */
public class AlbumActivity extends BaseActivity
        implements MultipleSelectionListener, PackageMetadataGrabber.Listener, DataHandler.Listener<Song> {

    /**
     * Replaced each time an update starts; the dialog's Cancel button cancels whichever grabber is
     * current at that moment.
     */
    private PackageMetadataGrabber mMetadataGrabber;
    private Album mAlbum;

    private AppBarLayout mAppBarLayout;
    private ImageView mHeaderImage;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private FloatingActionButton mAutoUpdateButton;
    private RecyclerView mRecyclerView;
    private SongsAdapter mAdapter;
    /**
     * Starts as an empty list handed to the adapter and is swapped for the loaded list in
     * onResult; onError reads a file path from it by the position the grabber reports.
     */
    private List<Song> mDataSet = new ArrayList<>();
    private View progressView;
    /**
     * Stays null until the first update starts; onLoading checks for null, while onError and
     * onFinished call cancel on it directly.
     */
    private MaterialDialog autoUpdateDialog;
    private View errorContainer;
    /**
     * Created with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();

    @Override
    public void onAccessGranted() {
        List<Song> selectedSongs = mAdapter.getSelectedItems();
        // With nothing selected no grabber is started and the activity just leaves selection mode.
        if (!selectedSongs.isEmpty()) {
            mMetadataGrabber = new PackageMetadataGrabber(AlbumActivity.this, selectedSongs);
            // getMetadata runs before the dialog below is built, which is why onLoading guards
            // against a null dialog.
            mMetadataGrabber.getMetadata(AlbumActivity.this);
            // A determinate bar whose maximum is the selection size, so 4 selected songs give a
            // 0–4 scale; being non-cancelable, only the Cancel button closes it.
            autoUpdateDialog = new MaterialDialog.Builder(AlbumActivity.this)
                    .theme(Theme.DARK).title(R.string.update_dialog_title)
                    .content(R.string.loading_tags)
                    .progress(false, selectedSongs.size(), true)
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
        } else mAdapter.setMultipleChoiseMode(false);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only finishes the activity when no selection is
        // active.
        if (mAdapter.isMultipleChoiseMode()) mAdapter.setMultipleChoiseMode(false);
        else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams)
                mAppBarLayout.getLayoutParams();
        int horizontalPadding;
        int errorMargins;
        // Top and bottom padding are kept as they are; only the horizontal padding depends on
        // orientation.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();

        // Uses the same orientation rules as onCreate, so the two places must be changed together.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizontalPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorMargins = horizontalPadding;
            appBarParams.height = getResources().getDimensionPixelSize(R.dimen.header_height_landscape);
        } else {
            horizontalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorMargins = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Portrait header height is the shorter screen side, giving a square header; on a
            // 1080×1920 screen it is 1080 whichever way the metrics are reported.
            appBarParams.height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        mAppBarLayout.setLayoutParams(appBarParams);
        mRecyclerView.setPadding(horizontalPadding, paddingTop,
                horizontalPadding, paddingBottom);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                errorContainer.getLayoutParams();
        params.rightMargin = errorMargins;
        params.leftMargin = errorMargins;
        errorContainer.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mAutoUpdateButton = (FloatingActionButton) findViewById(R.id.auto_update_button);

        // The album extra must be present; it is dereferenced below without a null check.
        mAlbum = (Album) getIntent().getSerializableExtra("album");

        // Results come back through onResult, which uses progressView, mAdapter and
        // errorContainer, so delivery has to happen after onCreate has assigned them.
        DataHandler.getSongsByAlbum(mAlbum, this);

        TextView subTitle = (TextView) findViewById(R.id.subtitle);
        subTitle.setText(mAlbum.getArtist());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mAlbum.getAlbum());
        getSupportActionBar().setSubtitle(mAlbum.getArtist());

        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        //Make the app bar a perfect square on portrait orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                    mAppBarLayout.getLayoutParams();
            // In portrait the width is the shorter side, the same value onConfigurationChanged
            // gets with min.
            params.height = displayMetrics.widthPixels;
            mAppBarLayout.setLayoutParams(params);
        }

        Target imageTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                mHeaderImage.setImageBitmap(bitmap);
                // Palette generation is asynchronous; each getter falls back to the app color
                // passed in when the image has no matching swatch.
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(@NonNull Palette palette) {
                        mCollapsingToolbarLayout.setContentScrimColor(
                                palette.getMutedColor(
                                        ContextCompat.getColor(
                                                AlbumActivity.this,
                                                R.color.colorPrimary
                                        )
                                )
                        );
                        // The status bar scrim uses the same muted color as the toolbar scrim,
                        // passed through ColorUtil.darken with 12.
                        mCollapsingToolbarLayout.setStatusBarScrimColor(
                                ColorUtil.darken(
                                        palette.getMutedColor(
                                                ContextCompat.getColor(
                                                        AlbumActivity.this,
                                                        R.color.colorPrimary
                                                )
                                        ), 12
                                )
                        );

                        // The button takes the vibrant swatch instead, with colorAccent as its
                        // fallback.
                        mAutoUpdateButton.setBackgroundTintList(
                                ColorStateList.valueOf(
                                        palette.getVibrantColor(
                                                ContextCompat.getColor(
                                                        AlbumActivity.this,
                                                        R.color.colorAccent
                                                )
                                        )
                                )
                        );
                    }
                });
            }

            // On failure the header keeps whatever the layout shows and the scrims keep their
            // default colors.
            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        Picasso.with(this).load(mAlbum.getAlbumArt()).into(imageTarget);

        progressView = findViewById(R.id.progress_view);
        // Stays visible until onResult hides it.
        progressView.setVisibility(View.VISIBLE);

        errorContainer = findViewById(R.id.error_container);
        ((TextView) findViewById(R.id.error_massage))
                .setText(R.string.songs_not_found);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        int horizontalPadding;
        int errorMargins;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizontalPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorMargins = horizontalPadding;
        } else {
            horizontalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorMargins = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }

        mRecyclerView.setPadding(horizontalPadding, mRecyclerView.getPaddingTop(),
                horizontalPadding, mRecyclerView.getPaddingBottom());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                errorContainer.getLayoutParams();
        params.rightMargin = errorMargins;
        params.leftMargin = errorMargins;
        errorContainer.setLayoutParams(params);

        // A span count of 1 makes the grid a plain vertical list, and its orientation is reused
        // for the dividers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new SongsAdapter(this, this, mDataSet);
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mRecyclerView.getContext(), gridLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mAutoUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A click with no selected songs only leaves selection mode.
                if (!AlbumActivity.this.mAdapter.getSelectedItems().isEmpty()) {
                    // The update writes to storage, so it needs WRITE_EXTERNAL_STORAGE; when
                    // already granted it starts right away through onPermissionGranted.
                    if (ContextCompat.checkSelfPermission(view.getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // A rationale dialog appears first when the system says one should be
                        // shown; both paths request the permission with code 669.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) view.getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(view.getContext())
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.permission_request)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions((BaseActivity) view.getContext(),
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    669);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions((BaseActivity) view.getContext(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    669);
                        }
                    } else onPermissionGranted();
                } else AlbumActivity.this.mAdapter.setMultipleChoiseMode(false);
            }
        });

        startSetup();

        // Each broadcast with this action reloads the album's songs through the receiver below.
        IntentFilter filter = new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");
        registerReceiver(mScanCompletedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(mScanCompletedReceiver);
        super.onDestroy();
    }

    @Override
    public void onError(final int position) {
        // The progress dialog closes first; the SD card prompt appears only on Lollipop or later
        // and only when no "uri_extsdcard" preference has been saved.
        autoUpdateDialog.cancel();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String uri = sharedPref.getString("uri_extsdcard", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sd_card_select_title)
                    .setMessage(R.string.sd_card_select_content)
                    .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system folder picker with request code 42, carrying the
                            // failed position and that song's file path as extras.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra("error_position", position);
                            intent.putExtra("file_path", mDataSet.get(position).getData());
                            startActivityForResult(intent, 42);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onFinished() {
        // View.post queues the work on the main thread, where the dialog and adapter are touched.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                autoUpdateDialog.cancel();
                AlbumActivity.this.mAdapter.setMultipleChoiseMode(false);
                // Reloading the album shows the tags just written.
                DataHandler.getSongsByAlbum(mAlbum, AlbumActivity.this);
            }
        });
    }

    @Override
    public void onItemSelected(List<Song> selectedItems) {
        // The button is shown only while at least one song is selected.
        if (mAdapter.getSelectedItems().size() == 0) mAutoUpdateButton.hide();
        else mAutoUpdateButton.show();
        // The title shows the count of the list passed in; for 3 songs it reads "3 selected".
        getSupportActionBar().setTitle(selectedItems.size() + " selected");
        getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onLoading(int progress, String fileName) {
        // Progress can arrive before the dialog exists, because the grabber starts before the
        // dialog is built.
        if (autoUpdateDialog != null) {
            autoUpdateDialog.setProgress(progress);
            autoUpdateDialog.setContent(fileName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:
                // Passes the artist and album names to SpotifyHelper.getAlbum; its return value is
                // not used here.
                SpotifyHelper.getAlbum(mAlbum.getArtist(), mAlbum.getAlbum());
                return true;
            case R.id.action_select_all:
                // Select-all needs the mIsPremium flag; otherwise an upgrade dialog offers
                // onUpgradeAppButtonClicked.
                if (mIsPremium) mAdapter.selectAll();
                else new AlertDialog.Builder(AlbumActivity.this)
                        .setTitle(R.string.upgrade_title)
                        .setMessage(R.string.select_all_not_available)
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onUpgradeAppButtonClicked();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPermissionGranted() {
        // Unlike onAccessGranted there is no empty check, since the click handler calls this only
        // after confirming a selection.
        mMetadataGrabber = new PackageMetadataGrabber(AlbumActivity.this, mAdapter.getSelectedItems());
        mMetadataGrabber.getMetadata(AlbumActivity.this);
        // Same dialog as in onAccessGranted, with the bar's maximum set to the number of selected
        // songs.
        autoUpdateDialog = new MaterialDialog.Builder(AlbumActivity.this)
                .theme(Theme.DARK).title(R.string.update_dialog_title)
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
        // Any result, even an empty one, ends the loading state.
        progressView.setVisibility(View.GONE);
        // The field and the adapter both get the new list, so later lookups by position use the
        // reloaded songs.
        mDataSet = dataSet;
        mAdapter.setDataSet(mDataSet);
        // The error view is shown only for an empty list, and hidden again once a reload finds
        // songs.
        errorContainer.setVisibility(mDataSet.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStartMultipleSelection() {
        // Selection starts with one song, so the count is fixed at 1 until onItemSelected updates
        // it.
        getSupportActionBar().setTitle("1 selected");
        getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onStopMultipleSelection() {
        // Restores the album title and artist that selection mode replaced, and hides the update
        // button.
        getSupportActionBar().setTitle(mAlbum.getAlbum());
        getSupportActionBar().setSubtitle(mAlbum.getArtist());
        mAutoUpdateButton.hide();
    }

    private class ScanCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the same album through the same path as onCreate, so onResult refreshes the
            // list.
            DataHandler.getSongsByAlbum(mAlbum, AlbumActivity.this);
        }

    }
}
