/*
 * Lists songs with a checkbox each so that the chosen ones can be deleted from external storage.
 * The constructor copies each song whose selection flag is set in the given list into a second
 * list of new, unselected Cancion objects. Row binding, click toggling, SelectAll and borrar all
 * read or write the flags on that second list. borrar walks that list from the end and deletes
 * each flagged file under the OverwatchSounds folder. When a delete succeeds, it removes the entry
 * at the same index from the given list and then redraws the rows.
 */
package com.obdalor.overwatch.sounds.adapters;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.classes.Cancion;

import java.io.File;
import java.util.ArrayList;

public class AdaptadorBorrar extends BaseAdapter {
    private Activity activity;
    /**
     * This is the caller's list itself, not a copy, so the removals made in borrar are seen by the
     * caller.
     */
    private ArrayList<Cancion> listados;
    /**
     * Holds the checkbox state that the rows show. It is built once, in the constructor.
     */
    private ArrayList<Cancion> listauno;

    public AdaptadorBorrar(Activity activity, ArrayList<Cancion> ListaCaciones) {
        this.activity = activity;
        this.listados = ListaCaciones;
        listauno = new ArrayList<>();
        for (int i = 0; i < ListaCaciones.size(); i++) {
            if (ListaCaciones.get(i).isSelecionada()) {
                // The copy keeps the name and route but starts unselected, so no row is checked
                // when the list first appears.
                listauno.add(new Cancion(ListaCaciones.get(i).getName(), ListaCaciones.get(i).getRuta(), false));
            }
        }
    }

    @Override
    public int getCount() {
        return listados.size();
    }

    @Override
    public String getItem(int position) {
        return listados.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = activity.getLayoutInflater();
        final ViewHolder holder;
        // Only a new row is inflated and has its views looked up; a recycled row carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflator.inflate(R.layout.activity_list_borrar, null);

            holder.txtNombreCancion = convertView.findViewById(R.id.txt_list_borrar);
            holder.txtCheckBox = convertView.findViewById(R.id.checkBox_list_borrar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is set again on every bind, so a click acts on the position the row shows
        // now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lines read the checkbox before it changes, so the flag and the box get the
                // same new value: a checked box sets both to false.
                listauno.get(position).setSelecionada(!holder.txtCheckBox.isChecked());
                holder.txtCheckBox.setChecked(!holder.txtCheckBox.isChecked());
            }
        });

        // This is set from the stored flag on each bind, because a recycled row still shows the
        // state of its previous position.
        holder.txtCheckBox.setChecked(listauno.get(position).isSelecionada());
        holder.txtNombreCancion.setText(listauno.get(position).getName());

        return convertView;
    }

    public ArrayList<Cancion> DevolverLista() {
        return listauno;
    }

    public void SelectAll(boolean seleccionar) {
        Log.d("Tamaño 1", String.valueOf(listauno.size()));
        for (int i = listauno.size() - 1; i >= 0; i--) {
            listauno.get(i).setSelecionada(seleccionar);
        }
        // Redrawing makes the visible checkboxes follow the new flags.
        notifyDataSetChanged();
    }

    public void borrar() {
        Log.d("aaaaa 1", String.valueOf(listauno.size()));

        // Walking from the last index down means that removing entry i from listados leaves the
        // lower indices, still to be visited, in place.
        for (int i = listauno.size() - 1; i >= 0; i--) {
            if (listauno.get(i).isSelecionada()) {
                Log.d("Archivo borrar", String.valueOf(listauno.get(i).getRuta()));
                File direct = new File(Environment.getExternalStorageDirectory().toString()
                        + "/OverwatchSounds/" + listauno.get(i).getRuta());

                // A missing file is skipped without notice. A failed delete shows a toast and
                // leaves both lists unchanged.
                if (direct.exists()) {
                    boolean deleted = direct.delete();
                    if (!deleted) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.txtSongDeleteError), Toast.LENGTH_SHORT).show();
                    } else {
                        listados.get(i).setSelecionada(false);
                        listados.remove(i);
                    }
                }

            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView txtNombreCancion;
        public CheckBox txtCheckBox;
    }
}
