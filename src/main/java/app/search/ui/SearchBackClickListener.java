/*
 * Handles the back control of a PersistentSearchView: it first calls setIdle(false) on the view,
 * then hands the back action to the hosting MainActivity's onBackPressed.
 */
package app.search.ui;

import android.view.View;

import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.views.PersistentSearchView;

public class SearchBackClickListener implements View.OnClickListener {
    public final PersistentSearchView searchView;

    public SearchBackClickListener(PersistentSearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(View v) {
        searchView.setIdle(false);

        // The view's context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) searchView.getContext();
        activity.onBackPressed();
    }
}
