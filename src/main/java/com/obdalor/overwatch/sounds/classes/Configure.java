/*
 * Configuration screen for a home-screen app widget. It lists the sound files found under
 * OverwatchSounds/en_US on external storage. When the user taps one, it binds the widget's button
 * to start BackgroundAudioService with that file's path, sets the widget's label, and returns the
 * widget ID as an OK result. Each subfolder of en_US is scanned and its files are held as
 * "folder/name" strings with the last four characters cut off. The tap handler later rebuilds the
 * full path from that same string.
 */
package com.obdalor.overwatch.sounds.classes;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.obdalor.overwatch.sounds.R;

import java.io.File;
import java.util.ArrayList;

public class Configure extends Activity {
    private int widgetID;
    private Configure context;
    ListView listView;
    ArrayList<String> ListaCanciones;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure);
        // The result starts as cancelled, so leaving the screen without tapping an entry reports
        // the widget as not configured.
        setResult(RESULT_CANCELED);

        context = this;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With no extras at all, widgetID keeps its field default of 0. With extras but no ID
            // key, it becomes INVALID_APPWIDGET_ID.
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // A single RemoteViews is built up front and only filled in and pushed to the widget after
        // a tap.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_escritorio);
        listView = findViewById(R.id.list);
        ListaCanciones = new ArrayList<String>();

        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/en_US/");
        File[] files = direct.listFiles();
        // listFiles returns null when the folder is missing or is not a directory, so this guard
        // leaves the list empty instead of looping over null.
        if (direct.exists() && files != null && files.length > 0) {
            for (File file : files) {
                // Every entry in en_US is treated as a folder. For a plain file, listFiles returns
                // null inside ArchivosInternos, so it adds nothing.
                ArchivosInternos(file.getName());
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1,
                ListaCanciones);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Intent playbackServiceIntent = new Intent(context, BackgroundAudioService.class);
                // The stored "folder/name" string gets ".mp3" appended. For example, "genji/hello"
                // becomes ".../en_US/genji/hello.mp3", which points to the scanned file only when
                // that file ended in .mp3.
                playbackServiceIntent.putExtra("VALOR", Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/en_US/" + ListaCanciones.get(position) + ".mp3");

                // Using widgetID as the request code keeps the pending intents of different
                // widgets apart, because intents that differ only in extras are otherwise treated
                // as the same.
                PendingIntent pending = PendingIntent.getService(context, widgetID, playbackServiceIntent, 0);
                views.setOnClickPendingIntent(R.id.imageButton, pending);
                // The label is the same "folder/name" string that the adapter shows for the tapped
                // row.
                views.setTextViewText(R.id.txtnombrewidget, listView.getItemAtPosition(position).toString());

                widgetManager.updateAppWidget(widgetID, views);

                Intent resultValue = new Intent();
                // The host matches the OK result to the widget through this ID extra.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

    }

    /**
     * Appends one entry per file inside the given folder: the folder name, a slash, and the file
     * name without its last four characters. For example, folder "genji" with file "hello.mp3"
     * gives "genji/hello".
     */
    private void ArchivosInternos(String heroe) {

        File direct = new File(Environment.getExternalStorageDirectory().toString() + "/OverwatchSounds/en_US/" + heroe);
        File[] files = direct.listFiles();

        if (direct.exists() && files != null && files.length > 0) {
            for (File file : files) {
                ListaCanciones.add(heroe + "/" + file.getName().substring(0, file.getName().length() - 4));
            }
        }
    }
}
