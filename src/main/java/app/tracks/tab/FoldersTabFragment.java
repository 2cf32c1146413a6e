/*
 * Shows a folder browser under a horizontal breadcrumb bar. The folders list is the breadcrumb
 * trail, beginning with a root PlainFolderItem; it survives state restore, and FolderAdapter draws
 * it with a home icon at position 0. Once storage or audio access is granted, a FolderFragment is
 * placed in the child container, either at view creation or in onRequestPermissionsResult; without
 * access a warning with a grant button is shown. Tapping a breadcrumb pops the child back stack to
 * that folder and slides the parent's bottom navigation back into view.
 */
package app.tracks.tab;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.model.FolderItem;
import app.storage.model.PlainFolderItem;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class FoldersTabFragment extends Fragment {

    /**
     * FolderAdapter reads this field on every bind and count, so replacing the list object is seen
     * at the next notify.
     */
    public ArrayList<FolderItem> folders;

    public RecyclerView subfolderRecyclerView;
    public FolderAdapter folderAdapter;

    public View storageWarningView;

    /**
     * Kept so onDestroyView removes the same instance that onCreateView added.
     */
    public FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the trail saved by onSaveInstanceState under the same key; the cast is
            // unchecked.
            folders = (ArrayList<FolderItem>) savedInstanceState.getSerializable("folders_list");
        } else {
            folders = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_tab_fragment, container, false);

        storageWarningView = view.findViewById(R.id.storage_access_warning);

        // Check whether the storage (before API 33) or audio permission has been granted
        String permission, message;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            message = requireContext().getString(R.string.permission_request);
            permission = WRITE_EXTERNAL_STORAGE;
        } else {
            message = requireContext().getString(R.string.permission_request_audio);
            permission = READ_MEDIA_AUDIO;
        }

        // Unlike the album and artist tabs, no FolderFragment is added here without access.
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PERMISSION_GRANTED) {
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

            storageWarningView.setVisibility(View.VISIBLE);
            storageWarningView.findViewById(R.id.grant_storage_permission_button)
                    .setOnClickListener(new FoldersGrantClickListener(this, message, permission));
        } else {
            storageWarningView.setVisibility(View.GONE);

            // Only on a fresh start with an empty trail; after a restore the child FragmentManager
            // brings back its own fragments, so none is added again.
            if (savedInstanceState == null && folders.isEmpty()) {
                // Root entry at index 0, which the adapter draws as the home icon.
                folders.add(new PlainFolderItem());

                FolderFragment folderFragment = new FolderFragment();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.folder_fragment_container,
                        folderFragment, "FOLDERS_TAB_FRAGMENT");
                transaction.commit();
            }

            // Created only on this branch; without access the bar gets a null adapter and shows
            // nothing until a grant sets one.
            folderAdapter = new FolderAdapter();
        }

        subfolderRecyclerView = view.findViewById(R.id.subheader_recycler_view);
        subfolderRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        subfolderRecyclerView.setAdapter(folderAdapter);

        // The divider between breadcrumbs is drawn as a right arrow.
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL);
        Drawable arrowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_white_24dp);
        // Stops here rather than handing a null drawable to setDrawable.
        if (arrowDrawable == null)
            throw new IllegalArgumentException("Drawable cannot be null.");
        divider.setDrawable(arrowDrawable);
        subfolderRecyclerView.addItemDecoration(divider);

        FragmentManager fragmentManager = getChildFragmentManager();
        // This listener only logs; it changes no state. It is removed again with the view.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int totalFragments = getChildFragmentManager().getBackStackEntryCount();
                for (int i = 0; i < totalFragments; ++i) {
                    FragmentManager.BackStackEntry entry = getChildFragmentManager().getBackStackEntryAt(i);
                    Log.d("FoldersTabFragment", entry.getId() + " - " + entry.getName());
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onCreateView, so each recreated view leaves no extra
        // listener on the child manager.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 669) {
            if ((grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {
                storageWarningView.setVisibility(View.GONE);

                // Starts a fresh trail holding only the root, then mounts a new FolderFragment and
                // attaches a new adapter to the existing bar.
                folders = new ArrayList<>();
                folders.add(new PlainFolderItem());
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.folder_fragment_container,
                        new FolderFragment(), "FOLDERS_TAB_FRAGMENT");
                transaction.commit();
                folderAdapter = new FolderAdapter();
                subfolderRecyclerView.setAdapter(folderAdapter);
            } else
                storageWarningView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the trail for onCreate to restore; its FolderItem entries must be serializable for
        // the state to be written.
        outState.putSerializable("folders_list", folders);
    }

    public class FolderAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_header_list_item,
                    parent, false);
            return new FolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;

            // Position 0 is the root and shows only the home icon; every other position shows that
            // folder's name.
            if (position == 0) {
                folderViewHolder.icon.setImageResource(R.drawable.ic_home_white_24dp);
                folderViewHolder.icon.setVisibility(View.VISIBLE);
                folderViewHolder.name.setVisibility(View.GONE);
            } else {
                folderViewHolder.name.setText(folders.get(position).getName());
                folderViewHolder.icon.setVisibility(View.GONE);
                folderViewHolder.name.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public ImageView icon;
            public TextView name;

            public FolderViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.folder_icon);
                name = itemView.findViewById(R.id.folder_name);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The last entry is the folder now open, so tapping it does nothing; with 3
                // entries, only positions 0 and 1 respond.
                if (getAdapterPosition() < folders.size() - 1) {
                    if (folders.get(getAdapterPosition()) instanceof PlainFolderItem) {
                        // Root folder: clear the whole back stack
                        FragmentManager fragmentManager = getChildFragmentManager();
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the child
                        // back stack.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        // Pop back to the entry of the selected folder
                        FragmentManager fragmentManager = getChildFragmentManager();
                        // Pops the entries above the one whose name equals this folder's path;
                        // flag 0 keeps that entry itself.
                        fragmentManager.popBackStack(folders.get(getAdapterPosition()).path, 0);
                    }

                    // Show the bottom navigation again
                    BottomNavigationView bottomNavigationView = getParentFragment().getView().findViewById(R.id.bottom_navigation);
                    ((HideBottomViewOnScrollBehavior<BottomNavigationView>) (
                            (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams())
                            .getBehavior()).slideUp(bottomNavigationView);

                    // Redraws from folders as it stands; nothing in this handler shortens the
                    // list.
                    FolderAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }
}
