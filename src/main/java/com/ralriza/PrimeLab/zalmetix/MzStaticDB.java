/*
 * Serves read-only lookups from a bundled SQLite database of water-test scenarios, parameters,
 * units and state texts. Each constructor first copies the asset database into the app's files
 * directory when the installed version code is newer than the stored one, and then records the
 * language code. open() must run before any query because every query reads mDB. Scenario ids are
 * split into blocks of 10000 per revision, and texts are filtered either by the language code or
 * by an integer language id from 1000 to 1007. getScenarioStates joins the per-parameter,
 * coefficient and text lookups into complete state objects.
 */
package com.ralriza.PrimeLab.zalmetix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ParameterName;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Reagent;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.SzenarioState;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Unit;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class MzStaticDB {
	
	 /**
	  * Set only by open(). Every query and close() dereference it, so open() has to come first.
	  */
	 private SQLiteDatabase mDB;
	 /**
	  * Keeps a second open() from replacing mDB. close() resets it so the database can be
	  * reopened.
	  */
	 private boolean mOpen;
	 /**
	  * Picks the block of scenario ids that the list queries return. For example, revision 2
	  * limits them to 20000..29999.
	  */
	 private int dbRevision = 0;
	 private Context mContext;
	 /**
	  * Language code such as "en" or "de". It filters the Sprache columns directly and is mapped
	  * to an id by getStateLangInt.
	  */
	 private String stateLang; 
	 
	 public MzStaticDB(Context context) {
		 // The copy check runs before the language is read, so the database file exists at the
		 // stored location once construction returns.
		 mContext = context;
		 checkAndCopy();
		 stateLang = AppSharedPreferences.getStateLangStr(context);
	 }
	 
	 public MzStaticDB(Context context, String forcelanguage) {
		 mContext = context;
		 checkAndCopy();
		 // The given code replaces the preference language for every query on this instance.
		 stateLang = forcelanguage;
	 }
	 
	private void deleteOld(Context c) {
		// Removes the file at the previously stored location. A failed delete is only logged, and
		// the copy still goes ahead.
		String dbloc = AppSharedPreferences.getString("db_location", c);
		File f = new File(dbloc);
		if (f.exists() == true) {
			if (f.delete() == false) {
				Log.w("MZDB","could not delete previous database!");
			}	
		}
	}
	
	/**
	 * Returns the target path, or null if the copy threw (as it does for a null input stream); the
	 * caller then stores neither location nor version, so the next construction copies again.
	 */
	private String copyToDisk(Context c, InputStream is) {
		String db_path = c.getFilesDir().getAbsolutePath() + File.separator + "pool.sqlite";
		try {				 
		    OutputStream myOutput = new FileOutputStream(db_path);
		 
		    byte[] buffer = new byte[1024];
		    int length;
		    // read returns -1 at end of stream, so the loop stops there after writing each chunk
		    // of up to 1024 bytes.
		    while ((length = is.read(buffer)) > 0){
		    	myOutput.write(buffer, 0, length);
		    }
		    myOutput.close();
		    is.close();		    
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d("MZDB","db location is " + db_path);
		return db_path;
	}
	
	/**
	 * Returns null when the asset cannot be opened. That null goes straight to copyToDisk, which
	 * then returns null.
	 */
	private InputStream LoadFromAssets(Context c){
		InputStream is = null;
		try {
			is = c.getResources().getAssets().open("pool.sqlite"); 
		}
		catch (IOException e) {
			Log.e("MZDB", "Asset not found");
		}
		return is;
	}

	/**
	 * Copies only when the installed versionCode is greater than the stored app version. For
	 * example, stored 41 and installed 42 lead to delete, copy, and storing 42. If the package
	 * lookup fails, code stays 0 and no copy is made unless the stored version is negative.
	 */
	private void checkAndCopy() {
		PackageInfo pinfo = null; 
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int code = 0;
		if (pinfo != null) {
			code = pinfo.versionCode;
		}
		if (code > AppSharedPreferences.getAppVersion(mContext)) {
			Log.d("MZDB","copying new database!");
			deleteOld(mContext);
			String db_path = copyToDisk(mContext, LoadFromAssets(mContext));
			// The version is stored only after a successful copy, so the next construction skips
			// copying for this version code, and retries a failed one.
			if (db_path != null) {
				AppSharedPreferences.setDbLocation(mContext, db_path);
				AppSharedPreferences.setAppVersion(code,mContext);
			}
		}
	}

	 public MzStaticDB(Context context, int revision) {
		 // Runs the copy check and the preference language first. The revision is set after that,
		 // so the default 0 never reaches a query.
		 this(context);
		 dbRevision = revision;		 
	 }
	 
	 public void open() {
	     if (mOpen == false) {
	    	mOpen = true;
	 		// Opens whatever path the preferences hold, read-only. A second call while open does
	 		// nothing.
	 		mDB = SQLiteDatabase.openDatabase(AppSharedPreferences.getDbLocation(mContext) , null,  
	 		        SQLiteDatabase.OPEN_READONLY);
	     }
	 }

	 public void close() {
		mOpen = false;
		mDB.close();
	 }
	 
	 private int getSzMin() {
		 // Lower bound of the revision's id block. Revision 1 gives 10000.
		 return this.dbRevision*10000;
	 }
	 
	 private int getSzMax() {
		 // Upper bound, inclusive. Revision 1 gives 19999, so BETWEEN covers exactly 10000 ids.
		 return (this.dbRevision+1)*10000-1;
	 }
	 
	/**
	 * Maps stateLang to the language id used in wpm_lang and ZustandSprachen. "en" and any
	 * unlisted code give 1000, "de" gives 1001, and so on up to "nl" as 1007.
	 */
	private int getStateLangInt() {
		int langint = 1000;
		if (this.stateLang.equals("en") == false) {
			if (this.stateLang.equals("de"))
				langint = 1001;
			else if (this.stateLang.equals("fr"))
				langint = 1002;
			else if (this.stateLang.equals("es"))
				langint = 1003;
			else if (this.stateLang.equals("ru"))
				langint = 1004;
			else if (this.stateLang.equals("cn"))
				langint = 1005;
			else if (this.stateLang.equals("tr"))
				langint = 1006;
			else if (this.stateLang.equals("nl"))
				langint = 1007;
		}
		return langint;	
	}
	 
	 /**
	  * Same mapping as the stateLang version, applied to the given code. It lets
	  * getScenarioStateLanguage look up any language.
	  */
	 private int getStateLangInt(String lang) {
			int langint = 1000;
			if (lang.equals("en") == false) {
				if (lang.equals("de"))
					langint = 1001;
				else if (lang.equals("fr"))
					langint = 1002;
				else if (lang.equals("es"))
					langint = 1003;
				else if (lang.equals("ru"))
					langint = 1004;
				else if (lang.equals("cn"))
					langint = 1005;
				else if (lang.equals("tr"))
					langint = 1006;
				else if (lang.equals("nl"))
					langint = 1007;
			}
			return langint;	
		}
	 
	  /**
	   * Lists reagent names for a scenario text. Blank names are skipped, and a name equal to the
	   * previous one is dropped. For example, rows A, A, B, A give A, B, A, so only consecutive
	   * duplicates are removed.
	   */
	  public ArrayList<String> getSzenarioReagent(String szname) {
	  		ArrayList<String> result = new ArrayList<String>();
	  	  	String qry = "SELECT Sorte FROM View_Szenario WHERE (Text_sze=? and Sorte not null)";
	  	  	
	  	  	Cursor cur = mDB.rawQuery(qry, new String[]{ szname });
	  	  	if (cur.moveToFirst()) 
	  	  		do {
	  	  			// The query excludes NULL Sorte, so trim() is only ever called on a string.
	  	  			if (cur.getString(0).trim().equals("") == false) {
	  	  				if (result.size() > 0) {
	  	  					if (result.get(result.size()-1).equals(cur.getString(0)) == false)
	  	  						result.add(cur.getString(0));
	  	  				}
	  	  				else {
	  	  					result.add(cur.getString(0));
	  	  				}
	  	  			}
	  	  	} while(cur.moveToNext());
	  	  	
	  		cur.close();	  		
	  	  	return result;
	  }
	  
	  /**
	   * Works in two passes. The first builds each parameter with its localized names and a Unit
	   * that has an empty name and the id from column 3. The second looks up each unit's name in
	   * Einheit, column 1. A unit with no Einheit row keeps the empty name.
	   */
	  public ArrayList<WaterParam> getAllWaterparameters() {
	  		ArrayList<WaterParam> result = new ArrayList<WaterParam>();
	  		SQLiteDatabase sdb = mDB;
	  	  	String qry = "SELECT wpm.*, w.text_long, w.text_short  FROM Wassergueteparameter wpm " +
	  					"JOIN wpm_lang w ON wpm.idWassergueteparameter = w.parameterid " +
	  					"WHERE w.languageid = " + getStateLangInt();

	  		Cursor cur = sdb.rawQuery(qry, new String[]{});
	  		if (cur.moveToFirst()) {
		  		  do {
		  			  int idx = 0;
		  			  int id = cur.getInt( idx++ );
		  			  idx += 2; // the unit id is in column 3
		  			  String pnamel = cur.getString(cur.getColumnIndexOrThrow("text_long"));
		  			  String pnames = cur.getString(cur.getColumnIndexOrThrow("text_short"));
		  			  int idUnit = cur.getInt( idx );
		  			  Unit un = new Unit("", idUnit);
		  			  WaterParam wp = new WaterParam(id, true, pnames, pnamel, un);
		  			  result.add(wp);
		  		  } while(cur.moveToNext());
	  		}
	  		cur.close();
	  		
	  		// One Einheit query runs per parameter, so n parameters cost n more queries.
	  		for (int i = 0; i < result.size(); i++) {
	  			qry = "SELECT * FROM 'Einheit' WHERE idEinheit = ?";
	  			cur = sdb.rawQuery(qry, new String[] { "" + result.get(i).getUnit().get_id() });
		  		if (cur.getCount() > 0)
		  		if (cur.moveToFirst()) {
			  		  do {
			  			result.get(i).getUnit().set_name(cur.getString(1));
			  		  } while(cur.moveToNext());
		  		}
		  		cur.close();
	  		}
	  		return result;
	  }
	  
	  /**
	   * Same two passes as getAllWaterparameters, but the language id comes from the caller
	   * instead of stateLang.
	   */
	  public ArrayList<WaterParam> getAllWaterparametersLanguage(int langid) {
	  		ArrayList<WaterParam> result = new ArrayList<WaterParam>();
	  		SQLiteDatabase sdb = mDB;
	  	  	String qry = "SELECT wpm.*, w.text_long, w.text_short  FROM Wassergueteparameter wpm " +
	  					"JOIN wpm_lang w ON wpm.idWassergueteparameter = w.parameterid " +
	  					"WHERE w.languageid = " + langid;

	  		Cursor cur = sdb.rawQuery(qry, new String[]{});
	  		if (cur.moveToFirst()) {
		  		  do {
		  			  int idx = 0;
		  			  int id = cur.getInt( idx++ );
		  			  idx += 2; // the unit id is in column 3
		  			  String pnamel = cur.getString(cur.getColumnIndexOrThrow("text_long"));
		  			  String pnames = cur.getString(cur.getColumnIndexOrThrow("text_short"));
		  			  int idUnit = cur.getInt( idx );
		  			  Unit un = new Unit("", idUnit);
		  			  WaterParam wp = new WaterParam(id, true, pnames, pnamel, un);
		  			  result.add(wp);
		  		  } while(cur.moveToNext());
	  		}
	  		cur.close();
	  		
	  		for (int i = 0; i < result.size(); i++) {
	  			qry = "SELECT * FROM 'Einheit' WHERE idEinheit = ?";
	  			cur = sdb.rawQuery(qry, new String[] { "" + result.get(i).getUnit().get_id() });
		  		if (cur.getCount() > 0)
		  		if (cur.moveToFirst()) {
			  		  do {
			  			result.get(i).getUnit().set_name(cur.getString(1));
			  		  } while(cur.moveToNext());
		  		}
		  		cur.close();
	  		}
	  		return result;
	  }
	 
		/**
		 * Turkish and Dutch are queried as "en", yet each ParameterName still receives stateLang.
		 * GROUP BY Group_name yields one row per name, and both name arguments get that same name.
		 */
		public ArrayList<ParameterName> getAllScenarioGroups() {
			 String s = stateLang;
			 if ((stateLang.equals("tr")) || (stateLang.equals("nl")))
				 s = "en";
			 // Sort key folding of the listed accented letters. For example, "Säure" sorts as
			 // "Saeure". COLLATE NOCASE then ignores case. Letters not listed, such as uppercase
			 // Ä, Ö or Ü, are left unchanged.
			 String replace = "REPLACE (REPLACE (REPLACE( REPLACE (REPLACE (REPLACE (REPLACE (REPLACE (REPLACE "+
				        "(REPLACE (REPLACE (Group_name, 'ä','ae'), 'á', 'a'), 'ö', 'oe'), 'ó', 'o'), 'í', 'i')"+
				        ", 'ü', 'ue'), 'ú', 'u'), 'ß', 'ss'), 'Á', 'A'), 'Ó', 'O'), 'Ú', 'U')";
			 
			 ArrayList<ParameterName> result = new ArrayList<ParameterName>();
			 String qry = "SELECT Group_ID, Group_name, Group_Unit FROM View_SzenarioList WHERE ";
			 qry = qry + "(Sprache = ?) GROUP BY Group_name ORDER BY " + replace +" COLLATE NOCASE ASC"; 
		 	 Cursor cur = mDB.rawQuery(qry, new String[] { s });
		 	  if (cur.moveToFirst()) 
		 		  do {  		
		 			 result.add(new ParameterName(cur.getInt(0), stateLang, cur.getString(1), cur.getString(1), cur.getString(2)));
		 		  } while(cur.moveToNext());
		 	cur.close();	  		
		 	return result;
		}
		
	  	/**
	  	 * Returns the scenarios of one group in the current revision's id block, ordered by
	  	 * group_pos, with the same tr/nl-to-en fallback as the group list. Columns used: 0 is the
	  	 * id, 1 the name, 4 the group name and 6 the group id.
	  	 */
	  	public ArrayList<Szenario> getAllScenarios(String group) {
	  		String s = stateLang;
	  		if ((stateLang.equals("tr")) || (stateLang.equals("nl")))
	  			s = "en";
	  		ArrayList<Szenario> result = new ArrayList<Szenario>();
	  	  	String qry = "SELECT * FROM View_SzenarioList WHERE (Sprache = ? AND Group_name = ? ";
			qry = qry + " AND idSzenario BETWEEN "+ getSzMin() +" AND "+ getSzMax() +") order by group_pos";
			
	  	  	Cursor cur = mDB.rawQuery(qry, new String[] { s, group });
	  	  	if (cur.moveToFirst()) 
	  	  		do {
					Szenario sz = new Szenario(cur.getInt(0), cur.getString(1));
					sz.setGroupName(cur.getString(4));
					sz.setGroupID(cur.getInt(6));
					result.add(sz);
  	  			
	  	  	} while(cur.moveToNext());
	  	  	
	  		cur.close();	  		
	  	  	return result;
	  	}
	  	
	  	
	  	/**
	  	 * Uses stateLang as it stands, without the tr/nl fallback, and covers all groups of the
	  	 * revision block.
	  	 */
	  	public ArrayList<Szenario> getAllScenarios() {
	  		ArrayList<Szenario> result = new ArrayList<Szenario>();
	  	  	String qry = "SELECT * FROM View_SzenarioList WHERE (Sprache = ?";
			qry = qry + " AND idSzenario BETWEEN "+ getSzMin() +" AND "+ getSzMax() +") order by group_pos";			
	  	  	Cursor cur = mDB.rawQuery(qry, new String[] { stateLang });
	  	  	if (cur.moveToFirst()) 
	  	  		do {
					Szenario sz = new Szenario(cur.getInt(0), cur.getString(1));
					sz.setGroupName(cur.getString(4));
					sz.setGroupID(cur.getInt(6));
					result.add(sz);
  	  			
	  	  	} while(cur.moveToNext());
	  	  	
	  		cur.close();	  		
	  	  	return result;
	  	}
	  	
		/**
		 * Same as getAllScenarios() with a caller-chosen language code.
		 */
		public ArrayList<Szenario> getAllScenariosLanguage(String lang) {
	  		ArrayList<Szenario> result = new ArrayList<Szenario>();
	  	  	String qry = "SELECT * FROM View_SzenarioList WHERE (Sprache = ?";
			qry = qry + " AND idSzenario BETWEEN "+ getSzMin() +" AND "+ getSzMax() +") order by group_pos";			
	  	  	Cursor cur = mDB.rawQuery(qry, new String[] { lang });
	  	  	if (cur.moveToFirst()) 
	  	  		do {
					Szenario sz = new Szenario(cur.getInt(0), cur.getString(1));
					sz.setGroupName(cur.getString(4));
					sz.setGroupID(cur.getInt(6));
					result.add(sz);
  	  			
	  	  	} while(cur.moveToNext());
	  	  	
	  		cur.close();	  		
	  	  	return result;
	  	}
	  	
	  	/**
	  	 * Loads every conversion from unit u to another unit, each with its factor and offset.
	  	 * These replace u's alternate-unit list, and the method returns their count, which is 0
	  	 * when no conversion exists.
	  	 */
	  	public int getAlternativeUnitList(Unit u) {
	  	  	LinkedList<Unit> liste = new LinkedList<Unit>();
	  	  	
	  	  	String qry = "SELECT idEinheit, Einheit, Faktor, Offset FROM Umrechnungen JOIN Einheit ON "; 
	  	  	qry = qry + "(Umrechnungen.Einheit_idEinheit1 = Einheit.idEinheit) WHERE Einheit_idEinheit = ?";
	  	  	
	  	  	Cursor cur = mDB.rawQuery(qry, new String[] { "" + u.get_id() });
	  	  	if (cur.moveToFirst()) 
	  	  		do {
	  	  			int id = cur.getInt(0);
	  	  			String name = cur.getString(1);
	  	  			Unit alternative = new Unit(name, id, 0.);
	  	  			alternative.set_factor(cur.getDouble(2));
	  	  			alternative.set_offset(cur.getDouble(3));
	  	  			liste.add(alternative);
	  	  	} while(cur.moveToNext());
	  	  	cur.close();	  		
	  		
	  		u.setAlternateUnits(liste);
	  		return liste.size();
	  	}
	  	
		/**
		 * Loads the scenario's states at sensor revision 0. It returns the first state's parameter
		 * whose id is positive, or else a placeholder with id 0, empty names and a null unit.
		 */
		public WaterParam getSZminMax(Szenario sz) {
			WaterParam result = new WaterParam(0, false, "", "", null);
			LinkedList<SzenarioState> szstates = getScenarioStates(sz.getSzenarioid(), 0);
			for (SzenarioState szs:szstates) {
				if (szs.getWassergüteParameter().getIdWaterParam()>0) {
					result = szs.getWassergüteParameter();
					break;
				}
			}
			return result;
		}
		
		/**
		 * Same search as the other overload, over states the caller has already loaded, so the
		 * database is not read.
		 */
		public WaterParam getSZminMax(Szenario sz, LinkedList<SzenarioState> szstates) {
			WaterParam result = new WaterParam(0, false, "", "", null);
			for (SzenarioState szs:szstates) {
				if (szs.getWassergüteParameter().getIdWaterParam()>0) {
					result = szs.getWassergüteParameter();
					break;
				}
			}
			return result;
		}
		
		/**
		 * Builds one parameter in the current language: names, limits and resolutions, then the
		 * unit's name and its alternative units. If no row matches, the defaults stay and unit id
		 * 0 is used. Any exception, including a NULL limit text or an unparseable one, is printed
		 * and yields null.
		 */
		public WaterParam GetWasserGueteParameter(int wpid) {
	   	    try {
			  	  String paraName = "";
			  	  String shortParaName = "";
			  	  String unitName = "";
			  	  Double limitMin = 0.;
			  	  Double limitMax = 0.;
			  	  Double resAbs = 0.;
			  	  Double resRel = 0.;
			  	  int idEinheit = 0;
				    
			  	  String qry = "SELECT wpm.*, w.text_long, w.text_short FROM Wassergueteparameter wpm " +
			  	  		"JOIN wpm_lang w ON wpm.idWassergueteparameter = w.parameterid WHERE w.languageid = " + getStateLangInt()
			  	  		+ " AND wpm.idWassergueteparameter = " + wpid + " AND w.parameterid = " + wpid;
			  	 
			  	  Cursor cur = mDB.rawQuery(qry, null);
			  	  if (cur.moveToFirst()) {
			  		  do {
			  			  paraName = cur.getString(cur.getColumnIndexOrThrow("text_long"));
			  			  shortParaName = cur.getString(cur.getColumnIndexOrThrow("text_short"));
			  			  idEinheit = cur.getInt(cur.getColumnIndexOrThrow("Einheit_idEinheit"));
			  			  String lmin = cur.getString(cur.getColumnIndexOrThrow("LimitMin"));
			  			  String lmax = cur.getString(cur.getColumnIndexOrThrow("LimitMax"));
			  			  // Limits are stored as text. "-unendlich", "-infinity" and "-Infinity"
			  			  // map to negative infinity, and anything else is parsed. For example,
			  			  // "7.5" gives 7.5, while other words throw and make the method return
			  			  // null.
			  			  if (lmin.equals("-unendlich") || lmin.equals("-infinity") || lmin.equals("-Infinity"))
			  				  limitMin = Double.NEGATIVE_INFINITY;
			  			  else			  					  					  
			  			      limitMin = Double.parseDouble(lmin);
			  			  if (lmax.equals("unendlich") || lmax.equals("infinity") || lmax.equals("Infinity"))
			  				  limitMax = Double.POSITIVE_INFINITY;
			  			  else			  					  					  
			  			      limitMax = Double.parseDouble(lmax);
			  			  resAbs = cur.getDouble(cur.getColumnIndexOrThrow("resolution_abs"));
			  			  resRel = cur.getDouble(cur.getColumnIndexOrThrow("resolution_rel"));
			  		  } while(cur.moveToNext());
			  	  }
			  	  cur.close();
			  	  
			  	  // Column 1 of Einheit holds the unit name. With several rows the last one wins.
			  	  qry = "SELECT * FROM Einheit WHERE idEinheit = ?";
			  	  cur = mDB.rawQuery(qry, new String[] { "" + idEinheit });
			  	  if (cur.moveToFirst()) {
		  		  do {
		  			  unitName = cur.getString(1);
		  		  } while(cur.moveToNext());
			  	  }
			  	  cur.close();
			  	  
			  	  Unit unit = new Unit(unitName, idEinheit);
			  	  getAlternativeUnitList(unit);
			  	  WaterParam param = new WaterParam(wpid, true, shortParaName, paraName, unit);
			  	  param.setLimitMax(limitMax);
			  	  param.setLimitMin(limitMin);
			  	  param.setResolutionAbs(resAbs);
			  	  param.setResolutionRel(resRel);
			  	  
			  	  return param;
	   	    } catch (Exception e) {
		  		  e.printStackTrace();
		  	}
	   	    return null;
	   }
	  	
	  	
		/**
		 * name is a table name placed directly into the SQL; getScenarioStates passes
		 * "Koeffizienten" and "Adressen". The method returns that table's Value column for one
		 * function id, ordered by KoeffPosition, and an empty list when nothing matches.
		 */
		public LinkedList<Double> getDoubleList(String name, int ID) {
			LinkedList<Double> result = new LinkedList<Double>();
			String qry = "SELECT "+name+".Value FROM "+name+" INNER JOIN Funktionen ON ("+name;
			qry = qry + ".Funktionen_idFunktionen = Funktionen.idFunktionen) WHERE (Funktionen.idFunktionen = ?) "; 
			qry = qry + "ORDER BY "+name+".KoeffPosition Asc";
			Cursor cur = mDB.rawQuery(qry, new String[] { "" + ID });
		  	  if (cur.moveToFirst()) 
		  		  do {
		  			result.add(cur.getDouble(0));
			  	  } while(cur.moveToNext());
		  	  cur.close();
			return result;
		}
		
		/**
		 * Returns the Zustand id at the given position of the scenario, or -1 when there is none.
		 * With several matches the first row is used.
		 */
		public int getStateId(int szid, int position) {
			int stateId = -1;
			Cursor cur = mDB.rawQuery("SELECT idZustand FROM Zustand WHERE Szenario_idSzenario = '"+szid+"' AND Position = '"+position+"'", null);
			if (cur.moveToFirst()) {
				stateId = cur.getInt(0);
			}
			cur.close();
			return stateId;
		}
		
		/**
		 * Collects the text ids linked to the state and keeps the first text among them in the
		 * requested language. It returns null when the state has no links or no text exists in
		 * that language.
		 */
		public String getScenarioStateLanguage(int stateid, String lang) {
	  	  	String outputline = null;
	  	  	
	  	  	ArrayList<Integer> zhs_ids = new ArrayList<Integer>();
	  	  	Cursor cur = mDB.rawQuery("SELECT * FROM Zustand_has_ZustandSprachen WHERE Zustand_idZustand = '"+stateid+"'", null);
	  	  	if (cur.moveToFirst()) do {
	  	  		zhs_ids.add(cur.getInt(1));
	  	  	} while(cur.moveToNext());
	  	  	cur.close();
	  	  	
	  	  	if (zhs_ids.size() >= 1) {
	  	  		String zhs_str = "";
	  	  		zhs_str = zhs_str + "(";
	  	  		for (Integer zhsid:zhs_ids) {
	  	  			zhs_str = zhs_str + zhsid.toString() + ",";	  	  			
	  	  		}
	  	  		// Drops the trailing comma. For example, ids 3 and 7 build "(3,7," and end up as
	  	  		// "(3,7)".
	  	  		zhs_str = zhs_str.substring(0, zhs_str.length()-1);
	  	  		zhs_str = zhs_str + ")";
	  	  		Cursor cur2 = mDB.rawQuery("SELECT Text_zust FROM ZustandSprachen WHERE idZustandSprachen in " + zhs_str+
	  	  									" AND Sprache_idSprache = '" + getStateLangInt(lang) + "'", null);
	  	  		if (cur2.moveToFirst()) 
	  	  			outputline = cur2.getString(0);

	  	  		cur2.close();
	  	  	}
			return outputline;
		}
		
		/**
		 * Ids are offset by the revision block. For example, szid 12 at sensorrev 1 queries 10012.
		 * Rows with no language or the current one are kept, one per Position in ascending order.
		 */
		public LinkedList<SzenarioState> getScenarioStates(int szid, int sensorrev) {

			int real_szid = szid + (sensorrev*10000);
			
			LinkedList<SzenarioState> result = new LinkedList<SzenarioState>();
			String qry = "SELECT * FROM View_Szenario WHERE Szenario_idSzenario = " + real_szid + " AND ";
			qry = qry + "(Sprache is NULL or Sprache = ?) GROUP BY Position ORDER BY Position Asc";

			Cursor cur = mDB.rawQuery(qry, new String[] { stateLang });
			if (cur.moveToFirst()) 
				do {
					Reagent reagenz = new Reagent(0, cur.getString(0));
          	  		String functionName = cur.getString(1);
		          	int functionsID = cur.getInt(2);
		          	int wassergueteparameter = cur.getInt(4);
		          	int position = cur.getInt(3);
		          	String text = cur.getString(5);
		          	// Column 8 serves as the state's provisional id and as the function id for the
		          	// coefficient and address lists. It is replaced later by the Zustand id.
		          	int id = cur.getInt(8);
		          	SzenarioState sz = new SzenarioState(position, functionsID, functionName, text, reagenz, id);
		          	// Each state triggers its own parameter, unit, conversion, coefficient and
		          	// address queries. A null from GetWasserGueteParameter is stored as it is.
		          	sz.setWassergüteParameter(GetWasserGueteParameter(wassergueteparameter));
		          	sz.setCoefficient(getDoubleList("Koeffizienten", id));
		          	sz.setAddress(getDoubleList("Adressen", id));
		          	result.add(sz);
					
				} while(cur.moveToNext());		
		
		  	cur.close();	
		  	// The second pass runs after the first cursor is closed. It sets each state's Zustand
		  	// id, found by position, and its output text.
		  	for (SzenarioState st:result) {
		  		int id = getStateId(real_szid,st.getPosition());
		  		st.setId(id);
		  		String t = getScenarioStateLanguage(id, stateLang);
		  		// Falls back to English when no text exists. It also falls back when the text is
		  		// empty in a non-English language, while an empty English text is kept.
		  		if (t == null || (t.equals("") && (stateLang.equals("en") == false))) {  // take default language
		  			t = getScenarioStateLanguage(id, "en");
		  		}
		  		st.setOutput(t);
		  	}
			return result;
		}
	 
}
