// Stand-in for the handheld vendor's UHF SDK helper (not served by any registry).
package cn.pda.serialport;

public class Tools {
    // the first len bytes in upper-case hex
    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }
}
