package com.demo.android.Advantel.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is used to access the database containing the tracking records.
 */
public class DBManager {
	public static final String DBNAME = "AdvantelDb";// Name used for database
	/**
	 * Raising this version runs onUpgrade, which drops the table and every stored record.
	 */
	public static final int DBVER = 1;// The version of the database
	public static final String DBTABLE = "rftrk";

	/*
	 * psv_msg text
	 */
	public static final String DB_CREATE_TABLE = "CREATE TABLE " + DBTABLE + " (" +
	               "time"             + "\t\tINTEGER"	+ " NOT NULL,  " +
			   	   "psv_msg"          + " \tTEXT);" ;

	/**
	 * The DatabaseHelper We create one in order to create and update the
	 * database if required
	 * 
	 */
	private final DatabaseHelper dbh;
	/**
	 * Stays null until open() succeeds; every query method below dereferences it without a check.
	 */
	private SQLiteDatabase db;
	/**
	 * Construct a new DBManager and initialise the DatabaseHelper
	 * 
	 * @param context
	 */
	public DBManager(Context context) {
		dbh = new DatabaseHelper(context);
	}

	/**
	 * On failure the error is only logged and db keeps its previous value, so callers should test
	 * isClosed() afterwards.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbh.getWritableDatabase();
		} catch (SQLiteException ex) {
			Log.e ("[Advantel]", "Unable to open database");
		}
	}
	public void close() {
		try {
		  	db.close();
		  } 
		  catch(Exception e)
		  {
	  		Log.e ("[Advantel]", "Exception raised on database close: ");
		  }
	}
	public boolean isClosed() {
		return (db == null || !db.isOpen() );
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; failures are logged, not thrown.
	 */
	public long insertData(ContentValues data) {
		long res = -1;
		try {
			res = db.insert (DBTABLE, null, data);
			if (res < 0)
				throw new Exception ("Insert Failed");			
		}
		catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised on SQL insert: " + ex.getMessage());
		}
		return res;
	}

	/**
	 * The query has no ORDER BY; the methods below treat the cursor's last row as the newest
	 * record. The caller must close the returned cursor.
	 */
	public Cursor getDataCursor () {
		Cursor c = db.query(false, DBTABLE,
					new String[] { "time", "psv_msg"},
					null, null, null, null, null, null);
		Log.i ("[Advantel]", "Database records returned :" + c.getCount());
		return c;		
	}
	/**
	 * Gets the database as a comma delimited
	 * @return    All records in the database as comma delimited text
	 */
	public String getData() {
		// Header line, then one CRLF-terminated "formatted time,message" line per record. If
		// reading fails, the text built so far is returned.
		String outString = Utils.ExportFileHeader + "\r\n";
		try {
			Cursor point = getDataCursor ();
			if (point.moveToFirst()) {
				outString += Utils.toDate(point.getLong(0))+ ","+ point.getString(1) + "\r\n";
			}
			while (point.moveToNext()) {
				outString += Utils.toDate(point.getLong(0))+ "," + point.getString(1) + "\r\n";
			}
			point.close();
		} catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised on get data from db: " + ex.getMessage());
		}
		return outString;
	}
	/**
	 * Gets the database as <DataHeader>..</DataHeader><DataRows>..</DataRows> format
	 * @return    All records in the database as xml text
	 */	
	public String getDataAsXml() {
		// A row qualifies when its message has one comma fewer than the header, because the time
		// column supplies the first field. For example, a header with 5 commas needs messages with
		// 4.
		String data_txt = Utils.ExportFileHeader;
		String outString = "\t<DataHeader>" + data_txt + "</DataHeader>\n";
		try {
			Cursor point = getDataCursor ();
			outString = outString + "\t<DataRows>\n";
			// rows are exported until the first one with a different number of columns
			if (point.moveToFirst() && Utils.CountChar(',', point.getString(1)) == Utils.CountChar(',', data_txt) - 1) {
				outString += "\t\t<dr>" + Utils.toDate(point.getLong(0))+ ","+ point.getString(1) + "</dr>\n";
			}
			while (point.moveToNext() && Utils.CountChar(',', point.getString(1)) == Utils.CountChar(',', data_txt) - 1) {
				outString += "\t\t<dr>" + Utils.toDate(point.getLong(0))+ "," + point.getString(1) + "</dr>\n";
			}
			point.close();
			outString += "\t</DataRows>\n";
		} catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised on get data from db: " + ex.getMessage());
		}
		return outString;
	}
	/**
	 * Gets the database except for the last N records as <DataHeader>..</DataHeader><DataRows>..</DataRows> format
	 * @return    All records but the last N as xml text
	 */
	public String getDataAsXmlAllButN(int n) {
		// Exports at most count - n rows from the front. For example, 10 records with n = 3 gives
		// at most the first 7; n >= count gives an empty DataRows element.
		String data_txt = Utils.ExportFileHeader;
		String outString = "\t<DataHeader>" + data_txt + "</DataHeader>\n";
		try {
			Cursor point = getDataCursor ();
			int count = point.getCount();
			outString = outString + "\t<DataRows>\n";
			int from_rec;
			// rows are exported until the first one with a different number of columns
			if (count - n > 0 && point.moveToFirst() && Utils.CountChar(',', point.getString(1)) == Utils.CountChar(',', data_txt) - 1) {
				outString += "\t\t<dr>" + Utils.toDate(point.getLong(0))+ ","+ point.getString(1) + "</dr>\n";
				// from_rec counts the rows already taken, so the loop stops once count - n rows
				// are reached.
				from_rec = 1;
			} else {
				from_rec = 0;
			}
			for (; from_rec < count - n && point.moveToNext() && Utils.CountChar(',', point.getString(1)) == Utils.CountChar(',', data_txt) - 1; from_rec++) {
				outString += "\t\t<dr>" + Utils.toDate(point.getLong(0))+ "," + point.getString(1) + "</dr>\n";
			}
			point.close();
			outString += "\t</DataRows>\n";
		} catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised on get data from db: " + ex.getMessage());
		}
		return outString;
	}	
	/**
	 * Clean all the records in the database
	 */
	  public int clean() {
		  //delete all records
		  int count = 0; 
		  try {
			  // Passing "1" as the where clause makes delete() return the number of rows removed.
			  count = db.delete(DBTABLE, "1", null);
			  Log.i ("[Advantel]", "Deleted " + count + " records from database.");
		  } catch (Exception ex) {
			  Log.e ("[Advantel]", "Exception raised on clean db: " + ex.getMessage());
		  }
		  return count;
	  }
	  
	  /**
	   * Keeps the newest lastN rows and deletes the older ones one time value at a time, so any
	   * row sharing a deleted time value is removed as well. Always returns 0.
	   */
	  public int cleanAllButN(int lastN) {
		  try{
			  ArrayList<Long> arr = new ArrayList<Long>();
			  Cursor cloc = this.getDataCursor();
			  // skip the last N records, collect the older ones
			  if (lastN > 0  && cloc.moveToLast() ) {
				  // With lastN = 3 the cursor steps back twice from the last row and stands on the
				  // third-newest; the next loop collects every row before it. When lastN <= 0 the
				  // cursor stays before the first row and nothing is collected.
				  while( --lastN > 0 )
					  if (!cloc.moveToPrevious()) break;
			  }
			  while(cloc.moveToPrevious()){
				  arr.add(cloc.getLong(0));
			  }
			  cloc.close();
			  for (int i=0;i<arr.size();i++)
                  db.delete(DBTABLE, "time=" + arr.get(i) , null);
		  } catch (Exception ex) {
			  Log.e ("[Advantel]", "Exception raised on clean db: " + ex.getMessage());
		  }
		  
		  return 0;
	  }
	  /**
	 * Get the count of the number of records
	 * @return    The record count
	 */
	public long getRecCnt() {
		long reccnt = 0;
		try {
			// Returns 0 when the count query fails; the error is not logged.
			SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + DBTABLE);
			reccnt = stmt.simpleQueryForLong();
			stmt.close();
		} catch (Exception ex) {}

		return reccnt;
	}
	/**
	 * Returns the latest record stored in the database 
	 * @return    A string representing the latest record in the database.
	 */
	public String getLatestData () {
		// "-" is returned when the table is empty or reading fails.
		String outString = "-";
		try {
			Cursor point = getDataCursor();
			if (point.moveToLast()) {
				outString = point.getString(1);
			}
			point.close();
		} catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised read from db: " + ex.getMessage());
		}
		return outString;
	}
	public String[] getLatestNData (int n) {
		// Newest first. Slots stay null when fewer than n records exist, and n = 0 yields an empty
		// array.
		String[] outString = new String [n];
		try {
			Cursor point = getDataCursor();
			if (point.moveToLast()) {
				outString[0] = point.getString(1);
			}
			for (int i = 1; i < n; i++)
				if (point.moveToPrevious())
					outString[i] = point.getString(1);
				else break;
				
			point.close();
		} catch (Exception ex) {
			Log.e ("[Advantel]", "Exception raised read from db: " + ex.getMessage());
		}
		return outString;
	}	
	/**
	 * Export the database as a file containing xml text
	 * @param fname The path and name of the file to export to
	 * @return      True if the export was successful
	 * @throws IOException 
	 */
	public boolean exportDBtoFile(String fname) throws IOException
	{
    	boolean success = true;
		try {
			FileOutputStream fout = null;
			OutputStreamWriter out = null;
			File f = new File(fname);
			fout = new FileOutputStream(f);
			out = new OutputStreamWriter(fout);
			String outString = getDataAsXml();
			// Device manufacturer and model are passed to Utils.getXml along with the exported
			// rows.
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("Manufacturer", Build.MANUFACTURER));
			pairs.add(new BasicNameValuePair("Model", Build.MODEL));
			outString = Utils.getXml (pairs, outString);
			out.append(outString);
			out.close();
			fout.close();
		} catch (Exception ex) {
			success = false;
			Log.e ("[Advantel]", "Exception raised read from db: " + ex.getMessage());
			}
		// Failures are reported through the return value rather than the declared IOException.
		return success;
	} 

	
	/**
	 * This class is used to create the table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Constructor - pass up the context
		 * 
		 * @param context
		 */
		public DatabaseHelper(Context context) {
			super(context, DBNAME, null, DBVER);
		}

		/**
		 * Called to create the table the first time the database is created
		 * 
		 * @param db
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w("[Advantel]", "Creating database version " + DBVER);
			db.execSQL(DB_CREATE_TABLE);
		}

		/**
		 * Called when the database needs to be upgraded. This is very simple
		 * and just deletes the old table and calls onCreate.
		 * 
		 * @param db
		 * @param from
		 * @param to
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int from, int to) {
			Log.w("[Advantel]", "Upgrading. Version " + from + " to " + to);
			// Upgrading discards all stored records instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
			onCreate(db);
		}
	}
}
