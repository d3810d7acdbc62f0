/*
 * Shows the app name and the installed versionName in one padded TextView, built in code with no
 * layout file.
 */
package it.belsaro.lysagsm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Nome e versione dell'app.
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String versione;
        try {
            versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version becomes an empty string, and the text still
            // shows with no version filled in.
            versione = "";
        }
        TextView testo = new TextView(this);
        // These values are raw pixels, not dp, so the visible margin changes with screen density.
        testo.setPadding(48, 48, 48, 48);
        testo.setText(getString(R.string.app_name) + "\n" + getString(R.string.versione, versione));
        setContentView(testo);
    }
}
