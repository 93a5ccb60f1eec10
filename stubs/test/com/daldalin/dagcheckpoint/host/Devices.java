// Host side of the devices the app drives (test scope, Robolectric): the speaker and the camera.
// It delivers what the device would and computes nothing the app should.
package com.daldalin.dagcheckpoint.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;

import android.app.Instrumentation;

import com.android.hdhe.uhf.reader.UhfReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    // copies the sample data set into the emulated storage's DAGCheckPoint folder
    public static void sampleData() throws Exception {
        File target = new File(Environment.getExternalStorageDirectory(), "DAGCheckPoint");
        target.mkdirs();
        for (File f : new File("sample/DAGCheckPoint").listFiles())
            Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // presents an ISO 15693 tag (its memory, if given, replaces the one kept for that UID)
    // to the NFC dispatch of the activity in front
    public static void nfc(Activity activity, String uidHex, String memoryHex) {
        uidHex = uidHex.toUpperCase();
        if (memoryHex != null) ShadowTagTechnology.MEMORY.put(uidHex, bytes(memoryHex));
        else if (!ShadowTagTechnology.MEMORY.containsKey(uidHex)) ShadowTagTechnology.MEMORY.put(uidHex, new byte[32]);
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag tag = Tag.createMockTag(bytes(uidHex), new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        new Instrumentation().callActivityOnNewIntent(activity, intent);
    }

    // the memory kept for a tag, in hex
    public static String memory(String uidHex) {
        return hex(ShadowTagTechnology.MEMORY.get(uidHex.toUpperCase()));
    }

    // puts these tags (EPC in hex) in the UHF reader's field
    public static void uhf(String... epcs) {
        List<byte[]> field = new ArrayList<>();
        for (String epc : epcs) field.add(bytes(epc));
        UhfReader.getInstance().setField(field);
    }

    // presses and releases the handheld's trigger key (133)
    public static void trigger(Activity activity) {
        for (boolean down : new boolean[]{true, false})
            activity.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", 133).putExtra("keydown", down));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
