/*
 * Holds one named field of a pass layout as a bit address and width, filled by OpenPassFormat
 * while parsing; toString puts the three values on separate lines.
 */
package com.daldalin.dagcheckpoint;

public class OpenPassFixedToken {
	private String name;
	private int bitAddress;
	private int bitWidth;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getBitAddress() {
		return bitAddress;
	}
	public void setbitAddress(int bitAddress) {
		this.bitAddress = bitAddress;
	}
	public int getBitWidths() {
		return bitWidth;
	}
	public void setBitWidth(int bitWidth) {
		this.bitWidth = bitWidth;
	}
	@Override
	public String toString(){
		return name + "\n" + bitAddress + "\n" + bitWidth;
	}
}
