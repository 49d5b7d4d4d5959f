/*
 * Copies the pdf named by the "link" extra into a documents folder on external storage, asks an
 * installed viewer to show the copy, and then closes itself whatever happened. It has no layout of
 * its own, so the user sees only the viewer or nothing.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * Opens a pdf link of the event pages: the file (its path in extra "link") is copied to the
 * external documents/ folder and handed to a pdf viewer; the activity then finishes.
 */
public class PDFViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File source = new File(getIntent().getStringExtra("link"));
        File folder = new File(Environment.getExternalStorageDirectory(), "documents/");
        // The folder is made on first use so that the copy has somewhere to go; the result of
        // mkdirs is not read here.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File copy = new File(folder, source.getName());
        Log.d("MoscowGarreZa", "PDFViewer copy " + source.getPath() + " to " + copy.getPath());

        // Only a successful copy is opened; when copyFile returns false the code goes straight to
        // finish and nothing is shown to the user.
        if (Utility.copyFile(source, copy)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(copy), "application/pdf");
            // The viewer is started as a new task, apart from this activity, which finishes at
            // once below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app for application/pdf, the failure is only logged.
                Log.d("MoscowGarreZa", "PDFViewer no pdf viewer: " + e.getMessage());
            }
        }
        finish();
    }
}
