/*
 * Previews the file names that a naming pattern would give for a list of audio paths passed as
 * arguments, without renaming anything. onCreateDialog builds the list and starts a RenameTask,
 * which computes each new name with MediaUtils.generateFileName off the UI thread into its own
 * list. Its onPostExecute then appends those rows to entries, which RenameAdapter reads, and
 * refreshes the list. The progress bar is visible while the task runs.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RenameDialog extends DialogFragment {

    public View contentView;

    public RecyclerView recyclerView;
    public RenameAdapter adapter;
    public ContentLoadingProgressBar progressBar;

    public String pattern;
    /**
     * Read from "file_paths"; doInBackground iterates it without a null check, so it must be
     * supplied.
     */
    public ArrayList<String> filePaths;
    /**
     * Changed only in onPostExecute on the UI thread, so the adapter never sees it being filled.
     */
    public List<RenameEntry> entries = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            filePaths = ((ArrayList<String>) getArguments().getSerializable("file_paths"));
            pattern = getArguments().getString("pattern");
        }
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle("Preview");

        contentView = getActivity().getLayoutInflater().inflate(R.layout.rename_tracks_preview_dialog, null);

        recyclerView = contentView.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with zero rows, because entries is empty until the task finishes.
        adapter = new RenameAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        progressBar = contentView.findViewById(R.id.progress_bar);

        builder.setView(contentView);
        builder.setNegativeButton(R.string.close, null);

        //Start task
        new RenameTask().execute();

        return builder.create();
    }

    /**
     * One preview row: the current file name and the name the pattern would give.
     */
    public class RenameEntry {
        public String oldName, newName;
    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder has to cast the holder.
     */
    public class RenameAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View renameDialogView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.rename_tracks_dialog_list_item, viewGroup, false);

            return new RenameViewHolder(renameDialogView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only ever returns RenameViewHolder.
            RenameViewHolder renameViewHolder = (RenameViewHolder) viewHolder;

            renameViewHolder.oldNameView.setText(entries.get(position).oldName);
            renameViewHolder.newNameView.setText(entries.get(position).newName);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        public class RenameViewHolder extends RecyclerView.ViewHolder {

            public TextView oldNameView, newNameView;

            public RenameViewHolder(View view) {
                super(view);

                oldNameView = view.findViewById(R.id.old_name);
                newNameView = view.findViewById(R.id.new_name);
            }
        }
    }

    /**
     * Started once from onCreateDialog, and its progress type is never published.
     */
    public class RenameTask extends AsyncTask<Void, String , Void> {

        // Filled in the background and handed to entries on the UI thread, which the adapter reads.
        public List<RenameEntry> found = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Shown before the background work begins and hidden in onPostExecute.
            progressBar.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            File track;
            RenameEntry entry;
            for (String audioFilePath : filePaths) {
                track = new File(audioFilePath);

                entry = new RenameEntry();
                entry.oldName = track.getName();

                // With a null or empty pattern the name is unchanged, e.g. "a.mp3" previews as
                // "a.mp3".
                if (pattern != null && !pattern.isEmpty()) {
                    // Any exception from generateFileName puts placeholder text in that row
                    // instead of aborting the whole list.
                    try {
                        entry.newName = MediaUtils.generateFileName(audioFilePath, pattern);
                    } catch (Exception e) {
                        e.printStackTrace();
                        entry.newName = "Error! File won't be renamed";
                    }
                } else {
                    entry.newName = entry.oldName;
                }

                // One row per path in the order of filePaths, failed ones included.
                found.add(entry);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Rows are appended in computed order, then notifyDataSetChanged makes the adapter
            // read the new size.
            entries.addAll(found);
            adapter.notifyDataSetChanged(); //Reload list

            progressBar.hide();

            recyclerView.invalidate(); //Refresh
        }
    }
}
