/*
 * Checks two paths outside the hero list: the settings screen and the home-screen widget. The
 * first test opens ActivityPreferences from MainActivity's drawer, changes the language and goes
 * back. The second configures a widget through Configure, taps it and plays the chosen sound
 * through BackgroundAudioService.
 */
package com.obdalor.overwatch.sounds;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.activities.ActivityPreferences;
import com.obdalor.overwatch.sounds.activities.MainActivity;
import com.obdalor.overwatch.sounds.classes.BackgroundAudioService;
import com.obdalor.overwatch.sounds.classes.Configure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static com.obdalor.overwatch.sounds.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AjustesYWidgetTest {

    /**
     * Filled by the create listener in the widget test, so it holds the player that the service
     * made.
     */
    private ShadowMediaPlayer reproductor;

    /**
     * The language list has 13 entries, starts at en_US, and notifications start off. Choosing
     * es_ES and pressing back finishes the settings and starts a MainActivity that stays open.
     * That activity creates OverwatchSounds/es_ES, which shows the new language was read.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void elIdiomaElegidoEsElQueUsaMainAlVolver() {
        MainActivity a = principal().get();
        a.findViewById(R.id.navigation_drawer_items_list_linearLayout_settings).performClick();
        ActivityPreferences ajustes = Robolectric.buildActivity(ActivityPreferences.class, siguiente(a)).setup().get();
        ListPreference idioma = (ListPreference) ajustes.findPreference("LenguajeSelected");
        assertEquals(13, idioma.getEntries().length);
        assertEquals("en_US", idioma.getValue());
        assertFalse(((SwitchPreference) ajustes.findPreference("notifications_new_message")).isChecked());

        idioma.setValue(idioma.getEntryValues()[idioma.findIndexOfValue("es_ES")].toString());
        ajustes.onBackPressed();
        assertTrue(ajustes.isFinishing());
        MainActivity otra = Robolectric.buildActivity(MainActivity.class, siguiente(ajustes)).setup().get();
        assertFalse(otra.isFinishing());
        assertTrue(almacen("OverwatchSounds/es_ES").isDirectory());
    }

    /**
     * A back press in Configure returns RESULT_CANCELED. Picking the stored ana/Hello entry
     * returns RESULT_OK with the widget id and puts that label on the widget. Tapping the widget's
     * button starts BackgroundAudioService with the file's absolute path in VALOR.
     */
    @Test
    public void elWidgetTocaElSonidoElegido() throws Exception {
        File hola = escribir("OverwatchSounds/en_US/ana/Hello.mp3", "hola");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        ShadowAppWidgetManager sombra = shadowOf(widgets);
        int id = sombra.createWidget(AppWidgetProvider.class, R.layout.widget_escritorio);
        Intent configurar = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), Configure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        Configure atras = Robolectric.buildActivity(Configure.class, configurar).setup().get();
        atras.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(atras).getResultCode());

        Configure c = Robolectric.buildActivity(Configure.class, configurar).setup().get();
        ListView lista = (ListView) c.findViewById(R.id.list);
        assertEquals("ana/Hello", lista.getItemAtPosition(0));
        lista.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("ana/Hello", ((TextView) sombra.getViewFor(id).findViewById(R.id.txtnombrewidget)).getText().toString());

        sombra.getViewFor(id).findViewById(R.id.imageButton).performClick();
        Intent servicio = shadowOf(app()).getNextStartedService();
        assertEquals(hola.getAbsolutePath(), servicio.getStringExtra("VALOR"));
        // Set after the tap so the player the service creates, with no preparation delay, is the
        // one captured and starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> reproductor = shadow);
        BackgroundAudioService reproduce = Robolectric.buildService(BackgroundAudioService.class, servicio).create().startCommand(0, 1).get();
        assertTrue(reproductor.isReallyPlaying());
        assertEquals(Uri.parse(hola.getAbsolutePath()), reproductor.getSourceUri());
        // Completion makes the service release the player and stop itself.
        reproductor.invokeCompletionListener();
        assertTrue(shadowOf(reproduce).isStoppedBySelf());

        // With no media info, MediaPlayer.create returns null, which sends the service down the
        // branch that stops it before playing.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> null);
        BackgroundAudioService roto = Robolectric.buildService(BackgroundAudioService.class, servicio).create().startCommand(0, 1).get();
        assertTrue(shadowOf(roto).isStoppedBySelf());
    }
}
