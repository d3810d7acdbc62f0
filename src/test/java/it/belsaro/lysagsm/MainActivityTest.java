/*
 * Drives MainActivity through its buttons, navigation menu, toolbar and dialogs under Robolectric,
 * and checks the SMS text recorded by the shadow SmsManager. Each test seeds stored alarm systems
 * in the default preferences and then starts the activity. The helpers run pending main-thread
 * work before reading the latest dialog, and they consume the last sent message so each assertion
 * sees only what was sent since the previous one.
 */
package it.belsaro.lysagsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every message checked through inviato() must go to this number, so a test that sends
     * elsewhere fails there.
     */
    private static final String NUMERO = "3331234567";

    private Application app;
    private SharedPreferences prefs;
    private ShadowSmsManager sms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sms = shadowOf(SmsManager.getDefault());
        // Both permissions are granted in advance so startup makes no permission request; tests
        // that need a refusal deny them afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Writes a record under the same "datiImpianto" + n key that the app reads, in single-quoted
     * JSON that Gson parses leniently. commit() is synchronous, so the activity started next sees
     * the record. The values are inserted as they are, so a quote inside a name would break the
     * JSON.
     */
    private void salvaImpianto(int n, String nome, String numero, String codice) {
        prefs.edit().putString("datiImpianto" + n, "{'mNome':'" + nome + "','mNumeroTelefonico':'" + numero
                + "','mCodice':'" + codice + "'}").commit();
    }

    private MainActivity avvia() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles first, because a dialog shown from posted work does not exist until the looper runs.
     */
    private MaterialDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void conferma() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Clearing after each read makes a later null mean nothing new was sent, not the same message
     * read twice.
     */
    private String inviato() {
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        if (params == null) {
            return null;
        }
        assertEquals(NUMERO, params.getDestinationAddress());
        return params.getText();
    }

    private void premi(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The assertion fails if the menu has no item with this id or its action was not performed.
     */
    private void voceMenu(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
    }

    private String testo(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvNomeImpianto)).getText().toString();
    }

    private void richiediSMS(boolean attivo) {
        prefs.edit().putBoolean(app.getString(R.string.testoRichiediSMS), attivo).commit();
    }

    /**
     * Selecting or saving a system is expected to finish the activity and start a new one; this
     * builds that new one from the recorded intent.
     */
    private MainActivity riavviata(MainActivity activity) {
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The drawer closes by animation, so the clock is moved one second ahead and computeScroll()
     * settles the drag helper. The final idle runs the close callbacks before the state is
     * checked.
     */
    private void assertChiuso(DrawerLayout drawer) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Sends the result code through the same PendingIntent the radio would use, then reads the
     * text of the newest toast.
     */
    private String ultimoToast(PendingIntent sentIntent, int esito) throws Exception {
        sentIntent.send(app, esito, null);
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * With both permissions refused, startup is expected to ask for both with request code 1 and
     * to show the default name "Impianto 1". After they are granted and a record is seeded, no
     * request is made.
     */
    @Test
    public void avvioMostraIlNomeEChiedeIPermessi() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = avvia();
        assertEquals("Impianto 1", testo(activity));
        assertTrue(activity.getSupportActionBar() != null);
        ShadowActivity.PermissionsRequest richiesta = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, richiesta.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE},
                richiesta.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        salvaImpianto(1, "Casa", NUMERO, "1234");
        activity = avvia();
        assertEquals("Casa", testo(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * The command is expected to be the code, '#' and the command words, for example
     * "1234#TOTALE#ON". With the option on, "#SMS" is added only to on/off commands, not to the
     * status or credit requests.
     */
    @Test
    public void comandiConCodiceEOpzioneSMS() {
        salvaImpianto(1, "Casa", NUMERO, "1234");
        MainActivity activity = avvia();
        premi(activity, R.id.btTotaleOn);
        conferma();
        assertEquals("1234#TOTALE#ON", inviato());

        premi(activity, R.id.btP2Off);
        // Cancelling the confirmation dialog must send nothing.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(inviato());

        richiediSMS(true);
        premi(activity, R.id.btP1Off);
        conferma();
        assertEquals("1234#P1#OFF#SMS", inviato());
        premi(activity, R.id.btStatoImpianto);
        conferma();
        assertEquals("1234#STATO", inviato());
        voceMenu(activity, R.id.nav_richiedi_credito);
        conferma();
        assertEquals("1234#C", inviato());
    }

    /**
     * With an empty stored code the dialog asks for one: "1234567" leaves confirm disabled and
     * "4321" enables it. The typed code is used for this one message only, and the stored record
     * keeps its empty code.
     */
    @Test
    public void senzaCodiceSalvatoSiUsaQuelloDigitato() {
        salvaImpianto(1, "Casa", NUMERO, "");
        MainActivity activity = avvia();
        premi(activity, R.id.btP1On);
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText("1234567");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("4321");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        conferma();
        assertEquals("4321#P1#ON", inviato());
        assertTrue(prefs.getString("datiImpianto1", "").contains("'mCodice':''"));
    }

    @Test
    public void senzaNumeroAvvisaENonInvia() {
        salvaImpianto(1, "Casa", "", "1234");
        MainActivity activity = avvia();
        premi(activity, R.id.btTotaleOff);
        // A missing phone number must open a warning dialog with the "no number" text instead of
        // sending.
        assertEquals(app.getString(R.string.attenzione), dialog().getTitleView().getText().toString());
        assertEquals(app.getString(R.string.txtDialogNonHaiInseritoNumero), dialog().getContentView().getText().toString());
        assertNull(inviato());
    }

    /**
     * When the permission is revoked after startup, pressing a command requests only SEND_SMS with
     * request code 0. Once a rationale should be shown, an explanation dialog appears instead, and
     * nothing is sent either time.
     */
    @Test
    public void senzaPermessoSMSNonInvia() {
        salvaImpianto(1, "Casa", NUMERO, "1234");
        MainActivity activity = avvia();
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        premi(activity, R.id.btTotaleOn);
        assertNull(inviato());
        ShadowActivity.PermissionsRequest richiesta = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, richiesta.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, richiesta.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        premi(activity, R.id.btTotaleOn);
        assertEquals(app.getString(R.string.txtDialogNonHaiIPermessi), dialog().getContentView().getText().toString());
        assertNull(inviato());
    }

    /**
     * Each result code is expected to map to its own toast text, for example
     * RESULT_ERROR_RADIO_OFF to the airplane-mode message. After pause, a further result must add
     * no toast, so the count stays at the two shown before.
     */
    @Test
    public void esitoInvioMostraIlToastFinoAllaPausa() throws Exception {
        salvaImpianto(1, "Casa", NUMERO, "1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        premi(controller.get(), R.id.btTotaleOn);
        conferma();
        PendingIntent sentIntent = sms.getLastSentTextMessageParams().getSentIntent();
        assertEquals(app.getString(R.string.SMSInviato), ultimoToast(sentIntent, Activity.RESULT_OK));
        assertEquals(app.getString(R.string.ModalitaAereo), ultimoToast(sentIntent, SmsManager.RESULT_ERROR_RADIO_OFF));

        controller.pause();
        ultimoToast(sentIntent, Activity.RESULT_OK);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * The toolbar settings item opens a dialog whose checkbox starts from the stored option. Each
     * click writes the opposite value straight away.
     */
    @Test
    public void opzioneRichiediSMSDalMenu() {
        MainActivity activity = avvia();
        richiediSMS(true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        CheckBox cb = (CheckBox) dialog().findViewById(R.id.cbRichiediSMS);
        assertTrue(cb.isChecked());
        cb.performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.testoRichiediSMS), true));
        cb.performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.testoRichiediSMS), false));
    }

    /**
     * The list always has 10 entries, and entry i shows system i+1. Entry 2 shows the saved name
     * "Ufficio", while unsaved systems show "Impianto n". Index 0 is preselected because the
     * selection defaults to system 1. Clicking entry 2 stores 3 and restarts the activity, which
     * then sends with system 3's code.
     */
    @Test
    public void selezioneImpiantoRiavviaConIlNuovo() {
        salvaImpianto(3, "Ufficio", NUMERO, "5555");
        MainActivity activity = avvia();
        voceMenu(activity, R.id.nav_selezionaImpianto);
        MaterialDialog dialog = dialog();
        assertEquals(10, dialog.getItems().size());
        assertEquals("Ufficio", dialog.getItems().get(2).toString());
        assertEquals("Impianto 10", dialog.getItems().get(9).toString());
        assertEquals(0, dialog.getSelectedIndex());

        dialog.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(3, prefs.getInt("num_impianto_selezionato", 1));
        MainActivity nuova = riavviata(activity);
        assertEquals("Ufficio", testo(nuova));
        premi(nuova, R.id.btP2On);
        conferma();
        assertEquals("5555#P2#ON", inviato());
    }

    /**
     * The edit dialog is filled from system 2's record. Cancelling must leave the record
     * unchanged, even after a field was edited. Confirming saves the fields exactly as typed,
     * including an empty code, as Gson's double-quoted JSON in field order, and the restarted
     * activity shows the new name.
     */
    @Test
    public void datiImpiantoSalvatiComeDigitati() {
        prefs.edit().putInt("num_impianto_selezionato", 2).commit();
        salvaImpianto(2, "Casa", NUMERO, "1234");
        MainActivity activity = avvia();
        voceMenu(activity, R.id.nav_datiImpianto);
        MaterialDialog dialog = dialog();
        EditText nome = (EditText) dialog.findViewById(R.id.nomeImpianto);
        assertEquals("Casa", nome.getText().toString());
        assertEquals(NUMERO, ((EditText) dialog.findViewById(R.id.numeroTelefonico)).getText().toString());
        assertEquals("1234", ((EditText) dialog.findViewById(R.id.codice)).getText().toString());
        nome.setText("Garage");
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(prefs.getString("datiImpianto2", "").contains("Casa"));

        voceMenu(activity, R.id.nav_datiImpianto);
        ((EditText) dialog().findViewById(R.id.nomeImpianto)).setText("Garage");
        ((EditText) dialog().findViewById(R.id.codice)).setText("");
        conferma();
        assertEquals("{\"mNome\":\"Garage\",\"mNumeroTelefonico\":\"" + NUMERO + "\",\"mCodice\":\"\"}",
                prefs.getString("datiImpianto2", ""));
        assertEquals("Garage", testo(riavviata(activity)));
    }

    /**
     * The contact item is expected to open a chooser that wraps an ACTION_SEND mail intent with a
     * fixed recipient and the subject from resources.
     */
    @Test
    public void contattaciApreLaMail() {
        MainActivity activity = avvia();
        voceMenu(activity, R.id.nav_contattaci);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.emailObject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * The settings and info items must close an open drawer before starting their activity.
     * Because Impostazioni writes the same preference key, checking its box makes MainActivity's
     * next command end in "#SMS". Info is expected to show its one TextView as the first child of
     * the content view.
     */
    @Test
    public void impostazioniEInfoDalMenuChiudonoIlDrawer() {
        salvaImpianto(1, "Casa", NUMERO, "1234");
        MainActivity activity = avvia();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        voceMenu(activity, R.id.nav_impostazioni);
        assertChiuso(drawer);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Impostazioni.class.getName(), intent.getComponent().getClassName());
        Impostazioni impostazioni = Robolectric.buildActivity(Impostazioni.class, intent).setup().get();
        CheckBox cb = impostazioni.findViewById(R.id.cbRichiediSMS);
        assertFalse(cb.isChecked());
        cb.performClick();
        premi(activity, R.id.btTotaleOn);
        conferma();
        assertEquals("1234#TOTALE#ON#SMS", inviato());

        voceMenu(activity, R.id.nav_info);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());
        Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
        ViewGroup contenuto = info.findViewById(android.R.id.content);
        assertEquals("Lysa GSM\nVersione 1.0", ((TextView) contenuto.getChildAt(0)).getText().toString());
    }

    /**
     * With the drawer open, the first back press only closes it, and the second finishes the
     * activity.
     */
    @Test
    public void backChiudePrimaIlDrawer() {
        MainActivity activity = avvia();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertChiuso(drawer);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
