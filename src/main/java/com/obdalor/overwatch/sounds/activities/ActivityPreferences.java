package com.obdalor.overwatch.sounds.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obdalor.overwatch.sounds.R;

/**
 * Language of the sounds ("LenguajeSelected") and the notifications switch
 * ("notifications_new_message"), kept in the default SharedPreferences.
 */
public class ActivityPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }

    /**
     * MainActivity finished itself before opening this screen, so back starts it again, and it
     * reads the chosen language.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
}
