/*
 * Holds one cell of the category list: its id, its parent's id, a label, a packed colour and a
 * type code. All of these are fixed at construction except the colour, which setBackground can
 * change. category_item_adapter reads the label, colour and type to draw each cell.
 */
package com.daldalin.dagcheckpoint.ihmpos;

//*******************************************************************************************
//Category_item class
public class category_item {

	private int id;
	private int idParent;
	private String designation;
	/**
	 * The adapter reads the low 24 bits as RGB for the text contrast and passes the whole int,
	 * alpha included, to the drawable.
	 */
	private int backGround;
	/**
	 * The adapter draws 0 as a category, 1 as a product and 2 as a package; other values get no
	 * shape or icon update.
	 */
	private int type;

	//*******************************************************************************************
	public category_item(int id, int idParent, String designation, int backGround, int type){
		super();
		this.id = id;
		this.idParent = idParent;
		this.designation = designation;
		this.backGround = backGround;
		this.type = type;
	}

	//*******************************************************************************************
	public int getId() {return this.id;}

	//*******************************************************************************************
	public int getIdParent() {return this.idParent;}

	//*******************************************************************************************
	public String getDesignation() {return this.designation;}
	
	//*******************************************************************************************
	public void setBackground(int backGround) {this.backGround = backGround;}

	//*******************************************************************************************
	public int getBackGround() {return this.backGround;}
	
	//*******************************************************************************************
	public int getType() {return this.type;}
	
}
