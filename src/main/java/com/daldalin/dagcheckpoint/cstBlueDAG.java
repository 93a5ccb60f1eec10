/*
 * Enum of fixed integer constants; toInt() returns the number each entry was declared with.
 */
package com.daldalin.dagcheckpoint;

public enum cstBlueDAG {
    cstMaxAdrDUMPBlueDAG(0x30),
    cstForceVib25(2),
    cstForceVib50(1),
    cstForceVib100(0);

    private int value = 0;

    cstBlueDAG(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
