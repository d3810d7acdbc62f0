/*
 * Shows a single checkbox that reads and writes the "richiedi SMS" boolean in the default shared
 * preferences. The activity loads the stored value once in onCreate, and every later toggle writes
 * the new value straight back.
 */
package it.belsaro.lysagsm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Impostazioni dell'app: l'opzione "richiedi SMS", sulla stessa chiave letta dalla MainActivity.
 */
public class Impostazioni extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.richiedi_sms_lay);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox cbRichiediSMS = findViewById(R.id.cbRichiediSMS);
        // A key that has never been saved reads as false, so the box starts unchecked on a fresh
        // install.
        cbRichiediSMS.setChecked(prefs.getBoolean(getString(R.string.testoRichiediSMS), false));
        cbRichiediSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so MainActivity's next read already sees the new value.
                prefs.edit().putBoolean(getString(R.string.testoRichiediSMS), isChecked).apply();
            }
        });
    }
}
