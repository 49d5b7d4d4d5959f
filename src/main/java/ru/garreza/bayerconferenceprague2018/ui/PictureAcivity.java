/*
 * Starts either the camera's video capture or a gallery picker, depending on the "command" extra,
 * and waits for that result. It then passes the chosen content's Uri to EasyImageAcivity.send. The
 * request code decides whether the content goes out as "video" or "photo", and only the photo path
 * carries the size and quality extras.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

/**
 * The page's "video" command: extra "command" "video" records a video with the camera at the
 * quality "cameraMode" names (MediaStore.EXTRA_VIDEO_QUALITY: 1 high, 0 low); "gallery" picks a
 * picture, scaled and compressed by "size" and "quality" as in EasyImageAcivity. The result is
 * sent to the server and the page told as EasyImageAcivity does; a cancelled one sends nothing.
 */
public class PictureAcivity extends AppCompatActivity {

    private static final int REQUEST_VIDEO = 1;
    private static final int REQUEST_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated while the capture or picker is
        // already open, so starting it again would open a second one; the pending result still
        // arrives in onActivityResult.
        if (savedInstanceState != null) return;
        if ("video".equals(getIntent().getStringExtra("command"))) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // When the extra is absent, cameraMode defaults to 1.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra("cameraMode", 1));
            startActivityForResult(intent, REQUEST_VIDEO);
        } else {
            startActivityForResult(EasyImageAcivity.galleryIntent(), REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, an error, a missing intent and an empty Uri all end here in finish, without
        // any send.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
        } else if (requestCode == REQUEST_VIDEO) {
            // Video passes -1 for size and quality, the same value the photo branch gets when its
            // extras are missing.
            EasyImageAcivity.send(this, data.getData(), "video", -1, -1);
        } else {
            EasyImageAcivity.send(this, data.getData(), "photo",
                    getIntent().getIntExtra("size", -1), getIntent().getIntExtra("quality", -1));
        }
    }
}
