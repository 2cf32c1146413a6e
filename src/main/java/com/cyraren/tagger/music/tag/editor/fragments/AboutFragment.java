/*
 * Shows the about screen inside the main activity. When its view is created it switches the
 * toolbar to the hamburger with the about title, hides the activity's tab strip, fills in the
 * version label and sets the side margins of the app info card by orientation. A configuration
 * change repeats the same margin choice, so the card follows rotation without the view being
 * rebuilt.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class AboutFragment extends Fragment{
    private CardView appInfoContainer;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int leftRightMargin;
        // Reads the orientation from the activity's resources. Landscape takes the activity's
        // horizontal margin and portrait takes the error-container dimension.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // getDimension returns a float and the cast truncates it, while getDimensionPixelSize
            // rounds. A 16.6px dimension becomes 16 here but would become 17 in the portrait
            // branch.
            leftRightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            leftRightMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        // Uses appInfoContainer from onCreateView, so it needs the view to exist. The cast holds
        // only while the card's parent in fragment_about is a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appInfoContainer.getLayoutParams();
        lp.leftMargin = leftRightMargin;
        lp.rightMargin = leftRightMargin;
        // Setting the params back requests a relayout; changing the margins alone would not.
        appInfoContainer.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showHamburger();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.navigation_about));
        }
        ((TabLayout) getActivity().findViewById(R.id.tabs)).setVisibility(View.GONE);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = mainView.findViewById(R.id.version_info);
        version.setText(getString(R.string.version) + " 2.6.3");
        appInfoContainer = mainView.findViewById(R.id.app_info_container);

        int leftRightMargin;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftRightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            leftRightMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appInfoContainer.getLayoutParams();
        lp.leftMargin = leftRightMargin;
        lp.rightMargin = leftRightMargin;
        appInfoContainer.setLayoutParams(lp);

        return mainView;
    }
}
