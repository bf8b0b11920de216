/*
 * Describes a water-care product, either loaded from one database cursor row or built with
 * defaults from just a name and a unit name.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import android.database.Cursor;

public class Wasserpflegemittel {

	public double amount;
	public String unit;
	public boolean effect;
	public String chemicalname;
	public int szgroup;
	public int DBID;
	public int type;
	public double change;
	
	public Wasserpflegemittel(Cursor c) throws Throwable
	{
		// Columns are read by position 0 to 7: id, group, effect flag, name, amount, unit, type,
		// change. The cursor must sit on a row in that order. Column 0 is read as a string and
		// parsed, so a non-numeric id throws; a nonzero column 2 means true.
		int pos = 0;
		DBID = Integer.parseInt(c.getString(pos++));
		szgroup = c.getInt(pos++);
		effect = c.getInt(pos++) != 0;
		chemicalname = c.getString(pos++);
		amount = c.getDouble(pos++);
		unit = c.getString(pos++);
		type = c.getInt(pos++);
		change = c.getDouble(pos++);
	}
	
	public Wasserpflegemittel(String name, String unitname)
	{
		// Without a database row, DBID is -1, with fixed defaults: group 4, no effect, type 0,
		// amount and change 0.01.
		DBID = -1;
		szgroup = 4;
		effect = false;
		chemicalname = name;
		amount = 0.01;
		unit = unitname;
		type = 0;
		change = 0.01;
	}
}
