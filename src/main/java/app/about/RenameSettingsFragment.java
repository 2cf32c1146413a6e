/*
 * Shows the settings screen from the preference XML, puts its toolbar in place as the action bar,
 * and fills the "file_name_pattern" list with the patterns stored under "file_name_patterns". The
 * same preference key is read and rewritten by the rename screen, so patterns added or deleted
 * there show up here. When nothing is stored yet, six default patterns are written first. Turning
 * on the "rename_file" switch goes through onPreferenceChange, which can veto it.
 */
package app.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

public class RenameSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is not used, so the whole XML is always inflated as the root screen.
        addPreferencesFromResource(R.xml.preference);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_backdrop_settings);

        ((AppCompatActivity) getActivity()).getDelegate().setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // PreferenceFragmentCompat inflates the preferences in onCreate, before onCreateView, so
        // both findPreference calls here find their items.
        Preference renameFilePreference = findPreference("rename_file");
        renameFilePreference.setOnPreferenceChangeListener(this);

        ListPreference fileNamePatternListPreference = findPreference("file_name_pattern");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> rawSet = prefs.getStringSet("file_name_patterns", null);
        // A missing or empty stored set is replaced by the defaults and saved with apply(), so
        // later reads, here or on the rename screen, see six patterns instead of none.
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
        // Entries and values get the same strings, so the list stores the pattern text itself,
        // e.g. choosing "%TRACK%.%TITLE%" saves exactly that string under "file_name_pattern".
        CharSequence[] entries = new String[rawSet.size()];
        CharSequence[] values = new String[rawSet.size()];

        int i = 0;
        for (String pattern : rawSet) {
            entries[i] = pattern;
            values[i] = pattern;
            i++;
        }
        fileNamePatternListPreference.setEntries(entries);
        fileNamePatternListPreference.setEntryValues(values);

        return rootView;
    }

    /**
     * Renaming on save is a premium feature: for other users the premium dialog shows and the
     * switch stays off.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Boolean.TRUE.equals is false for null or any non-Boolean value, so only switching on is
        // gated and switching off always passes. Returning false rejects the change, so nothing is
        // stored and the switch stays as it was.
        if (!((MainActivity) getActivity()).premium && Boolean.TRUE.equals(newValue)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(R.string.premium_feature_alert_title);
            builder.setMessage(R.string.premium_feature_general_alert_message);
            builder.setIcon(R.drawable.ic_diamond_white_24dp);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.upgrade, new UpgradePromptListener(this));
            builder.show();
            return false;
        }
        return true;
    }

}
