// Host side (test scope, Robolectric): an ISO 15693 tag stand-in. It shadows the NFC tag
// technologies (NfcV's connect, close and transceive) over a memory of 4-byte blocks kept per tag UID:
// READ SINGLE BLOCK (0x20), READ MULTIPLE BLOCKS (0x23) and WRITE SINGLE BLOCK (0x21).
package com.daldalin.dagcheckpoint.host;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
    // memory of each tag, by upper-case hex UID
    public static final Map<String, byte[]> MEMORY = new HashMap<>();
    private static final byte[] ERROR = {0x01, 0x0F};

    @RealObject
    private TagTechnology realTech;
    private boolean connected;

    static String uid(Tag tag) {
        return Devices.hex(tag.getId());
    }

    @Implementation
    protected void connect() throws IOException {
        if (!MEMORY.containsKey(uid(realTech.getTag()))) throw new IOException("tag lost");
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] cmd, boolean raw) throws IOException {
        byte[] memory = MEMORY.get(uid(realTech.getTag()));
        if (!connected || memory == null) throw new IOException("tag lost");
        int blocks = memory.length / 4;
        switch (cmd[1]) {
            case 0x20:
            case 0x23: {
                int first = cmd[2] & 0xFF, count = cmd[1] == 0x20 ? 1 : (cmd[3] & 0xFF) + 1;
                if (first + count > blocks) return ERROR;
                byte[] res = new byte[1 + 4 * count];
                System.arraycopy(memory, 4 * first, res, 1, 4 * count);
                return res;
            }
            case 0x21: {
                int block = cmd[2] & 0xFF;
                if (block >= blocks || cmd.length < 7) return ERROR;
                System.arraycopy(cmd, 3, memory, 4 * block, 4);
                return new byte[]{0x00};
            }
            default:
                return Arrays.copyOf(ERROR, 2);
        }
    }
}
