/*
 * Acts as a short-lived bridge with no UI of its own: onCreate starts either the camera or the
 * gallery, onActivityResult settles on one Uri, and send copies or re-encodes the picture, uploads
 * it and tells the page on a background thread before finishing. photoUri is the only state and
 * survives recreation, because the camera result may reach a recreated activity, which must then
 * wait for that result instead of starting a second capture.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * The page's "photo" command: extra "mode" 1 takes a picture with the camera, 0 picks one from
 * the gallery. The picture goes to the server with Utility.packFile, the page is told its name,
 * and the activity finishes; a cancelled pick sends nothing.
 */
public class EasyImageAcivity extends AppCompatActivity {

    /**
     * File bytes per chunk: DataPacker's frame is 32 KB, and 1 KB of it is left for the headers
     * (markers, envelope, file name and the event and device GUIDs).
     */
    private static final int FILE_CHUNK_SIZE = 31 * 1024;

    /**
     * The two request codes tell onActivityResult whether the Uri is in photoUri or in the
     * returned intent.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * The gallery row the camera writes into; stays null in gallery mode.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The camera app may outlive this activity; the place it writes to is kept.
            photoUri = savedInstanceState.getParcelable("photo_uri");
            return;
        }
        // A missing "mode" extra counts as 1, so the camera is the default.
        if (getIntent().getIntExtra("mode", 1) == 1) {
            // The camera app writes the picture into a new gallery entry, which this app can read
            // back whatever the Android version.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserting an empty row gives a content Uri the camera app can write to through
            // EXTRA_OUTPUT.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            startActivityForResult(galleryIntent(), REQUEST_GALLERY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            // The camera returns the picture only through photoUri, while the gallery returns the
            // picked item in data.
            if (requestCode == REQUEST_CAMERA) uri = photoUri;
            else if (data != null) uri = data.getData();
        }
        // Reached on cancel or when no Uri came back; the activity ends without sending anything.
        if (uri == null) {
            finish();
            return;
        }
        // Missing "size" and "quality" extras default to -1, so the picture is sent byte for byte.
        send(this, uri, "photo", getIntent().getIntExtra("size", -1), getIntent().getIntExtra("quality", -1));
    }

    static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Copies what uri holds into the cache folder, sends it to the server as dataType, tells the
     * page the file name with Utility.sendLogTOWebSocket and finishes the activity. A picture is
     * scaled so its longest side is at most size and saved as JPEG at quality when either is given
     * (-1: not given); otherwise the bytes are sent as they are.
     */
    static void send(final Activity activity, final Uri uri, final String dataType, final int size, final int quality) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only dataType "video" gets .mp4; anything else gets .jpg, giving names like
                // photo_<millis>.jpg in the cache folder.
                String ext = dataType.equals("video") ? ".mp4" : ".jpg";
                File file = new File(activity.getCacheDir(), dataType + "_" + System.currentTimeMillis() + ext);
                try {
                    savePicture(activity, uri, file, size, quality);
                    // Runs only when savePicture succeeded; if it throws, nothing is sent and the
                    // page is not told.
                    Utility.packFile(activity, file.getPath(), FILE_CHUNK_SIZE, dataType);
                    Utility.sendLogTOWebSocket(activity, file.getName());
                } catch (IOException e) {
                    Log.d("MoscowGarreZa", "EasyImageAcivity send failed: " + e.getMessage());
                }
                // The cache copy is deleted on success and on failure alike.
                file.delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread once the background work ends, whatever its outcome.
                activity.finish();
            }
        }.execute();
    }

    private static void savePicture(Context context, Uri uri, File file, int size, int quality) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            // A size of 0 also counts as not given, so only size > 0 or quality >= 0 forces
            // decoding.
            if (size <= 0 && quality < 0) {
                FileUtils.copyInputStreamToFile(in, file);
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot read as an image, which is turned into
            // an IOException.
            if (bitmap == null) throw new IOException("not a picture: " + uri);
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Example: 4000×3000 with size 1000 gives 1000×750; 800×600 with size 1000 is left as
            // it is, since pictures are never enlarged.
            if (size > 0 && longest > size) {
                // Math.max(1, …) keeps a very thin picture from reaching 0, e.g. 5000×2 with size
                // 1000 gives 1000×1 rather than 1000×0.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longest),
                        Math.max(1, bitmap.getHeight() * size / longest), true);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // With only size given, quality -1 becomes 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality < 0 ? 100 : quality, out);
            } finally {
                out.close();
            }
        } finally {
            // The input is closed on every path, including the early return after the plain copy.
            in.close();
        }
    }
}
