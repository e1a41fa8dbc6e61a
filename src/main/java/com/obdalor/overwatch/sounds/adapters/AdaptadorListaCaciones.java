/*
 * Shows a hero's audio clips for one language as list rows and acts on the matching local files at
 * external storage /OverwatchSounds/<idioma>/<Heroe>/<name>.mp3. Whether that file exists decides
 * what a row offers: tap to play or to toggle selection, delete, long-press options, or stream.
 * All rows share one MediaPlayer. The play button resets it and starts a DownloadTask, which
 * fetches a temporary Dropbox link and prepares the stream. The prepared and buffering listeners
 * then update the streaming row through posicionmirar. Filter methods refill the displayed list
 * from a private full copy, and selection state is always read through that copy.
 */
package com.obdalor.overwatch.sounds.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.classes.Cancion;
import com.obdalor.overwatch.sounds.classes.DropboxClientFactory;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class AdaptadorListaCaciones extends BaseAdapter {

    private Boolean Controlador = true;
    /**
     * Index in the displayed list of the row being streamed, or -1 before the first stream.
     * DownloadTask sets it, and the prepared and buffering listeners use it to find the row whose
     * loading label they update.
     */
    private int posicionmirar=-1;
    /**
     * Full song list, filled in the constructor with the same Cancion objects the caller passed.
     * Filtering and deleting never remove from it, so it stays the source for refilling the
     * displayed list and for selection state.
     */
    private ArrayList<Cancion> ListaCaciones = new ArrayList<>();
    private Activity activity;
    /**
     * The caller's own list object, not a copy. Filters clear and refill it in place and deletes
     * remove from it, so the caller sees every change too.
     */
    private ArrayList<Cancion> ListaCacionesParaMostrar;
    /**
     * Single player shared by every row. A local tap replaces it, and the play and delete buttons
     * stop and reset it.
     */
    private MediaPlayer mMediaPlayer=null;
    private String idioma, Heroe;
    private Dialog dialog;

    /**
     * ListaCaciones copies the element references before the displayed list is shared, so later
     * clear() calls on the displayed list leave the full list intact.
     */
    public AdaptadorListaCaciones(Activity activity, ArrayList<Cancion> listaCaciones, String idioma, String Heroe) {
        this.ListaCaciones.addAll(listaCaciones);
        this.activity = activity;
        this.ListaCacionesParaMostrar = listaCaciones;
        this.idioma = idioma;
        this.Heroe = Heroe;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCount() {
        // Row count follows the displayed (possibly filtered) list, not the full list.
        return ListaCacionesParaMostrar.size();
    }

    @Override
    public String getItem(int position) {
        return ListaCacionesParaMostrar.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflator = activity.getLayoutInflater();

        final ViewHolder holder;

        // A recycled view keeps its ViewHolder in its tag, so findViewById runs only once per
        // inflated view. Every listener below is still reattached on each bind because it captures
        // this call's position.
        if (view == null) {
            holder = new ViewHolder();
            view = inflator.inflate(R.layout.adaptador_lista_canciones, null);
            holder.txtNombreCancion = view.findViewById(R.id.txtNombreCaciones);
            holder.txt_Carga_Cancion = view.findViewById(R.id.txtCarga_Cancion);
            holder.txtCheckBox = view.findViewById(R.id.checkBoxCancion);
            holder.btnBoton = view.findViewById(R.id.btnBoton);
            holder.btnBotonBorrar = view.findViewById(R.id.btnBotonBorrar);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // The options dialog opens only for songs already on disk. Returning false reports the
        // long press as not handled.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //CUANDO MANTENGO PRESIONADO UN ITEM
                final File direct = new File(Environment.getExternalStorageDirectory().toString() +
                        "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCacionesParaMostrar.get(position).getName() + ".mp3");
                if (direct.exists()) {
                    opensongoptions(position, holder.txtCheckBox);
                }
                return false;
            }
        });

        // For a downloaded song a tap plays the local file, or removes it when it is empty.
        // Otherwise the tap only toggles the song's selection, which marks it for later download.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //CUANDO PRESIONO UN ITEM
                File direct = new File(Environment.getExternalStorageDirectory().toString() +
                        "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCacionesParaMostrar.get(position).getName() + ".mp3");
                Log.d("tamaño", String.valueOf(direct.length()));
                Log.d("tamaño", "xsite: " + direct.exists());
                if (direct.exists()) {
                    Log.d("tamaño", String.valueOf(direct.length()));
                    // A file of length 0, for example one left by an interrupted download, cannot
                    // be played, so it is deleted and the row is unselected.
                    if (direct.length() == 0) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.corruptedFile), Toast.LENGTH_LONG).show();
                        EliminarArchivoCorrupto(direct, position, holder.txtCheckBox, holder.btnBotonBorrar);
                    } else {
                        // create returns null for a file it cannot decode; the old player stays.
                        MediaPlayer reproductor = MediaPlayer.create(activity, Uri.parse(direct.toString()));
                        if (reproductor != null) {
                            // The previous player is released only after the replacement was
                            // created. The new player has none of the prepared or buffering
                            // listeners until the next getView call registers them on it.
                            mMediaPlayer.release();
                            mMediaPlayer = reproductor;
                            mMediaPlayer.start();
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // Selection is read from and written to the full list's entry, found with
                    // indexOf, so the flag survives filtering of the displayed list.
                    ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).setSelecionada(!ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).isSelecionada());
                    holder.txtCheckBox.setChecked(ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).isSelecionada());
                }
            }
        });


        //ME ASEGURO QUE LA OPCIÓN DE BORRAR SALGA CORRECTAMENTE
        if (ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).isSelecionada()
                && new File(Environment.getExternalStorageDirectory().toString() +
                "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).getName() + ".mp3").exists()) {
            // si el archivo existe mostramos la opcion de borrar
            holder.btnBotonBorrar.setVisibility(View.VISIBLE);
            // The play-online button is hidden and disabled while the delete option shows, so each
            // row offers one of the two actions.
            holder.btnBoton.setVisibility(View.INVISIBLE);
            holder.btnBoton.setEnabled(false);
        } else {
            // caso contrario lo dejamos invisible. This includes a row selected for download but
            // not on disk, whose recycled view may still show the delete option.
            holder.btnBotonBorrar.setVisibility(View.INVISIBLE);
            holder.btnBoton.setVisibility(View.VISIBLE);
            holder.btnBoton.setEnabled(true);
        }

        // The percentage comes from the buffering listener. For example, a stored cantidad of 40
        // shows "Loading: 40%" until onPrepared clears the loading flag.
        if (ListaCacionesParaMostrar.get(position).isCargando()) {
            holder.txt_Carga_Cancion.setVisibility(View.VISIBLE);
            holder.txt_Carga_Cancion.setText("Loading: " + ListaCacionesParaMostrar.get(position).getCantidad() + "%");
        }else{
            holder.txt_Carga_Cancion.setVisibility(View.INVISIBLE);
        }

        // The checkbox and name are taken from the full-list entry, which keeps them consistent
        // with the selection toggle in the click handler.
        holder.txtCheckBox.setChecked(ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).isSelecionada());
        holder.txtNombreCancion.setText(ListaCaciones.get(ListaCaciones.indexOf(ListaCacionesParaMostrar.get(position))).getName());
        // Stopping and then resetting returns the shared player to the idle state. setDataSource
        // in DownloadTask is only valid in that state. The row is marked loading and redrawn
        // before the background task starts.
        holder.btnBoton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                ListaCacionesParaMostrar.get(position).setCargando(true);
                notifyDataSetChanged();
                Log.e("Enviando ", " numero = " + position);
                new DownloadTask(position).execute(); // reproduce el audio online
            }
        });


        //CUANDO PRESIONO SOBRE LA OPCIÓN BORRAR
        holder.btnBotonBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                SacarMensajeBorrarCancion(position, holder.txtCheckBox, holder.btnBotonBorrar, holder.btnBoton);
            }
        });

        // Listeners are registered again on the current player at every bind. onPrepared starts
        // the stream and clears the loading flag of the row recorded in posicionmirar.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mMediaPlayer.start(); // comienza
                ListaCacionesParaMostrar.get(posicionmirar).setCargando(false);
                notifyDataSetChanged();
            }
        });

        // i is the buffered percentage reported by MediaPlayer. It is stored on the streaming row,
        // and each update redraws the whole list.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                Log.e("Buffer i ", String.valueOf(i));
                Log.e("Buffer mediaPlayer", String.valueOf(mediaPlayer));
                ListaCacionesParaMostrar.get(posicionmirar).setCantidad(i);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Removes a zero-length file and, on success, resets only the row's widgets and selection
     * flag. The entry stays in the displayed list, unlike the confirmed delete.
     */
    private void EliminarArchivoCorrupto(File direct, int position, CheckBox check, Button btnborrar) {
        boolean deleted = direct.delete();
        if (deleted) {
            check.setChecked(false);
            btnborrar.setVisibility(View.INVISIBLE);
            ListaCacionesParaMostrar.get(position).setSelecionada(false);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.txtSongDeleteError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation first. On Ok, the file is deleted, the row's widgets are reset, and
     * the entry is unselected and removed from the displayed list while ListaCaciones keeps it.
     * The hero folder is then removed if nothing is left in it.
     */
    private void SacarMensajeBorrarCancion(final int position, final CheckBox borrar, final Button btnborrar, final Button btnEscucharOnline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.borraraudio));
        builder.setMessage(activity.getResources().getString(R.string.seguro));
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        File direct = new File(Environment.getExternalStorageDirectory().toString() +
                                "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCacionesParaMostrar.get(position).getName() + ".mp3");
                        boolean deleted = direct.delete();
                        if (deleted) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.txtSongDelete), Toast.LENGTH_LONG).show();
                            borrar.setChecked(false);
                            btnborrar.setVisibility(View.INVISIBLE);
                            btnEscucharOnline.setVisibility(View.VISIBLE);
                            // The flag is cleared before remove(position), because after removal
                            // that index names the next song.
                            ListaCacionesParaMostrar.get(position).setSelecionada(false);
                            ListaCacionesParaMostrar.remove(position);
                            ComprobarCantidadCanciones();
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.txtSongDeleteError), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // Cancel does nothing further, and the dialog closes on its own.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();

    }

    /**
     * File.delete on a directory succeeds only when it is empty, so the hero folder is removed
     * only when its last clip was just deleted.
     */
    private void ComprobarCantidadCanciones() {
        File direct = new File(Environment.getExternalStorageDirectory().toString() +
                "/OverwatchSounds/" + idioma + "/" + Heroe);
        File[] files = direct.listFiles();
        if (files.length == 0) {
            boolean deleted = direct.delete();
            if (deleted) {
                Log.d("borrar", "CARPETRA BORRADA");
            } else {
                Log.d("borrar", "FALLO");
            }
        } else {
            Log.d("borrar", "Aún quedan archivos: " + files.length);
        }
    }


    /**
     * "Añadir" restricts the displayed list to selected songs whose file exists. Any other value
     * clears the list, and ControlarListaVacia then finds it empty and restores every song. No
     * notifyDataSetChanged is called here.
     */
    public void CambiarListaYADESCARGADOS(String opcion) {
        ListaCacionesParaMostrar.clear();
        if (opcion.equals("Añadir")) {
            Toast.makeText(activity, activity.getResources().getString(R.string.mostrarSoloDescargado), Toast.LENGTH_SHORT).show();
            for (int i = 0; i < ListaCaciones.size(); i++) {
                if (ListaCaciones.get(i).isSelecionada()) {
                    File direct = new File(Environment.getExternalStorageDirectory().toString() +
                            "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCaciones.get(i).getName() + ".mp3");
                    if (direct.exists()) {
                        ListaCacionesParaMostrar.add(ListaCaciones.get(i));
                    }
                }
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.mostrartodo), Toast.LENGTH_SHORT).show();
            ControlarListaVacia();
        }
    }

    /**
     * Keeps songs whose name contains value, with case-sensitive matching, in the order of the
     * full list. No notifyDataSetChanged is called here.
     */
    public void CambiarListaPersonalizada(String value) {
        ListaCacionesParaMostrar.clear();
        for (int i = 0; i < ListaCaciones.size(); i++) {
            if (ListaCaciones.get(i).getName().contains(value)) {
                ListaCacionesParaMostrar.add(ListaCaciones.get(i));
            }
        }
    }

    /**
     * Refills the displayed list from the full list only when it is empty, so a non-empty list is
     * left as it is.
     */
    private void ControlarListaVacia() {
        if (ListaCacionesParaMostrar.size() == 0) {
            Controlador = true;
            ListaCacionesParaMostrar.addAll(ListaCaciones);
        }
    }

    /**
     * Counts selected songs not yet on disk. This is the same test
     * DevolverListaCacionesSeleccionadas uses, so the count equals that list's size.
     */
    public int DevolverLista() {
        int contador = 0;
        for (int i = 0; i < ListaCaciones.size(); i++) {
            if (ListaCaciones.get(i).isSelecionada()) {
                File direct = new File(Environment.getExternalStorageDirectory().toString() +
                        "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCaciones.get(i).getName() + ".mp3");
                if (!direct.exists()) {
                    contador++;
                }
            }
        }
        return contador;
    }


    /**
     * Returns a new list holding the same Cancion objects: selected songs whose file is missing.
     */
    public ArrayList<Cancion> DevolverListaCacionesSeleccionadas() {
        ArrayList<Cancion> ListaParaDescargar = new ArrayList<>();
        for (int i = 0; i < ListaCaciones.size(); i++) {
            if (ListaCaciones.get(i).isSelecionada()) {
                File direct = new File(Environment.getExternalStorageDirectory().toString() +
                        "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCaciones.get(i).getName() + ".mp3");
                if (!direct.exists()) {
                    ListaParaDescargar.add(ListaCaciones.get(i));
                }
            }
        }
        return ListaParaDescargar;
    }

    /**
     * Same test without the selection check: every song with no local file, selected or not.
     */
    public ArrayList<Cancion> DevolverListaCacionesNoDescargadas() {
        ArrayList<Cancion> ListaParaDescargar = new ArrayList<>();
        for (int i = 0; i < ListaCaciones.size(); i++) {
            File direct = new File(Environment.getExternalStorageDirectory().toString() +
                    "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCaciones.get(i).getName() + ".mp3");
            if (!direct.exists()) {
                ListaParaDescargar.add(ListaCaciones.get(i));
            }
        }
        return ListaParaDescargar;
    }

    /**
     * Small untitled dialog listing three actions. Touching outside closes it, and every branch of
     * the click handler dismisses it as well.
     */
    public void opensongoptions(final int posicionfinal, CheckBox txtCheckBox) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.opciones_audio);
        dialog.setCanceledOnTouchOutside(true);
        final ListView listView = dialog.findViewById(R.id.listaopciones);
        // The order of this array is the index the switch below uses: 0 share, 1 notification
        // sound, 2 ringtone.
        final String[] values = new String[]{activity.getResources().getString(R.string.Compartir), activity.getResources().getString(R.string.Notificacion), activity.getResources().getString(R.string.TonoDeLlamada)};

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, values);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int positionDialog, long l) {
                //ESTO SE EJECUTA PRESIONAMOS EN LA OPCIÓN DE COMPARTIR, AÑADIR PARA LLAMADA O AÑADIR NOTIFICACIÓN
                switch (positionDialog) {
                    case 0:
                        compartir(posicionfinal);
                        dialog.dismiss();
                        break;
                    // Both tone options first copy the clip into /Ringtones, because the
                    // MediaStore entry is built from that copy's path and size.
                    case 1:
                        Ringtone(posicionfinal);
                        CrearTonoNotificacion(posicionfinal);
                        dialog.dismiss();
                        break;
                    case 2:
                        Ringtone(posicionfinal);
                        CrearTonoRingTone(posicionfinal);
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Copies the clip to /Ringtones/<name>.mp3. A copy failure is only printed, and the caller
     * goes on to register the tone anyway.
     */
    public void Ringtone(int pos) {
        File source = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        File dest = new File(Environment.getExternalStorageDirectory().toString() + "/Ringtones/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        try {
            FileUtils.copyFile(source, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void CrearTonoNotificacion(int pos) {
        File newSoundFile = new File(Environment.getExternalStorageDirectory().toString() + "/Ringtones/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        // Registers the /Ringtones copy as a notification sound, then makes it the default. A
        // failed insert shows an error; any failure while setting the default is swallowed.
        ContentValues values = new ContentValues();
        // DATA points at the copy in /Ringtones, not at the original under /OverwatchSounds.
        values.put(MediaStore.MediaColumns.DATA, Environment.getExternalStorageDirectory().toString() + "/Ringtones/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        values.put(MediaStore.MediaColumns.TITLE, newSoundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, newSoundFile.getName());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        // The content URI is picked from the file's path, which decides which MediaStore volume
        // the new row is inserted into.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        Uri newUri = activity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(activity,
                    RingtoneManager.TYPE_NOTIFICATION, newUri);
            Settings.System.putString(activity.getContentResolver(),
                    Settings.System.NOTIFICATION_SOUND, newUri.toString());
        } catch (Throwable ignored) {
        }
        Toast.makeText(activity, activity.getResources().getString(R.string.notifichange), Toast.LENGTH_LONG).show();
    }

    /**
     * Same steps as CrearTonoNotificacion, but flagged as a ringtone and set as the default
     * TYPE_RINGTONE. A null insert result shows an error, and failures while setting the default
     * are swallowed.
     */
    public void CrearTonoRingTone(final int pos) {
        File newSoundFile = new File(Environment.getExternalStorageDirectory().toString() + "/Ringtones/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, Environment.getExternalStorageDirectory().toString() + "/Ringtones/" + ListaCacionesParaMostrar.get(pos).getName() + ".mp3");
        values.put(MediaStore.MediaColumns.TITLE, newSoundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, newSoundFile.getName());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        Uri newUri = activity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(activity,
                    RingtoneManager.TYPE_RINGTONE, newUri);
            Settings.System.putString(activity.getContentResolver(),
                    Settings.System.RINGTONE, newUri.toString());
        } catch (Throwable ignored) {
        }
        Toast.makeText(activity, activity.getResources().getString(R.string.notifichange), Toast.LENGTH_LONG).show();
    }

    public void compartir(int position) {

        File direct = new File(Environment.getExternalStorageDirectory().toString() +
                "/OverwatchSounds/" + idioma + "/" + Heroe + "/" + ListaCacionesParaMostrar.get(position).getName() + ".mp3");
        if (direct.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/mp3");//Indicamos el tipo de archivo a compartir
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(direct));
            activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.CompartirAudio)));
        } else {
            Toast.makeText(activity, "El archivo no existe", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams rather than saves. In the background it moves the loading mark to the new row, gets
     * a temporary link for the song's getRuta path, and starts an async prepare. The onPrepared
     * listener then begins playback.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private int number;

        DownloadTask(int number) {
            this.number = number;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            String result = null;
            try {
                // Clears the loading label of a stream that is still marked before posicionmirar
                // moves on to the new row.
                if(posicionmirar != -1){
                    ListaCacionesParaMostrar.get(posicionmirar).setCargando(false);
                }
                posicionmirar = number;
                ListaCacionesParaMostrar.get(posicionmirar).setCargando(true);
                // Network call to Dropbox. It must run off the main thread, which is why this is
                // in doInBackground.
                GetTemporaryLinkResult temporaryLink = DropboxClientFactory.getClient().files().getTemporaryLink(ListaCacionesParaMostrar.get(number).getRuta());
                mMediaPlayer.setDataSource(temporaryLink.getLink()); // seteo el directorio
                mMediaPlayer.prepareAsync(); // se prepara en segundo plano
            } catch (Exception e) {
                // Any failure, from the link request or from the player, comes back as its text,
                // so onPostExecute can tell failure (non-null) from success (null).
                result = e.toString();
            }
            return result;
        }

        /**
         * Runs on the UI thread. On failure it clears the row's loading state, redraws the list
         * and shows an error toast.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Log.d("mensaje", String.valueOf(result));
                ListaCacionesParaMostrar.get(posicionmirar).setCargando(false);
                notifyDataSetChanged();
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }else{
                Log.d("mensaje", "Correcto");
            }
        }
    }


    /**
     * Caches one row's views so a recycled row skips the view lookups.
     */
    private static class ViewHolder {
        TextView txtNombreCancion, txt_Carga_Cancion;
        CheckBox txtCheckBox;
        Button btnBoton, btnBotonBorrar;
    }
}
