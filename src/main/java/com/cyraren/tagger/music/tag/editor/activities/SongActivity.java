/*
 * Lets the user view and edit the tags of one audio file, started with a serialized Song in the
 * intent extra "song". onCreate parses the file into an AudioTag, fills nine text fields and the
 * header art from it, and only then attaches the text watcher, so the initial fill does not count
 * as an edit. Edits, online lookups through MetadataGrabber and album art changes all go into that
 * one AudioTag and set its changed flag, which shows the save menu item and makes back navigation
 * ask before leaving. Saving first checks storage permission, then hands the tag to
 * MetadataWriter. An SD card access error sends the user to pick a folder tree, and the result of
 * that pick retries the same save.
 */
package com.cyraren.tagger.music.tag.editor.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.palette.graphics.Palette;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.data.AudioTag;
import com.cyraren.tagger.music.tag.editor.data.ErrorType;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.ColorUtil;
import com.cyraren.tagger.music.tag.editor.utils.FileUtils;
import com.cyraren.tagger.music.tag.editor.utils.MetadataGrabber;
import com.cyraren.tagger.music.tag.editor.utils.MetadataWriter;
import com.cyraren.tagger.music.tag.editor.utils.Player;
import com.cyraren.tagger.music.tag.editor.utils.ResponseListener;
import com.cyraren.tagger.music.tag.editor.utils.SingleMediaScanner;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class SongActivity extends AppCompatActivity implements ResponseListener, TextWatcher, MetadataWriter.Listener {

    /**
     * Request code for the gallery pick; it must differ from READ_REQUEST_CODE because
     * onActivityResult chooses its branch by request code alone.
     */
    private static final int IMAGE_PICKER_SELECT = 1;
    private AppBarLayout mAppBarLayout;
    /**
     * Song passed in through the intent; its getData() path is used for deleting, file info, bit
     * rate and the SD card check.
     */
    private Song mSong;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView mHeaderImage;
    private FloatingActionButton mAutoUpdateButton;
    private TextInputEditText artistEditText;
    private TextInputEditText albumEditText;
    private TextInputEditText titleEditText;
    private TextInputEditText genreEditText;
    private TextInputEditText yearEditText;
    private TextInputEditText trackEditText;
    private TextInputEditText diskNoEditText;
    private TextInputEditText composerEditText;
    private TextInputEditText commentEditText;
    /**
     * Holds the parsed tags and every pending edit, and carries the changed flag that back
     * navigation and the save menu item depend on.
     */
    private AudioTag mAudioTag;
    /**
     * Set on each auto update click so the dialog's cancel button can stop the lookup that is
     * currently running.
     */
    private MetadataGrabber mMetadataGrabber;
    private MaterialDialog albumArtOptionsDialog;
    private MaterialDialog autoUpdateDialog;
    private MaterialDialog saveDialog;
    private TextInputLayout artistTextInputLayout;
    private TextInputLayout titleTextInputLayout;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every other use of it checks for
     * null first.
     */
    private MenuItem saveMenuItem;
    private MaterialDialog applyChangesDialog;
    /**
     * Set by save() and read in the save callbacks, which may arrive after a permission prompt or
     * a folder pick, to decide whether the activity closes once the write finishes or fails.
     */
    private boolean exitAfterSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);

        // init data
        mSong = (Song) this.getIntent().getSerializableExtra("song");


        // activity_song toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Assumes the theme has no built-in action bar, so that setSupportActionBar installs one
        // and getSupportActionBar is not null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // collapsing toolbar layout
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mCollapsingToolbarLayout.setTitle(mSong.getTitle());
        ((TextView) findViewById(R.id.subtitle)).setText(mSong.getArtist());

        // header image
        mHeaderImage = findViewById(R.id.header_image);
        mHeaderImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // albumArtOptionsDialog is built at the end of onCreate; a click can only come
                // after onCreate returns, so the field is set by then.
                albumArtOptionsDialog.show();
            }
        });

        // app bar layout
        mAppBarLayout = findViewById(R.id.app_bar);

        // in portrait mode the header is square
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // set app bar height to screen width
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            // Making the height equal to the screen width gives a square header in portrait, for
            // example 1080 by 1080 pixels on a 1080-pixel-wide screen.
            layoutParams.height = displayMetrics.widthPixels;
            mAppBarLayout.setLayoutParams(layoutParams);
        }

        // auto tag button
        mAutoUpdateButton = findViewById(R.id.auto_update_button);
        mAutoUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup needs both artist and title to search by, so an empty one gets an
                // explanation dialog and no request is made.
                if (artistEditText.length() > 0 && titleEditText.length() > 0) {
                    autoUpdateDialog.setContent(R.string.loading_tags);
                    autoUpdateDialog.show();

                    // Copies the current field text into mAudioTag so the grabber searches with
                    // the user's unsaved edits and not the tags read from the file.
                    applyMetadataChanges();

                    mMetadataGrabber = new MetadataGrabber(SongActivity.this, mAudioTag);
                    // Results come back through onLoading, onSuccess and onError, which update or
                    // close autoUpdateDialog.
                    mMetadataGrabber.getMetadata(SongActivity.this);
                } else {
                    new MaterialDialog.Builder(SongActivity.this)
                            .title(R.string.emty_field_dialog_title)
                            .content(R.string.emty_field_dialog_content)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        });


        // init transient views
        artistEditText = findViewById(R.id.artist_edit_text);
        albumEditText = findViewById(R.id.album_edit_text);
        titleEditText = findViewById(R.id.title_edit_text);
        genreEditText = findViewById(R.id.genre_edit_text);
        yearEditText = findViewById(R.id.year_edit_text);
        trackEditText = findViewById(R.id.track_edit_text);
        diskNoEditText = findViewById(R.id.disk_no_edit_text);
        composerEditText = findViewById(R.id.composer_edit_text);
        commentEditText = findViewById(R.id.comment_edit_text);
        artistTextInputLayout = findViewById(R.id.artist_text_input_layout);
        titleTextInputLayout = findViewById(R.id.title_text_input_layout);

        // init audio tag and read tags
        mAudioTag = new AudioTag(mSong);
        // If parsing fails, only a toast is shown and the activity keeps running, so the fields
        // below are filled from whatever values the AudioTag still returns.
        try {
            mAudioTag.parse();
        } catch (TagException |
                ReadOnlyFileException |
                CannotReadException |
                InvalidAudioFrameException |
                IOException |
                IllegalArgumentException |
                UnsupportedOperationException |
                StringIndexOutOfBoundsException e) {

            e.printStackTrace();
            Toast.makeText(this, R.string.reading_error, Toast.LENGTH_LONG).show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
        }

        // set transient views with read tag
        artistEditText.setText(mAudioTag.getArtist());
        albumEditText.setText(mAudioTag.getAlbum());
        titleEditText.setText(mAudioTag.getTitle());
        genreEditText.setText(mAudioTag.getGenre());
        yearEditText.setText(mAudioTag.getYear());
        trackEditText.setText(mAudioTag.getTrack());
        diskNoEditText.setText(mAudioTag.getDiskNo());
        composerEditText.setText(mAudioTag.getComposer());
        commentEditText.setText(mAudioTag.getComment());

        // Watchers are attached only after the fields are filled; attached earlier, each setText
        // above would call afterTextChanged and mark an untouched file as changed.
        artistEditText.addTextChangedListener(this);
        albumEditText.addTextChangedListener(this);
        titleEditText.addTextChangedListener(this);
        genreEditText.addTextChangedListener(this);
        yearEditText.addTextChangedListener(this);
        trackEditText.addTextChangedListener(this);
        diskNoEditText.addTextChangedListener(this);
        composerEditText.addTextChangedListener(this);
        commentEditText.addTextChangedListener(this);

        // Shows the empty-field errors for the values read from the file; afterTextChanged repeats
        // the same check on every later edit.
        if (artistEditText.length() == 0) {
            artistTextInputLayout.setErrorEnabled(true);
            artistTextInputLayout.setError(getString(R.string.artist_field_empty_error));
        } else {
            artistTextInputLayout.setError("");
            artistTextInputLayout.setErrorEnabled(false);
        }

        if (titleEditText.length() == 0) {
            titleTextInputLayout.setErrorEnabled(true);
            titleTextInputLayout.setError(getString(R.string.title_field_empty_error));
        } else {
            titleTextInputLayout.setError("");
            titleTextInputLayout.setErrorEnabled(false);
        }

        if (mAudioTag.getAlbumArt() != null) {
            // set album art to header image
            mHeaderImage.setImageBitmap(mAudioTag.getAlbumArt());
            // The palette is computed off the UI thread, and its callback tints the collapsed
            // toolbar, the status bar and the button from the art's colours.
            Palette.from(mAudioTag.getAlbumArt()).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    // getMutedColor returns the app's primary colour when the art has no muted
                    // swatch, so the toolbar always gets a colour.
                    mCollapsingToolbarLayout.setContentScrimColor(palette.getMutedColor(ContextCompat.getColor(SongActivity.this, R.color.colorPrimary)));
                    // The status bar gets the same muted colour passed through ColorUtil.darken
                    // with 12, so it differs from the toolbar scrim below it.
                    mCollapsingToolbarLayout.setStatusBarScrimColor(ColorUtil.darken(palette.getMutedColor(ContextCompat.getColor(SongActivity.this, R.color.colorPrimary)), 12));
                    mAutoUpdateButton.setBackgroundTintList(ColorStateList.valueOf(palette.getVibrantColor(ContextCompat.getColor(SongActivity.this, R.color.colorAccent))));
                }
            });
        } else {
            mHeaderImage.setImageResource(R.drawable.ic_album_no_cover_128);
        }

        // initialize save dialog
        saveDialog = new MaterialDialog.Builder(this)
                .theme(Theme.DARK)
                .autoDismiss(false)
                .cancelable(false)
                .progress(true, 0)
                .title(R.string.save_dialog_title)
                .content(R.string.save_dialog_content)
                .build();

        // initialize auto update dialog
        autoUpdateDialog = new MaterialDialog.Builder(this)
                .theme(Theme.DARK)
                .autoDismiss(false)
                .cancelable(false)
                .progress(true, 0)
                .title(R.string.update_dialog_title)
                .content(R.string.loading_tags)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // mMetadataGrabber is null until the first auto update click, so the
                        // cancel button checks before stopping a lookup.
                        if (mMetadataGrabber != null)
                            mMetadataGrabber.cancel();
                        autoUpdateDialog.cancel();
                    }
                })
                .build();

        // initialize apply changes dialog
        applyChangesDialog = new MaterialDialog.Builder(this)
                .theme(Theme.DARK)
                .autoDismiss(false)
                .cancelable(false)
                .title(R.string.apply_changes_dialog_title)
                .content(R.string.apply_changes_dialog_content)
                .positiveText(R.string.save)
                .negativeText(R.string.discard)
                .neutralText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        applyChangesDialog.cancel();
                        // Passing true makes onSavingSuccess leave the activity once the write has
                        // finished, instead of leaving before it.
                        save(true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        applyChangesDialog.cancel();
                        // Calls the superclass directly, because this class's own onBackPressed
                        // would see the changed flag and show this dialog again.
                        SongActivity.super.onBackPressed();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        applyChangesDialog.cancel();
                    }
                })
                .build();

        // album art options

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                // The indexes follow the order in which the three items are added below: 0 is pick
                // from gallery, 1 is remove, 2 is cancel.
                switch (index) {
                    case 0:
                        // The picked image returns through onActivityResult with
                        // IMAGE_PICKER_SELECT, where it is decoded and stored in mAudioTag.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, IMAGE_PICKER_SELECT);
                        albumArtOptionsDialog.cancel();
                        break;
                    case 1:
                        // A null bitmap in the tag stands for removed art, and setting the changed
                        // flag makes the removal part of the next save.
                        mAudioTag.setAlbumArt(null);
                        mHeaderImage.setImageResource(R.drawable.ic_album_no_cover_128);
                        mAudioTag.setChanged(true);
                        if (saveMenuItem != null)
                            saveMenuItem.setVisible(true);
                        albumArtOptionsDialog.cancel();
                        break;
                    default:
                        albumArtOptionsDialog.cancel();
                        break;
                }
            }
        });

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.album_art_choose_from_gallery)
                .icon(R.drawable.ic_dialog_collections)
                .backgroundColor(Color.WHITE)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.remove)
                .icon(R.drawable.ic_dialog_remove)
                .backgroundColor(Color.WHITE)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.cancel)
                .icon(R.drawable.ic_dialog_cancel)
                .backgroundColor(Color.WHITE)
                .build());

        albumArtOptionsDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(R.string.album_art_dialog_title)
                .adapter(adapter, null)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        // Three outcomes are handled: a picked image, a picked SD card folder tree, or anything
        // else, which goes to the superclass.
        if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
            Uri selectedImage = resultData.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Asks the media store for the picked image's file path, because
            // BitmapFactory.decodeFile below needs a path and not a content URI.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // Without the data column there is no path, and decodeFile then returns null.
                String picturePath = columnIndex != -1 ? cursor.getString(columnIndex) : null;
                cursor.close();
                try {
                    // The bounds are read first, and the image is decoded at the largest
                    // power-of-two reduction that keeps its longer side at 800 or more, so a
                    // camera photo is not decoded at full size before the scaling below.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, options);
                    options.inSampleSize = 1;
                    // Worked example: for a 4000 by 3000 photo, 4000/2 and 4000/4 are at least
                    // 800, but 4000/8 is 500, so inSampleSize stops at 4 and about 1000 by 750 is
                    // decoded; the loop runs only when the longer side is at least 1600.
                    while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 800)
                        options.inSampleSize *= 2;
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
                    // A path that cannot be decoded leaves the art and the changed flag untouched,
                    // and nothing is shown to the user.
                    if (bitmap == null) return;
                    if (bitmap.getWidth() > 800 || bitmap.getHeight() > 800) {
                        // Continuing the example, 800/1000 gives a ratio of 0.8, so 1000 by 750
                        // becomes 800 by 600 and the aspect ratio is kept.
                        double ratio = 800.0 / Math.max(bitmap.getWidth(), bitmap.getHeight());
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), false);
                        // Only the scaled copy is kept, so the larger decoded bitmap is freed at once.
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                    mAudioTag.setAlbumArt(bitmap);
                    mHeaderImage.setImageBitmap(bitmap);
                    mAudioTag.setChanged(true);
                    if (saveMenuItem != null)
                        saveMenuItem.setVisible(true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    new MaterialDialog.Builder(SongActivity.this)
                            .theme(Theme.LIGHT)
                            .cancelable(false)
                            .title(R.string.out_of_memory_error_dialog_title)
                            .content(R.string.out_of_memory_error_dialog_content)
                            .positiveText(R.string.ok)
                            .build()
                            .show();

                }
            } else if (cursor != null) {
                cursor.close();
            }
        } else if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {

            if (resultData == null) {
                super.onActivityResult(requestCode, resultCode, resultData);
                return;
            }

            Uri treeUri = resultData.getData();

            // Wraps the picked tree so its display name can be compared with the SD card folder of
            // the song's file.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(SongActivity.this, treeUri);

            // Java's split drops a trailing empty string, so a path whose only colon is at its end
            // gives one element, while any text after the colon gives two and the pick is
            // rejected.
            String[] path = treeUri.getPath().split(":");
            String extSdCardFolder = FileUtils.getExtSdCardFolder(new File(mAudioTag.getSong().getData()));

            // The pick is accepted only when it has no part after the colon and the song's SD card
            // folder path ends with the picked directory's name; otherwise the user is asked to
            // pick again.
            if (path.length != 1 || extSdCardFolder == null || !extSdCardFolder.endsWith(pickedDir.getName())) {
                new MaterialDialog.Builder(SongActivity.this)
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
                        })
                        .show();
                return;
            }

            // Get persistable permission
            int takeFlags = resultData.getFlags();
            // Keeps only the read and write grant bits from the result flags, because those are
            // the flags takePersistableUriPermission accepts.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            // save the Uri to preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SongActivity.this).edit();
            // The tree URI is stored under "uri_extsdcard" in the default preferences, so code
            // that writes to the SD card can find it again.
            editor.putString("uri_extsdcard", treeUri.toString());
            // commit writes synchronously and returns whether it succeeded, so the retry runs only
            // once the URI is stored.
            if (editor.commit()) {
                // Retry to save
                save(exitAfterSaving);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes open the save, discard or cancel dialog instead of leaving right away.
        if (mAudioTag.isChanged()) {
            applyChangesDialog.show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares it handles;
        // other changes recreate it, and onCreate then sets the height again.
        super.onConfigurationChanged(newConfig);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses a fixed header height from resources, while portrait goes back to a
            // square header as wide as the screen.
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.header_height_landscape);
        } else {
            layoutParams.height = getResources().getDisplayMetrics().widthPixels;
        }
        mAppBarLayout.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.song_fragment_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // The menu can be created after edits have already happened, so visibility is taken from
        // the changed flag and not assumed hidden.
        saveMenuItem.setVisible(mAudioTag.isChanged());
        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches this activity from each of the nine fields it was added to as a watcher in
        // onCreate.
        artistEditText.removeTextChangedListener(this);
        albumEditText.removeTextChangedListener(this);
        titleEditText.removeTextChangedListener(this);
        genreEditText.removeTextChangedListener(this);
        yearEditText.removeTextChangedListener(this);
        trackEditText.removeTextChangedListener(this);
        diskNoEditText.removeTextChangedListener(this);
        composerEditText.removeTextChangedListener(this);
        commentEditText.removeTextChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onError(String message) {
        // The lookup has ended with an error, so the progress dialog is closed and the message
        // from the grabber is shown as a toast.
        autoUpdateDialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoading(String message) {
        // Replaces the progress dialog text with each status message the grabber reports while it
        // runs.
        autoUpdateDialog.setContent(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through this class's onBackPressed so the unsaved-changes dialog still
                // applies to the up button.
                onBackPressed();
                return super.onOptionsItemSelected(item);

            case R.id.action_play:
                new Player(this, mSong);
                return true;

            case R.id.action_save:
                // Passing false keeps the activity open after the write; only the apply changes
                // dialog saves and then exits.
                save(false);
                return true;

            case R.id.action_delete:
                new MaterialDialog.Builder(this)
                        .theme(Theme.DARK)
                        .title(R.string.delete_file)
                        .content(R.string.delete_dialog_content)
                        .positiveText(R.string.delete)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // After a successful delete, the path is scanned so the media
                                // store registers the removal, and the activity closes once the
                                // scan completes.
                                if (FileUtils.deleteFile(mSong.getData()))
                                    new SingleMediaScanner(SongActivity.this, new SingleMediaScanner.MediaScannerConnectionListener() {
                                        @Override
                                        public void onScanCompleted() {
                                            finish();
                                        }
                                    }, new File(mSong.getData()));
                                else
                                    Toast.makeText(SongActivity.this, R.string.delete_error, Toast.LENGTH_LONG).show();
                            }
                        })
                        .show();

                return true;

            case R.id.action_file_info:
                getFileInfoDialog().show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once write permission is known to be granted, either directly from save() or from the
     * permission result.
     */
    public void onPermissionGranted() {
        // Copies the fields into the tag before writing, because field text only reaches mAudioTag
        // here and in the auto update click.
        applyMetadataChanges();
        saveDialog.show();
        // The writer reports back through onSavingSuccess or onSavingError, which close saveDialog
        // and act on exitAfterSaving.
        new MetadataWriter(SongActivity.this, SongActivity.this, mAudioTag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, which a cancelled request can give, counts as denied, and
                // the save is then dropped.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                    onPermissionGranted();
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onSavingError(ErrorType type) {
        // The progress dialog closes first in every case, because it cannot be cancelled by the
        // user.
        saveDialog.cancel();

        switch (type) {
            case UNKNOWN:
                // With exitAfterSaving set, the activity is left even though the write failed, and
                // the error toast is still shown.
                if (exitAfterSaving)
                    super.onBackPressed();
                Toast.makeText(this, getString(R.string.saving_error), Toast.LENGTH_LONG).show();

                break;
            case KITKAT_ERROR:

                if (exitAfterSaving)
                    super.onBackPressed();

                // Offers to open a store listing for an app through a market intent, since this
                // error has no fix inside this screen.
                new MaterialDialog.Builder(this)
                        .theme(Theme.DARK)
                        .title(R.string.saving_error_dialog_title)
                        .content(R.string.saving_error_dialog_content)
                        .positiveText(R.string.download)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.getView().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nextapp.sdfix")));
                            }
                        })
                        .show();

                break;
            case EXTERNAL_SD_CARD_ACCESS_DENIED:

                // Asks the user to grant access to the SD card; the chosen tree returns to
                // onActivityResult with READ_REQUEST_CODE, which stores it and calls save again.
                new MaterialDialog.Builder(this)
                        .theme(Theme.DARK)
                        .title(R.string.sd_card_select_title)
                        .content(R.string.sd_card_select_content)
                        .positiveText(R.string.select)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Request permission to access this SD card
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                                try {
                                    startActivityForResult(intent, READ_REQUEST_CODE);
                                } catch (ActivityNotFoundException e1) {
                                    e1.printStackTrace();
                                    if (exitAfterSaving)
                                        SongActivity.super.onBackPressed();
                                    new MaterialDialog.Builder(SongActivity.this)
                                            .theme(Theme.DARK)
                                            .title(R.string.saving_error_dialog_title)
                                            .content(R.string.saving_error_dialog_content)
                                            .positiveText(R.string.download)
                                            .negativeText(R.string.cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.getView().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nextapp.sdfix")));
                                                }
                                            })
                                            .show();
                                }
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    public void onSavingSuccess() {
        // Posting to the view's queue runs these updates on the UI thread, whatever thread the
        // writer reports success from.
        mHeaderImage.post(new Runnable() {
            @Override
            public void run() {
                saveDialog.cancel();
                // Clearing the flag before leaving lets the back navigation below go through
                // without the unsaved-changes dialog.
                mAudioTag.setChanged(false);

                if (exitAfterSaving)
                    SongActivity.super.onBackPressed();

                if (saveMenuItem != null)
                    saveMenuItem.setVisible(false);
            }
        });

    }

    @Override
    public void onSuccess(Metadata data) {
        // The lookup result replaces every tag value, including album art, which becomes empty
        // when the result carries no image.
        mAudioTag.setAlbumArt(data.getAlbumArt());
        mAudioTag.setArtist(data.getArtist());
        mAudioTag.setAlbum(data.getAlbum());
        mAudioTag.setTitle(data.getTitle());
        mAudioTag.setGenre(data.getGenre());
        mAudioTag.setYear(data.getYear());
        mAudioTag.setTrack(data.getTrack());
        mAudioTag.setDiskNo(data.getDiskNo());
        mAudioTag.setComposer(data.getComposer());
        mAudioTag.setComment(data.getComment());
        // Set explicitly here, though each setText below also calls afterTextChanged, which sets
        // the same flag again.
        mAudioTag.setChanged(true);

        artistEditText.setText(data.getArtist());
        albumEditText.setText(data.getAlbum());
        titleEditText.setText(data.getTitle());
        genreEditText.setText(data.getGenre());
        yearEditText.setText(data.getYear());
        trackEditText.setText(data.getTrack());
        diskNoEditText.setText(data.getDiskNo());
        composerEditText.setText(data.getComposer());
        commentEditText.setText(data.getComment());

        if (data.getAlbumArt() != null)
            mHeaderImage.setImageBitmap(data.getAlbumArt());
        else
            mHeaderImage.setImageResource(R.drawable.ic_album_no_cover_128);

        autoUpdateDialog.dismiss();

        if (saveMenuItem != null)
            saveMenuItem.setVisible(true);
    }

    /**
     * Reads the first track's bit rate and turns it into kbit/s, for example 320000 becomes "320
     * kbit/s" through integer division by 1000.
     */
    private String getBitRate(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(path);

                // Only track 0 is checked, which for an audio file is taken to be the audio track.
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);

                return mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 1000 + " kbit/s";
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                return "Unknown";
            } finally {
                // The extractor is released in finally so it is freed whether a value or "Unknown"
                // is returned.
                mediaExtractor.release();
            }
        }

        // Below Jelly Bean the extractor is not used at all, so the bit rate is always "Unknown"
        // there.
        return "Unknown";
    }

    private MaterialDialog getFileInfoDialog() {
        // A new dialog is built on every menu click, so the values are read from the file at the
        // moment the user opens it.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.file_info_dialog, true)
                .title(R.string.file_info)
                .build();

        View customView = dialog.getCustomView();

        TextView fileNameView = customView.findViewById(R.id.file_name);
        TextView pathView = customView.findViewById(R.id.path);
        TextView dateLastModifiedView = customView.findViewById(R.id.date_last_modified);
        TextView fileSizeView = customView.findViewById(R.id.file_size);
        TextView bitRateView = customView.findViewById(R.id.bit_rate);

        File file = new File(mSong.getData());

        fileNameView.setText(file.getName());
        pathView.setText(file.getPath());
        Date lastModifiedDate = new Date(file.lastModified());
        // Shows the date in the short style and the time in the long style of the device locale.
        dateLastModifiedView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(lastModifiedDate));
        fileSizeView.setText(FileUtils.getFileSize(file));
        bitRateView.setText(getBitRate(mSong.getData()));

        return dialog;
    }

    /**
     * Request code for the write permission prompt; onRequestPermissionsResult only acts when this
     * code comes back.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 669;
    /**
     * Request code for the SD card tree pick, matched in onActivityResult and kept apart from
     * IMAGE_PICKER_SELECT.
     */
    private static final int READ_REQUEST_CODE = 42;

    private void save(boolean exitOnFinish) {
        // Stored before any prompt is shown, because the save may only finish later in a callback
        // that reads this field.
        exitAfterSaving = exitOnFinish;

        if (ContextCompat.checkSelfPermission(SongActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, an explanation dialog comes first,
            // and the request is made only if they press grant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SongActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_request)
                        .setCancelable(false)
                        .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SongActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

            } else {
                ActivityCompat.requestPermissions(SongActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        } else {
            onPermissionGranted();
        }
    }

    /**
     * Only the nine text values are copied; album art is written straight into mAudioTag wherever
     * it changes.
     */
    private void applyMetadataChanges() {
        mAudioTag.setAlbum(albumEditText.getText().toString());
        mAudioTag.setArtist(artistEditText.getText().toString());
        mAudioTag.setComment(commentEditText.getText().toString());
        mAudioTag.setComposer(composerEditText.getText().toString());
        mAudioTag.setDiskNo(diskNoEditText.getText().toString());
        mAudioTag.setGenre(genreEditText.getText().toString());
        mAudioTag.setTitle(titleEditText.getText().toString());
        mAudioTag.setTrack(trackEditText.getText().toString());
        mAudioTag.setYear(yearEditText.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Repeats onCreate's empty-field check on every keystroke, so the errors appear and clear
        // as the user types.
        if (artistEditText.length() == 0) {
            artistTextInputLayout.setErrorEnabled(true);
            artistTextInputLayout.setError(getString(R.string.artist_field_empty_error));
        } else {
            artistTextInputLayout.setError("");
            artistTextInputLayout.setErrorEnabled(false);
        }

        if (titleEditText.length() == 0) {
            titleTextInputLayout.setErrorEnabled(true);
            titleTextInputLayout.setError(getString(R.string.title_field_empty_error));
        } else {
            titleTextInputLayout.setError("");
            titleTextInputLayout.setErrorEnabled(false);
        }

        // Any edit to any of the nine fields marks the tag as changed, even if the text ends up
        // the same as what was read.
        mAudioTag.setChanged(true);

        if (saveMenuItem != null)
            saveMenuItem.setVisible(true);
    }
}
