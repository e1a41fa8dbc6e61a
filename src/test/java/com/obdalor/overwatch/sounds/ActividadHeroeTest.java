/*
 * Drives ActividadHeroe, the per-hero sound list, under Robolectric with a Dropbox account that
 * DropboxStandIn builds over a temporary folder holding en_US/ana/Hello.mp3 and Thank you.mp3.
 * Each test opens a hero through MainActivity's grid via abrir. It then checks which rows appear
 * and which are checked as already on external storage. It also checks what downloads, playback,
 * deletion, search and the long-press menu do to storage, toasts and dialogs. AsyncTasks run
 * inline unless a test queues them, and the latest MediaPlayer the code creates is captured in
 * reproductor for assertions.
 */
package com.obdalor.overwatch.sounds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obdalor.overwatch.sounds.activities.ActividadHeroe;
import com.obdalor.overwatch.sounds.activities.MainActivity;
import com.obdalor.overwatch.sounds.classes.DropboxClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.DropboxStandIn;

import static com.obdalor.overwatch.sounds.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActividadHeroeTest {

    /**
     * Each test gets a fresh folder that the rule deletes afterwards, so account files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder cuenta = new TemporaryFolder();
    private DropboxStandIn dropbox;
    private ShadowMediaPlayer reproductor;

    /**
     * Runs before each test. Both Ana files sit under en_US/ana in the account folder, so rows
     * "Hello" and "Thank you" are expected online. Overriding the AsyncTask executor with
     * Runnable::run makes background work run at submission. The media info gives every source a
     * 1000 ms duration and a 50 ms preparation delay. The create listener keeps the shadow of the
     * most recently created player.
     */
    @Before
    public void dropbox() throws Exception {
        File ana = new File(cuenta.getRoot(), "en_US/ana");
        ana.mkdirs();
        Files.write(new File(ana, "Hello.mp3").toPath(), "hola".getBytes());
        Files.write(new File(ana, "Thank you.mp3").toPath(), "gracias".getBytes());
        dropbox = new DropboxStandIn(cuenta.getRoot());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 50));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> reproductor = shadow);
    }

    @After
    public void parar() {
        dropbox.parar();
    }

    /**
     * Clicks every grid cell whose item equals the hero name in a freshly set-up MainActivity. It
     * then builds ActividadHeroe from the intent that click started, and idles the main looper so
     * the screen's loading has finished before the test looks.
     */
    private ActividadHeroe abrir(String heroe) {
        MainActivity a = principal().get();
        GridView g = rejilla(a);
        for (int i = 0; i < g.getCount(); i++) {
            if (g.getAdapter().getItem(i).equals(heroe)) {
                g.performItemClick(null, i, 0);
            }
        }
        ActividadHeroe h = Robolectric.buildActivity(ActividadHeroe.class, siguiente(a)).setup().get();
        esperar();
        return h;
    }

    private static ListView lista(ActividadHeroe h) {
        return (ListView) h.findViewById(R.id.listaCanciones);
    }

    /**
     * Asks the adapter for every row, not only those laid out, and gathers the names into a set so
     * row order never affects the comparisons.
     */
    private static Set<String> filas(ActividadHeroe h) {
        Set<String> n = new HashSet<>();
        for (int i = 0; i < lista(h).getAdapter().getCount(); i++) {
            View v = lista(h).getAdapter().getView(i, null, lista(h));
            n.add(((TextView) v.findViewById(R.id.txtNombreCaciones)).getText().toString());
        }
        return n;
    }

    private static Set<String> conjunto(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static String leer(String ruta) throws Exception {
        return new String(Files.readAllBytes(almacen(ruta).toPath()));
    }

    /**
     * Clearing the active network info is how these tests make the app see no connection.
     */
    private static void sinConexion() {
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * With Hello already on storage, both account files are listed and only Hello's checkbox is
     * checked. The download-all, download-selected and search controls are enabled, and the
     * loading panel is gone.
     */
    @Test
    public void enLineaListaDropboxYMarcaLosQueYaEstan() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        ActividadHeroe h = abrir("Ana");
        assertEquals("Ana", h.getTitle().toString());
        assertEquals(conjunto("Hello", "Thank you"), filas(h));
        assertTrue(((CheckBox) fila(lista(h), "Hello").findViewById(R.id.checkBoxCancion)).isChecked());
        assertFalse(((CheckBox) fila(lista(h), "Thank you").findViewById(R.id.checkBoxCancion)).isChecked());
        assertTrue(h.findViewById(R.id.btnMenu).isEnabled());
        assertTrue(h.findViewById(R.id.btnMenu2).isEnabled());
        assertTrue(h.findViewById(R.id.texto_buscar_audio).isEnabled());
        assertEquals(View.GONE, h.findViewById(R.id.RelativeLoading).getVisibility());
    }

    /**
     * The banner stays hidden while its request loads and becomes visible only once the listener
     * reports a loaded ad.
     */
    @Test
    public void elAnuncioDelHeroeSePideYSeMuestraAlCargar() {
        AdView anuncio = (AdView) abrir("Ana").findViewById(R.id.ad_view);
        assertTrue(anuncio.isLoading());
        assertEquals(View.GONE, anuncio.getVisibility());
        anuncio.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, anuncio.getVisibility());
    }

    /**
     * Offline, only the stored file is listed, a no-connection toast appears and download-all is
     * disabled.
     */
    @Test
    public void sinConexionSoloLosDelAlmacen() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        sinConexion();
        ActividadHeroe h = abrir("Ana");
        assertEquals(conjunto("Hello"), filas(h));
        assertEquals(h.getString(R.string.txtNoConection), ShadowToast.getTextOfLatestToast());
        assertFalse(h.findViewById(R.id.btnMenu).isEnabled());
    }

    /**
     * The account has no genji folder, so the test expects the connection-problem toast and a list
     * holding only the stored Dragon row.
     */
    @Test
    public void sinCarpetaEnDropboxAvisaYMuestraLosDelAlmacen() throws Exception {
        escribir("OverwatchSounds/en_US/genji/Dragon.mp3", "d");
        ActividadHeroe h = abrir("Genji");
        assertEquals(h.getString(R.string.problemaconexion), ShadowToast.getTextOfLatestToast());
        assertEquals(conjunto("Dragon"), filas(h));
    }

    /**
     * Typing "Hel" leaves only Hello, and emptying the field brings back the full list.
     */
    @Test
    public void buscarFiltraPorNombreYVaciarloMuestraTodos() {
        ActividadHeroe h = abrir("Ana");
        EditText buscar = (EditText) h.findViewById(R.id.texto_buscar_audio);
        buscar.setText("Hel");
        assertEquals(conjunto("Hello"), filas(h));
        buscar.setText("");
        assertEquals(conjunto("Hello", "Thank you"), filas(h));
    }

    /**
     * The offline menu item lists only stored sounds and disables both download buttons. The
     * Overwatch item restores the full list and enables download-selected again.
     */
    @Test
    public void menuSoloDescargadosYTodos() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        ActividadHeroe h = abrir("Ana");
        shadowOf(h).clickMenuItem(R.id.action_offline);
        assertEquals(conjunto("Hello"), filas(h));
        assertFalse(h.findViewById(R.id.btnMenu).isEnabled());
        assertFalse(h.findViewById(R.id.btnMenu2).isEnabled());
        shadowOf(h).clickMenuItem(R.id.action_overwatch);
        assertEquals(conjunto("Hello", "Thank you"), filas(h));
        assertTrue(h.findViewById(R.id.btnMenu2).isEnabled());
    }

    /**
     * Download-selected with nothing marked only toasts. After clicking the Thank you row to mark
     * it, the confirm dialog counts 1. Accepting writes only that file's account bytes to storage,
     * and the latest dialog is no longer showing afterwards.
     */
    @Test
    public void descargaLosMarcados() throws Exception {
        ActividadHeroe h = abrir("Ana");
        h.findViewById(R.id.btnMenu2).performClick();
        assertEquals(h.getString(R.string.noAudioSelected), ShadowToast.getTextOfLatestToast());

        fila(lista(h), "Thank you").performClick();
        h.findViewById(R.id.btnMenu2).performClick();
        assertEquals("Do you want to download 1 selected sounds?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("gracias", leer("OverwatchSounds/en_US/ana/Thank you.mp3"));
        assertFalse(almacen("OverwatchSounds/en_US/ana/Hello.mp3").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Hello's laid-out row is passed as convertView for the Thank you position after that row was
     * marked. The adapter has to reset the reused row, hiding delete and showing an enabled listen
     * button, instead of keeping Hello's downloaded state.
     */
    @Test
    public void marcadoParaDescargarMuestraEscucharAunqueLaFilaVengaDeUnoDescargado() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        ActividadHeroe h = abrir("Ana");
        View faltaba = fila(lista(h), "Thank you");
        faltaba.performClick();
        View v = lista(h).getAdapter().getView(lista(h).getPositionForView(faltaba), fila(lista(h), "Hello"), lista(h));
        assertEquals("Thank you", ((TextView) v.findViewById(R.id.txtNombreCaciones)).getText().toString());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btnBotonBorrar).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnBoton).getVisibility());
        assertTrue(v.findViewById(R.id.btnBoton).isEnabled());
    }

    /**
     * Download-all counts only the missing file, 1 of the 2, and leaves Hello's existing content
     * "ya" as it was.
     */
    @Test
    public void descargaTodosLosQueFaltan() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "ya");
        ActividadHeroe h = abrir("Ana");
        h.findViewById(R.id.btnMenu).performClick();
        assertEquals("Do you want to download 1 sounds?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("gracias", leer("OverwatchSounds/en_US/ana/Thank you.mp3"));
        assertEquals("ya", leer("OverwatchSounds/en_US/ana/Hello.mp3"));
    }

    /**
     * AsyncTasks go into a queue instead of running. The first queued task is run by hand and the
     * looper is idled, so the screen finishes loading before download-all is pressed. Accepting
     * queues the download, and the negative button cancels it before it runs. Running it
     * afterwards must give the cancel toast, queue nothing more, and leave one entry in the ana
     * folder.
     */
    @Test
    public void cancelarParaTrasElArchivoEnCurso() {
        List<Runnable> cola = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(cola::add);
        ActividadHeroe h = abrir("Ana");
        cola.remove(0).run();
        esperar();
        h.findViewById(R.id.btnMenu).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        cola.remove(0).run();
        esperar();
        assertEquals(h.getString(R.string.downloadCancel), ShadowToast.getTextOfLatestToast());
        assertTrue(cola.isEmpty());
        assertEquals(1, almacen("OverwatchSounds/en_US/ana").list().length);
    }

    /**
     * Clicking a stored row plays the file from its path, and a second click releases the first
     * player, so its state is END. The empty stored file counts as corrupted: clicking its row
     * shows the corrupted-file toast and deletes the file.
     */
    @Test
    public void tocarUnoDescargadoLoReproduceYSiEstaVacioLoBorra() throws Exception {
        File hello = escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        File vacio = escribir("OverwatchSounds/en_US/ana/Thank you.mp3", "");
        ActividadHeroe h = abrir("Ana");
        fila(lista(h), "Hello").performClick();
        assertTrue(reproductor.isReallyPlaying());
        assertEquals(Uri.parse(hello.toString()), reproductor.getSourceUri());

        ShadowMediaPlayer primero = reproductor;
        fila(lista(h), "Hello").performClick();
        assertEquals(ShadowMediaPlayer.State.END, primero.getState());

        fila(lista(h), "Thank you").performClick();
        assertEquals(h.getString(R.string.corruptedFile), ShadowToast.getTextOfLatestToast());
        assertFalse(vacio.exists());
    }

    /**
     * With the media info returning null, no source loads. Both the stored row click and the
     * online listen button are expected to toast "Error", and the second click shows the screen
     * still responds.
     */
    @Test
    public void tocarUnoQueNoSePuedeLeerAvisaYNoCierra() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "cortado");
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> null);
        ActividadHeroe h = abrir("Ana");
        fila(lista(h), "Hello").performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        fila(lista(h), "Thank you").findViewById(R.id.btnBoton).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The listen button on an online row sets the player's data source to the temporary link the
     * client gives for /en_US/ana/Thank you.mp3, and it shows "Loading: 0%". After 100 ms of
     * main-looper time, longer than the 50 ms preparation delay, the player is playing and the
     * loading text is invisible. The row is looked up again because layout can rebuild it.
     */
    @Test
    public void escucharEnLineaPideUnEnlaceTemporal() throws Exception {
        ActividadHeroe h = abrir("Ana");
        fila(lista(h), "Thank you").findViewById(R.id.btnBoton).performClick();
        TextView carga = (TextView) fila(lista(h), "Thank you").findViewById(R.id.txtCarga_Cancion);
        assertEquals(View.VISIBLE, carga.getVisibility());
        assertEquals("Loading: 0%", carga.getText().toString());
        String enlace = DropboxClientFactory.getClient().files().getTemporaryLink("/en_US/ana/Thank you.mp3").getLink();
        assertEquals(DataSource.toDataSource(enlace), reproductor.getDataSource());

        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(reproductor.isReallyPlaying());
        carga = (TextView) fila(lista(h), "Thank you").findViewById(R.id.txtCarga_Cancion);
        assertEquals(View.INVISIBLE, carga.getVisibility());
    }

    /**
     * Deleting the only stored file removes its row, and because the ana folder is then empty, the
     * folder is removed too.
     */
    @Test
    public void borrarUnoQuitaLaFilaYLaCarpetaVacia() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        ActividadHeroe h = abrir("Ana");
        fila(lista(h), "Hello").findViewById(R.id.btnBotonBorrar).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(conjunto("Thank you"), filas(h));
        assertFalse(almacen("OverwatchSounds/en_US/ana").exists());
    }

    /**
     * The multi-delete dialog lists both stored sounds, and pressing the neutral then the positive
     * button leaves the folder empty.
     */
    @Test
    public void borrarVariosEnLinea() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        escribir("OverwatchSounds/en_US/ana/Thank you.mp3", "gracias");
        ActividadHeroe h = abrir("Ana");
        h.findViewById(R.id.btnMenu3).performClick();
        ListView marcados = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listaopciones);
        assertEquals(2, marcados.getAdapter().getCount());
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, almacen("OverwatchSounds/en_US/ana").list().length);
    }

    /**
     * Offline, confirming with no dialog row marked deletes nothing. Clicking the first dialog row
     * and confirming deletes one file, and the list shrinks to the one that is left.
     */
    @Test
    public void borrarVariosSinConexionYSoloLosMarcados() throws Exception {
        escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        escribir("OverwatchSounds/en_US/ana/Thank you.mp3", "gracias");
        sinConexion();
        ActividadHeroe h = abrir("Ana");
        h.findViewById(R.id.btnMenu3).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, almacen("OverwatchSounds/en_US/ana").list().length);
        h.findViewById(R.id.btnMenu3).performClick();
        ListView marcados = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listaopciones);
        marcados.getAdapter().getView(0, null, marcados).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, almacen("OverwatchSounds/en_US/ana").list().length);
        assertEquals(1, lista(h).getAdapter().getCount());
    }

    /**
     * The second row is downloaded, then the connection goes away. Deleting all stored sounds must
     * also drop their rows, leaving only the first row, which was never downloaded.
     */
    @Test
    public void borrarVariosTrasPerderLaConexionQuitaSusFilas() throws Exception {
        ActividadHeroe h = abrir("Ana");
        ListView l = lista(h);
        String primera = ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.txtNombreCaciones)).getText().toString();
        l.getAdapter().getView(1, null, l).performClick();
        h.findViewById(R.id.btnMenu2).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        sinConexion();
        h.findViewById(R.id.btnMenu3).performClick();
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, almacen("OverwatchSounds/en_US/ana").list().length);
        assertEquals(conjunto(primera), filas(h));
    }

    /**
     * Offline with no stored folder, showing all and confirming multi-delete must end with an
     * empty list rather than an exception.
     */
    @Test
    public void sinConexionNiCarpetaMostrarTodoYBorrarNoCierran() {
        sinConexion();
        ActividadHeroe h = abrir("Ana");
        shadowOf(h).clickMenuItem(R.id.action_overwatch);
        h.findViewById(R.id.btnMenu3).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lista(h).getAdapter().getCount());
    }

    /**
     * Each of three long presses opens the options dialog and picks item 0, 1 and then 2. The
     * first activity started is a chooser that wraps ACTION_SEND with the file's URI. The picks
     * also copy the file to Ringtones, set the notification sound and the ringtone, and end with
     * the notification-change toast.
     */
    @Test
    public void mantenerPulsadoComparteOPoneDeTono() throws Exception {
        File hello = escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        ActividadHeroe h = abrir("Ana");
        Dialog opciones;
        for (int opcion = 0; opcion < 3; opcion++) {
            fila(lista(h), "Hello").performLongClick();
            opciones = ShadowDialog.getLatestDialog();
            ((ListView) opciones.findViewById(R.id.listaopciones)).performItemClick(null, opcion, 0);
        }
        Intent elegir = siguiente(h);
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals(Uri.fromFile(hello), enviar.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals("hola", leer("Ringtones/Hello.mp3"));
        assertNotNull(Settings.System.getString(h.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertNotNull(Settings.System.getString(h.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(h.getString(R.string.notifichange), ShadowToast.getTextOfLatestToast());
    }
}
