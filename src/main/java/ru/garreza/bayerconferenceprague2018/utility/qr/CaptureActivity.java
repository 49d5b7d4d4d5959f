/*
 * Builds its own SurfaceView, opens the camera on resume and releases it on pause. Every preview
 * frame goes to a ZXing QR reader until one decodes. The preview starts only once both the camera
 * and the surface exist, from whichever of onResume and surfaceCreated comes second. The first
 * decoded text is either saved for the PIN screens or sent to the page over the web socket, and
 * the activity then finishes.
 */
package ru.garreza.bayerconferenceprague2018.utility.qr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.net.MyWebSocketServer;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.utility.Constants;

/**
 * Shows the camera preview and reads a QR code from its frames. With extra "pin_qr" 1 the text is
 * stored as "pin_qr" (and "qr_activity" true) for the PIN screens, which read it when they resume;
 * with "pin_qr" 0 it goes back to the page as the answer to the "qrrequest" data.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Set in onResume and cleared by releaseCamera; null means no camera is held and no frames are
     * delivered.
     */
    private Camera camera;
    /**
     * Read once each time the camera opens; onPreviewFrame needs it to know the dimensions of
     * every frame.
     */
    private Camera.Size previewSize;
    /**
     * This is non-null only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open opens the first back-facing camera; it returns null on a device without
            // one and throws when the camera is busy or not allowed.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.d("MoscowGarreZa", "CaptureActivity camera: " + e.getMessage());
        }
        // Either failure closes the screen without setting a result.
        if (camera == null) {
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        // The callback is set before the preview starts so that no frame is missed.
        camera.setPreviewCallback(this);
        // If the surface came first, the preview starts here; otherwise surfaceCreated starts it.
        if (surfaceHolder != null) startPreview();
    }

    @Override
    protected void onPause() {
        // The camera is released before super so that it is free as soon as this screen is paused.
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first so that no frame arrives after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("MoscowGarreZa", "CaptureActivity preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /**
     * Preview frames come in the camera's default NV21 format, whose first width * height bytes
     * are the luminance that the QR reader needs. A frame without a readable code is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // For example, a 640x480 preview gives a source over the first 307200 bytes; the chroma
        // bytes after that are ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        String text;
        try {
            // A new reader is made for each frame; a frame without a code throws ReaderException,
            // which is the common case.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        }
        Log.d("MoscowGarreZa", "CaptureActivity qr = " + text);
        // Releasing at once stops further frames, so only the first decoded text is used.
        releaseCamera();

        Intent intent = getIntent();
        // pin_qr takes precedence when both extras are present; with neither, the text is only
        // logged and the screen closes.
        if (intent.getIntExtra("pin_qr", 0) == 1) {
            DataStorePrefs prefs = new DataStorePrefs(this);
            prefs.saveStringByKey("pin_qr", text);
            prefs.saveBooleanByKey("qr_activity", true);
            // RESULT_OK is set only on this path; the qr path leaves the default result.
            setResult(RESULT_OK);
        } else if (intent.hasExtra(Constants.QR.QRREQUEST)) {
            try {
                // The request JSON is echoed back with "result" added, so {"id":5} becomes
                // {"id":5,"result":"<text>"}.
                JSONObject answer = new JSONObject(intent.getStringExtra(Constants.QR.QRREQUEST));
                answer.put("result", text);
                CommandMessage commandMessage = new CommandMessage(this, "qr", answer.toString());
                MyWebSocketServer.getInstance().sendDataToWebSocket(commandMessage.getData());
            } catch (JSONException e) {
                Log.d("MoscowGarreZa", "CaptureActivity JSONException message = " + e.getMessage());
            }
        }
        finish();
    }
}
