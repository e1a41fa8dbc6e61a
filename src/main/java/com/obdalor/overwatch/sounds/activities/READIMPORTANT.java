/*
 * Shows a notice that must be acknowledged before moving on to MainActivity. The continue button's
 * enabled state and background follow the checkbox, and a click on the button records the
 * confirmation in default shared preferences, closes this screen and starts MainActivity.
 */
package com.obdalor.overwatch.sounds.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdalor.overwatch.sounds.R;

public class READIMPORTANT extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_readimportant);

        final CheckBox     checkconfirmar  = findViewById(R.id.check_confirmar);
        final Button       btncontinuar    = findViewById(R.id.btn_continue);
        final TextView     AvisoImportante = findViewById(R.id.txt_Aviso_Importante);

        // Html.fromHtml turns each <br /> into a line break; the text is inline rather than a
        // string resource, so edits are made here. It describes downloads under SDCARD /
        // OverwatchSounds / Language / Hero / Audios, whose first two levels MainActivity creates.
        AvisoImportante.setText(Html.fromHtml("Greetings new agents and old ones<br /><br />I have two news to announce<br /><br />1º: With this last update the application is available in more languages \u200b\u200bso you can download your favorite audios in your favorite language!!!<br /><br />2º: But (there is always a but) unfortunately I can not rename all the audios with the phrase of each character because I don't understand all languages and these files have names such as 00000000A5A3. If you want to find a specific audio you need to download all audios and find it manually, sorry T_T<br /><br />If someone wants to help me and collaborate with me by naming the audios in their language, please send me an email and I will be pleased to talk to you.<br /><br />You have to understand that there is only one person behind the application and I dont understand every language to put the names of the files. I have more applications to update, for example, Overwatch information , fix bugs and keep adding new features so I don't have much free time.<br /><br />Also announcing that, maybe not in this update, but in the following the application will be available in more languages <br /><br />English<br />Español (AL)<br />Español (España)<br />Português<br />日本語<br />Deutsch<br />Français<br />Italiano<br />Polski<br />Русский<br />한국어<br />繁體中文<br />简体中文<br /><br />Many people have asked: Where are the files being downloaded?<br />SDCARD / OverwatchSounds / Language / Hero / Audios<br /><br />Sincerely,<br /><br /> Sam"));

        // The click listener fires after the checked state flips, so isChecked reflects the new
        // state; the button's initial state is not set in this code.
        checkconfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkconfirmar.isChecked()) {

                    btncontinuar.setEnabled(true);
                    // The drawable swap gives a visual cue alongside the enabled flag.
                    btncontinuar.setBackgroundResource(R.drawable.main);
                } else {
                    btncontinuar.setEnabled(false);
                    btncontinuar.setBackgroundResource(R.drawable.backgroundbuttontransp);

                }
            }
        });

        btncontinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the box again so a click only proceeds with confirmation, whatever state
                // the layout gave the button.
                if (checkconfirmar.isChecked()) {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(READIMPORTANT.this);
                    // apply writes asynchronously and stores false under the "AvisoImportante"
                    // key.
                    sp.edit().putBoolean("AvisoImportante", false).apply();

                    // finish before startActivity removes this screen from the back stack, so back
                    // from MainActivity does not return to the notice.
                    finish();
                    startActivity(new Intent(READIMPORTANT.this, MainActivity.class));
                }
            }
        });
    }
}
