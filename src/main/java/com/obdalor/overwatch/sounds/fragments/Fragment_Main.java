/*
 * Home-screen fragment that shows a grid of heroes; tapping one opens ActividadHeroe with the
 * hero's name and the language code from preferences. The options menu toggles four role filters
 * and a "downloaded only" view. Each filter rewrites the one shared ListaDeHeroes in place and
 * then notifies the adapter that displays it. The five boolean flags record which view is on, and
 * the menu icons are swapped between coloured and dark to match. The fragment also loads a banner
 * ad and forwards pause, resume and destroy to it, may subscribe to a messaging topic, and may
 * replace the host activity with READIMPORTANT on creation.
 */
package com.obdalor.overwatch.sounds.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.activities.ActividadHeroe;
import com.obdalor.overwatch.sounds.activities.READIMPORTANT;
import com.obdalor.overwatch.sounds.adapters.AdaptadorLista;
import com.obdalor.overwatch.sounds.classes.Heroe;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;

public class Fragment_Main extends Fragment {

    /**
     * This same list instance is handed to the adapter, so every filter clears and refills it
     * rather than assigning a new list.
     */
    private ArrayList<Heroe> ListaDeHeroes;
    private AdaptadorLista adaptadorLista;
    /**
     * At most one of these is true at a time: each role method sets its own flag and clears the
     * other three, and every role method clears botonYaDescargados.
     */
    private boolean botonAtaqueActivo,botonDefensaActivo, botonTanqueActivo,botonApoyoActivo, botonYaDescargados;
    /**
     * Saved in onCreateOptionsMenu. The Cargar methods index it as 0 support, 1 tank, 2 defense, 3
     * attack, so they rely on that item order and on the menu having been created first.
     */
    private Menu listmenu;
    private AdView mAdView;
    /**
     * Language code read from preferences, "en_US" by default. It names the storage subfolder that
     * is scanned and is passed on to the hero screen.
     */
    private String idioma;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_fragment_main, container, false);
        // Without a host activity, the inflated view is dropped and null is returned, so none of
        // the setup below runs and mAdView stays null.
        if (getActivity() == null) {
            mView = null;
        } else {

            getActivity().setTitle("Heroes");

            mAdView = mView.findViewById(R.id.ad_view);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The banner is made visible only once an ad has actually loaded.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });

            // Needed so that onCreateOptionsMenu is called and listmenu gets set.
            setHasOptionsMenu(true);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            idioma = sp.getString("LenguajeSelected", "en_US");
            botonAtaqueActivo = false;
            botonDefensaActivo = false;
            botonTanqueActivo = false;
            botonApoyoActivo = false;

            // The subscription happens only when the preference is on (default off). An
            // IllegalStateException from the messaging library is logged and swallowed so the
            // screen still opens.
            if (sp.getBoolean("notifications_new_message", false)) {
                try {
                    FirebaseMessaging.getInstance().subscribeToTopic("notificaciones");
                } catch (IllegalStateException ex) {
                    Log.d("firebase", String.valueOf(ex));
                }
            }

            GridView gridViewHeroes = mView.findViewById(R.id.gridview);
            ListaDeHeroes = new ArrayList<Heroe>();
            // The grid starts with the full default list, before the adapter is attached.
            ControlarListaVacia();


            adaptadorLista = new AdaptadorLista(getActivity(), ListaDeHeroes);
            gridViewHeroes.setAdapter(adaptadorLista);

            gridViewHeroes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    //responderemos a los eventos sobre los items
                    Intent i = new Intent(getActivity(), ActividadHeroe.class);
                    // The position indexes the list as it is now, so the name sent depends on the
                    // active filter. In the downloaded view, names are lowercase folder names such
                    // as "genji".
                    i.putExtra("extraHeroe", ListaDeHeroes.get(position).getNombre());
                    i.putExtra("extraIdioma", idioma);
                    startActivity(i);
                }
            });

            // Runs last, after the grid is set up, because it may finish the host activity and
            // open READIMPORTANT instead.
            SacarMensaje();
        }
        return mView;
    }

    private void SacarMensaje() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean mostrar = sp.getBoolean("AvisoImportante", true);
        // The default is true, so with the preference unset the host is finished and READIMPORTANT
        // is started. Nothing here sets the flag to false.
        if (mostrar) {
            getActivity().finish();
            startActivity(new Intent(getActivity(), READIMPORTANT.class));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu, menu);
        listmenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean response;
        
        // Each of the five menu ids handled here reports true; any other id is passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_Attack:
                CargarAtaque();
                response = true;
                break;
            case R.id.action_Defense:
                CargarDefensa();
                response = true;
                break;
            case R.id.action_Tank:
                CargarTanque();
                response = true;
                break;
            case R.id.action_support:
                Log.d("Apoyo,","Apoyo");
                CargarApoyo();
                response = true;
                break;
            case R.id.action_Download:
                CargarDescargados();
                response = true;
                break;
            default:
                Log.d("Default","Default");
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    /**
     * Toggles the attack filter. First press (flag false): item 3 gets the coloured icon, the
     * other role flags are cleared, and the list becomes the 7 attack heroes. Second press (flag
     * true): the icon turns dark again and the full 25-entry list comes back.
     */
    public void CargarAtaque() {
        

        // The other three role icons are darkened on both branches, since at most one role can be
        // shown as active.
        listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanquenegro));
        listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensanegro));
        listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyonegro));
        // Clearing this means the next downloaded-view press loads the folder instead of toggling
        // it off.
        botonYaDescargados = false;

        if (botonAtaqueActivo) {
            listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataquenegro));
            Log.d("Ataque 2", "ATaque 2");
            botonAtaqueActivo = false;
            // ControlarListaVacia only refills the list, so the adapter still has to be notified
            // here.
            ControlarListaVacia();
            adaptadorLista.notifyDataSetChanged();
        } else {
            listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataque));
            Log.d("Ataque 1", "ATaque 1");

            botonAtaqueActivo = true;
            botonDefensaActivo = false;
            botonTanqueActivo = false;
            botonApoyoActivo = false;

            ListaDeHeroes.clear();
            ListaDeHeroes.add(new Heroe("Genji", "Ataque"));
            ListaDeHeroes.add(new Heroe("McCree", "Ataque"));
            ListaDeHeroes.add(new Heroe("Pharah", "Ataque"));
            ListaDeHeroes.add(new Heroe("Reaper", "Ataque"));
            ListaDeHeroes.add(new Heroe("Soldier76", "Ataque"));
            ListaDeHeroes.add(new Heroe("Sombra", "Ataque"));
            ListaDeHeroes.add(new Heroe("Tracer", "Ataque"));

            adaptadorLista.notifyDataSetChanged();
        }
    }

    /**
     * Same toggle as CargarAtaque for menu item 2, with the six defense heroes.
     */
    public void CargarDefensa() {

        listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanquenegro));
        listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataquenegro));
        listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyonegro));
        botonYaDescargados = false;
        if (botonDefensaActivo) {
            listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensanegro));
            botonDefensaActivo = false;
            ControlarListaVacia();
            adaptadorLista.notifyDataSetChanged();

        } else {
            listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensa));

            ListaDeHeroes.clear();
            botonDefensaActivo = true;
            botonAtaqueActivo = false;
            botonTanqueActivo = false;
            botonApoyoActivo = false;

            ListaDeHeroes.add(new Heroe("Bastion", "Defensa"));
            ListaDeHeroes.add(new Heroe("Hanzo", "Defensa"));
            ListaDeHeroes.add(new Heroe("Junkrat", "Defensa"));
            ListaDeHeroes.add(new Heroe("Mei", "Defensa"));
            ListaDeHeroes.add(new Heroe("Torbjorn", "Defensa"));
            ListaDeHeroes.add(new Heroe("Widowmaker", "Defensa"));

            adaptadorLista.notifyDataSetChanged();
        }
    }

    /**
     * Same toggle as CargarAtaque for menu item 1, with the five tank heroes.
     */
    public void CargarTanque() {
        

        listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensanegro));
        listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataquenegro));
        listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyonegro));
        botonYaDescargados = false;
        if (botonTanqueActivo) {
            listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanquenegro));
            botonTanqueActivo = false;
            ControlarListaVacia();
            adaptadorLista.notifyDataSetChanged();
        } else {
            listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanque));
            ListaDeHeroes.clear();
            botonTanqueActivo = true;
            botonAtaqueActivo = false;
            botonDefensaActivo = false;
            botonApoyoActivo = false;

            ListaDeHeroes.add(new Heroe("DVa", "Tanque"));
            ListaDeHeroes.add(new Heroe("Reinhardt", "Tanque"));
            ListaDeHeroes.add(new Heroe("Roadhog", "Tanque"));
            ListaDeHeroes.add(new Heroe("Winston", "Tanque"));
            ListaDeHeroes.add(new Heroe("Zarya", "Tanque"));

            adaptadorLista.notifyDataSetChanged();
        }
    }

    /**
     * Same toggle as CargarAtaque for menu item 0, with the five support heroes.
     */
    public void CargarApoyo() {
        

        listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanquenegro));
        listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensanegro));
        listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataquenegro));
        botonYaDescargados = false;
        if (botonApoyoActivo) {
            listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyonegro));
            botonApoyoActivo = false;
            ControlarListaVacia();
            adaptadorLista.notifyDataSetChanged();
        } else {
            listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyo));
            ListaDeHeroes.clear();
            botonApoyoActivo = true;
            botonAtaqueActivo = false;
            botonDefensaActivo = false;
            botonTanqueActivo = false;


            ListaDeHeroes.add(new Heroe("Ana", "Apoyo"));
            ListaDeHeroes.add(new Heroe("Lucio", "Apoyo"));
            ListaDeHeroes.add(new Heroe("Mercy", "Apoyo"));
            ListaDeHeroes.add(new Heroe("Symmetra", "Apoyo"));
            ListaDeHeroes.add(new Heroe("Zenyatta", "Apoyo"));


            adaptadorLista.notifyDataSetChanged();
        }
    }

    /**
     * Appends an entry, with an empty role, for each entry in OverwatchSounds/<idioma> whose
     * lowercased name is a known hero. For example, a folder "Genji" adds "genji", and a folder
     * "notes" is skipped. It appends rather than replaces, so the caller clears the list first.
     */
    public void ObtenerNombresArchivos(){
        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/"+idioma);
        File[] files = direct.listFiles();

        // files is not null-checked here. CargarDescargados calls this only after it has checked
        // that the same folder lists as non-null and non-empty.
        if (files.length > 0) {
            for (File file : files) {
                if (ComprobarHeroe(file.getName().toLowerCase())) {
                    ListaDeHeroes.add(new Heroe(file.getName().toLowerCase(), ""));
                }
            }
            adaptadorLista.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noHeroes), Toast.LENGTH_LONG).show();
        }
    }

    private boolean ComprobarHeroe(String heroe) {
        // Exact match against the 25 lowercase names that ControlarListaVacia uses, including
        // "music" and "announcer". The caller has already lowercased the input.
        return heroe.equals("symmetra") || heroe.equals("lucio") || heroe.equals("reinhardt") || heroe.equals("winston") || heroe.equals("zarya") || heroe.equals("roadhog") || heroe.equals("zenyatta") || heroe.equals("mercy") || heroe.equals("dva") || heroe.equals("hanzo") || heroe.equals("torbjorn") || heroe.equals("bastion") || heroe.equals("widowmaker") || heroe.equals("junkrat") || heroe.equals("mei") || heroe.equals("pharah") || heroe.equals("reaper") || heroe.equals("tracer") || heroe.equals("mccree") || heroe.equals("soldier76") || heroe.equals("genji") || heroe.equals("music") || heroe.equals("announcer") || heroe.equals("ana") || heroe.equals("sombra");
    }

    /**
     * Toggles the downloaded-only view, which is built from the language folder on storage.
     */
    public void CargarDescargados() {
        // The folders are created first, so the listing below gets an array (empty when nothing
        // has been downloaded) instead of null for a missing folder.
        CrearCarpetasFinal();
        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/"+idioma);
        File[] files = direct.listFiles();

        // If the listing is still null, nothing changes: no toast and no adapter update.
        if (files != null) {
            Log.d("Cantidad", String.valueOf(files.length));
            if (files.length > 0) {
                // Second press: the view is turned off and the full default list is restored.
                if (botonYaDescargados) {
                    botonYaDescargados = false;
                    ControlarListaVacia();
                } else {
                    // First press: all four role icons are darkened and the role flags cleared, so
                    // the downloaded view replaces any active role filter.
                    botonYaDescargados = true;
                    listmenu.getItem(0).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleapoyonegro));
                    listmenu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roletanquenegro));
                    listmenu.getItem(2).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roledefensanegro));
                    listmenu.getItem(3).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.roleataquenegro));
                    botonAtaqueActivo = false;
                    botonDefensaActivo = false;
                    botonTanqueActivo = false;
                    botonApoyoActivo = false;
                    ListaDeHeroes.clear();
                    ObtenerNombresArchivos();
                }
            } else {
                // With an empty folder, the current list and flags are left as they were and only
                // a message is shown.
                Toast.makeText(getActivity(), getResources().getString(R.string.noHeroes), Toast.LENGTH_LONG).show();
            }
            // Runs for both the toggle and the empty-folder case, as long as the listing was
            // non-null.
            adaptadorLista.notifyDataSetChanged();
        }
    }

    /**
     * mkdir creates a single level, so the root OverwatchSounds folder is made before the language
     * folder inside it.
     */
    private void CrearCarpetasFinal() {
        File direct = new File(Environment.getExternalStorageDirectory() + "/OverwatchSounds");
        if (direct.exists()) {
            Log.d("CREADO", "YA EXISTE");
        } else {
            direct.mkdir();
            Log.d("EXISTE 1", "CREADO");
        }

        File direct2 = new File(Environment.getExternalStorageDirectory() + "/OverwatchSounds/"+ idioma);
        if (direct2.exists()) {
            Log.d("CREADO", "YA EXISTE");
        } else {
            direct2.mkdir();
            Log.d("EXISTE 1", "CREADO");
        }
    }

    /**
     * Resets the shared list to the 25 default entries: "announcer" and "music" first, then the
     * heroes in alphabetical order. Callers must notify the adapter themselves.
     */
    private void ControlarListaVacia(){
        ListaDeHeroes.clear();
        ListaDeHeroes.add(new Heroe("announcer", "Ataque"));
        ListaDeHeroes.add(new Heroe("music", "Ataque"));
        ListaDeHeroes.add(new Heroe("Ana", "Apoyo"));
        ListaDeHeroes.add(new Heroe("Bastion", "Defensa"));
        ListaDeHeroes.add(new Heroe("DVa", "Tanque"));
        ListaDeHeroes.add(new Heroe("Genji", "Ataque"));
        ListaDeHeroes.add(new Heroe("Hanzo", "Defensa"));
        ListaDeHeroes.add(new Heroe("Junkrat", "Defensa"));
        ListaDeHeroes.add(new Heroe("Lucio", "Apoyo"));
        ListaDeHeroes.add(new Heroe("McCree", "Ataque"));
        ListaDeHeroes.add(new Heroe("Mei", "Defensa"));
        ListaDeHeroes.add(new Heroe("Mercy", "Apoyo"));
        ListaDeHeroes.add(new Heroe("Pharah", "Ataque"));
        ListaDeHeroes.add(new Heroe("Reaper", "Ataque"));
        ListaDeHeroes.add(new Heroe("Reinhardt", "Tanque"));
        ListaDeHeroes.add(new Heroe("Roadhog", "Tanque"));
        ListaDeHeroes.add(new Heroe("Soldier76", "Ataque"));
        ListaDeHeroes.add(new Heroe("Sombra", "Ataque"));
        ListaDeHeroes.add(new Heroe("Symmetra", "Apoyo"));
        ListaDeHeroes.add(new Heroe("Torbjorn", "Defensa"));
        ListaDeHeroes.add(new Heroe("Tracer", "Ataque"));
        ListaDeHeroes.add(new Heroe("Widowmaker", "Defensa"));
        ListaDeHeroes.add(new Heroe("Winston", "Tanque"));
        ListaDeHeroes.add(new Heroe("Zarya", "Tanque"));
        ListaDeHeroes.add(new Heroe("Zenyatta", "Apoyo"));

    }

    @Override
    public void onPause() {
        // mAdView is null when onCreateView ran without a host activity, hence the check in each
        // lifecycle method.
        if (mAdView != null) {
            // The ad is paused before the fragment itself pauses.
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            // The ad is resumed only after the fragment has resumed.
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
