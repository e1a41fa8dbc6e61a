/*
 * Manages one hero's audio clips for one language: listing, search, download and deletion. On
 * start, with a network, it lists the hero's Dropbox folder in the background, flagging each clip
 * by whether a file of that name already sits under OverwatchSounds/<idioma>/<hero>. Offline, or
 * if the listing fails, it builds the list from that local folder instead. ListaCaciones is the
 * one list that the adapter, the delete dialog and the download steps all read and change.
 * Downloads run one clip at a time: descargar starts a DownloadTask, whose completion calls
 * descargar again until the queue is used up, and SePermiteDescargar can stop that chain.
 */
package com.obdalor.overwatch.sounds.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.adapters.AdaptadorBorrar;
import com.obdalor.overwatch.sounds.adapters.AdaptadorListaCaciones;
import com.obdalor.overwatch.sounds.classes.Cancion;
import com.obdalor.overwatch.sounds.classes.DropboxClientFactory;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ActividadHeroe extends AppCompatActivity {

    private ListView listaCanciones;
    private EditText autocomplet;
    private RelativeLayout loading;
    private String heroeSeleccionado;
    private ArrayList<String> listaurl;
    /**
     * Backing list for the adapter: filled by LlamadaPI or ActivarDescargados, trimmed by
     * BorrarSinInternet, and re-flagged by RecargarLista.
     */
    private ArrayList<Cancion> ListaCaciones;
    private AdaptadorListaCaciones adapter;
    private Button btnDescargarTodas;
    private Button btnDescargarSeleccionados;
    private Button btnBorrarArchivos;
    private DownloadTask downloadTask;
    /**
     * Download queue, rebuilt before each batch from either the adapter's selection or its
     * not-yet-downloaded clips.
     */
    private ArrayList<Cancion> CancionesParaDescargar;
    /**
     * Index of the next queued clip to start; when descargar runs, it also equals the number of
     * clips already downloaded in the batch.
     */
    private int contadorlista = 0;
    /**
     * true means the full list is shown. CargarListaDescargados sets it false and CargarListaTODOS
     * sets it back, and each acts only when the value actually changes.
     */
    private boolean Descargados = true;//Verificar si estemos viendo los descargados o todos
    private ProgressDialog mProgressDialog;
    /**
     * Checked after each finished download; false stops the chain. It is set back to true whenever
     * a download confirmation dialog is opened.
     */
    private boolean SePermiteDescargar = true;
    /**
     * Toggle passed to AdaptadorBorrar.SelectAll by the delete dialog's neutral button; it starts
     * true for each new dialog and flips on every press.
     */
    private Boolean lista;
    /**
     * Language folder from the intent extra; it is the first path segment both locally and in
     * Dropbox.
     */
    private String idioma;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heroe);
        // Runs first because the lists, buttons, progress dialog and Dropbox client it sets up are
        // used by everything below.
        DeclaracionObejtos();
        idioma = getIntent().getStringExtra("extraIdioma");
        String personaje = getIntent().getStringExtra("extraHeroe");
        Log.e("IDIOMA", String.valueOf(idioma));
        Log.e("IDIOMA", String.valueOf(idioma));
        Log.e("IDIOMA", String.valueOf(idioma));
        Log.e("IDIOMA", String.valueOf(idioma));
        setTitle(personaje);

        // The lowercased hero name is the folder name in every local and remote path, while the
        // title keeps the extra as given.
        heroeSeleccionado = personaje.toLowerCase();
        // Ocultar el teclado
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The search key only hides the keyboard; filtering happens on each text change through
        // the watcher added below.
        autocomplet.setOnEditorActionListener(new TextView.OnEditorActionListener() { //EVENTO INTRO
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(autocomplet.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        autocomplet.clearFocus();
        initialise();
        ControlarVolumen();

        //Comprobar Internet al iniciar Actividad
        if (ComprobarInternet()) {//Si puede conectarse a internet

            autocomplet.setEnabled(false);//haremos que no puedan buscar mientras se cargan los archivos
            // Runs the listing on a background thread; its onPostExecute re-enables search and
            // sets up the list.
            LlamadaAPIListaUrl();
            //Cuando se finalice la llamada ACtivaremos los botones buscar y el boton de seleccionar y descargar todos los audios

        } else {//Si no puede conectarse a internet
            // Offline, the list comes straight from the local folder, and ActivarDescargados
            // enables the delete button.
            ActivarDescargados();
            Toast.makeText(this, getResources().getString(R.string.txtNoConection), Toast.LENGTH_SHORT).show();
        }

        autocomplet.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change refilters by the whole current text, not just the typed characters.
                ActualizarLista(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
    }

    /**
     * Empty text also leaves the downloaded-only view through CargarListaTODOS, and then shows
     * every song. Nothing happens until an adapter exists.
     */
    private void ActualizarLista(String value) {
        if (adapter != null) {
            if (value.equals("")) {
                CargarListaTODOS();
            }
            // The filter is applied after the possible view switch, so clearing the text shows the
            // full, unfiltered list.
            adapter.CambiarListaPersonalizada(value);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu3, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean devolver = true;

        // The up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            Log.d("entr", "entrs");
            finish();
        } else {
            switch (item.getItemId()) {
                case R.id.action_overwatch:
                    // Clears both the search field and the adapter's filter, then redraws.
                    autocomplet.setText("");
                    adapter.CambiarListaPersonalizada("");
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.action_offline:
                    // Switches to the downloaded-only view; the switch is skipped when no network
                    // is available.
                    autocomplet.setText("");
                    if (ComprobarInternet()) {
                        CargarListaDescargados();
                    }
                    break;

                default:
                    // Unknown items fall back to the default handling, and its result is returned.
                    devolver = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return devolver;
    }

    private void initialise() {
        // Installs the layout toolbar as the action bar, so menu3 and the up arrow appear on it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void ControlarVolumen() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Warns when the music stream is below half its maximum. Example: a maximum of 15 gives
        // 15/2 = 7 by integer division, so volumes 0 to 6 show the toast and 7 does not.
        if ((am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) > am.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            Toast.makeText(this, getResources().getString(R.string.lowvolumen), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a dialog listing the currently flagged clips so the user can pick which to delete.
     */
    public void DeleteAudio(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setTitle(getResources().getString(R.string.txtselectAudioBorrar));

        final View convertView = getLayoutInflater().inflate(R.layout.opciones_audio, null);
        builder.setView(convertView);
        final ArrayList<Cancion> canciones = new ArrayList<>();

        // Only entries whose selecionada flag is set are offered in the dialog.
        for (int i = 0; i < ListaCaciones.size(); i++) {
            if (ListaCaciones.get(i).isSelecionada()) {
                canciones.add(ListaCaciones.get(i));
            }
        }

        final AdaptadorBorrar adaptadorBorrar = new AdaptadorBorrar(this, canciones);

        final ListView lv = convertView.findViewById(R.id.listaopciones);

        lv.setAdapter(adaptadorBorrar);
        // Each new dialog starts with the toggle at true, so the first Select all press passes
        // true.
        lista = true;

        // The builder gets empty listeners and the real ones are attached after show(). Builder
        // listeners would dismiss the dialog on every click, and getButton returns a button only
        // once the dialog is shown.
        builder.setNeutralButton("Select all", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //BorrarLista
                if (ComprobarInternet()) {
                    // Online, deletion is left to AdaptadorBorrar.borrar. Offline,
                    // BorrarSinInternet deletes the files itself and removes the matching entries
                    // from ListaCaciones.
                    adaptadorBorrar.borrar();
                } else {
                    BorrarSinInternet(adaptadorBorrar.DevolverLista());
                }
                // The main list is redrawn in both cases before the dialog closes.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alternates between selecting and clearing all rows in the dialog list; the
                // dialog stays open because this listener does not dismiss it.
                adaptadorBorrar.SelectAll(lista);
                lista = !lista;
                adaptadorBorrar.notifyDataSetChanged();
                Log.d("cambiando", "Cambiado");
            }
        });
    }

    /**
     * Deletes the local file of each selected entry in Borrar and drops every ListaCaciones entry
     * with the same ruta.
     */
    private void BorrarSinInternet(ArrayList<Cancion> Borrar) {
        Log.d("Tamaño 1", String.valueOf(Borrar.size()));
        for (int i = Borrar.size() - 1; i >= 0; i--) {
            if (Borrar.get(i).isSelecionada()) {
                // The path joins external storage, OverwatchSounds and the entry's ruta, which
                // ActivarDescargados builds as idioma/hero/file name.
                File direct = new File(Environment.getExternalStorageDirectory().toString()
                        + "/OverwatchSounds/" + Borrar.get(i).getRuta());
                if (direct.exists()) {
                    boolean deleted = direct.delete();
                    // A failed delete keeps the entry in the list and only shows an error toast.
                    if (!deleted) {
                        Toast.makeText(this, getResources().getString(R.string.txtSongDeleteError), Toast.LENGTH_SHORT).show();
                    } else {
                        // Borrar holds copies, so the shown entry is found by its ruta; like the other
                        // deletes, it is unselected before it is removed.
                        for (int j = ListaCaciones.size() - 1; j >= 0; j--) {
                            // Counting j down keeps the indices of unvisited entries valid after
                            // remove(j), so every entry sharing this ruta is removed.
                            if (ListaCaciones.get(j).getRuta().equals(Borrar.get(i).getRuta())) {
                                ListaCaciones.get(j).setSelecionada(false);
                                ListaCaciones.remove(j);
                            }
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Also starts the banner ad request; the view becomes visible only once an ad has loaded.
     */
    public void DeclaracionObejtos() {
        mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("ANUNCIO", "ANUNCIO");
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        // One progress dialog is reused for every batch; Notificaciones switches it to determinate
        // with the batch size.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside taps do not close it, so its Cancel button is the only way to
        // stop a batch.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag lets the running download finish but keeps onPostExecute from
                // starting the next one. RecargarLista then flags the clips already saved.
                SePermiteDescargar = false;
                Toast.makeText(ActividadHeroe.this, getResources().getString(R.string.downloadCancel), Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
                RecargarLista();
            }
        });
        listaurl = new ArrayList<>();
        ListaCaciones = new ArrayList<>();
        CancionesParaDescargar = new ArrayList<>();

        listaCanciones = findViewById(R.id.listaCanciones);
        loading = findViewById(R.id.RelativeLoading);
        autocomplet = findViewById(R.id.texto_buscar_audio);

        btnDescargarTodas = findViewById(R.id.btnMenu);
        btnDescargarSeleccionados = findViewById(R.id.btnMenu2);
        btnBorrarArchivos = findViewById(R.id.btnMenu3);
        // The Dropbox client is set up from a resource string before LlamadaPI or DownloadTask can
        // call getClient.
        DropboxClientFactory.init(getResources().getString(R.string.token));
    }


    /**
     * True only when an active network exists and reports itself connected; used to choose between
     * the Dropbox and local-only paths.
     */
    private boolean ComprobarInternet() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void LlamadaAPIListaUrl() {
        listaurl.clear();
        // An AsyncTask instance runs only once, so each call creates a new LlamadaPI.
        LlamadaPI llamadasapi = new LlamadaPI();
        llamadasapi.execute();
    }

    /**
     * Builds the list from the hero's local folder and installs a new adapter over it.
     */
    public void ActivarDescargados() {
        loading.setVisibility(View.GONE);
        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma + "/" + heroeSeleccionado);
        // listFiles can return null for a missing folder, so files is read only after the folder
        // is confirmed to exist. With no folder the adapter is created over an empty list.
        File[] files = direct.listFiles();

        if (direct.exists()) {
            if (files.length > 0) {
                for (File file : files) {
                    // The display name drops the last four characters, which for a .mp3 file is
                    // the extension. Example: "hello.mp3" gives "hello". The ruta is relative to
                    // OverwatchSounds.
                    ListaCaciones.add(new Cancion(file.getName().substring(0, file.getName().length() - 4), idioma + "/" + heroeSeleccionado + "/" + file.getName(), true));
                }
            } else {
                // An existing but empty folder shows a toast; a missing folder shows nothing and
                // leaves the list as it was.
                Toast.makeText(this, getResources().getString(R.string.noaudio) + heroeSeleccionado, Toast.LENGTH_LONG).show();
            }
        }
        adapter = new AdaptadorListaCaciones(this, ListaCaciones, idioma, heroeSeleccionado);
        listaCanciones.setAdapter(adapter);
        btnBorrarArchivos.setBackgroundResource(R.drawable.main);
        btnBorrarArchivos.setEnabled(true);
    }

    public void CargarListaTODOS() {
        if (!Descargados) {
            Descargados = true;
            btnDescargarTodas.setEnabled(true);
            btnDescargarSeleccionados.setEnabled(true);
            btnBorrarArchivos.setEnabled(true);
            btnDescargarTodas.setBackgroundResource(R.drawable.main);
            btnDescargarSeleccionados.setBackgroundResource(R.drawable.main);
            btnDescargarTodas.setBackgroundResource(R.drawable.main);
            adapter.CambiarListaYADESCARGADOS("TODOS");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters the downloaded-only view with the "Añadir" key, disables both download buttons and
     * keeps delete enabled. When Descargados is already false, a call does nothing.
     */
    public void CargarListaDescargados() {
        if (Descargados) {
            Descargados = false;
            btnDescargarTodas.setEnabled(false);
            btnDescargarSeleccionados.setEnabled(false);
            btnBorrarArchivos.setEnabled(true);
            btnDescargarTodas.setBackgroundResource(R.drawable.backgroundbuttonoff);
            btnDescargarSeleccionados.setBackgroundResource(R.drawable.backgroundbuttonoff);
            btnBorrarArchivos.setBackgroundResource(R.drawable.main);
            adapter.CambiarListaYADESCARGADOS("Añadir");
            adapter.notifyDataSetChanged();
        }
    }

    public void DescargarSeleccionadas(View v) {
        if (ComprobarInternet()) {
            // DevolverLista returns the number of selected clips here; zero shows a toast and no
            // dialog.
            if (adapter.DevolverLista() == 0) {
                Toast.makeText(this, getResources().getString(R.string.noAudioSelected), Toast.LENGTH_SHORT).show();
            } else {
                // Re-arms the download chain, because an earlier cancel may have cleared the flag.
                SePermiteDescargar = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.txtSelectDownloadMusic2));
                builder.setMessage(getResources().getString(R.string.descargarcantidadAudio) + " " + adapter.DevolverLista() + " " + getResources().getString(R.string.audioselected));

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The folders must exist before DownloadTask opens its FileOutputStream,
                        // which does not create parent directories.
                        CrearCarpetaHeroe();
                        // A new list is filled with the current selection, so later changes to the
                        // adapter's selection do not alter this batch's order or length.
                        CancionesParaDescargar = new ArrayList<>();
                        CancionesParaDescargar.addAll(adapter.DevolverListaCacionesSeleccionadas());
                        // Notificaciones sizes the progress bar from the queue, so it runs after
                        // the queue is filled. contadorlista is reset so descargar starts at index
                        // 0.
                        Notificaciones();
                        contadorlista = 0;
                        descargar();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.txtNoConection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Same flow as DescargarSeleccionadas, but it queues the adapter's not-yet-downloaded clips
     * and has no empty check. With an empty queue, descargar finds nothing to start and dismisses
     * the dialog at once.
     */
    public void DescargarTodas(View v) {
        if (ComprobarInternet()) {
            SePermiteDescargar = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.txtSelectDownloadMusic1));
            builder.setMessage(getResources().getString(R.string.descargarcantidadAudio) + " " + adapter.DevolverListaCacionesNoDescargadas().size() + " " + getResources().getString(R.string.audio));

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CancionesParaDescargar = new ArrayList<>();
                    CancionesParaDescargar.addAll(adapter.DevolverListaCacionesNoDescargadas());
                    CrearCarpetaHeroe();
                    contadorlista = 0;
                    Notificaciones();
                    descargar();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.txtNoConection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mkdir makes one level only, so the language folder is created before the hero folder inside
     * it.
     */
    private void CrearCarpetaHeroe() {
        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma);
        if (!direct.exists()) {
            direct.mkdir();
        }
        File direct2 = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma + "/" + heroeSeleccionado);
        if (!direct2.exists()) {
            direct2.mkdir();
        }
    }

    /**
     * Switches the shared progress dialog to determinate, with the maximum equal to the queue
     * size, and shows it. Example: 12 queued clips start at 0/12.
     */
    public void Notificaciones() {
        mProgressDialog.setMessage(getResources().getString(R.string.txtDescargando) + " " + heroeSeleccionado);
        mProgressDialog.setMax(CancionesParaDescargar.size());
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    /**
     * Advances the queue one step. Progress is set to the number of clips finished, then either
     * the next clip starts or, past the end, the list is re-flagged and the dialog closed. Example
     * with 3 clips: calls see contadorlista 0, 1 and 2 and each starts a task; the fourth call
     * sees 3 and finishes.
     */
    public void descargar() {
        mProgressDialog.setProgress(contadorlista);
        if (CancionesParaDescargar.size() > contadorlista) {
            downloadTask = new DownloadTask(ActividadHeroe.this);
            // Only the clip name is passed; DownloadTask rebuilds both paths from idioma and
            // heroeSeleccionado and appends ".mp3".
            downloadTask.execute(CancionesParaDescargar.get(contadorlista).getName());
            // Incremented right after execute, so the next call, made from onPostExecute, reads
            // the following entry.
            contadorlista++;
        } else {
            RecargarLista();
            mProgressDialog.dismiss();
        }
    }

    /**
     * Sets the flag on each listed clip whose <name>.mp3 now exists in the hero folder. It never
     * clears flags, so clips without a file keep their current state.
     */
    private void RecargarLista() {
        for (int i = 0; i < ListaCaciones.size(); i++) {
            File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma + "/" + heroeSeleccionado + "/" + ListaCaciones.get(i).getName() + ".mp3");
            if (direct.exists()) {
                ListaCaciones.get(i).setSelecionada(true);
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Downloads one clip from Dropbox into the hero folder while holding a partial wake lock, then
     * hands control back to descargar.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Used for the power service and the error toast.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;


        DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Tagged with the task's class name and acquired without a timeout; onPostExecute
            // releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected String doInBackground(String... sUrl) {

            // The stream is opened before the download, so the local file exists, possibly empty,
            // even when the download fails. try-with-resources closes it either way.
            try (FileOutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/OverwatchSounds/" + idioma + "/" + heroeSeleccionado + "/" + sUrl[0] + ".mp3")) {
                // The remote path mirrors the local layout: /<idioma>/<hero>/<name>.mp3.
                DropboxClientFactory.getClient().files().download("/" + idioma + "/" + heroeSeleccionado + "/" + sUrl[0] + ".mp3").download(outputStream);
                // null signals success; any exception becomes its string, which onPostExecute
                // treats as failure.
                return null;
            } catch (Exception e) {
                Log.d("error internet", e.toString());
                return e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("Devolver", String.valueOf(result));
            // Released before branching, so every finished task gives its lock back.
            mWakeLock.release();
            if (result == null) {
                // On success the chain continues only if no cancel happened; a cancel has already
                // dismissed the dialog through its button.
                if (SePermiteDescargar) {
                    descargar();
                }
            } else {
                // A failure ends the whole batch: the dialog closes, no later clips start, and
                // RecargarLista is not run.
                Toast.makeText(context, getResources().getString(R.string.txtdownloadError), Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Lists the hero's Dropbox folder in the background and appends one Cancion per entry to
     * ListaCaciones; onPostExecute then installs the adapter.
     */
    private class LlamadaPI extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                // isCancelled is checked before the call and after each entry, so a cancel stops
                // appending at an entry boundary.
                if (!isCancelled()) {
                    ListFolderResult result = DropboxClientFactory.getClient().files().listFolder("/" + idioma + "/" + heroeSeleccionado + "/");
                    for (Metadata metadata : result.getEntries()) {

                        // A clip counts as present when a local file with the exact remote name
                        // exists in the hero folder.
                        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma + "/" + heroeSeleccionado + "/" + metadata.getName());
                        if (direct.exists()) {
                            // This ruta is the remote path as Dropbox displays it, starting with
                            // '/'. It keeps the folders' case, so it also names the local file
                            // under OverwatchSounds, like the relative ruta of ActivarDescargados.
                            ListaCaciones.add(new Cancion(metadata.getName().substring(0, metadata.getName().length() - 4), metadata.getPathDisplay(), true));
                        } else {
                            // Not present locally: same name and ruta, with the flag false.
                            ListaCaciones.add(new Cancion(metadata.getName().substring(0, metadata.getName().length() - 4), metadata.getPathDisplay(), false));
                        }
                        if (isCancelled())
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure, including one partway through the listing, returns its message;
                // entries added before it stay in ListaCaciones.
                return e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("return", String.valueOf(result));
            // The loading overlay hides on both outcomes.
            loading.setVisibility(View.GONE);
            if (result == null) {
                //Activamos los botones de descargar todos
                btnDescargarTodas.setBackgroundResource(R.drawable.main);
                btnDescargarSeleccionados.setBackgroundResource(R.drawable.main);
                btnBorrarArchivos.setBackgroundResource(R.drawable.main);
                btnDescargarTodas.setEnabled(true);
                btnDescargarSeleccionados.setEnabled(true);
                btnBorrarArchivos.setEnabled(true);
            } else {
                Toast.makeText(ActividadHeroe.this, getResources().getString(R.string.problemaconexion), Toast.LENGTH_SHORT).show();
                // On failure the local folder's files are appended to the same list, and
                // ActivarDescargados builds an adapter that the one created below then replaces.
                ActivarDescargados();
            }
            // Searching is allowed again, undoing the disable done in onCreate.
            autocomplet.setEnabled(true);
            // The main adapter is created here, after the listing ends. Until then adapter is
            // null, and the search watcher and the buttons that use it have nothing to act on.
            adapter = new AdaptadorListaCaciones(ActividadHeroe.this, ListaCaciones, idioma, heroeSeleccionado);
            listaCanciones.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        // The ad view is paused, resumed and destroyed along with the activity.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Clearing the flag keeps a running DownloadTask from starting the next clip once the
        // activity is being destroyed.
        SePermiteDescargar = false;
        super.onDestroy();
    }
}
