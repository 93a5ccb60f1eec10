/*
 * Creates the infoNominative table when the database is first opened. When the version passed by
 * InfoNominativeBDD rises, it drops and recreates the table, discarding all existing rows. The
 * column names are repeated in InfoNominativeBDD, so both lists must change together.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InfoNominativeBddSQLite extends SQLiteOpenHelper {
	
	private static final String TBL_INFONOMINATIVE = "infoNominative";
	private static final String COL_IDInfoNominative = "COL_IDInfoNominative";
	private static final String COL_Email = "Email";
	private static final String COL_Nom = "Nom";	
	private static final String COL_Prenom = "Prenom";	
	private static final String COL_DateNaissance = "DateNaissance";	
	private static final String COL_Tel = "Tel";	
	private static final String COL_IDPersonne = "IDPersonne";	
	private static final String COL_IDPhoto = "IDPhoto";	
	private static final String COL_UID = "UID";	

	/**
	 * Email and IDPersonne are NOT NULL, so inserts lacking them fail. UID is only filled by the
	 * raw insert in InfoNominativeBDD, and no reader selects the auto-increment id.
	 */
	private static final String CREATE_BDD = "CREATE TABLE " + TBL_INFONOMINATIVE+" ("+
	  COL_IDInfoNominative + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	  COL_Email + " TEXT NOT NULL, " +
	  COL_Nom + " TEXT NULL, " +
	  COL_Prenom + " TEXT NULL, " +
	  COL_DateNaissance + " TEXT NULL, " +
	  COL_Tel + " TEXT NULL, " +
	  COL_IDPersonne + " INTEGER NOT NULL, " +
	  COL_IDPhoto + " INTEGER NULL, " +	  
	  COL_UID + " TEXT NULL);";

	public InfoNominativeBddSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	//Création de la table à partir de la requête écrite dans la variable CREATE_BDD
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//On supprime la table puis on la recrée
		db.execSQL("DROP TABLE " + TBL_INFONOMINATIVE + ";");
		// Recreating the table right after the drop keeps the database usable; without it, later
		// queries would find no table.
		onCreate(db);
	}

}
