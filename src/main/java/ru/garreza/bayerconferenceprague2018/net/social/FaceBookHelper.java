/*
 * Copies the shared picture to external storage, builds an ACTION_SEND intent with that copy and
 * the message text aimed at one app package, starts it and finishes at once. The activity shows no
 * UI and returns no result, so the caller learns nothing of whether sharing happened.
 */
package ru.garreza.bayerconferenceprague2018.net.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * Activity that shares the image at the "file_path" extra with the "post_msg" text through the
 * Facebook app, which does the signing in and the posting, then closes itself.
 */
public class FaceBookHelper extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        File file = new File(intent.getStringExtra("file_path"));
        String text = intent.getStringExtra("post_msg");

        // The picture usually lies in the app's private files folder, which the Facebook app
        // cannot read, so a copy in external storage is shared.
        File shared = new File(Utility.getExternalEventPath(this), file.getName());
        Utility.copyFile(file, shared);

        Intent share = new Intent(Intent.ACTION_SEND);
        // Naming the package sends the intent to that one app with no chooser; when it is not
        // installed startActivity throws ActivityNotFoundException.
        share.setPackage("com.facebook.katana");
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        share.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Log.d("FaceBookHelper", "Facebook app not found");
        }
        // Finishes whether or not sharing started.
        finish();
    }
}
