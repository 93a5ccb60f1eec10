/*
 * Holds one variable-area token descriptor: a name, a bit address, a bit width, and a block CRC
 * start and length. OpenPassTicket reads these to cut each token's bits from the variable-area bit
 * string.
 */
package com.daldalin.dagcheckpoint;

public class OpenPassVariableToken {
    private String name = "";
    private int bitAddress = 0;
    private int bitWidth = 0;
    private int blockCRCStart = 0;
    private int blockCRCLength = 0;


    public String getName() {
        return name;
    }
    public void setName(String token_name) {
        this.name = token_name;
    }
    
    public int getBitAddress() {
        return bitAddress;
    }
    public void setbitAddress(int token_bit_address) {
        this.bitAddress = token_bit_address;
    }
    
    public int getBitWidths() {
        return this.bitWidth;
    }
    public void setBitWidth(int token_bit_width) {
        this.bitWidth = token_bit_width;
    }

    public int getBlockCRCStart() { return this.blockCRCStart; }
    public void setBlockCRCStart(int token_bit_blockCRCStart) {
        this.blockCRCStart = token_bit_blockCRCStart;
    }

    public int getBlockCRCLength() { return this.blockCRCLength; }
    public void setBlockCRCLength(int token_bit_blockCRCLength) {
        this.blockCRCLength = token_bit_blockCRCLength;
    }


    /**
     * Each of the five fields is printed on its own line, in the order they are declared.
     */
    @Override
    public String toString() {
        return this.name + "\n" + this.bitAddress + "\n" + this.bitWidth + "\n" + this.blockCRCStart + "\n" + this.blockCRCLength;
    }
}
