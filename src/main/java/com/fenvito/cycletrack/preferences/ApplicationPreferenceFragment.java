/*
 * Application settings screen: uses the base fragment's summary and change handling with the
 * application_settings XML resource.
 */
package com.fenvito.cycletrack.preferences;

import android.os.Bundle;

import com.fenvito.cycletrack.R;

public class ApplicationPreferenceFragment extends AbstractPreferencesFragment {

    public ApplicationPreferenceFragment() {
        super(R.xml.application_settings);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
