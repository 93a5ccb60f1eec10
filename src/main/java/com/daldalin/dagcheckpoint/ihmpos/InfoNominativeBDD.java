/*
 * Stores and queries person records (email, names, birth date, phone, person and photo ids, UID)
 * in a local SQLite table whose schema is created by InfoNominativeBddSQLite. Callers must call
 * open() first, which fills the shared bdd field that every other method uses, and close() when
 * done. Rows go in either one at a time from typed values or as a raw VALUES clause. They are read
 * back as a JSONArray of JSONObject items built from a cursor. The clear, filter and count methods
 * catch every exception, print it and return a default: false, 0 or the array built so far.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoNominativeBDD {
	
	/**
	 * Passed to the helper; raising it makes the helper's onUpgrade drop and recreate the table,
	 * which loses every stored row.
	 */
	private static final int VERSION_BDD = 2;
	private static final String NOM_BDD = "infonominative.db";

	private static final String TBL_INFONOMINATIVE = "infoNominative";
	private static final String COL_IDInfoNominative = "COL_IDInfoNominative";
	/**
	 * The NUM_COL_ indexes are positions in the query projections below, not in the table:
	 * position 0 there is the constant "0", so Email is 1 and so on up to IDPhoto at 7.
	 */
	private static final int NUM_COL_IDInfoNominative = 0;
	private static final String COL_Email = "Email";
	private static final int NUM_COL_Email = 1;
	private static final String COL_Nom = "Nom";	
	private static final int NUM_COL_Nom = 2;
	private static final String COL_Prenom = "Prenom";	
	private static final int NUM_COL_Prenom = 3;
	private static final String COL_DateNaissance = "DateNaissance";	
	private static final int NUM_COL_DateNaissance = 4;
	private static final String COL_Tel = "Tel";	
	private static final int NUM_COL_Tel = 5;
	private static final String COL_IDPersonne = "IDPersonne";	
	private static final int NUM_COL_IDPersonne = 6;
	private static final String COL_IDPhoto = "IDPhoto";	
	private static final int NUM_COL_IDPhoto = 7;
	private static final String COL_UID = "UID";	
	private static final int NUM_COL_UID = 8;
	
	/**
	 * Null until open() runs; every method below dereferences it.
	 */
	private SQLiteDatabase bdd;

	private InfoNominativeBddSQLite maBaseSQLite;

	public InfoNominativeBDD(Context context){
		maBaseSQLite = new InfoNominativeBddSQLite(context, NOM_BDD, null, VERSION_BDD);
	}

	/**
	 * Must be called before any other method; getWritableDatabase may create or upgrade the
	 * database file on first use.
	 */
	public void open(){
		//on ouvre la BDD en écriture
		bdd = maBaseSQLite.getWritableDatabase();
	}

	public void close(){
		bdd.close();
	}

	public SQLiteDatabase getBDD(){
		return bdd;
	}

	/**
	 * Deletes every row and reports true, or false if the statement threw.
	 */
	public boolean clearInfoNominative(){
		Cursor c = null;
		try { 
			c = bdd.rawQuery("DELETE FROM "+ TBL_INFONOMINATIVE +";", null);
			// rawQuery only runs its statement when the cursor is first moved or counted, so this
			// call is what actually executes the DELETE.
			c.moveToFirst();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			if (c!=null) 
				c.close();
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, for example a null email against
	 * the NOT NULL Email column; UID is left NULL by this path.
	 */
	public long insertInfoNominative(String email,String lastName, String firstName, String birthdate,String phone, int idPerson, int idPhoto) {
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();
		//on lui ajoute une valeur associé à une clé (qui est le nom de la colonne dans laquelle on veut mettre la valeur)
		values.put(COL_Email, email);
		values.put(COL_Nom, lastName);
		values.put(COL_Prenom, firstName);		
		values.put(COL_DateNaissance, birthdate);
		values.put(COL_Tel, phone);		
		values.put(COL_IDPersonne, idPerson);		
		values.put(COL_IDPhoto, idPhoto);
		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert(TBL_INFONOMINATIVE, null, values);
	}

	/**
	 * Appends the argument unchanged after VALUES, so it must be one or more parenthesised tuples
	 * of eight values in the listed column order: email, last name, first name, birth date, phone,
	 * person id, photo id, UID. SQL errors are printed and ignored, so the caller gets no signal
	 * of failure.
	 */
	public void insertRawInfoNominative(String rawInfoNominative) {
		try {
			bdd.execSQL("INSERT INTO " + TBL_INFONOMINATIVE +" ("+
					COL_Email+","+
					COL_Nom+","+
					COL_Prenom+","+
					COL_DateNaissance+","+
					COL_Tel+","+
					COL_IDPersonne+","+
					COL_IDPhoto+","+
					COL_UID
					+") VALUES "+rawInfoNominative);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a WHERE clause from the non-empty criteria joined with AND. Email is a prefix match
	 * applied whenever it is non-empty; each other field is a substring match applied only when
	 * its boolean flag is true. For example, email "jo" and last name "d'a" with equalLastName
	 * true give Email LIKE 'jo%' AND Nom LIKE '%d''a%'. With no criteria the filter stays empty
	 * and every row is returned.
	 */
	public JSONArray filtreInfoNominative(String queryEmail,String queryLastName,boolean equalLastName, String queryFirstName,boolean equalFirstName, String queryBirthdate,boolean equalBirthdate, String queryPhone,boolean equalPhone ) {
		Cursor c = null;
		JSONArray jsonarray = new JSONArray();
		try {
			String filter="";

			// Single quotes are doubled so the value stays inside the SQL string literal.
			if (!queryEmail.equals(""))
				filter = COL_Email + " LIKE '" + queryEmail.replace("'", "''") +"%'";

			if (equalLastName && !queryLastName.equals(""))
				if (!filter.equals("")) 
					filter += " AND " + COL_Nom + " LIKE '%" + queryLastName.replace("'", "''") +"%'";
				else 
					filter = COL_Nom + " LIKE '%" + queryLastName.replace("'", "''") +"%'";		
			
			if (equalFirstName && !queryFirstName.equals(""))
				if (!filter.equals("")) 
					filter += " AND " + COL_Prenom + " LIKE '%" + queryFirstName.replace("'", "''") +"%'";
				else 
					filter = COL_Prenom + " LIKE '%" + queryFirstName.replace("'", "''") +"%'";

			if (equalBirthdate && !queryBirthdate.equals(""))
				if (!filter.equals("")) 
					filter += " AND " + COL_DateNaissance + " LIKE '%" + queryBirthdate.replace("'", "''") +"%'";
				else 
					filter = COL_DateNaissance + " LIKE '%" + queryBirthdate.replace("'", "''") +"%'";		
			
			if (equalPhone && !queryPhone.equals(""))
				if (!filter.equals("")) 
					filter += " AND " + COL_Tel + " LIKE '%" + queryPhone.replace("'", "''") +"%'";
				else 
					filter = COL_Tel + " LIKE '%" + queryPhone.replace("'", "''") +"%'";
			
			// Double quotes in the finished clause become \", and the reads below turn \" back
			// into " for last name, first name, email and phone.
			filter = filter.replace("\"","\\\"");			

			// Distinct query with a constant first column so the NUM_COL_ indexes line up. Rows
			// identical in every selected field come back once, sorted by last name, then first
			// name, then email.
			c = bdd.query(true,TBL_INFONOMINATIVE, new String[] {"0",COL_Email,COL_Nom,COL_Prenom,COL_DateNaissance,COL_Tel,COL_IDPersonne,
					COL_IDPhoto}, filter 
					, null, null, null, COL_Nom + " ASC, " + COL_Prenom + " ASC, " + COL_Email +
							" ASC ",	null);

			final int count = c.getCount();

				if (count == 0){
					return jsonarray;
				}

				c.moveToFirst();
				while (!c.isAfterLast()) {
					JSONObject item = new JSONObject();
					// Null text columns become "" here, unlike in filtreUID, so these four keys
					// are always present.
					item.put("lastName",  (c.isNull(NUM_COL_Nom) ? "" : c.getString(NUM_COL_Nom)).replace("\\\"","\""));
					item.put("firstName",(c.isNull(NUM_COL_Prenom) ? "" : c.getString(NUM_COL_Prenom)).replace("\\\"","\""));
					item.put("idPersonne",  c.getString(NUM_COL_IDPersonne));	
					item.put("idPhoto",  c.getString(NUM_COL_IDPhoto));					
					item.put("email",  (c.isNull(NUM_COL_Email) ? "" : c.getString(NUM_COL_Email)).replace("\\\"","\""));
					item.put("phone",  (c.isNull(NUM_COL_Tel) ? "" : c.getString(NUM_COL_Tel)).replace("\\\"","\""));
					item.put("dateNaissance",  c.getString(NUM_COL_DateNaissance));
					jsonarray.put(item);
					c.moveToNext();
				}
			
			return jsonarray;
		} catch (Exception e) {
			e.printStackTrace();
			return jsonarray;
		} finally{
			if (c!=null) 
				c.close();
		}
	}
		
	/**
	 * Returns the records whose UID matches the bound pattern, so % and _ in the argument act as
	 * LIKE wildcards, sorted by email, last name, then first name. Each item also carries a
	 * "photo" entry: a Base64 PNG when the person's file exists, "" otherwise.
	 */
	public JSONArray filtreUID(String UID) {
		Cursor c = null;
		JSONArray jsonarray = new JSONArray();		
		
		try {
			String filter = COL_UID + " LIKE ?";

			c = bdd.query(true,TBL_INFONOMINATIVE, new String[] {"0",COL_Email,COL_Nom,COL_Prenom,COL_DateNaissance,COL_Tel,COL_IDPersonne,
					COL_IDPhoto}, filter 
					, new String[] {UID}, null, null, COL_Email + " ASC, " + COL_Nom + " ASC, " + COL_Prenom +
							" ASC ",	null);

			final int count = c.getCount();

				if (count == 0){
					return jsonarray;
				}

				c.moveToFirst();
				while (!c.isAfterLast()) {
					JSONObject item = new JSONObject();
					// Values are put as-is, and JSONObject.put with a null value removes the key,
					// so a NULL column leaves its key absent. The photo id key here is "IDPhoto",
					// while filtreInfoNominative uses "idPhoto".
					item.put("lastName",  c.getString(NUM_COL_Nom));
					item.put("firstName",c.getString(NUM_COL_Prenom));
					item.put("idPersonne",  c.getString(NUM_COL_IDPersonne));	
					item.put("IDPhoto",  c.getString(NUM_COL_IDPhoto));
					// The file is found by person id, not photo id: person 42 maps to <external
					// storage>/DAGCheckPoint/Photos/42.jpg.
					String path=Environment.getExternalStorageDirectory() + "/DAGCheckPoint/Photos";
					path = path + "/" + c.getString(NUM_COL_IDPersonne) + ".jpg";
					File photo = new File(path);
					if (!photo.exists()){
		            	item.put("photo","");
					}else{
						// The JPEG is decoded and re-encoded as PNG, which ignores the quality
						// value, and Base64.DEFAULT inserts line breaks into the text. If the file
						// cannot be decoded, the null bitmap throws and the catch returns only the
						// items built before this row.
						Bitmap bmphotoCadre = BitmapFactory.decodeFile(path);
						ByteArrayOutputStream baosPhotoCadre = new ByteArrayOutputStream();
						bmphotoCadre.compress(Bitmap.CompressFormat.PNG, 100, baosPhotoCadre);
						item.put("photo",Base64.encodeToString(baosPhotoCadre.toByteArray(), Base64.DEFAULT));
					}		
					item.put("email",  c.getString(NUM_COL_Email));
					item.put("phone",  c.getString(NUM_COL_Tel));
					item.put("dateNaissance",  c.getString(NUM_COL_DateNaissance));
					jsonarray.put(item);
					c.moveToNext();
				}
			
			return jsonarray;
		} catch (Exception e) {
			e.printStackTrace();
			return jsonarray;
		} finally{
			if (c!=null) 
				c.close();
		}
	}
		
	/**
	 * Counts distinct rows over the same projection with no filter; an empty selection means no
	 * WHERE clause. Returns 0 on any error.
	 */
	public int count() {
		
		Cursor c = null;
		
		try {

			c = bdd.query(true,TBL_INFONOMINATIVE, new String[] {"0",COL_Email,COL_Nom,COL_Prenom,COL_DateNaissance,COL_Tel,COL_IDPersonne,
					COL_IDPhoto}, ""
					, null, null, null, COL_Email + " ASC, " + COL_Nom + " ASC, " + COL_Prenom +
							" ASC ",	null);
			
			return c.getCount();
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally{
			if (c!=null) 
				c.close();
		}
	}
}
