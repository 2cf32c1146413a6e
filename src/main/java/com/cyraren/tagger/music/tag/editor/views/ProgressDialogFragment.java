/*
 * Dialog fragment that shows an AlertDialog with the update title and the loading-tags message.
 */
package com.cyraren.tagger.music.tag.editor.views;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyraren.tagger.music.tag.editor.R;

public class ProgressDialogFragment extends DialogFragment {

    private int maxProgress;

    public static DialogFragment newInstance(int maxProgress) {
        DialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        // Kept in the arguments bundle, which the framework restores when it recreates the
        // fragment.
        args.putInt("max_progress", maxProgress);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built afresh on each creation, including after recreation; the dialog has only a title
        // and a message, with no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.update_dialog_title);
        builder.setMessage(R.string.loading_tags);

        return builder.create();
    }
}
