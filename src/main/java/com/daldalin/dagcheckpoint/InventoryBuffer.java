package com.daldalin.dagcheckpoint;

/** Origine d'une lecture de support. */
public class InventoryBuffer {
    public enum typeDetectionValue { HF_SERIAL_NUMBER, UHF }
}
