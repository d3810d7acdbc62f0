/*
 * Sends fixed command texts by SMS to a phone number stored for the selected record, and lets the
 * user choose and edit those records. Each command button saves a command text and a status flag
 * in SharedPreferences, then calls elabora(). elabora() reads both back, appends "#SMS" when the
 * user setting asks for it, and passes the text to DialogSMS. DialogSMS puts the user code (saved
 * or typed) in front of the text and calls sendSMS. The send result comes back through a broadcast
 * receiver that lives between onResume and onPause. Ten records are stored as JSON strings under
 * "datiImpianto1" to "datiImpianto10", and choosing or editing one saves the change and restarts
 * the activity through the static callback.
 */
package it.belsaro.lysagsm;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

/**
 * The activity is its own navigation-drawer listener, so clicks on drawer items arrive in
 * onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Button btOnTotale, btOFFTotale, btP1, btP1Off, btP2, btP2Off, btP1P2, btP1P2Off, btStatoImpianto;
    private CheckBox cbRichiediSMS;
    /**
     * Static so the dialog callbacks can reach it. Each onCreate replaces it with a callback bound
     * to the newest instance, and calling it restarts that instance.
     */
    public static MyCallBack mCallback;
    private BroadcastReceiver sendBroadcastReceiver;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * _num_impianto_selezionato holds the preference key for the selected index, not the index
     * itself. _testoAggiungiSMS holds the "#SMS" suffix set in onCreate.
     */
    private String _testoSMS, _testoFunzione, _testoAggiungiSMS, _num_impianto_selezionato;
    /**
     * Reloaded from preferences on every elabora() call, so they only reflect the last button
     * pressed.
     */
    private boolean _richiediSMS, _isStatoImpianto;
    /**
     * Read once in onCreate from the selected record, so edits to the record take effect only
     * after the activity restarts.
     */
    private String _codiceUtente, _numeroTelefono;
    private TextView tvNomeImpianto;
    /**
     * The selected record's index is 1-based and defaults to 1. It is appended to "datiImpianto"
     * to build the preference key of the current record.
     */
    private int numeroImpiantoSelezionato;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Per le SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is shared by every write in this class. apply() writes in the background,
        // while commit() blocks until the write is finished and is used just before a restart.
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Permessi per le nuove versioni di android
        int PERMISSION_ALL = 1;
        // Both permissions are requested together, and only when at least one is missing. Nothing
        // here handles the answer, so elabora() checks SEND_SMS again before each send.
        String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        //region Callback
        mCallback = new MyCallBack() {
            @Override
            public void refreshMainActivity() {
                // Restarts the screen in place by finishing and relaunching the same intent
                // without animation. overridePendingTransition(0, 0) also removes the exit
                // transition, so onCreate reruns with fresh preferences.
                finish();
                startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                overridePendingTransition(0, 0);
            }
        };
        // endregion

        // region Menù a scomparsa laterale
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // endregion

        //region Nome dell'impianto nel TextView della MainActivity e variabili globali
        _num_impianto_selezionato = "num_impianto_selezionato";
        // When no record has been chosen yet, record 1 is used.
        numeroImpiantoSelezionato = prefs.getInt(_num_impianto_selezionato, 1);

        Gson gson = new Gson();
        // A slot that was never saved falls back to a JSON default with the name "Impianto N" and
        // an empty phone number and code; for N = 3 the name is "Impianto 3". Gson parses
        // leniently here, so the single quotes are accepted.
        String datiImpianto = prefs.getString(("datiImpianto" + numeroImpiantoSelezionato), ("{'mNome':'Impianto " + numeroImpiantoSelezionato + "','mNumeroTelefonico':'','mCodice':''}"));
        UserSimple impianto = gson.fromJson(datiImpianto, UserSimple.class);

        // An empty phone number makes elabora() show a warning instead of sending. An empty code
        // makes DialogSMS ask the user to type one.
        _numeroTelefono = impianto.getNumeroTelefonico();
        _codiceUtente = impianto.getCodice();
        _testoAggiungiSMS = "#SMS";

        tvNomeImpianto = findViewById(R.id.tvNomeImpianto);
        tvNomeImpianto.setText(impianto.getNome());
        //endregion

        //region Tutte le funzioni ON/OFF dell'impianto
        // Button
        btOnTotale = findViewById(R.id.btTotaleOn);
        btOFFTotale = findViewById(R.id.btTotaleOff);
        btP1 = findViewById(R.id.btP1On);
        btP1Off = findViewById(R.id.btP1Off);
        btP2 = findViewById(R.id.btP2On);
        btP2Off = findViewById(R.id.btP2Off);
        btP1P2 = findViewById(R.id.btP1P2On);
        btP1P2Off = findViewById(R.id.btP1P2Off);
        btStatoImpianto = findViewById(R.id.btStatoImpianto);

        // Abilita
        btOnTotale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every command button follows the same steps: save the command text, save the
                // status flag (false for all on/off commands), apply, then call elabora(), which
                // reads both values back.
                editor.putString(getString(R.string.testoFunzioneSalvato), "#TOTALE#ON");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });
        // Disabilita
        btOFFTotale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#TOTALE#OFF");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });

        // Abilita 1
        btP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P1#ON");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });
        // Disabilita 1
        btP1Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P1#OFF");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });

        // Abilita 2
        btP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P2#ON");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });
        // Disabilita 2
        btP2Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P2#OFF");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });

        // Abilita P1 e P2
        btP1P2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P1P2#ON");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });
        // Disabilita P1 e P2
        btP1P2Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#P1P2#OFF");
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), false);
                editor.apply();
                elabora();
            }
        });

        // Stato impianto
        btStatoImpianto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString(getString(R.string.testoFunzioneSalvato), "#STATO");
                // This is the only button that sets the flag to true, so its text is never given
                // the "#SMS" suffix, whatever the setting.
                editor.putBoolean(getString(R.string.testoIsStatoImpianto), true);
                editor.apply();
                elabora();
            }
        });
        //endregion
    }

    //region Menù con le impostazioni
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_impostazioni, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item opens a dialog; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            SettingRichiediSMS();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Tasto back
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    //endregion

    //region SETTING
    public void SettingRichiediSMS() {
        // The dialog is shown before the checkbox is looked up inside its custom layout; its
        // positive button only closes it.
        cbRichiediSMS = (CheckBox) new MaterialDialog.Builder(this)
                .title(R.string.title_richiedi_sms)
                .customView(R.layout.richiedi_sms_lay, false)
                .positiveText(R.string.btDialogPositive)
                .show()
                .findViewById(R.id.cbRichiediSMS);

        // The checkbox starts from the saved value, which defaults to unchecked.
        cbRichiediSMS.setChecked(prefs.getBoolean(getString(R.string.testoRichiediSMS), false));
        cbRichiediSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click saves the new checked state at once, so the setting persists even if
                // the dialog is dismissed some other way.
                if (((CheckBox) v).isChecked()) {
                    editor.putBoolean(getString(R.string.testoRichiediSMS), true);
                    editor.apply();
                    Log.d("CHECKBOX", "selezionata");
                } else {
                    editor.putBoolean(getString(R.string.testoRichiediSMS), false);
                    editor.apply();
                    Log.d("CHECKBOX", "non selezionata");
                }
            }
        });
    }
    //endregion

    //region Funzioni del menù laterale
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item either opens a dialog, starts another screen, or sends a command, and
        // the drawer is closed afterwards in every case.
        int id = item.getItemId();

        if (id == R.id.nav_selezionaImpianto) {
            selezionaImpianto();
        } else if (id == R.id.nav_datiImpianto) {
            DatiImpianto();
        } else if (id == R.id.nav_richiedi_credito) {
            // The credit request reuses the command path with the flag set to true, so like the
            // status request it never gets the "#SMS" suffix.
            editor.putString(getString(R.string.testoFunzioneSalvato), "#C");
            editor.putBoolean(getString(R.string.testoIsStatoImpianto), true);
            editor.apply();
            elabora();
        } else if (id == R.id.nav_impostazioni) {
            Intent intent = new Intent(MainActivity.this, Impostazioni.class);
            startActivity(intent);
        } else if (id == R.id.nav_contattaci) {
            sendMail();
        } else if (id == R.id.nav_info) {
            Intent info = new Intent(MainActivity.this, Info.class);
            startActivity(info);
        }

        // Runs for every item, including those that start another activity, so the drawer is
        // closed when the user comes back.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    //endregion

    //region Invio SMS
    private void elabora() {
        // Controllo se il device è di nuova generazione
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Controllo se i permessi sono concessi o meno
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {

                // On API 23 and above, a message is composed only once SEND_SMS is granted. If the
                // selected record has no phone number, the warning dialog is shown instead.
                if (_numeroTelefono.length() <= 0)
                    AlertAttenzione();
                else {
                    // Reads back the command the clicked button has just stored, together with the
                    // user setting and the status flag.
                    _testoFunzione = prefs.getString(getString(R.string.testoFunzioneSalvato), null);
                    _richiediSMS = prefs.getBoolean(getString(R.string.testoRichiediSMS), false);
                    _isStatoImpianto = prefs.getBoolean(getString(R.string.testoIsStatoImpianto), false);

                    // Se l'opzione richiedi SMS è attiva e NON è lo stato dell'impianto
                    if (_richiediSMS && !_isStatoImpianto)
                        // Aggiungo #SMS al messaggio
                        _testoSMS = _testoFunzione + _testoAggiungiSMS;
                    else if (_richiediSMS && _isStatoImpianto)
                        // Lo stato dell'impianto viene inviato senza #SMS
                        _testoSMS = _testoFunzione;
                    else
                        _testoSMS = _testoFunzione;

                    // Example: with the setting on, "#P1#OFF" with the flag false becomes
                    // "#P1#OFF#SMS", while "#STATO" with the flag true stays "#STATO". With the
                    // setting off, the stored text is used unchanged.
                    DialogSMS(_testoSMS);
                }

            } else {
                // If the user has already denied the permission, an explanation dialog is shown;
                // otherwise the permission is requested again with request code 0. Nothing in this
                // class resends the command after a grant, so the user has to tap again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS))
                    AlertPermessi();
                else {
                    requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 0);
                }
            }

        } else {

            // Below API 23 permissions are granted at install time, so the same composition runs
            // without a runtime check.
            if (_numeroTelefono.length() <= 0)
                AlertAttenzione();
            else {
                _testoFunzione = prefs.getString(getString(R.string.testoFunzioneSalvato), null);
                _richiediSMS = prefs.getBoolean(getString(R.string.testoRichiediSMS), false);
                _isStatoImpianto = prefs.getBoolean(getString(R.string.testoIsStatoImpianto), false);

                // Se l'opzione richiedi SMS è attiva e NON è lo stato dell'impianto
                if (_richiediSMS && !_isStatoImpianto)
                    // Aggiungo #SMS al messaggio
                    _testoSMS = _testoFunzione + _testoAggiungiSMS;
                else if (_richiediSMS && _isStatoImpianto)
                    // Lo stato dell'impianto viene inviato senza #SMS
                    _testoSMS = _testoFunzione;
                else
                    _testoSMS = _testoFunzione;

                DialogSMS(_testoSMS);
            }

        }
    }

    private void registraReceiver() {
        // This action string must match the one sendSMS puts in its PendingIntent, or the receiver
        // never hears about the result.
        String SENT = "SMS_SENT";
        // BroadCast per gli SMS
        sendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode() holds the outcome set by the SMS service when it fired the
                // PendingIntent. Codes not listed here show no message.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        customToast(getString(R.string.SMSInviato));
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        customToast(getString(R.string.ErroreGenerico));
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        customToast(getString(R.string.NessunServizio));
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        customToast(getString(R.string.DatiErrati));
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        customToast(getString(R.string.ModalitaAereo));
                        break;
                }
            }
        };
        // Registered from onResume and unregistered in onPause, so a result that arrives while the
        // activity is paused is not shown.
        registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
    }

    public void sendSMS(String phoneNumber, String message) {
        String SENT = "SMS_SENT";
        // With request code 0 and flags 0, every send reuses the same PendingIntent for the
        // "SMS_SENT" action. No delivery intent is given, so only the sent status is reported.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);

        SmsManager sms = SmsManager.getDefault();
        // Sends the text as a single message through the default SmsManager with the default
        // service centre.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Per il BroadCast
        unregisterReceiver(sendBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Per il BroadCast
        registraReceiver();
    }
    //endregion

    //region Toast personalizzato
    private void customToast(String testo) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the custom toast layout and puts the given text into its TextView.
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout_id));

        TextView text = layout.findViewById(R.id.text);
        text.setText(testo);

        Toast toast = new Toast(getApplicationContext());
        // The toast is centred vertically with no offset and uses the long duration.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    //endregion

    //region Dialog
    public void selezionaImpianto() {
        Gson gson = new Gson();
        // Loads all ten slots with the same default as onCreate, so the list always has ten names,
        // even when slots were never saved.
        String datiImpianto1 = prefs.getString("datiImpianto1", "{'mNome':'Impianto 1','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto2 = prefs.getString("datiImpianto2", "{'mNome':'Impianto 2','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto3 = prefs.getString("datiImpianto3", "{'mNome':'Impianto 3','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto4 = prefs.getString("datiImpianto4", "{'mNome':'Impianto 4','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto5 = prefs.getString("datiImpianto5", "{'mNome':'Impianto 5','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto6 = prefs.getString("datiImpianto6", "{'mNome':'Impianto 6','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto7 = prefs.getString("datiImpianto7", "{'mNome':'Impianto 7','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto8 = prefs.getString("datiImpianto8", "{'mNome':'Impianto 8','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto9 = prefs.getString("datiImpianto9", "{'mNome':'Impianto 9','mNumeroTelefonico':'','mCodice':''}");
        String datiImpianto10 = prefs.getString("datiImpianto10", "{'mNome':'Impianto 10','mNumeroTelefonico':'','mCodice':''}");

        UserSimple impianto1 = gson.fromJson(datiImpianto1, UserSimple.class);
        UserSimple impianto2 = gson.fromJson(datiImpianto2, UserSimple.class);
        UserSimple impianto3 = gson.fromJson(datiImpianto3, UserSimple.class);
        UserSimple impianto4 = gson.fromJson(datiImpianto4, UserSimple.class);
        UserSimple impianto5 = gson.fromJson(datiImpianto5, UserSimple.class);
        UserSimple impianto6 = gson.fromJson(datiImpianto6, UserSimple.class);
        UserSimple impianto7 = gson.fromJson(datiImpianto7, UserSimple.class);
        UserSimple impianto8 = gson.fromJson(datiImpianto8, UserSimple.class);
        UserSimple impianto9 = gson.fromJson(datiImpianto9, UserSimple.class);
        UserSimple impianto10 = gson.fromJson(datiImpianto10, UserSimple.class);

        // The list marks the current record as preselected by subtracting 1 from the stored
        // 1-based index.
        new MaterialDialog.Builder(this)
                .title(R.string.nav_selezionaImpianto)
                .negativeText(R.string.btDialogNegative)
                .items(impianto1.getNome(), impianto2.getNome(), impianto3.getNome(), impianto4.getNome(), impianto5.getNome(),
                        impianto6.getNome(), impianto7.getNome(), impianto8.getNome(), impianto9.getNome(), impianto10.getNome())
                .itemsCallbackSingleChoice(prefs.getInt(_num_impianto_selezionato, 1) - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is 0-based while the stored index is 1-based, so picking the third
                        // entry (which = 2) stores 3.
                        editor.putInt(_num_impianto_selezionato, which + 1);
                        // commit() finishes the write before the restart, so the new onCreate
                        // reads the new index.
                        editor.commit();
                        mCallback.refreshMainActivity();
                        // Returning true accepts the selection and lets the dialog close.
                        return true;
                    }
                })
                .widgetColorRes(R.color.accent_lysa)
                .positiveColorRes(R.color.colorPrimaryDark)
                .negativeColorRes(R.color.colorPrimaryDark)
                .show();
    }

    public void DatiImpianto() {
        // The dialog is built without being shown, so the fields can be filled in first. The true
        // argument wraps the custom view in a scroll view.
        final MaterialDialog di =
                new MaterialDialog.Builder(this)
                        .title(R.string.nav_datiImpianto)
                        .positiveText(R.string.Invia)
                        .negativeText(R.string.btDialogNegative)
                        .positiveColorRes(R.color.colorPrimaryDark)
                        .negativeColorRes(R.color.colorPrimaryDark)
                        .widgetColorRes(R.color.accent_lysa)
                        .customView(R.layout.dialog_customviewdatiimpianto, true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // On confirm, the three fields are read from the dialog's custom
                                // view.
                                View view = dialog.getCustomView();
                                EditText etNomeImpianto, etNumeroTelefonico, etCodice;

                                etNomeImpianto = view.findViewById(R.id.nomeImpianto);
                                etNumeroTelefonico = view.findViewById(R.id.numeroTelefonico);
                                etCodice = view.findViewById(R.id.codice);

                                // The values are saved exactly as typed. An empty phone number
                                // later makes elabora() show the warning, and an empty code makes
                                // DialogSMS ask for it.
                                UserSimple datiJson = new UserSimple(etNomeImpianto.getText().toString(), etNumeroTelefonico.getText().toString(), etCodice.getText().toString());

                                Gson gson = new Gson();
                                String datiImpianto = gson.toJson(datiJson);
                                // The JSON replaces the whole record of the slot shown on screen,
                                // whose index was read in onCreate.
                                editor.putString(("datiImpianto" + numeroImpiantoSelezionato), datiImpianto);
                                editor.commit();
                                // Restarts the activity so onCreate reloads the name, phone number
                                // and code from the saved JSON.
                                mCallback.refreshMainActivity();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .build();

        // Precompila i campi con i dati salvati dell'impianto selezionato
        Gson gson = new Gson();
        // Uses the same default as onCreate, so an unsaved slot opens with "Impianto N" and empty
        // fields.
        String datiImpianto = prefs.getString(("datiImpianto" + numeroImpiantoSelezionato), ("{'mNome':'Impianto " + numeroImpiantoSelezionato + "','mNumeroTelefonico':'','mCodice':''}"));
        UserSimple impianto = gson.fromJson(datiImpianto, UserSimple.class);

        EditText etNomeImpianto = (EditText) di.findViewById(R.id.nomeImpianto);
        etNomeImpianto.setText(impianto.getNome());
        EditText etNumeroTelefonico = (EditText) di.findViewById(R.id.numeroTelefonico);
        etNumeroTelefonico.setText(impianto.getNumeroTelefonico());
        EditText etCodice = (EditText) di.findViewById(R.id.codice);
        etCodice.setText(impianto.getCodice());
        // Shown only after the three fields have been filled in from the saved record.
        di.show();
    }

    /**
     * Shown by elabora() when the selected record has no phone number.
     */
    public void AlertAttenzione() {
        new MaterialDialog.Builder(this)
                .title(R.string.attenzione)
                .content(R.string.txtDialogNonHaiInseritoNumero)
                .positiveText(R.string.btDialogPositive)
                .iconRes(R.drawable.alert_icon)
                .show();
    }

    /**
     * Shown by elabora() when the user has already denied SEND_SMS and Android suggests explaining
     * why it is needed.
     */
    public void AlertPermessi() {
        new MaterialDialog.Builder(this)
                .title(R.string.attenzione)
                .content(R.string.txtDialogNonHaiIPermessi)
                .positiveText(R.string.btDialogPositive)
                .iconRes(R.drawable.alert_icon)
                .show();
    }

    public void DialogSMS(final String messaggio) {

        // With a saved user code, the dialog only asks for confirmation. The text sent is the code
        // followed by the command, so code "1234" and "#STATO" give "1234#STATO".
        if (_codiceUtente.length() > 0) {
            new MaterialDialog.Builder(this)
                    .title(R.string.dialogSMSTitle)
                    .content(R.string.txtDialogConfermiInvio)
                    .negativeText(R.string.btDialogNegative)
                    .positiveText(R.string.btDialogPositive)
                    .positiveColorRes(R.color.colorPrimaryDark)
                    .negativeColorRes(R.color.colorPrimaryDark)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            sendSMS(_numeroTelefono, (_codiceUtente + messaggio));
                            Log.d("TESTO INVIATO:", messaggio);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } else {
            // Without a saved code, the user types one in this dialog. It is used for this send
            // only and is never stored.
            new MaterialDialog.Builder(this)
                    .title(R.string.dialogSMSTitle)
                    .content(R.string.txtDialogConfermiInvio)
                    .negativeText(R.string.btDialogNegative)
                    .positiveColorRes(R.color.colorPrimaryDark)
                    .negativeColorRes(R.color.colorPrimaryDark)
                    .widgetColorRes(R.color.accent_lysa)
                    .inputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .inputRangeRes(0, 6, R.color.error)
                    .alwaysCallInputCallback()
                    .input(getString(R.string.testoInserisciCodiceUtente), null, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // alwaysCallInputCallback makes this run on every keystroke, and input
                            // longer than six characters disables the send button.
                            if (input.length() > 6)
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The typed text is put in front of the command exactly as entered, so
                            // an empty input sends the bare command.
                            String _codiceUtenteTemp = dialog.getInputEditText().getText().toString();
                            sendSMS(_numeroTelefono, (_codiceUtenteTemp + messaggio));
                            Log.d("TESTO INVIATO:", messaggio);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
    //endregion

    private void sendMail() {
        // Opens a chooser over the apps that handle ACTION_SEND, filled in with the support
        // recipient, the subject string and an empty body.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailObject));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, getString(R.string.inviaMail)));
    }

    /// CallBack per il refresh dell'activity
    public static interface MyCallBack {
        /**
         * Implemented in onCreate to restart the activity so it reloads state from preferences.
         */
        public void refreshMainActivity();
    }

    /// Controllo permessi per Android 6.0
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or when the context or the list is null, the method returns true without
        // checking anything. Otherwise it returns false at the first permission not granted; for
        // example, SEND_SMS granted and READ_PHONE_STATE denied gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        // Reached when every permission was granted or no check was needed.
        return true;
    }
}
