/*
 * Stores outgoing frames in the SQLite table transmission and reads them back as joined strings or
 * as a Transmission. A caller builds the object with a Context and calls open() to get the
 * writable database from TransmissionBddSQLite. It then inserts, updates, queries or deletes rows,
 * and calls close() at the end. The Envoye column drives the send cycle: queries pick rows whose
 * value is 0, 2, or anything but 1, a bulk update resets every row to 0, and rows at 1 inserted
 * before today are purged. The day-based queries compare the first ten characters of DateInsertion
 * with SQLite's date('now').
 */
package com.daldalin.dagcheckpoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TransmissionBDD {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file that has an
	 * older version.
	 */
	private static final int VERSION_BDD = 5;
	private static final String NOM_BDD = "transmission.db";

	private static final String TBL_TRANSMISSION = "transmission";
	private static final String COL_IDTransmission = "IDTransmission";
	/**
	 * Each NUM_COL index is a position in the projection arrays below, which list the columns in
	 * this same order. Histo (index 7) is never in a projection, so reordering either side shifts
	 * every getString or getInt read.
	 */
	private static final int NUM_COL_IDTransmission = 0;
	private static final String COL_TRAME = "Trame";
	private static final int NUM_COL_TRAME = 1;
	private static final String COL_Envoye = "Envoye";
	private static final int NUM_COL_Envoye = 2;
	private static final String COL_DateInsertion = "DateInsertion";
	private static final int NUM_COL_DateInsertion = 3;
	private static final String COL_DateEmission = "DateEmission";
	private static final int NUM_COL_DateEmission = 4;
	private static final String COL_IDPointDetection = "IDPointDetection";
	private static final int NUM_COL_IDPointDetection = 5;
	private static final String COL_Type = "Type";
	private static final int NUM_COL_Type = 6;
	private static final String COL_Histo = "Histo";
	private static final int NUM_COL_Histo = 7;

	/**
	 * Passed as the LIMIT of the pending-frame queries, so each call returns at most 20 rows;
	 * there is no ORDER BY, so SQLite decides which 20.
	 */
	private static final String LIMIT_TRAME_TO_SEND = "20";

	/**
	 * Null until open() runs; every method uses it, so open() must come first.
	 */
	private SQLiteDatabase bdd;

	private TransmissionBddSQLite maBaseSQLite;

	/**
	 * Only builds the helper; the database file is opened or created later, in open().
	 */
	public TransmissionBDD(Context context) {
		maBaseSQLite = new TransmissionBddSQLite(context, NOM_BDD, null, VERSION_BDD);
	}

	public void open() {
		// On first use this creates the table, and on an older stored version it runs the upgrade.
		bdd = maBaseSQLite.getWritableDatabase();
	}

	public void close() {
		bdd.close();
	}

	public SQLiteDatabase getBDD() {
		return bdd;
	}

	/**
	 * Returns the new row ID, or -1 on failure as SQLiteDatabase.insert does; IDTransmission is
	 * not set, so AUTOINCREMENT assigns it.
	 */
	public long insertTransmission(Transmission transmission) {
		ContentValues values = new ContentValues();
		values.put(COL_TRAME, transmission.getTrame());
		values.put(COL_Envoye, transmission.getEnvoye());
		values.put(COL_DateInsertion, transmission.getDateInsertion());
		values.put(COL_DateEmission, transmission.getDateEmission());
		values.put(COL_IDPointDetection, transmission.getIDPointDetection());
		values.put(COL_Type, transmission.getType());
		values.put(COL_Histo, transmission.getHisto());
		return bdd.insert(TBL_TRANSMISSION, null, values);
	}

	/**
	 * Rewrites every column except Histo for the given row ID and returns the number of rows
	 * changed, which is 0 if the ID does not exist.
	 */
	public int updateTransmission(int id, Transmission transmission) {
		ContentValues values = new ContentValues();
		values.put(COL_TRAME, transmission.getTrame());
		values.put(COL_Envoye, transmission.getEnvoye());
		values.put(COL_DateInsertion, transmission.getDateInsertion());
		values.put(COL_DateEmission, transmission.getDateEmission());
		values.put(COL_IDPointDetection, transmission.getIDPointDetection());
		values.put(COL_Type, transmission.getType());
		return bdd.update(TBL_TRANSMISSION, values, COL_IDTransmission + " = " + id, null);

	}

	public int removeAllTransmission() {
		// AUTOINCREMENT IDs start at 1, so "> 0" matches every row; the result is the number of
		// rows deleted.
		return bdd.delete(TBL_TRANSMISSION, COL_IDTransmission + " > 0", null);
	}

	public int removeTransmissionWithID(int id) {
		return bdd.delete(TBL_TRANSMISSION, COL_IDTransmission + " = " + id, null);
	}

	/**
	 * With an ID other than "0", the row is looked up by ID alone and Trame and Envoye are
	 * ignored. With "0", Trame is matched with LIKE, and a non-empty Envoye must also be equal.
	 * Only the first matching row is returned; no match or any exception gives null.
	 */
	public Transmission getTransmissionWithTrame(String Trame, String ID, String Envoye) {
		Cursor c = null;
		try {
			// Everything from "email" onwards is matched by a wildcard
			int pos = Trame.indexOf("email");
			if (pos >= 0) {
				// For example "A;B;email=x" becomes "A;B;%". Because LIKE is used, any % or _
				// already in Trame also act as wildcards, and SQLite LIKE ignores ASCII case.
				Trame = Trame.substring(0, pos) + "%";
			}
			if (ID.equals("0")) {
				if (Envoye.equals("")) {
					c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_TRAME + " LIKE ?", new String[] {Trame}, null, null, null);
				} else {
					c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_TRAME + " LIKE ? " + "and "+ COL_Envoye + "=?", new String[] {Trame, Envoye}, null, null, null);
				}
			} else {
				c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_IDTransmission + "=?", new String[] {ID}, null, null, null);
			}
			return cursorToTransmission(c);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Returns up to 20 rows with Envoye 0 for one detection point, one line per row, or an empty
	 * string when there are none or on error.
	 */
	public String getTransmissionToSend(String IDPointDetection) {
		String Transmissions = "";
		Cursor c = null;
		try {
			c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_Envoye + " = 0 AND " + COL_IDPointDetection + " = ?", new String[] {IDPointDetection}, null, null, null, LIMIT_TRAME_TO_SEND);

			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					// Each line is IDPointDetection, Trame, Type and IDTransmission separated by
					// tabs and ending in "\n". For example, point 3, frame "AB", type 0 and ID 17
					// give "3\tAB\t0\t17\n".
					Transmissions = Transmissions + c.getString(NUM_COL_IDPointDetection) + "	" + c.getString(NUM_COL_TRAME) + "	" + c.getString(NUM_COL_Type) + "	" + c.getString(NUM_COL_IDTransmission) + "\n";

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Transmissions;
	}

	/**
	 * Gives the same output as the one-argument version, with the extra condition that Type equals
	 * the given value.
	 */
	public String getTransmissionToSend(String IDPointDetection, String Type) {
		String Transmissions = "";
		Cursor c = null;
		try {
			c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_Envoye + " = 0 AND " + COL_IDPointDetection + " = ? AND " + COL_Type + " = ?", new String[] {IDPointDetection, Type}, null, null, null, LIMIT_TRAME_TO_SEND);

			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Transmissions = Transmissions + c.getString(NUM_COL_IDPointDetection) + "	" + c.getString(NUM_COL_TRAME) + "	" + c.getString(NUM_COL_Type) + "	" + c.getString(NUM_COL_IDTransmission) + "\n";

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Transmissions;
	}

	/**
	 * Uses the same line format, but selects rows whose Envoye is anything other than 1, so rows
	 * at 0 and at 2 both come back, still capped at 20.
	 */
	public String getTransmissionNotComplete(String IDPointDetection, String Type) {
		String Transmissions = "";
		Cursor c = null;
		try {
			c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_Envoye + " <> 1 AND " + COL_IDPointDetection + " = ? AND " + COL_Type + " = ?", new String[] {IDPointDetection, Type}, null, null, null, LIMIT_TRAME_TO_SEND);

			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Transmissions = Transmissions + c.getString(NUM_COL_IDPointDetection) + "	" + c.getString(NUM_COL_TRAME) + "	" + c.getString(NUM_COL_Type) + "	" + c.getString(NUM_COL_IDTransmission) + "\n";

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Transmissions;
	}

	/**
	 * Joins the Trame of every row of type CO inserted today whose frame begins with "CO>1>". For
	 * example, two rows give "CO>1>A<CO>1>B".
	 */
	public String getTodayCommandList() {
		String Commands = "";
		Cursor c = null;
		try {
			// In SQLite, SUBSTR(x,0,11) yields the first ten characters, so DateInsertion must
			// start with a yyyy-MM-dd date to match date('now'), which is the UTC date.
			String Query = "SELECT "+ TBL_TRANSMISSION +"." + COL_TRAME +
					" FROM "+ TBL_TRANSMISSION +" " + 
					"WHERE "+ TBL_TRANSMISSION +"." + COL_Type +" = 'CO' " +
					"AND SUBSTR("+ TBL_TRANSMISSION +"."+ COL_TRAME +",1,5)= 'CO>1>' " +
					"AND SUBSTR("+ TBL_TRANSMISSION +"."+ COL_DateInsertion + ",0,11)= SUBSTR(date('now'), 0, 11)";
			c = bdd.rawQuery(Query,null);
			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					// Adds "<" only between entries, so the result has no separator at either end.
					if (Commands.equals("") == false) {
						Commands = Commands + "<";
					}
					Commands = Commands + c.getString(0);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Commands;
	}

	/**
	 * Lists today's rows whose type is not CO, 1, C0 or VI, newest first, as
	 * "DateInsertion\tHisto" lines joined by "\r\n" with no trailing break.
	 */
	public String getTodayEventHistoricList(String filtre, int offset, int fetch) {
		String Events = "";
		Cursor c = null;
		try {
			String Query;
			// A non-empty filtre is inserted into the WHERE clause as-is after AND, so it must be
			// a complete SQL condition; an empty filtre adds no condition.
			if (filtre.equals("")) {
				Query = "SELECT " + TBL_TRANSMISSION + "." + COL_DateInsertion +", " + TBL_TRANSMISSION + "." + COL_Histo;
				Query = Query + " FROM " + TBL_TRANSMISSION +" " + 
						"WHERE "+ TBL_TRANSMISSION +"." + COL_Type +" not in ('CO','1','C0','VI') " +
						"AND SUBSTR("+ TBL_TRANSMISSION +"."+ COL_DateInsertion + ",0,11)= SUBSTR(date('now'), 0, 11) " ;
				// In SQLite, "LIMIT a,b" skips a rows and returns b, so offset 20 and fetch 10
				// return rows 21 to 30.
				Query = Query + "ORDER BY "+ TBL_TRANSMISSION +"."+ COL_DateInsertion +" DESC " +
						"LIMIT "+ offset +"," + fetch;
			} else {
				Query = "SELECT " + TBL_TRANSMISSION + "." + COL_DateInsertion +", " + TBL_TRANSMISSION + "." + COL_Histo;
				Query = Query + " FROM " + TBL_TRANSMISSION +" " + 
						"WHERE "+ TBL_TRANSMISSION +"." + COL_Type +" not in ('CO','1','C0','VI') " +
						"AND SUBSTR("+ TBL_TRANSMISSION +"."+ COL_DateInsertion + ",0,11)= SUBSTR(date('now'), 0, 11) " +
						"AND " + filtre;
				Query = Query + " ORDER BY "+ TBL_TRANSMISSION +"."+ COL_DateInsertion +" DESC " +
						"LIMIT "+ offset +"," + fetch;
			}
	
			c = bdd.rawQuery(Query,null);
			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					if (Events.equals("") == false) {
						Events = Events + "\r\n";
					}
					Events = Events + c.getString(0);
					Events = Events + "\t" + c.getString(1);
					
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Events;
	}

	/**
	 * Uses the same line format as getTransmissionToSend, restricted to rows whose Envoye is 2.
	 */
	public String getTransmissionInProgress(String IDPointDetection) {
		String Transmissions = "";
		Cursor c = null;
		try {
			c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_Envoye + " = 2 AND " + COL_IDPointDetection + " = ?", new String[] {IDPointDetection}, null, null, null, LIMIT_TRAME_TO_SEND);

			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Transmissions = Transmissions + c.getString(NUM_COL_IDPointDetection) + "	" + c.getString(NUM_COL_TRAME) + "	" + c.getString(NUM_COL_Type) + "	" + c.getString(NUM_COL_IDTransmission) + "\n";

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Transmissions;
	}

	/**
	 * Returns every row of one detection point, with no row limit and no status filter, as
	 * tab-separated IDPointDetection, Trame and Type lines; the row ID is not included.
	 */
	public String getTransmission(String IDPointDetection) {
		String Transmissions = "";
		Cursor c = null;
		try {
			c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME, COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPointDetection, COL_Type}, COL_IDPointDetection + " = ?", new String[] {IDPointDetection}, null, null, null);

			int NombreDeColonne = c.getCount();
			if (NombreDeColonne == 0) {
				return "";
			} else {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Transmissions = Transmissions + c.getString(NUM_COL_IDPointDetection) + "	" + c.getString(NUM_COL_TRAME) + "	" + c.getString(NUM_COL_Type) + "\n";

					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Transmissions;
	}

	/**
	 * Counts today's rows of Type 0, plus the Type 99 rows whose frame starts with 00, OP, Q0 or
	 * 0N. Grouping by day leaves at most one row; when nothing matches, the cursor is empty,
	 * getInt throws, and the catch leaves the result at 0.
	 */
	public int getNumberTransmissionToday() {
		int Nombre = 0;
		Cursor c = null;
		try {
			String Query = "SELECT COUNT(" + COL_IDTransmission + ") AS Cpt " 
					+ " FROM " + TBL_TRANSMISSION + " WHERE (" + COL_Type +" =0 or (" + COL_Type + " =99 and SUBSTR(transmission.Trame,1,2) in ('00','OP','Q0','0N')))"
					+ " AND SUBSTR(transmission." + COL_DateInsertion + ",0,11) = SUBSTR(date('now'),0,11)"
					+ " GROUP BY SUBSTR(transmission." + COL_DateInsertion + ",0,11)";
			c = bdd.rawQuery(Query,null);
			c.moveToFirst();
			Nombre = c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Nombre;
	}

	/**
	 * Runs any SQL text and returns the integer in the first column of the first row; an empty
	 * result or a failing query yields 0.
	 */
	public int getSelectCountRaw(String query) {
		int Nombre = 0;
		Cursor c = null;
		try {
			c = bdd.rawQuery(query,null);
			c.moveToFirst();
			Nombre = c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Nombre;
	}

	/**
	 * Deletes rows at Envoye 1 that were inserted before today; yyyy-MM-dd strings sort in date
	 * order, so the text "<" compares days. Returns true once the statement ran without exception,
	 * not whether any row was removed.
	 */
	public boolean DeleteLastDaysEmittedTransmision() {
		boolean DeletedTrame = false;
		Cursor c = null;
		try {
			String Query = "DELETE FROM " + TBL_TRANSMISSION + " WHERE " + COL_Envoye +" = 1"
					+ " AND SUBSTR(transmission." + COL_DateInsertion + ",0,11) < SUBSTR(date('now'),0,11)";
			c = bdd.rawQuery(Query,null);
			// rawQuery only prepares the statement, and moving the cursor is what makes the DELETE
			// run.
			c.moveToFirst();
			DeletedTrame = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return DeletedTrame;
	}

	/**
	 * Deletes every row whose Envoye is 0; as above, true only means no exception was thrown.
	 */
	public boolean DeleteTransmissionNotSend() {
		boolean DeletedTrame = false;
		Cursor c = null;
		try {
			String Query = "DELETE FROM " + TBL_TRANSMISSION + " WHERE " + COL_Envoye +" = 0";
			c = bdd.rawQuery(Query,null);
			c.moveToFirst();
			DeletedTrame = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return DeletedTrame;
	}

	/**
	 * Sets Envoye to 0 on every row, including rows at 1 or 2, so all of them are picked up again
	 * by getTransmissionToSend. The return value follows the same rule as the delete methods.
	 */
	public boolean SendAllTransmission() {
		boolean DeletedTrame = false;
		Cursor c = null;
		try {
			String Query = "UPDATE " + TBL_TRANSMISSION + " SET " + COL_Envoye +" = 0";
			c = bdd.rawQuery(Query,null);
			c.moveToFirst();
			DeletedTrame = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return DeletedTrame;
	}

	/**
	 * Reads only the first row into a new Transmission and returns null for an empty cursor. Histo
	 * is not read because no projection includes it.
	 */
	private Transmission cursorToTransmission(Cursor c) {
		if (c.getCount() == 0) {
			return null;
		}

		c.moveToFirst();
		Transmission Transmission = new Transmission();

		Transmission.setIDTransmission(c.getInt(NUM_COL_IDTransmission));
		Transmission.setTrame(c.getString(NUM_COL_TRAME));
		Transmission.setEnvoye(c.getInt(NUM_COL_Envoye));
		Transmission.setDateEmission(c.getString(NUM_COL_DateEmission));
		Transmission.setDateInsertion(c.getString(NUM_COL_DateInsertion));
		Transmission.setIDPointDetection(c.getInt(NUM_COL_IDPointDetection));
		Transmission.setType(c.getString(NUM_COL_Type));
		c.close();

		return Transmission;
		
	}
}
