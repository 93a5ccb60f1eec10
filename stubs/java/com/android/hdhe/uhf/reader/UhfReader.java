// Stand-in for the handheld's UHF reader (a device, from the vendor's SDK, not served by any
// registry): its "field" holds the tags that the host (tests, console) puts there.
package com.android.hdhe.uhf.reader;

import com.android.hdhe.uhf.readerInterface.TagModel;

import java.util.ArrayList;
import java.util.List;

public class UhfReader {
    private static final UhfReader reader = new UhfReader();
    private final List<byte[]> field = new ArrayList<>();

    public static UhfReader getInstance() {
        return reader;
    }

    // host side: the tags now in the reader's field
    public synchronized void setField(List<byte[]> epcs) {
        field.clear();
        field.addAll(epcs);
    }

    // host side: whether the reader accepts an output power setting
    public boolean powerAccepted = true;

    public boolean setOutputPower(int value) {
        return powerAccepted;
    }

    // replaces the EPC of the tag in the field that holds currentEpc
    public synchronized boolean writeEpc(byte[] currentEpc, byte[] newEpc) {
        for (int i = 0; i < field.size(); i++)
            if (java.util.Arrays.equals(field.get(i), currentEpc)) {
                field.set(i, newEpc.clone());
                return true;
            }
        return false;
    }

    public synchronized List<TagModel> inventoryRealTime() {
        List<TagModel> tags = new ArrayList<>();
        for (byte[] epc : field) tags.add(new TagModel(epc.clone()));
        return tags;
    }
}
