package com.daldalin.dagcheckpoint;

import android.content.Context;
import android.os.Environment;
import android.util.Patterns;

import com.daldalin.dagcheckpoint.ihmpos.InfoNominativeBDD;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Outils partages: conversions hexadecimales, CRC, numero unique des supports,
 * journal et listes de suggestions clients.
 */
public class Common {

    private static final List<String> customerLastNames = new ArrayList<>();
    private static final List<String> customerFirstNames = new ArrayList<>();
    private static final List<String> customerEmails = new ArrayList<>();

    // deux chiffres hexadecimaux majuscules par octet, dans l'ordre du tableau
    public static String getHexString(byte[] raw) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public static byte[] xor(byte[] data, byte[] key) {
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++) res[i] = (byte) (data[i] ^ key[i % key.length]);
        return res;
    }

    // entier non signe, octet 0 de poids faible
    public static long getUInt32(byte[] b) {
        return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
    }

    // CRC-8 (polynome 0x07, valeur initiale 0)
    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }

    // CRC-8 des 3 octets d'une valeur de bloc 4 sur 24 bits
    public static int crc8(int value) {
        return crc8(new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    // CRC-8 des caracteres d'un numero de support (0..255)
    public static int getCRC8(String chars) {
        return crc8(chars.getBytes(StandardCharsets.US_ASCII));
    }

    // CRC-16 CCITT (polynome 0x1021, valeur initiale 0xFFFF), 0..0xFFFF
    public static int Crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /**
     * Numero unique d'un support (10 caracteres): les 4 derniers octets du numero de serie
     * en hexadecimal, suivis du CRC 8 de ces 8 caracteres.
     */
    public static String getNumeroUnique(byte[] serial, boolean unused) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, serial.length - 4); i < serial.length; i++) sb.append(String.format("%02X", serial[i] & 0xFF));
        while (sb.length() < 8) sb.insert(0, "00");
        return sb.toString() + String.format("%02X", getCRC8(sb.toString()));
    }

    // numero de serie (8 octets) d'un numero unique imprime
    public static byte[] getSerial(String numeroUnique, String type) {
        byte[] serial = new byte[8];
        System.arraycopy(hexStringToByteArray(numeroUnique.substring(0, 8)), 0, serial, 4, 4);
        return serial;
    }

    public static String convertPassMd5(String pass) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ajoute le texte au fichier path du dossier DAGCheckPoint
    public static boolean logger(String text, String path, boolean append) {
        File file = new File(Environment.getExternalStorageDirectory() + "/DAGCheckPoint" + path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // valeur du parametre name transmise par l'appelant, sinon sa valeur par defaut
    public static String readParameters(String name, String defaultValue, String value) {
        return value == null || value.equals("") ? defaultValue : value;
    }

    public static int customerCount(Context context) {
        InfoNominativeBDD bdd = new InfoNominativeBDD(context);
        bdd.open();
        int count = bdd.count();
        bdd.close();
        return count;
    }

    public static String[] getCustomerLastNameArray() {
        return customerLastNames.toArray(new String[0]);
    }

    public static String[] getCustomerFisrtNameArray() {
        return customerFirstNames.toArray(new String[0]);
    }

    public static String[] getCustomerEmailArray() {
        return customerEmails.toArray(new String[0]);
    }

    private static void update(List<String> list, String value) {
        if (value != null && !value.equals("") && !list.contains(value)) list.add(value);
    }

    public static void updateCustomerLastNameArray(String value) {
        update(customerLastNames, value);
    }

    public static void updateCustomerFisrtNameArray(String value) {
        update(customerFirstNames, value);
    }

    public static void updateCustomerEmailArray(String value) {
        update(customerEmails, value);
    }
}
