/*
 * Robolectric tests that drive MainActivity and READIMPORTANT through launch, rotation, the
 * navigation drawer, the rating prompt and the back key, and check toasts, dialogs, started
 * intents, preferences and folders on storage. Activities are built with Robolectric or with the
 * static helpers imported from Ayuda, and results are read from Robolectric's shadows. Several
 * tests pass one activity's next started intent into the next build, so the hand-off from the
 * notice screen to the main screen runs as the app runs it. Two tests add the classes package to
 * the instrumented packages and move ShadowSystemClock forward by days.
 */
package com.obdalor.overwatch.sounds;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.activities.ActivityPreferences;
import com.obdalor.overwatch.sounds.activities.MainActivity;
import com.obdalor.overwatch.sounds.activities.READIMPORTANT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.obdalor.overwatch.sounds.Ayuda.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaPidiendoElPermisoYCreaLaCarpetaDelIdioma() {
        // Storing AvisoImportante as false skips the first-run notice, so MainActivity stays open
        // and asks for the permission; with no value stored it finishes and starts READIMPORTANT,
        // as the third test shows.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("AvisoImportante", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getSupportActionBar());
        assertTrue(a.findViewById(R.id.main_activity_DrawerLayout) instanceof DrawerLayout);
        // The default music volume is low enough for this toast;
        // sinPermisoTerminaYConVolumenAltoNoAvisa raises the volume and then sees no toast.
        assertEquals("Your volume is low", ShadowToast.getTextOfLatestToast());
        assertFalse(almacen("OverwatchSounds").exists());

        // The storage request is only recorded after the dialog's positive button, so this must
        // come before the last requested permission is read.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pedido.requestedPermissions);
        permiso();
        // Robolectric records the request but never answers it, so the callback is called by hand
        // with the recorded code and permissions; a granted result creates the en_US folder under
        // OverwatchSounds and keeps the activity open.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(almacen("OverwatchSounds/en_US").isDirectory());
        assertFalse(a.isFinishing());
    }

    @Test
    public void alGirarLaPantallaQuedaUnSoloFragmento() {
        // recreate() destroys and rebuilds the activity as a rotation does; a count of one means
        // no second copy of the fragment is added when state is restored.
        MainActivity a = principal().recreate().get();
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void sinPermisoTerminaYConVolumenAltoNoAvisa() {
        AudioManager am = (AudioManager) app().getSystemService(AudioManager.class);
        // With a 15-step maximum this sets 15 / 2 + 1 = 8, just above half, which is high enough
        // that no low-volume toast appears.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowToast.getTextOfLatestToast());
        // A denied result for this request code finishes the activity before any folder is made.
        a.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertFalse(almacen("OverwatchSounds").exists());
    }

    @Test
    public void primerArranqueMuestraElAvisoHastaConfirmarlo() {
        permiso();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no AvisoImportante value stored, MainActivity finishes at once, and its next
        // started intent opens READIMPORTANT.
        assertTrue(a.isFinishing());
        READIMPORTANT aviso = Robolectric.buildActivity(READIMPORTANT.class, siguiente(a)).setup().get();
        assertTrue(((TextView) aviso.findViewById(R.id.txt_Aviso_Importante)).getText().toString()
                .contains("SDCARD / OverwatchSounds / Language / Hero / Audios"));
        Button continuar = (Button) aviso.findViewById(R.id.btn_continue);
        CheckBox confirmar = (CheckBox) aviso.findViewById(R.id.check_confirmar);
        // Continue starts disabled, so clicking it starts no activity.
        assertFalse(continuar.isEnabled());
        continuar.performClick();
        assertNull(siguiente(aviso));

        // Each click on the check box toggles the button: on, off, then on again before continue
        // is pressed.
        confirmar.performClick();
        assertTrue(continuar.isEnabled());
        confirmar.performClick();
        assertFalse(continuar.isEnabled());
        confirmar.performClick();
        continuar.performClick();
        // The default of true makes this fail if continue wrote nothing, so it proves
        // AvisoImportante was stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("AvisoImportante", true));
        // The intent from READIMPORTANT opens MainActivity again, which now stays open and fills
        // the grid with 25 items once esperar() has run.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class, siguiente(aviso)).setup().get();
        esperar();
        assertFalse(otra.isFinishing());
        assertEquals(25, rejilla(otra).getAdapter().getCount());
    }

    @Test
    public void cajonAbreLasOtrasAppsOSuTiendaYLosAjustes() {
        MainActivity a = principal().get();
        a.findViewById(R.id.navigation_drawer_items_list_linearLayout_OW_Info).performClick();
        // OW Info is not installed here, so the item shows a dialog whose positive button opens a
        // VIEW intent ending in that app's package id.
        assertEquals("You don't have OW Info", titulo());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        Intent tienda = siguiente(a);
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertTrue(tienda.getDataString().endsWith("?id=com.obdalor.overwatch.info"));

        ResolveInfo instalada = new ResolveInfo();
        instalada.activityInfo = new ActivityInfo();
        instalada.activityInfo.packageName = "com.obdalor.heroesofthestorm.sounds";
        instalada.activityInfo.name = "Principal";
        // Registering a launcher activity for the Heroes package makes that app look installed, so
        // its item launches it directly instead of the store.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obdalor.heroesofthestorm.sounds"), instalada);
        a.findViewById(R.id.navigation_drawer_items_list_linearLayout_Heroes_Sounds).performClick();
        assertEquals("com.obdalor.heroesofthestorm.sounds", siguiente(a).getComponent().getPackageName());

        DrawerLayout cajon = (DrawerLayout) a.findViewById(R.id.main_activity_DrawerLayout);
        // Picking OW Sounds while the drawer is open closes the drawer and shows the grid of 25
        // items.
        cajon.openDrawer(Gravity.START);
        a.findViewById(R.id.navigation_drawer_items_list_linearLayout_OW_Sounds).performClick();
        esperar();
        assertFalse(cajon.isDrawerOpen(Gravity.START));
        assertEquals(25, rejilla(a).getAdapter().getCount());

        a.findViewById(R.id.navigation_drawer_items_list_linearLayout_settings).performClick();
        // Settings finishes MainActivity and starts ActivityPreferences.
        assertTrue(a.isFinishing());
        assertEquals(ActivityPreferences.class.getName(), siguiente(a).getComponent().getClassName());
    }

    @Test
    @Config(instrumentedPackages = "com.obdalor.overwatch.sounds.classes")
    public void trasVariosArranquesYDiasPideValorarHastaQueSeDiceNunca() {
        for (int i = 0; i < 5; i++) {
            principal();
        }
        // Five launches on the same day show no dialog, and the sixth, three days later, asks for
        // a rating. The next test gets a prompt on its fifth launch after three days, so the
        // prompt needs both enough launches and enough days.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        principal();
        assertEquals("Rate Overwatch Sounds", titulo());
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        // Resetting the recorded dialogs makes the next null or non-null check reflect only the
        // launch that follows: neutral asks again, negative never asks again.
        ShadowDialog.reset();
        principal();
        assertNotNull(ShadowDialog.getLatestDialog());
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        principal();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(instrumentedPackages = "com.obdalor.overwatch.sounds.classes")
    public void valorarAbreLaTiendaYNoVuelveAPreguntar() {
        for (int i = 0; i < 4; i++) {
            principal();
        }
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        MainActivity a = principal().get();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for this app, and later launches no longer ask.
        assertTrue(siguiente(a).getDataString().endsWith("?id=com.obdalor.overwatch.sounds"));
        ShadowDialog.reset();
        principal();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void atrasDosVecesEnDosSegundosSale() {
        MainActivity a = principal().get();
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Two seconds on the main looper are outside the exit window, so the next press only shows
        // the toast again, and only the press right after it finishes the activity.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
