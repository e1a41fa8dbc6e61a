/*
 * Hosts the main screen: a toolbar with a navigation drawer whose items swap the content frame,
 * open other apps or a store page, or move to the preferences activity. onCreate reads the saved
 * language code into idioma, warns when media volume is at or below half, and runs the storage
 * permission check before building the drawer in initialise. When write permission is already
 * held, CrearCarpetasFinal runs at once; otherwise a dialog requests it, and
 * onRequestPermissionsResult either creates the folders or closes the activity. Back must be
 * pressed twice within two seconds to leave.
 */
package com.obdalor.overwatch.sounds.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obdalor.overwatch.sounds.R;
import com.obdalor.overwatch.sounds.classes.AppRater;
import com.obdalor.overwatch.sounds.fragments.Fragment_Main;
import com.obdalor.overwatch.sounds.utils.UtilsDevice;
import com.obdalor.overwatch.sounds.utils.UtilsMiscellaneous;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it,
     * so it acts on whatever result arrives.
     */
    public static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    private DrawerLayout mDrawerLayout;

    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later; a second press
     * while it is true leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Language code read from the "LenguajeSelected" preference, defaulting to "en_US"; it names
     * the subfolder CrearCarpetasFinal creates, e.g. OverwatchSounds/en_US.
     */
    private String idioma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must be read before CrearCarpetas runs, because the folder path is built from idioma.
        idioma = sharedPreferences.getString("LenguajeSelected", "en_US");

        setContentView(R.layout.activity_main_2);

        AppRater.app_launched(this);

        ControlarVolumen();

        // CrearCarpetas may show a permission dialog and return before any folder exists;
        // initialise still runs straight after, so the drawer is built while the dialog is up.
        CrearCarpetas();

        initialise();
    }

    private void initialise() {
        final Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        FrameLayout mFrameLayout_AccountView = findViewById(R.id.navigation_drawer_account_view);
        FrameLayout mFrameLayout_Heroes_Sounds = findViewById(R.id.navigation_drawer_items_list_linearLayout_Heroes_Sounds);
        FrameLayout mFrameLayout_OW_Sounds = findViewById(R.id.navigation_drawer_items_list_linearLayout_OW_Sounds);
        FrameLayout mFrameLayout_OW_Info = findViewById(R.id.navigation_drawer_items_list_linearLayout_OW_Info);
        FrameLayout mFrameLayout_OW_Settings = findViewById(R.id.navigation_drawer_items_list_linearLayout_settings);

        mDrawerLayout = findViewById(R.id.main_activity_DrawerLayout);

        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));

        final FrameLayout mScrimInsetsFrameLayout = findViewById(R.id.main_activity_navigation_drawer_rootLayout);

        // Passing the toolbar makes its home button the control that opens and closes the drawer.
        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_opened, R.string.navigation_drawer_closed) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Keep the toggle icon from animating while the drawer slides
                super.onDrawerSlide(drawerView, 0);
            }
        };

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Called after the listener is added and the action bar is configured, so the icon matches
        // the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();

        // Drawer width is the screen width minus one action bar height, capped by
        // navigation_drawer_max_width; e.g. a 1080 px screen with a 168 px action bar gives 912
        // px, and with a 960 px cap the drawer is 912 px wide.
        final int possibleMinDrawerWidth = UtilsDevice.getScreenWidth(this) - UtilsMiscellaneous.getThemeAttributeDimensionSize(this, android.R.attr.actionBarSize);
        final int maxDrawerWidth = getResources().getDimensionPixelSize(R.dimen.navigation_drawer_max_width);

        mScrimInsetsFrameLayout.getLayoutParams().width = Math.min(possibleMinDrawerWidth, maxDrawerWidth);
        // All five items share this activity's onClick, which tells them apart by view id.
        mFrameLayout_AccountView.setOnClickListener(this);
        mFrameLayout_Heroes_Sounds.setOnClickListener(this);
        mFrameLayout_OW_Sounds.setOnClickListener(this);
        mFrameLayout_OW_Info.setOnClickListener(this);
        mFrameLayout_OW_Settings.setOnClickListener(this);

        /* Display First Item When The Application Is Launched Here */
        mFrameLayout_OW_Sounds.setSelected(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Uses add on first display; later switches use replace on the same container. After a
        // rotation the restored fragment is already there.
        if (getSupportFragmentManager().findFragmentById(R.id.main_activity_content_frame) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_activity_content_frame, new Fragment_Main()).commit();
    }

    @Override
    public void onClick(View view) {

        // The account header only closes the drawer.
        if (view.getId() == R.id.navigation_drawer_account_view) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (view.isSelected()) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.closeDrawer(Gravity.START);

            // Only the OW_Sounds item marks itself selected; the other cases hand off to another
            // app or activity and leave selection unchanged.
            switch (view.getId()) {

                case R.id.navigation_drawer_items_list_linearLayout_OW_Sounds:
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("");
                    }
                    view.setSelected(true);
                    // replace discards the fragment currently in the content frame, so a new
                    // Fragment_Main starts fresh.
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_content_frame, new Fragment_Main()).commit();
                    break;
                case R.id.navigation_drawer_items_list_linearLayout_OW_Info:
                    CambiarApp();
                    break;
                case R.id.navigation_drawer_items_list_linearLayout_Heroes_Sounds:
                    CambiarAppHeroesSounds();
                    break;
                case R.id.navigation_drawer_items_list_linearLayout_settings:
                    // finish runs before startActivity so this activity leaves the back stack and
                    // back from preferences does not return to it.
                    finish();
                    startActivity(new Intent(this, ActivityPreferences.class));
                    break;
            }
        }
    }

    /**
     * Integer division halves the maximum: with a max of 15 the threshold is 7, so a volume of 7
     * or less shows the low volume toast and 8 or more shows nothing.
     */
    public void ControlarVolumen() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 >= am.getStreamVolume(AudioManager.STREAM_MUSIC))
            Toast.makeText(this, getResources().getString(R.string.lowvolumen), Toast.LENGTH_LONG).show();
    }

    /**
     * Launches the other app when the package manager returns a launch intent for its package;
     * otherwise a dialog offers to open its store page.
     */
    public void CambiarApp() {

        Intent intent = getPackageManager().getLaunchIntentForPackage("com.obdalor.overwatch.info");
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            final AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
            downloadDialog.setTitle(getResources().getString(R.string.txtSoundboard2));
            downloadDialog.setMessage(getResources().getString(R.string.txtSoundboard3));
            downloadDialog.setPositiveButton(getResources().getString(R.string.txtSoundboard4), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obdalor.overwatch.info");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If nothing can handle the store URI, the exception is swallowed and the
                    // dialog simply closes.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
            downloadDialog.setNegativeButton(getResources().getString(R.string.txtSoundboard5), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            downloadDialog.show();
        }
    }

    /**
     * Same flow as CambiarApp for a different package, with its own dialog title; the message and
     * button labels are shared.
     */
    public void CambiarAppHeroesSounds() {

        Intent intent = getPackageManager().getLaunchIntentForPackage("com.obdalor.heroesofthestorm.sounds");
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            final AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
            downloadDialog.setTitle(getResources().getString(R.string.txtDontHaveHeroesSounds));
            downloadDialog.setMessage(getResources().getString(R.string.txtSoundboard3));
            downloadDialog.setPositiveButton(getResources().getString(R.string.txtSoundboard4), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obdalor.heroesofthestorm.sounds");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
            downloadDialog.setNegativeButton(getResources().getString(R.string.txtSoundboard5), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            downloadDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // The second press within the window goes to default back handling, which finishes the
            // activity.
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.txtPressBack), Toast.LENGTH_SHORT).show();
        // The Handler is bound to the calling thread's looper, so the reset runs on the UI thread
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Returns true when write permission is held or the SDK is below 23. Otherwise it shows a
     * dialog whose button starts the system request, and returns false at once; the outcome
     * arrives later through onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user can only go on to the system prompt; the button
                // label is a fixed string rather than a resource.
                builder.setCancelable(false);
                builder.setMessage(Html.fromHtml(getResources().getString(R.string.permisos)))
                        .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        });

                builder.show();
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results and is treated as denied
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CrearCarpetasFinal();
        } else {
            finish();
        }
    }

    private void CrearCarpetas() {

        // When false is returned, folder creation is deferred to onRequestPermissionsResult.
        if (isStoragePermissionGranted())
            CrearCarpetasFinal();
    }

    private void CrearCarpetasFinal() {

        // The base folder is created before the language subfolder because mkdir does not create
        // missing parents, so direct2 needs direct to exist first.
        File direct = new File(Environment.getExternalStorageDirectory() + "/OverwatchSounds");

        if (direct.exists()) {
            Log.d("CREADO", "YA EXISTE");
        } else {
            direct.mkdir();
            Log.d("EXISTE 1", "CREADO");
        }

        // With the default idioma this is the external storage root plus /OverwatchSounds/en_US.
        File direct2 = new File(Environment.getExternalStorageDirectory() + "/OverwatchSounds/" + idioma);

        if (direct2.exists()) {
            Log.d("CREADO", "YA EXISTE");
        } else {
            direct2.mkdir();
            Log.d("EXISTE 1", "CREADO");
        }
    }

    public void OpenInfo(View view){
    }

    public void OpenPreferences(View view) {
        // finish before starting preferences, matching the settings item in onClick.
        finish();
        Intent intent = new Intent(MainActivity.this, ActivityPreferences.class);
        startActivity(intent);
    }
}
