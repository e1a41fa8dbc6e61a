/*
 * Supplies the rows of a hero list, each showing a hero's name and a picture found by that name.
 * getItem returns the name, and every row id is 0. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag.
 */
package com.obdalor.overwatch.sounds.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.classes.Heroe;

import java.util.ArrayList;

public class AdaptadorLista extends BaseAdapter {
    private Activity activity;
    private ArrayList<Heroe> ListaHeroes;

    public AdaptadorLista(Activity activity, ArrayList<Heroe> ListaHeroes) {
        // The list is kept by reference, so its changes show up after the adapter is told to
        // redraw.
        this.ListaHeroes = ListaHeroes;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return ListaHeroes.size();
    }

    @Override
    public String getItem(int position) {
        return ListaHeroes.get(position).getNombre();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = activity.getLayoutInflater();
        ViewHolder holder;
        // Only a fresh row is inflated and looked up; a recycled row brings its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflator.inflate(R.layout.lista_heroes, null);

            holder.txtNombreHeroe = convertView.findViewById(R.id.NombreHeroe);
            holder.ImagenHeroe = convertView.findViewById(R.id.ImagenHeroe);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtNombreHeroe.setText(ListaHeroes.get(position).getNombre());
        // The picture is the drawable whose name is the hero's name in lower case, so a hero named
        // Zed uses drawable zed. getIdentifier gives 0 when no such drawable exists.
        holder.ImagenHeroe.setImageResource(activity.getResources().getIdentifier(ListaHeroes.get(position).getNombre().toLowerCase(), "drawable", activity.getPackageName()));

        return convertView;
    }

    public static class ViewHolder {
        public TextView txtNombreHeroe;
        public ImageView ImagenHeroe;
    }
}
