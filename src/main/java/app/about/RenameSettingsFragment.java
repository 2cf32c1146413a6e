package app.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.cyraren.tagger.music.tag.editor.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings screen whose file_name_pattern list is filled from the same stored "file_name_patterns"
 * set that RenameTracksFragment edits.
 */
public class RenameSettingsFragment extends b.u.f implements Preference.c_2 {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run after super.onCreate, otherwise this throws.
        b.u.j preferenceStore = W;
        if (preferenceStore == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newPreferenceScreen;
        {
            final Context context = A();
            b.u.j preferenceManager = this.W;
            PreferenceScreen currentPreferenceScreen = W.g;
            preferenceManager.e = true;
            b.u.i inflater = new b.u.i(context, preferenceManager);
            XmlResourceParser parser = (context.getResources()).getXml(R.xml.preference);
            Preference rootPreference;
            try {
                rootPreference = inflater.c(parser, currentPreferenceScreen);
            }
            finally {
                // The parser is closed even when inflation throws.
                parser.close();
            }
            newPreferenceScreen = (PreferenceScreen) rootPreference;
            newPreferenceScreen.s(preferenceManager);
            SharedPreferences.Editor editor = preferenceManager.d;
            if (editor != null) {
                editor.apply();
            }
            preferenceManager.e = false;
        }
        boolean result = false;
        b.u.j manager = W;

        PreferenceGroup oldPreferenceScreen = manager.g;
        // Only a different screen replaces the current one and triggers the message below.
        if (newPreferenceScreen != oldPreferenceScreen) {
            if (oldPreferenceScreen != null) {
                oldPreferenceScreen.w();
            }

            manager.g = newPreferenceScreen;
            result = true;
        }

        if (result) {

            Y = true;
            if (Z && !b0.hasMessages(1)) {
                b0.obtainMessage(1).sendToTarget();
            }
        }
    }

    @Override
    public View g0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.g0(inflater, container, savedInstanceState);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_backdrop_settings);

        ((b.b.c.g) x()).q().z(toolbar);
        ((b.b.c.g) x()).r().m(true);

        Preference filePatternPrefFragPreference = q("rename_file");
        filePatternPrefFragPreference.g = this;

        ListPreference fileNamePatternListPreference = (ListPreference) q("file_name_pattern");
        SharedPreferences prefs = b.u.j.a(A());
        // A null default tells an absent key apart from a stored set. Absent and empty both reseed
        // the defaults and write them back, so both screens show the same list.
        Set<String> rawSet = prefs.getStringSet("file_name_patterns", null);
        if (rawSet == null || rawSet.isEmpty()) {
            Set<String> fPatterns = new LinkedHashSet<>();
            fPatterns.add("%ARTIST% - %TITLE%");
            fPatterns.add("%TITLE% - %ARTIST%");
            fPatterns.add("%ARTIST% - %TITLE% (%ALBUM%)");
            fPatterns.add("%TRACK%.%TITLE%");
            fPatterns.add("%TRACK%.%TITLE% - %ARTIST%");
            fPatterns.add("%TRACK%.%TITLE% (%ALBUM%) - %ARTIST%");

            rawSet = fPatterns;

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putStringSet("file_name_patterns", rawSet);
            prefsEditor.apply();
        }
        // Entries and values are identical: picking "%TRACK%.%TITLE%" shows and stores that exact
        // text.
        CharSequence[] entries = new String[rawSet.size()];
        CharSequence[] values = new String[rawSet.size()];

        int i = 0;
        // Items appear in the set's iteration order.
        for (String pattern : rawSet) {
            entries[i] = pattern;
            values[i] = pattern;
            i++;
        }
        fileNamePatternListPreference.M(entries);
        fileNamePatternListPreference.W = values;

        return rootView;
    }

}
