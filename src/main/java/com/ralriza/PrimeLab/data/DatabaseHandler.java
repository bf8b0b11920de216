/*
 * Stores accounts, measurements and Wasserpflegemittel rows in one local SQLite database through
 * SQLiteOpenHelper, and serves them through the DataInterface calls and a few extra list, lookup
 * and reset methods. Most methods open a connection with getWritableDatabase or
 * getReadableDatabase, run one statement or one insert loop, and close it again, so no connection
 * is held between calls. Measurements point at an account through the owner column, and the owner
 * queries filter on that value. Measurement reads map cursor columns by position, so they depend
 * on the column order used in createMeasurementTable. onUpgrade keeps existing data only when
 * moving from version 1245 or 1246; every other version change rebuilds all tables empty.
 */
package com.ralriza.PrimeLab.data;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;

import java.util.ArrayList;

/**
 * SQLite database implementation for account and measurement data
 */
public class DatabaseHandler extends SQLiteOpenHelper implements DataInterface {

	// Database Version
	public final static int DB_VERSION = 1247;
	
	//Database Name
	private static final String DB_NAME = "PHADB";
	
	//Table Names
	private static final String DB_TABLE_ACCOUNTS = "accounts";
	private static final String DB_TABLE_MEASURES = "measures";
	/**
	 * This table is built in onCreate and dropped by the full rebuild in onUpgrade, but reset
	 * leaves it and its rows in place.
	 */
	private static final String DB_TABLE_WASSERPFLEGEMITTEL = "wasserpflegemittel";
	
	// Column Names for measurement table
	private static final String DTM_KEY_ID ="id";
	/**
	 * Holds the account id a measurement belongs to; getUserMeasurements and
	 * deleteUserMeasurements match on this column.
	 */
	private static final String DTM_KEY_OWNERID="owner";
	private static final String DTM_KEY_TSTAMP="timestamp";
	private static final String DTM_KEY_DEVSERIAL="devserial";
	private static final String DTM_KEY_SCENARIOID="sceneid";
	private static final String DTM_KEY_PARAMID="paramid";
	private static final String DTM_KEY_VALUE="value";
	private static final String DTM_KEY_IDLOW="ideallow";
	private static final String DTM_KEY_IDHIGH="idealhigh";
	private static final String DTM_KEY_EDITED="mlastedited";
	private static final String DTM_KEY_OPERATOR="operator";
	/**
	 * Last measurement column. Databases upgraded from 1245 or 1246 get it through ALTER TABLE ADD
	 * COLUMN, which appends it at the end, so the column order matches a freshly created table.
	 */
	private static final String DTM_KEY_COMMENT="comment";
	
	//Column Names for Wasserpflegemittel table
	private static final String DTW_KEY_ID = "id";
	private static final String DTW_KEY_SZGRP = "szid";
	private static final String DTW_KEY_EFFECT = "effect";
	private static final String DTW_KEY_CHEMICAL_NAME = "chemical";
	private static final String DTW_KEY_AMOUNT = "amount";
	private static final String DTW_KEY_UNIT = "unit";
	private static final String DTW_KEY_TYPE = "type";
	private static final String DTW_KEY_CHANGE = "change";
	
	// Column Names for address table
	private static final String DTA_KEY_ID="id";
	private static final String DTA_KEY_SNAME="surename";
	private static final String DTA_KEY_FNAME="forename";
	private static final String DTA_KEY_STREET="street";
	private static final String DTA_KEY_ZIP="zipcode";
	private static final String DTA_KEY_CITY="city";
	private static final String DTA_KEY_CID="customerid";
	private static final String DTA_KEY_PHONE1="phone1";
	private static final String DTA_KEY_PHONE2="phone2";
	private static final String DTA_KEY_FAX="fax";
	private static final String DTA_KEY_EMAIL="email";
	private static final String DTA_KEY_COUNTRY="country";
	private static final String DTA_KEY_CANTON="canton";
	private static final String DTA_KEY_NOTES="notes";
	private static final String DTA_KEY_POOL_VOLUME="volume";
	private static final String DTA_KEY_POOL_TEXT = "pooltext";
	private static final String DTA_KEY_GPS="gps_str";
	private static final String DTA_KEY_UNUSED1="account_additional1";

	
	// Constructor
	public DatabaseHandler(Context context) {
		// No cursor factory is passed, so default cursors are used. The helper calls onCreate when
		// the database has no tables yet and onUpgrade when the stored version is lower than
		// DB_VERSION.
		super(context,DB_NAME,null,DB_VERSION);
	}
	
	/**
	 * Creates 18 columns. getAllAccounts reads them all through SELECT *, while getAccount
	 * projects only the first 17, so both cursors share the same leading column order.
	 */
	private void createAccountTable(SQLiteDatabase db) {
		// database creation sql-statement for accounts
		String create_acc_table = "CREATE TABLE " + DB_TABLE_ACCOUNTS +"("
				+ DTA_KEY_ID + " INTEGER PRIMARY KEY," 
				+ DTA_KEY_SNAME + " TEXT,"
				+ DTA_KEY_FNAME + " TEXT,"
				+ DTA_KEY_STREET + " TEXT,"
				+ DTA_KEY_ZIP + " TEXT,"
				+ DTA_KEY_CITY + " TEXT,"
				+ DTA_KEY_CID + " TEXT,"
				+ DTA_KEY_PHONE1 + " TEXT,"
				+ DTA_KEY_PHONE2 + " TEXT,"
				+ DTA_KEY_FAX + " TEXT,"
				+ DTA_KEY_EMAIL + " TEXT,"
				+ DTA_KEY_COUNTRY + " TEXT,"
				+ DTA_KEY_CANTON + " TEXT,"
				+ DTA_KEY_NOTES + " TEXT,"
				+ DTA_KEY_POOL_VOLUME + " TEXT, "
				+ DTA_KEY_POOL_TEXT + " TEXT,"
				+ DTA_KEY_GPS + " TEXT, "
				+ DTA_KEY_UNUSED1 + " TEXT)";
		db.execSQL(create_acc_table);		
	}
	
	/**
	 * The column order here is the order the measurement readers rely on. For example, cursor
	 * index 6 is the value column and index 11 is the comment column.
	 */
	private void createMeasurementTable(SQLiteDatabase db) {
		// database creation sql-statement for measurements
		String create_msm_table = "CREATE TABLE " + DB_TABLE_MEASURES + "("
    			+ DTM_KEY_ID + " INTEGER PRIMARY KEY," 
    			+ DTM_KEY_OWNERID + " INTEGER,"
    			+ DTM_KEY_TSTAMP + " INTEGER,"
    			+ DTM_KEY_DEVSERIAL + " TEXT,"
    			+ DTM_KEY_SCENARIOID + " INTEGER,"
    			+ DTM_KEY_PARAMID+ " INTEGER,"
    			+ DTM_KEY_VALUE + " REAL,"
    			+ DTM_KEY_IDLOW + " REAL,"
    			+ DTM_KEY_IDHIGH + " REAL,"
    			+ DTM_KEY_EDITED + " INTEGER, "
    			+ DTM_KEY_OPERATOR + " TEXT, "
    			+ DTM_KEY_COMMENT + " TEXT)";
		db.execSQL(create_msm_table);		
	}
	
	/**
	 * effect is stored as INTEGER and holds 1 or 0, because addWasserpflegemittel and
	 * updateWasserpflegemittel convert the boolean before writing.
	 */
	private void createWpmTable(SQLiteDatabase db) {
		String create_wpm_table = "CREATE TABLE " + DB_TABLE_WASSERPFLEGEMITTEL + "("
				+ DTW_KEY_ID + " INTEGER PRIMARY KEY, "
				+ DTW_KEY_SZGRP + " INTEGER,"
				+ DTW_KEY_EFFECT + " INTEGER,"
				+ DTW_KEY_CHEMICAL_NAME + " TEXT,"
				+ DTW_KEY_AMOUNT + " REAL,"
				+ DTW_KEY_UNIT + " TEXT,"
				+ DTW_KEY_TYPE + " INTEGER,"
				+ DTW_KEY_CHANGE + " REAL)";
		db.execSQL(create_wpm_table);
	}

	/**
	 * Runs only on a database without a stored version and builds all three tables in the current
	 * layout, comment column included.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createAccountTable(db);
		createMeasurementTable(db);
		createWpmTable(db);
		Log.i("DBH","SQLite Database setup complete");
	}

	/**
	 * The stored version is compared against exact numbers, so only the two listed upgrade paths
	 * keep data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both known earlier versions differ from the current schema only by the missing comment
		// column, so adding it keeps every existing account and measurement.
		if (oldVersion == 1245 && newVersion == DB_VERSION){
			//Upgrading from 1245
			db.execSQL("ALTER TABLE " + DB_TABLE_MEASURES + " ADD COLUMN " + DTM_KEY_COMMENT + " TEXT");
		} else if (oldVersion == 1246 && newVersion == DB_VERSION){
			//Upgrading from 1246
			db.execSQL("ALTER TABLE " + DB_TABLE_MEASURES + " ADD COLUMN " + DTM_KEY_COMMENT + " TEXT");
		} else {
			// Any other pair, for example stored version 1200 moving to DB_VERSION, drops all
			// three tables and loses their rows.
			db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_ACCOUNTS);
			db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_MEASURES);
			db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_WASSERPFLEGEMITTEL);
			// Rebuilding through onCreate gives the same schema a fresh install gets.
			onCreate(db);
		}
	}
	// CRUD for measurements
	@Override
	public long addMeasurement(MeasurementData md, int db_owner_id) {
		// create a link to the database
		SQLiteDatabase db = getWritableDatabase();
		// create objects for insert
		ContentValues values = new ContentValues();
		// The owner comes from the parameter, not from md.getOwnerID(), so the caller decides
		// which account the row belongs to.
		values.put(DTM_KEY_OWNERID, db_owner_id);
		values.put(DTM_KEY_TSTAMP, md.getTimeStamp());
		values.put(DTM_KEY_DEVSERIAL, md.getDevSerial());
		values.put(DTM_KEY_SCENARIOID, md.getScenarioID());
		values.put(DTM_KEY_PARAMID, md.getParamID());
		values.put(DTM_KEY_VALUE, md.getValue());
		values.put(DTM_KEY_IDLOW, md.getIdealLow());
		values.put(DTM_KEY_IDHIGH,md.getIdealHigh());
		values.put(DTM_KEY_EDITED, md.getEdited());
		values.put(DTM_KEY_OPERATOR, md.getOperator());
		values.put(DTM_KEY_COMMENT, md.getComment());
		//insert to database
		long result = db.insert(DB_TABLE_MEASURES, null, values);
		//close connection
		db.close();
		// No id is put into the values, so SQLite assigns the new row id and insert returns it. On
		// failure insert returns -1.
		return result;
	}
	
	/**
	 * Copies measurements together with their existing ids over one connection. Unlike
	 * addMeasurement, the owner is taken from each object.
	 */
	public void addMeasurementList(ArrayList<MeasurementData> listdata) {
		// create a link to the database
		SQLiteDatabase db = getWritableDatabase();
		MeasurementData md;
		ContentValues values;
		// add a row per measurement
		for (int i=0; i<listdata.size(); i++) {
			md=listdata.get(i);
			// A DBID of -1 marks an object with no stored row, so there is no id to copy and the
			// item is skipped.
			if (md.getDBID()==-1) continue;
			values = new ContentValues();
			// With an explicit id, a row that already uses the same id makes insert fail. insert
			// then returns -1 instead of throwing, so the loop goes on with the next item.
			values.put(DTM_KEY_ID, md.getDBID());
			values.put(DTM_KEY_OWNERID, md.getOwnerID());
			values.put(DTM_KEY_TSTAMP, md.getTimeStamp());
			values.put(DTM_KEY_DEVSERIAL, md.getDevSerial());
			values.put(DTM_KEY_SCENARIOID, md.getScenarioID());
			values.put(DTM_KEY_PARAMID, md.getParamID());
			values.put(DTM_KEY_VALUE, md.getValue());
			values.put(DTM_KEY_IDLOW, md.getIdealLow());
			values.put(DTM_KEY_IDHIGH,md.getIdealHigh());
			values.put(DTM_KEY_EDITED, md.getEdited());
			values.put(DTM_KEY_OPERATOR, md.getOperator());
			values.put(DTM_KEY_COMMENT, md.getComment());
			
			// The returned row id is not checked, so failed rows are dropped without notice.
			db.insert(DB_TABLE_MEASURES, null, values);
		}
		//close connection
		db.close();
	}


	/**
	 * Overwrites every column except id in the row whose id equals md.getDBID(). The timestamp and
	 * owner are replaced too. If no row has that id, nothing changes.
	 */
	@Override
	public void updateMeasurement(MeasurementData md) {
		// create a link to the database
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    // create data object for update
	    ContentValues values = new ContentValues();
	    values.put(DTM_KEY_OWNERID, md.getOwnerID());
	    values.put(DTM_KEY_DEVSERIAL, md.getDevSerial());
	    values.put(DTM_KEY_TSTAMP, md.getTimeStamp());
	    values.put(DTM_KEY_PARAMID, md.getParamID());
	    values.put(DTM_KEY_SCENARIOID, md.getScenarioID());
		values.put(DTM_KEY_VALUE, md.getValue());
		values.put(DTM_KEY_IDLOW, md.getIdealLow());
		values.put(DTM_KEY_IDHIGH,md.getIdealHigh());
	    values.put(DTM_KEY_EDITED, md.getEdited());
	    values.put(DTM_KEY_OPERATOR, md.getOperator());
	    values.put(DTM_KEY_COMMENT, md.getComment());
	    
	    
	    // update row
	    db.update(DB_TABLE_MEASURES, values, DTM_KEY_ID + " = ?",
	            new String[] { String.valueOf(md.getDBID()) });
	    
	    //close connection
	    db.close(); 		
	}

	@Override
	public ArrayList<MeasurementData> getAllMeasurements() {
		// Stays empty when the table has no rows, because moveToFirst then returns false and the
		// loop is skipped.
		ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();
		
		// establish a link to the db in readmode
		SQLiteDatabase db = this.getReadableDatabase();
		
		// fire the query
		String query = "SELECT * FROM " + DB_TABLE_MEASURES;
	    // The query has no ORDER BY, so the row order is whatever SQLite returns.
	    Cursor cur= db.rawQuery(query, null);
	    
	    // iterate through the result
	    if (cur.moveToFirst()) {
	        do {
	            // Index 0 is the row id and index 1 is the owner, both passed to the constructor;
	            // the remaining indices follow createMeasurementTable.
	            MeasurementData md = new MeasurementData(cur.getInt(0),cur.getInt(1));
	            md.setTimeStamp(cur.getInt(2));
	            md.setDevSerial(cur.getString(3));
	            md.setScenarioID(cur.getInt(4));
	            md.setParamID(cur.getInt(5));
	            md.setValue(cur.getDouble(6));
	            md.setIdealLow(cur.getDouble(7));
	            md.setIdealHigh(cur.getDouble(8));
	            md.setEdited(cur.getInt(9));
	            md.setOperator(cur.getString(10));
	            // Index 11 is also valid for upgraded databases, because the comment column was
	            // appended last.
	            md.setComment(cur.getString(11));
	            result.add(md);
	        } while (cur.moveToNext());
	    }
	    
	    // close link to db
	    cur.close();
	    db.close();
		// An empty list is returned when no rows exist, never null.
		return result;
	}

	/**
	 * Returns the owner's measurements, newest timestamp first.
	 */
	@Override
	public ArrayList<MeasurementData> getUserMeasurements(int id) {
		// initialize result
		ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();
		// establish link to the db and fetch the data with a sorted query
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + DB_TABLE_MEASURES + " WHERE "+DTM_KEY_OWNERID+"=? ORDER BY "+ DTM_KEY_TSTAMP + " DESC";
	    // The id is bound as a text argument. Because the owner column has INTEGER affinity,
	    // SQLite converts the text before comparing, so owner 5 matches the argument "5".
	    Cursor cur= db.rawQuery(query, new String[] {"" +id});
	    // translate result
	    if (cur.moveToFirst()) {
	        do {
	            MeasurementData md = new MeasurementData(cur.getInt(0),cur.getInt(1));
	            md.setTimeStamp(cur.getInt(2));
	            md.setDevSerial(cur.getString(3));
	            md.setScenarioID(cur.getInt(4));
	            md.setParamID(cur.getInt(5));
	            md.setValue(cur.getDouble(6));
	            md.setIdealLow(cur.getDouble(7));
	            md.setIdealHigh(cur.getDouble(8));
	            md.setEdited(cur.getInt(9));
	            md.setOperator(cur.getString(10));
	            md.setComment(cur.getString(11));
	            result.add(md);
	        } while (cur.moveToNext());
	    }
	    // close db
	    cur.close();
	    db.close();
		return result;
	}
	
	/**
	 * Narrows the owner query to a timestamp range, still newest first.
	 */
	@Override
	public ArrayList<MeasurementData> getUserMeasurements(int id, long tMin, long tMax) {
		// initialize result
		ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();
		// establish link to the db and fetch the data with a sorted query
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + DB_TABLE_MEASURES + " WHERE "
						+ DTM_KEY_OWNERID + " = " + id + " AND ";
		// BETWEEN includes both ends. With tMin 100 and tMax 200, rows stamped 100, 150 and 200
		// are returned, and 99 and 201 are not.
		query+=DTM_KEY_TSTAMP + " BETWEEN " + tMin + " AND " + tMax
				+ " ORDER BY " + DTM_KEY_TSTAMP+" DESC";
	    Cursor cur= db.rawQuery(query, null);
	    // translate result
	    if (cur.moveToFirst()) {
	        do {
	            MeasurementData md = new MeasurementData(cur.getInt(0),cur.getInt(1));
	            md.setTimeStamp(cur.getInt(2));
	            md.setDevSerial(cur.getString(3));
	            md.setScenarioID(cur.getInt(4));
	            md.setParamID(cur.getInt(5));
	            md.setValue(cur.getDouble(6));
	            md.setIdealLow(cur.getDouble(7));
	            md.setIdealHigh(cur.getDouble(8));
	            md.setEdited(cur.getInt(9));
	            md.setOperator(cur.getString(10));
	            md.setComment(cur.getString(11));
	            result.add(md);
	        } while (cur.moveToNext());
	    }
	    // close db
	    cur.close();
	    db.close();
		return result;
	}
	
	/**
	 * Runs the same SQL as the range variant above; scenarioIds takes no part in the query itself.
	 */
	@Override
	public ArrayList<MeasurementData> getUserMeasurements(int id, long tMin, long tMax, ArrayList<Integer> scenarioIds) {
		// initialize result
		ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();
		// establish link to the db and fetch the data with a sorted query
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + DB_TABLE_MEASURES + " WHERE "
						+ DTM_KEY_OWNERID + " = " + id + " AND ";
		query+=DTM_KEY_TSTAMP + " BETWEEN " + tMin + " AND " + tMax
				+ " ORDER BY " + DTM_KEY_TSTAMP+" DESC";
	    Cursor cur= db.rawQuery(query, null);
	    // translate result
	    if (cur.moveToFirst()) {
	        do {
	            MeasurementData md = new MeasurementData(cur.getInt(0),cur.getInt(1));
	            md.setTimeStamp(cur.getInt(2));
	            md.setDevSerial(cur.getString(3));
	            md.setScenarioID(cur.getInt(4));
	            md.setParamID(cur.getInt(5));
	            md.setValue(cur.getDouble(6));
	            md.setIdealLow(cur.getDouble(7));
	            md.setIdealHigh(cur.getDouble(8));
	            md.setEdited(cur.getInt(9));
	            md.setOperator(cur.getString(10));
	            md.setComment(cur.getString(11));
	            // The scenario filter runs in Java after the query, so every row for the owner in
	            // the time range is read before it is filtered. An empty scenarioIds list gives an empty
	            // result, and a null list throws on the first row.
	            if (scenarioIds.contains(md.getScenarioID())) result.add(md);
	        } while (cur.moveToNext());
	    }
	    // close db
	    cur.close();
	    db.close();
		return result;
	}

	/**
	 * Removes at most one row, the one whose primary key equals measurementId. An unknown id
	 * deletes nothing.
	 */
	@Override
	public void deleteMeasurement(int measurementId) {
		// open a database link
		SQLiteDatabase db = this.getWritableDatabase();
		// perform a parameterised delete
		db.delete(DB_TABLE_MEASURES, DTM_KEY_ID+" = ?", new String[] {String.valueOf(measurementId)});
		// close link
		db.close();		
	}

	/**
	 * Removes every measurement whose owner equals userid and leaves the accounts table untouched.
	 */
	@Override 
	public void deleteUserMeasurements(int userid) {
		// open a database link
		SQLiteDatabase db = this.getWritableDatabase();
		// perform a parameterised delete
		db.delete(DB_TABLE_MEASURES, DTM_KEY_OWNERID+" = ?",new String[] { String.valueOf(userid)});
		// close link
		db.close();
	}
	
	// CRUD for accounts
	
	@Override
	public void addAccount(AccountData acc) {
		// create a link to the database
		SQLiteDatabase db = getWritableDatabase();
		// create objects for insert
		ContentValues values = new ContentValues();
		// The id column is not set, so SQLite assigns a new id. The method returns nothing, so the
		// caller does not learn that id here.
		values.put(DTA_KEY_SNAME, acc.getSurname());
		values.put(DTA_KEY_FNAME, acc.getForename());
		values.put(DTA_KEY_STREET, acc.getStreet());
		values.put(DTA_KEY_ZIP, acc.getZipcode());
		values.put(DTA_KEY_CITY, acc.getCity());
		values.put(DTA_KEY_CID, acc.getCustomerID());
		values.put(DTA_KEY_PHONE1, acc.getPhone1());
		values.put(DTA_KEY_PHONE2, acc.getPhone2());
		values.put(DTA_KEY_FAX, acc.getFax());
		values.put(DTA_KEY_EMAIL, acc.getEmail());
		values.put(DTA_KEY_COUNTRY, acc.getCountry());
		values.put(DTA_KEY_CANTON, acc.getCanton());
		values.put(DTA_KEY_NOTES, acc.getNotes());
		values.put(DTA_KEY_POOL_VOLUME, acc.getPool_volume());
		values.put(DTA_KEY_POOL_TEXT, acc.getPool_text());
		values.put(DTA_KEY_GPS, acc.getGeo());
		//insert to database
		db.insert(DB_TABLE_ACCOUNTS, null,values);
		//close connection
		db.close();		
	}
	
	/**
	 * Copies accounts with their existing ids over one connection. A DBID of -1 marks an account
	 * with no stored row and is skipped.
	 */
	public void addAccountList(ArrayList<AccountData> listdata) {
		// create a link to the database
		SQLiteDatabase db = getWritableDatabase();
		AccountData acc;
		ContentValues values;
		for (int i=0; i<listdata.size();i++) {
			acc=listdata.get(i);
			if (acc.getDBID()==-1) continue;
			// create objects for insert
			values = new ContentValues();
			// An id already present in the table makes this insert fail. insert returns -1 instead
			// of throwing, so the remaining accounts are still written.
			values.put(DTA_KEY_ID, acc.getDBID());
			values.put(DTA_KEY_SNAME, acc.getSurname());
			values.put(DTA_KEY_FNAME, acc.getForename());
			values.put(DTA_KEY_STREET, acc.getStreet());
			values.put(DTA_KEY_ZIP, acc.getZipcode());
			values.put(DTA_KEY_CITY, acc.getCity());
			values.put(DTA_KEY_CID, acc.getCustomerID());
			values.put(DTA_KEY_PHONE1, acc.getPhone1());
			values.put(DTA_KEY_PHONE2, acc.getPhone2());
			values.put(DTA_KEY_FAX, acc.getFax());
			values.put(DTA_KEY_EMAIL, acc.getEmail());
			values.put(DTA_KEY_COUNTRY, acc.getCountry());
			values.put(DTA_KEY_CANTON, acc.getCanton());
			values.put(DTA_KEY_NOTES, acc.getNotes());
			values.put(DTA_KEY_POOL_VOLUME, acc.getPool_volume());
			values.put(DTA_KEY_POOL_TEXT, acc.getPool_text());
			values.put(DTA_KEY_GPS, acc.getGeo());
			//insert to database
			db.insert(DB_TABLE_ACCOUNTS, null,values);
		}
		//close connection
		db.close();		
		
	}

	/**
	 * Each row is turned into an AccountData from the cursor at its current position; an empty
	 * table gives an empty list.
	 */
	@Override
	public ArrayList<AccountData> getAllAccounts() throws Throwable {
		// create a link to the database
		SQLiteDatabase db = getReadableDatabase();
	
		// prepare result and query
		ArrayList<AccountData> result = new ArrayList<AccountData>();
		// SELECT * also returns account_additional1, so this cursor has one more column than the
		// one built in getAccount.
		String query="SELECT * FROM "+DB_TABLE_ACCOUNTS;
		Cursor cur = db.rawQuery(query, null);
		// iterate through data
	    if (cur.moveToFirst()) {
	        do {
	        	result.add(new AccountData(cur));
	        } while (cur.moveToNext());
	    }
	    // close db
	    db.close();
		//return extracted data
		return result;
	}

	/**
	 * Returns null when no account has the given id.
	 */
	@Override
	public AccountData getAccount(int id) {
		// create a link to the database
		SQLiteDatabase db = getReadableDatabase();
	
		// perform the query
		Cursor cur = db.query(DB_TABLE_ACCOUNTS, new String[] {DTA_KEY_ID,DTA_KEY_SNAME,DTA_KEY_FNAME,
				DTA_KEY_STREET, DTA_KEY_ZIP, DTA_KEY_CITY, DTA_KEY_CID, 
				DTA_KEY_PHONE1, DTA_KEY_PHONE2, DTA_KEY_FAX, DTA_KEY_EMAIL,
				DTA_KEY_COUNTRY, DTA_KEY_CANTON, DTA_KEY_NOTES, DTA_KEY_POOL_VOLUME,
				DTA_KEY_POOL_TEXT, DTA_KEY_GPS}, DTA_KEY_ID + "=?", 
				new String[] {String.valueOf(id)}, null, null, null, null);
		// create account data to return
		AccountData data=null;
		// The cursor has at most one row, because the filter is on the primary key.
		if (cur!=null && cur.getCount()>0) {
			cur.moveToFirst();
			// The account is built from the 17 projected columns in the order listed in the query
			// above.
			data = new AccountData(cur);
			//close db
			db.close();
		}
		// return result
		return data;
	}

	/**
	 * Rewrites all stored fields of the row whose id equals acc.getDBID(). The id itself never
	 * changes, and an unknown id updates nothing.
	 */
	@Override
	public void updateAccount(AccountData acc) {
		// create a link to the database
		SQLiteDatabase db = getWritableDatabase();
		// create objects for update
		ContentValues values = new ContentValues();
		values.put(DTA_KEY_SNAME, acc.getSurname());
		values.put(DTA_KEY_FNAME, acc.getForename());
		values.put(DTA_KEY_STREET, acc.getStreet());
		values.put(DTA_KEY_ZIP, acc.getZipcode());
		values.put(DTA_KEY_CITY, acc.getCity());
		values.put(DTA_KEY_CID, acc.getCustomerID());
		values.put(DTA_KEY_PHONE1, acc.getPhone1());
		values.put(DTA_KEY_PHONE2, acc.getPhone2());
		values.put(DTA_KEY_FAX, acc.getFax());
		values.put(DTA_KEY_EMAIL, acc.getEmail());
		values.put(DTA_KEY_COUNTRY, acc.getCountry());
		values.put(DTA_KEY_CANTON, acc.getCanton());
		values.put(DTA_KEY_NOTES, acc.getNotes());
		values.put(DTA_KEY_POOL_VOLUME, acc.getPool_volume());
		values.put(DTA_KEY_POOL_TEXT, acc.getPool_text());
		values.put(DTA_KEY_GPS, acc.getGeo());
		//update row in database
		db.update(DB_TABLE_ACCOUNTS, values, DTA_KEY_ID + " = ?", new String[] {String.valueOf(acc.getDBID())});
		//close connection
		db.close();
	}

	@Override
	public void deleteAccount(int accountId) {
		// Logged as a warning before deleting, so every removal shows in the log with its id.
		Log.w("DB","Deleting account with ID = "+accountId);
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DB_TABLE_ACCOUNTS, DTA_KEY_ID+" = ?",new String[] {String.valueOf(accountId)});
		db.close();
	}

	/**
	 * Only accounts that came from this local database and have a stored row are deleted; any
	 * other account is only logged.
	 */
	@Override
	public void deleteAccount(AccountData acc) {
		if (acc.getOrigin().equals(DataOrigin.ORIGIN_LOCAL) && acc.getDBID()>-1) {
			// Only the account row is removed here; measurements stored under this owner stay
			// until deleteUserMeasurements is called.
			deleteAccount(acc.getDBID());
		} else {
			Log.w("DB","Trying to delete nonlocal account! dbid = "+acc.getDBID());
		}
	}
	
	/*****************
	 * Implement calls for wasserpflegemittel
	 *****************/
	
	public int addWasserpflegemittel (Wasserpflegemittel wp) {
		SQLiteDatabase db=getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DTW_KEY_SZGRP, wp.szgroup);
		// Booleans are stored as 1 for true and 0 for false in the INTEGER effect column.
		values.put(DTW_KEY_EFFECT, wp.effect ? 1:0);
		values.put(DTW_KEY_CHEMICAL_NAME,wp.chemicalname);
		values.put(DTW_KEY_AMOUNT, wp.amount);
		values.put(DTW_KEY_UNIT, wp.unit);
		values.put(DTW_KEY_TYPE, wp.type);
		values.put(DTW_KEY_CHANGE, wp.change);
		//insert to database
		int result = (int)db.insert(DB_TABLE_WASSERPFLEGEMITTEL, null, values);
		// close connection
		db.close();
		
		// The row id from insert is narrowed to int, so -1 still marks a failed insert.
		return result;
	}
	
	/**
	 * Builds one Wasserpflegemittel per row from the cursor at its current position; an empty
	 * table gives an empty list.
	 */
	public ArrayList<Wasserpflegemittel> getAllWasserpflegemittel() throws Throwable {
		// create database link
		SQLiteDatabase db = getReadableDatabase();
		
		// prepare result and query
		ArrayList<Wasserpflegemittel> result = new ArrayList<Wasserpflegemittel>();
		String query="SELECT * FROM "+DB_TABLE_WASSERPFLEGEMITTEL;
		Cursor cur = db.rawQuery(query, null);
		// iterate through data
	    if (cur.moveToFirst()) {
	        do {
	        	result.add(new Wasserpflegemittel(cur));
	        } while (cur.moveToNext());
	    }
	    // close db
	    db.close();
		//return extracted data
		return result;
	}
	
	/**
	 * Returns null when no row has the given id.
	 */
	public Wasserpflegemittel getWasserpflegemittel(int id) throws Throwable {
		Wasserpflegemittel wp=null;
		SQLiteDatabase db = getReadableDatabase();
		// The id is an int, so the concatenated SQL contains only an optional minus sign and
		// digits.
		String query = "SELECT * FROM " + DB_TABLE_WASSERPFLEGEMITTEL +
					" WHERE " + DTW_KEY_ID + " = " + id;
		Cursor cur = db.rawQuery(query, null);
		// read the first matching row
	    if (cur!=null && cur.getCount()>0) {
	        cur.moveToFirst();
        	wp = new Wasserpflegemittel(cur);
        	//close db
        	db.close();
	    }
	    return wp;
	}
	
	/**
	 * Writes all columns except id to the row whose id equals wp.DBID, converting effect to 1 or 0
	 * as addWasserpflegemittel does.
	 */
	public void updateWasserpflegemittel (Wasserpflegemittel wp) {
		SQLiteDatabase db=getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DTW_KEY_SZGRP, wp.szgroup);
		values.put(DTW_KEY_EFFECT, wp.effect ? 1:0);
		values.put(DTW_KEY_CHEMICAL_NAME,wp.chemicalname);
		values.put(DTW_KEY_AMOUNT, wp.amount);
		values.put(DTW_KEY_UNIT, wp.unit);
		values.put(DTW_KEY_TYPE, wp.type);
		values.put(DTW_KEY_CHANGE, wp.change);
		//update entry
		db.update(DB_TABLE_WASSERPFLEGEMITTEL, values, DTW_KEY_ID + " = ?", new String[] {String.valueOf(wp.DBID)});
		// close connection
		db.close();
	}
	
	/**
	 * Removes at most one row, matched by its primary key.
	 */
	public void deleteWasserpflegemittel(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DB_TABLE_WASSERPFLEGEMITTEL, DTW_KEY_ID + " = ?", new String [] {String.valueOf(id)});
		db.close();
	}
	
	public void deleteWasserpflegemittel(Wasserpflegemittel wp) {
		// A DBID of -1 marks an object with no stored row, so nothing is deleted.
		if (wp.DBID > -1)
			deleteWasserpflegemittel(wp.DBID);
	}

	/**
	 * Builds a display label from the device's Bluetooth name and falls back to the fixed text
	 * when that name cannot be read.
	 */
	@Override
	public String getDatabaseName(){
		String s="Local (Android)";
		
		try {
			// getDefaultAdapter returns null on devices without Bluetooth. The call on the next
			// line then throws, the exception is caught, and s keeps the fallback label.
			BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
			s="Local ("+myDevice.getName()+")";
		} catch (Exception e) {			
		}
		return s;
	}
	@Override
	public DatabaseType getDatabaseType() {
		// This handler always reports itself as the local database type.
		return DatabaseType.DBT_LOCAL;
	}
	
	// drops and recreates the account and measurement tables
	public void reset() {
		// Drops and recreates only the accounts and measurements tables, which empties them and
		// resets their ids, while Wasserpflegemittel rows are kept.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_ACCOUNTS);
		db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_MEASURES);
		// Recreates both tables with the current column layout, so the readers' column positions
		// still apply.
		createAccountTable(db);
		createMeasurementTable(db);
		db.close();
	}
}
