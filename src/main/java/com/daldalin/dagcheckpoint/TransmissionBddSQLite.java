/*
 * Creates and upgrades the schema of the transmission table that TransmissionBDD reads and writes.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is lower
 * than the version passed in.
 */
package com.daldalin.dagcheckpoint;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransmissionBddSQLite extends SQLiteOpenHelper {

	/**
	 * These column names repeat the ones in TransmissionBDD and must stay identical to them.
	 */
	private static final String TBL_TRANSMISSION = "transmission";
	private static final String COL_IDTransmission = "IDTransmission";
	private static final String COL_TRAME = "Trame";
	private static final String COL_Envoye = "Envoye";
	private static final String COL_DateInsertion = "DateInsertion";
	private static final String COL_DateEmission = "DateEmission";
	private static final String COL_Nombre_Emission = "Nombre_Emission";
	private static final String COL_IDPointDetection = "IDPointDetection";
	private static final String COL_Type = "Type";
	private static final String COL_Histo = "Histo";

	private static final String CREATE_BDD = "CREATE TABLE " + TBL_TRANSMISSION + " ("
			+ COL_IDTransmission + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TRAME + " TEXT NOT NULL, " + COL_Envoye + " INTEGER NOT NULL, "
			+ COL_DateInsertion + " TEXT NULL, " + COL_DateEmission + " TEXT NULL, " + COL_Nombre_Emission + " INTEGER NULL, " 
			+ COL_IDPointDetection + " INTEGER NULL, " + COL_Type + " INTEGER NULL, " + COL_Histo + " TEXT NULL);";

	private static final String UPDATE_BDD = "ALTER TABLE " + TBL_TRANSMISSION + " ADD COLUMN " + COL_Histo + " TEXT NULL";

	public TransmissionBddSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	/**
	 * Runs this one statement whatever oldVersion and newVersion are; a table made by onCreate
	 * already has Histo.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(UPDATE_BDD);
	}

}
