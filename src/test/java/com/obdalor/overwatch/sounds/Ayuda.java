/*
 * Static helpers the tests import: paths under external storage, idling the main looper, pressing
 * dialog buttons, finding laid-out list rows and reading the next started activity. principal
 * prepares MainActivity past its notice and storage permission, so the tests begin at the grid.
 */
package com.obdalor.overwatch.sounds;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: storage, the main looper, dialogs, and MainActivity after its first run.
 */
public final class Ayuda {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves paths such as OverwatchSounds/en_US/ana/Hello.mp3 against Robolectric's external
     * storage directory, where the tests expect the app to keep its sounds.
     */
    public static File almacen(String ruta) {
        return new File(Environment.getExternalStorageDirectory(), ruta);
    }

    /**
     * Creates any missing parent folders first and overwrites an existing file. An empty string
     * gives a zero-byte file.
     */
    public static File escribir(String ruta, String contenido) throws Exception {
        File f = almacen(ruta);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Runs everything posted to the main looper, so posted UI work and AsyncTask results are in
     * place before assertions.
     */
    public static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a button of the latest dialog, of the support library or of the platform.
     */
    public static void pulsar(int boton) {
        // A dialog's class decides the cast, because a support-library AlertDialog is not an
        // android.app.AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(boton).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(boton).performClick();
        }
        // Idles afterwards so work the click posts has run when the caller asserts.
        esperar();
    }

    public static String titulo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    public static void permiso() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * MainActivity once the notice was read and storage allowed.
     */
    public static ActivityController<MainActivity> principal() {
        // commit writes the preference synchronously, so the activity built next already sees
        // AvisoImportante as false. Together with the granted permission, this lets setup reach
        // the grid.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("AvisoImportante", false).commit();
        permiso();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar();
        return c;
    }

    public static GridView rejilla(MainActivity a) {
        return (GridView) a.findViewById(R.id.gridview);
    }

    /**
     * A row of the list as it is laid out on screen.
     */
    public static View fila(ListView lista, String nombre) {
        // Measures and lays out the list at 480 by 4000 pixels so its rows exist as children. Only
        // those children are searched, and a missing name fails the test.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 4000);
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            if (((TextView) v.findViewById(R.id.txtNombreCaciones)).getText().toString().equals(nombre)) {
                return v;
            }
        }
        throw new AssertionError("no row " + nombre);
    }

    public static Intent siguiente(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Skips permission-request intents, which have no component and an action containing
        // REQUEST_PERMISSIONS, so the caller gets the activity actually started. Returns null when
        // none is left.
        while (i != null && i.getComponent() == null && i.getAction() != null && i.getAction().contains("REQUEST_PERMISSIONS")) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }
}
