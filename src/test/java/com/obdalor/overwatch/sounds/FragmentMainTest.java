/*
 * Tests MainActivity's hero grid and toolbar: the 25 entries with their names and images, role
 * filters from the menu, the downloaded-only view, the notification topic subscription and the
 * banner ad. Each test starts from principal, so the activity is already past its notice and
 * permission.
 */
package com.obdalor.overwatch.sounds;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obdalor.overwatch.sounds.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obdalor.overwatch.sounds.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest {

    private static List<String> nombres(GridView g) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            n.add((String) g.getAdapter().getItem(i));
        }
        return n;
    }

    private static Menu menu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Gives the resource id that the menu item's icon drawable was created from, so the tests can
     * tell the colored role icons from the black ones.
     */
    private static int icono(Menu m, int id) {
        return shadowOf(m.findItem(id).getIcon()).getCreatedFromResId();
    }

    /**
     * The adapter holds announcer and music followed by 23 heroes, 25 in all. Each cell's image
     * resource is named after the lowercased entry, so "DVa" maps to dva.
     */
    @Test
    public void rejillaConAnunciadorMusicaYLos23HeroesConSuImagen() {
        GridView g = rejilla(principal().get());
        assertEquals(25, g.getAdapter().getCount());
        assertEquals(Arrays.asList("announcer", "music", "Ana", "Bastion", "DVa"), nombres(g).subList(0, 5));
        for (int i = 0; i < 25; i++) {
            View celda = g.getAdapter().getView(i, null, g);
            assertEquals(nombres(g).get(i), ((TextView) celda.findViewById(R.id.NombreHeroe)).getText().toString());
            int imagen = shadowOf(((ImageView) celda.findViewById(R.id.ImagenHeroe)).getDrawable()).getCreatedFromResId();
            assertEquals(nombres(g).get(i).toLowerCase(), app().getResources().getResourceEntryName(imagen));
        }
    }

    /**
     * Tank leaves 5 heroes and colors its icon. Attack then gives 7, Defense 6 and Support 5, each
     * switch turning the previous role's icon back to black. A second tap on the active Support
     * restores all 25.
     */
    @Test
    public void filtroDeRolColoreaSuIconoYLaSegundaPulsacionVuelveATodos() {
        MainActivity a = principal().get();
        Menu m = menu(a);
        m.performIdentifierAction(R.id.action_Tank, 0);
        assertEquals(Arrays.asList("DVa", "Reinhardt", "Roadhog", "Winston", "Zarya"), nombres(rejilla(a)));
        assertEquals(R.drawable.roletanque, icono(m, R.id.action_Tank));

        m.performIdentifierAction(R.id.action_Attack, 0);
        assertEquals(7, rejilla(a).getAdapter().getCount());
        assertEquals(R.drawable.roleataque, icono(m, R.id.action_Attack));
        assertEquals(R.drawable.roletanquenegro, icono(m, R.id.action_Tank));
        m.performIdentifierAction(R.id.action_Defense, 0);
        assertEquals(6, rejilla(a).getAdapter().getCount());
        m.performIdentifierAction(R.id.action_support, 0);
        assertEquals(Arrays.asList("Ana", "Lucio", "Mercy", "Symmetra", "Zenyatta"), nombres(rejilla(a)));
        assertEquals(R.drawable.roledefensanegro, icono(m, R.id.action_Defense));

        m.performIdentifierAction(R.id.action_support, 0);
        assertEquals(25, rejilla(a).getAdapter().getCount());
        assertEquals(R.drawable.roleapoyonegro, icono(m, R.id.action_support));
    }

    /**
     * Only en_US folders named after known entries are listed. McCree appears as mccree and music
     * is kept, while otros is ignored and es_ES/ana belongs to another language. A second tap
     * returns to the 25.
     */
    @Test
    public void descargadosMuestraSoloLasCarpetasDeHeroesConocidos() throws Exception {
        escribir("OverwatchSounds/en_US/McCree/a.mp3", "a");
        escribir("OverwatchSounds/en_US/music/b.mp3", "b");
        escribir("OverwatchSounds/en_US/otros/c.mp3", "c");
        escribir("OverwatchSounds/es_ES/ana/d.mp3", "d");
        MainActivity a = principal().get();
        menu(a).performIdentifierAction(R.id.action_Download, 0);
        List<String> n = nombres(rejilla(a));
        n.sort(null);
        assertEquals(Arrays.asList("mccree", "music"), n);
        menu(a).performIdentifierAction(R.id.action_Download, 0);
        assertEquals(25, rejilla(a).getAdapter().getCount());
    }

    /**
     * With nothing stored, the toast explains why and the grid keeps its 25 entries.
     */
    @Test
    public void descargadosSinNadaAvisaYDejaLaRejilla() {
        MainActivity a = principal().get();
        menu(a).performIdentifierAction(R.id.action_Download, 0);
        assertEquals("You have not downloaded any hero yet", ShadowToast.getTextOfLatestToast());
        assertEquals(25, rejilla(a).getAdapter().getCount());
    }

    /**
     * Subscription happens when the activity starts. With the preference off no topic is recorded,
     * and after turning it on a new start subscribes to "notificaciones".
     */
    @Test
    public void seSuscribeALasNotificacionesSoloConLaPreferencia() {
        FirebaseMessaging.TEMAS.clear();
        principal();
        assertTrue(FirebaseMessaging.TEMAS.isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications_new_message", true).commit();
        principal();
        assertEquals(Arrays.asList("notificaciones"), new ArrayList<>(FirebaseMessaging.TEMAS));
    }

    @Test
    public void elAnuncioSePideYSeMuestraAlCargar() {
        ActivityController<MainActivity> c = principal();
        AdView anuncio = (AdView) c.get().findViewById(R.id.ad_view);
        assertEquals(View.GONE, anuncio.getVisibility());
        assertNotNull(anuncio.getAdListener());
        assertTrue(anuncio.isLoading());
        anuncio.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, anuncio.getVisibility());
        // Running the rest of the lifecycle checks that pausing, resuming, stopping and destroying
        // with the ad in place do not throw.
        c.pause().resume().pause().stop().destroy();
    }
}
