/*
 * Shows the camera preview on a SurfaceView and tries to decode a QR code from every preview frame
 * with ZXing. The camera is opened and bound to the surface holder in onResume and released in
 * onPause, so frames only reach onPreviewFrame between the two. The first successful decode wraps
 * the text and corner points in a Play Services Barcode and ends the screen; frames without a
 * readable code are dropped silently.
 */
package com.daldalin.dagcheckpoint.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daldalin.dagcheckpoint.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Lecture d'un QR code par la camera: la premiere image decodee termine l'ecran avec
 * CommonStatusCodes.SUCCESS et le code lu dans l'extra "Barcode".
 */
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null when the camera could not be opened or after onPause; the other callbacks check for
     * this.
     */
    private Camera camera;
    private SurfaceHolder holder;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // If opening fails, the screen stays open with no preview and no decoding.
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview callback is removed before release so no frame reaches onPreviewFrame
            // with a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive between finish() and onPause, so any frame after a success is
        // ignored here.
        if (isFinishing()) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // Only the first width*height bytes of the buffer, its luminance plane, are read, over
            // the whole frame with no cropping.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
            ResultPoint[] points = result.getResultPoints();
            // ResultPoint coordinates are floats and are truncated to whole pixels, in
            // preview-frame coordinates.
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++)
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Barcode", new Barcode(result.getText(), corners));
            setResult(CommonStatusCodes.SUCCESS, resultIntent);
            finish();
        } catch (Exception e) {
            // pas de code lisible dans cette image: on attend la suivante
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Binds the preview once the surface exists, in case onResume ran before the surface
            // was created.
            if (camera != null) camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
