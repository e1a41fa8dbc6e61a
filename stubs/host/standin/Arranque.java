package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: Robolectric launches MainActivity as Android does from the
 * launcher, with the network connected and the Dropbox stand-in serving stubs/dropbox. The storage
 * permission is granted as a user grants it (Next, then allow). It prints the activity in front
 * and the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        DropboxStandIn dropbox = new DropboxStandIn(new File("stubs/dropbox"));
        Activity frente = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Dialog permiso = ShadowDialog.getLatestDialog();
        if (permiso instanceof android.support.v7.app.AlertDialog && permiso.isShowing()) {
            ((android.support.v7.app.AlertDialog) permiso).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            frente.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The system's permission screen was started first; the app's own next screen follows it
        Intent siguiente = null;
        for (Intent i = shadowOf(frente).getNextStartedActivity(); i != null; i = shadowOf(frente).getNextStartedActivity()) {
            siguiente = i.getComponent() != null ? i : siguiente;
        }
        if (frente.isFinishing() && siguiente != null) {
            frente = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente).setup().get();
        }
        System.out.println("In front: " + frente.getClass().getSimpleName());
        imprimir(frente.getWindow().getDecorView());
        dropbox.parar();
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
