/*
 * Shows the about screen. It inflates the layout and installs the layout's toolbar as the host
 * activity's action bar, with a title and an up arrow. It then fills the version text view with a
 * localized label followed by a fixed string.
 */
package app.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cyraren.tagger.music.tag.editor.R;

public class AboutFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.about_fragment, container,false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }
        toolbar.setTitle(R.string.nav_back_drop_about);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView appVersion = view.findViewById(R.id.about_app_version);
        // The label comes from resources and so follows the locale, but the number after it is
        // written literally and does not change with the build.
        appVersion.setText(getString(R.string.about_version) + " 3.1.3 (53)");

        return view;
    }
}
