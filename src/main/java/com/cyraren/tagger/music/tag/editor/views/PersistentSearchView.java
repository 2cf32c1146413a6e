/*
 * Builds a horizontal row in code: a padded back-arrow image, then a single-line text field that
 * takes the remaining width. Submitting from the field hides the keyboard and passes the current
 * text to onQueryTextListener, when one is set. openSearch and setIdle move the field between two
 * states: focused with the keyboard up, and unfocused with the keyboard hidden. setIdle can also
 * empty the text. Clicks on the back arrow go to a SearchBackClickListener that is given this
 * view.
 */
package com.cyraren.tagger.music.tag.editor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraren.tagger.music.tag.editor.R;

import app.search.ui.SearchBackClickListener;

/**
 * Search box that stays on screen: a back arrow and one line of text. The query is handed to the
 * listener when the keyboard's search action (or Enter) is pressed.
 */
public class PersistentSearchView extends LinearLayout {

    public ImageView backButton;
    public EditText queryEditText;
    public OnQueryTextListener onQueryTextListener;

    public PersistentSearchView(Context context) {
        this(context, null);
    }

    public PersistentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Converts 12dp to pixels. At density 2.0 this is 12 * 2.0 = 24px. The cast drops
        // fractions, so density 1.33 gives 15.96, which becomes 15.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        backButton = new ImageView(context);
        // The fixed id lets other code find this button with findViewById.
        backButton.setId(R.id.search_back_button);
        backButton.setImageResource(R.drawable.ic_arrow_back_grey_24dp);
        backButton.setContentDescription(context.getString(R.string.search_back));
        backButton.setPadding(padding, padding, padding, padding);
        // Leaves the search and goes back to the previous screen.
        backButton.setOnClickListener(new SearchBackClickListener(this));
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryEditText = new EditText(context);
        // Having an id lets the platform save and restore the typed text when the view is
        // re-created.
        queryEditText.setId(R.id.search_query);
        queryEditText.setHint(R.string.search_hint);
        queryEditText.setSingleLine(true);
        // Makes the keyboard show a search key, which arrives below as IME_ACTION_SEARCH.
        queryEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action, or Enter on a hardware keyboard, submits the query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    // With no listener the query is dropped, but the action still counts as
                    // handled.
                    if (onQueryTextListener != null) {
                        onQueryTextListener.onQuery(queryEditText.getText().toString());
                    }
                    // Returning true consumes the action, so the field does not handle Enter
                    // itself.
                    return true;
                }
                // Other actions, and Enter key-up events, fall through to the field's default
                // handling.
                return false;
            }
        });
        // A zero width with weight 1 gives the field all the space left after the back arrow.
        addView(queryEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        // Replaces any earlier listener. Passing null stops queries from being delivered.
        onQueryTextListener = listener;
    }

    /**
     * Focuses the text field and shows the keyboard, ready for a query.
     */
    public void openSearch() {
        // Focus comes first because showSoftInput works on the focused view.
        queryEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service lookup can return null. In that case the field is focused but no keyboard is
        // shown.
        if (imm != null) {
            imm.showSoftInput(queryEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Leaves the box idle: the text field loses focus and the keyboard is hidden. The typed query
     * stays only when keepQuery is true.
     */
    public void setIdle(boolean keepQuery) {
        if (!keepQuery) {
            queryEditText.setText("");
        }
        queryEditText.clearFocus();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard however it was shown, whether implicitly or explicitly.
            imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);
        }
    }

    public interface OnQueryTextListener {

        /**
         * Receives the field's full text, which may be empty.
         */
        void onQuery(String query);
    }
}
