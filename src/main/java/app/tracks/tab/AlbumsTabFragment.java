/*
 * Lists the device's albums in a two-column grid, sorted by a field and order kept in shared
 * preferences. On view creation it picks the permission for the API level. If access is already
 * granted it lists albums at once; otherwise it shows a warning with a grant button and requests
 * access. A grant arriving in onRequestPermissionsResult re-queries into the existing adapter, and
 * sort choices from SortDialog come back through onSortSelected, which re-queries and saves them.
 */
package app.tracks.tab;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.widget.adapter.AlbumAdapter;
import app.dialog.SortDialog;
import music.library.SortField;
import music.library.SortOrder;
import music.library.model.Album;

import app.media.MediaUtils;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class AlbumsTabFragment extends Fragment
        implements SortDialog.OnSortSelectedListener {

    /**
     * The adapter is handed this same list; every re-query replaces both this field and the
     * adapter's reference.
     */
    public List<Album> albums;

    public AlbumAdapter adapter;

    /**
     * Only a default until onCreateView overwrites both fields from preferences.
     */
    public SortField sortField = SortField.ALBUM;

    public SortOrder sortOrder = SortOrder.ASCENDING;

    /**
     * Warning panel inside the inflated layout; shown while access is missing, hidden once
     * granted.
     */
    public View storageWarningView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tracks_tab_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // valueOf throws IllegalArgumentException for a stored string that is not a constant name;
        // onSortSelected stores name(), so its own values read back cleanly.
        sortOrder = SortOrder.valueOf(pref.getString("albums_sort_order", "ASCENDING"));
        sortField = SortField.valueOf(pref.getString("albums_sort_by", "ALBUM"));

        storageWarningView = view.findViewById(R.id.storage_access_warning);

        // Check whether the storage (before API 33) or audio permission has been granted
        String permission, message;
        // The message is chosen together with the permission so the dialog text matches the
        // request; both are passed on to the grant button's listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            message = requireContext().getString(R.string.permission_request);
            permission = WRITE_EXTERNAL_STORAGE;
        } else {
            message = requireContext().getString(R.string.permission_request_audio);
            permission = READ_MEDIA_AUDIO;
        }

        if (ContextCompat.checkSelfPermission(getContext(), permission) != PERMISSION_GRANTED) {
            // An empty list lets the adapter be built below even without access;
            // onRequestPermissionsResult fills it after a grant.
            albums = new ArrayList<>();

            // Same choice as AlbumsGrantClickListener.onClick: a rationale dialog when the system
            // asks for one, else a direct request.
            if (getActivity().shouldShowRequestPermissionRationale(permission)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.permission_required);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[]{permission}, 669);
                    }
                });
                builder.show();
            } else {
                requestPermissions(new String[]{permission}, 669);
            }

            // The warning stays up while the request is pending, and its button lets the user ask
            // again after a denial.
            storageWarningView.setVisibility(View.VISIBLE);
            storageWarningView.findViewById(R.id.grant_storage_permission_button)
                    .setOnClickListener(new AlbumsGrantClickListener(this, permission, message));
        } else {
            storageWarningView.setVisibility(View.GONE);
            albums = MediaUtils.queryAlbums(sortField, sortOrder);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter is kept in a field so later re-queries can swap its list and notify it.
        recyclerView.setAdapter(adapter = new AlbumAdapter(albums));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort_options) {
            // Passes the current field and order to the dialog; onSortSelected below handles the
            // values the user picks.
            SortDialog.newInstance(2, sortField, sortOrder)
                    .show(getChildFragmentManager(), "SORT_OPTIONS");
            return true;
        }
        return false;
    }

    @Override
    public void onSortSelected(SortField sortField, SortOrder sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;

        // Re-queries in the new order rather than re-sorting in memory, then points the adapter at
        // the new list and redraws all items.
        albums = MediaUtils.queryAlbums(sortField, sortOrder);
        adapter.albums = albums;
        adapter.notifyDataSetChanged();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Stored as name() so onCreateView's valueOf can read them back; apply() writes in the
        // background.
        editor.putString("albums_sort_by", this.sortField.name());
        editor.putString("albums_sort_order", this.sortOrder.name());
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 669) {
            // Only one permission is requested, so only the first result is read; an empty array,
            // which an interrupted request gives, counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {
                storageWarningView.setVisibility(View.GONE);
                albums = MediaUtils.queryAlbums(sortField, sortOrder);
                adapter.albums = albums;
                adapter.notifyDataSetChanged();
            } else
                storageWarningView.setVisibility(View.VISIBLE);
        }
    }
}
