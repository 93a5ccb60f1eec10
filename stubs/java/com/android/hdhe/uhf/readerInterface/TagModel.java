// Stand-in for the handheld vendor's UHF SDK (not served by any registry): a tag seen in an inventory.
package com.android.hdhe.uhf.readerInterface;

public class TagModel {
    private final byte[] mEpcBytes;

    public TagModel(byte[] epc) {
        mEpcBytes = epc;
    }

    public byte[] getmEpcBytes() {
        return mEpcBytes;
    }
}
