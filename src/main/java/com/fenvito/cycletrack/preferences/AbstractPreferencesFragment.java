/*
 * Base for preference screens built from one XML resource that keeps each preference's summary
 * showing its current value. On creation it inflates the XML, fills in summaries by walking
 * categories recursively, then listens for changes so each edited key refreshes its own summary.
 * The first summary seen for a key is cached as a template. A bracketed part is replaced with the
 * value; otherwise the value is appended after a colon. Helpers let subclasses tie a preference
 * click to an activity launch, or remove or disable a nested preference screen.
 */
package com.fenvito.cycletrack.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.fenvito.util.Globals;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public abstract class AbstractPreferencesFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so it is shared by every subclass and instance and keyed only by preference key; it
     * holds the summary text as first found, so updates start from the template and not from text
     * that already contains a value.
     */
    private static Map<String, String> summaries = new HashMap<>();
    private final int preferenceXML;

    public AbstractPreferencesFragment(int preferenceXML) {
        this.preferenceXML = preferenceXML;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must exist before initSummaries walks them, and the listener is registered
        // last, so only later edits trigger updates.
        addPreferencesFromResource(preferenceXML);
        initSummaries();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // For a key not on this screen pref is null, which fails every instanceof check in
        // updateSummary, so nothing happens.
        Preference pref = findPreference(key);
        // Set summary to be the user-description for the selected value
        updateSummary(pref);

    }

    private void initSummaries() {
        // Only categories are descended into; nested PreferenceScreens reach updateSummary, which
        // matches none of its types and leaves them alone.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(getPreferenceScreen().getPreference(i));
        }
    }

    private void initSummary(Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                initSummary(cat.getPreference(i));
            }
        } else {
            updateSummary(pref);
        }

    }

    protected void updateSummary(Preference preference) {

        String value = null;
        if (preference instanceof ListPreference) {
            // With no selected entry the concatenation yields the text "null".
            value = "" + ((ListPreference) preference).getEntry();
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // do not display passwords
            if ((editTextPreference.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
                value = editTextPreference.getText();
            }
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPreference = (MultiSelectListPreference) preference;
            // The separator is put in front as well, so every selected value starts on its own
            // indented line after an asterisk.
            value = "\n   *" + StringUtil.toString(multiPreference.getValues(), "\n   *");
        }

        if (value == null)
            return;


        String summary = preference.getSummary() == null ? null : preference.getSummary().toString();

        // Preferences without a summary in XML are never given one.
        if (summary == null)
            return;
        
        // Only the first summary is stored, so later calls reuse the original template.
        if (summaries.get(preference.getKey()) == null)
            summaries.put(preference.getKey(), summary);
        
        summary = summaries.get(preference.getKey());
        
        if (summary == null)
            return;

        // Example: "Sort by [order]" with value "Name" gives "Sort by Name", and "Interval" with
        // value "5" gives "Interval: 5". The greedy pattern replaces everything from the first "["
        // to the last "]". quoteReplacement keeps "$" and backslashes in the value literal.
        if (summary.matches(".*\\[.*\\].*")) {
            // summary is a template: [ ] describes the value
            preference.setSummary(summary.replaceAll("\\[.*\\]", Matcher.quoteReplacement(value)));
        } else {
            // not a template append value
            preference.setSummary(summary + ": " + value);
        }
    }

    /**
     * The click starts activityClass with the application context and counts as handled even when
     * that context is null and nothing is launched.
     */
    protected void setIntent(String key, final Class<?> activityClass) {
        final Preference pref = findPreference(key);
        if (pref == null)
            LLog.e(".setIntent: Could not find key: " + key);
        else
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Context context = Globals.getAppContext();
                    if (context != null) {
                        startActivity(new Intent(context, activityClass));
                    }
                    return true;
                }
            });
    }
    

    protected void removePreferenceScreen(String container, String preferenceScreen) {

        // Both keys are looked up from this fragment's root, and the cast requires the container
        // to be a PreferenceScreen; a missing child is skipped without logging.
        PreferenceScreen screen = (PreferenceScreen) findPreference(container);
        if (screen == null) {
            LLog.e(".removePreferenceScreen: Could not find key: " + container);
        } else {
            PreferenceScreen pref = (PreferenceScreen) findPreference(preferenceScreen);
            if (pref != null)
                screen.removePreference(pref);
        }

    }

    protected void disablePreferenceScreen(String container, String preferenceScreen) {

        PreferenceScreen screen = (PreferenceScreen) findPreference(container);
        if (screen == null) {
            LLog.e(".disablePreferenceScreen: Could not find key: " + container);
        } else {
            PreferenceScreen pref = (PreferenceScreen) findPreference(preferenceScreen);
            // Disabling leaves the child visible but greyed out and not clickable.
            pref.setEnabled(false);
        }

    }

}
