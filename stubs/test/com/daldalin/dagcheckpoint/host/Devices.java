// Host side of the devices the app drives (test scope, Robolectric): the speaker and the camera.
// It delivers what the device would and computes nothing the app should.
package com.daldalin.dagcheckpoint.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

public class Devices {

    // every sound resource plays for 200 ms
    public static void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    // shows the camera that the activity holds a frame (NV21) holding a QR code of this text
    public static void qr(Activity activity, String text) throws Exception {
        Camera camera = null;
        for (Field f : activity.getClass().getDeclaredFields())
            if (f.getType() == Camera.class) {
                f.setAccessible(true);
                camera = (Camera) f.get(activity);
            }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < side && y < side && matrix.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
