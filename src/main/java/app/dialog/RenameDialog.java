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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.R;

import app.media.m;
import b.v.b.l;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview of renames: lists each file's current name beside the name the pattern would give,
 * without renaming anything.
 */
public class RenameDialog extends b.n.b.b_2 {

    public View contentView;

    public RecyclerView recyclerView;
    public RenameAdapter adapter;
    public ContentLoadingProgressBar progressBar;

    public String pattern;
    public ArrayList<String> filePaths;
    public List<RenameEntry> entries = new ArrayList<>();

    @Override
    public void c0(@Nullable Bundle savedInstanceState) {
        super.c0(savedInstanceState);

        if (h != null) {
            filePaths = ((ArrayList<String>) h.getSerializable("file_paths"));
            pattern = h.getString("pattern");
        }
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog W0(@Nullable Bundle savedInstanceState) {
        c.d.b.b.p.b_2 builder = new c.d.b.b.p.b_2(A());
        builder.a.e = "Preview";

        contentView = x().getLayoutInflater().inflate(R.layout.rename_tracks_preview_dialog, null);

        recyclerView = contentView.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(A()));
        adapter = new RenameAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.g(new l(A(), 1));

        progressBar = contentView.findViewById(R.id.progress_bar);

        builder.n(contentView);
        builder.j(R.string.close, null);

        //Start task
        new RenameTask().execute();

        return builder.a();
    }

    /**
     * One preview row; newName holds an error message instead of a name when applying the pattern
     * failed.
     */
    public class RenameEntry {
        public String oldName, newName;
    }

    public class RenameAdapter extends RecyclerView.e {

        @NonNull
        @Override
        public RecyclerView.z h(@NonNull ViewGroup viewGroup, int i) {
            View renameDialogView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.rename_tracks_dialog_list_item, viewGroup, false);

            return new RenameViewHolder(renameDialogView);
        }

        @Override
        public void f(@NonNull RecyclerView.z viewHolder, int position) {
            RenameViewHolder renameViewHolder = (RenameViewHolder) viewHolder;

            renameViewHolder.oldNameView.setText(entries.get(position).oldName);
            renameViewHolder.newNameView.setText(entries.get(position).newName);
        }

        @Override
        public int b() {
            return entries.size();
        }

        public class RenameViewHolder extends RecyclerView.z {

            public TextView oldNameView, newNameView;

            public RenameViewHolder(View view) {
                super(view);

                oldNameView = view.findViewById(R.id.old_name);
                newNameView = view.findViewById(R.id.new_name);
            }
        }
    }

    public class RenameTask extends AsyncTask<Void, String , Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBar.post(new b.i.k.d(progressBar));
        }

        @Override
        public Void doInBackground(Void... voids) {
            File track;
            RenameEntry entry;
            // One entry per path, in filePaths order, so row positions match the input list.
            for (String audioFilePath : filePaths) {
                track = new File(audioFilePath);

                entry = new RenameEntry();
                entry.oldName = track.getName();

                // A null or empty pattern leaves every name unchanged.
                if (pattern != null && !pattern.isEmpty()) {
                    // Any exception from m.g puts placeholder text in that row instead of aborting
                    // the whole list.
                    try {
                        entry.newName = m.g(audioFilePath, pattern);
                    } catch (Exception e) {
                        e.printStackTrace();
                        entry.newName = "Error! File won't be renamed";
                    }
                } else {
                    entry.newName = entry.oldName;
                }

                entries.add(entry);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the UI thread once every entry exists, so the list is shown complete rather
            // than row by row.
            super.onPostExecute(aVoid);

            adapter.a.b(); //Reload list

            progressBar.a();

            recyclerView.invalidate(); //Refresh
        }
    }
}
