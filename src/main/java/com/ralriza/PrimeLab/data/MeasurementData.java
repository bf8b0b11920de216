/*
 * Holds one measurement record and converts it between three forms: a list of stored strings whose
 * text fields are Base64-encoded, a ';'-separated line sent by a device, and outgoing CSV or
 * '|'-separated network text. Both parsing constructors rewrite C-style infinity tokens first,
 * because Double.parseDouble only accepts the "Infinity" spelling. The device-line constructor
 * leaves DBID at -1, and the list constructor sets it to -1 when any field fails to parse.
 */
package com.ralriza.PrimeLab.data;

import android.util.Base64;
import android.util.Log;

import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.util.ArrayList;

public class MeasurementData {
	private int mDBID;
	private int mOwnerID;
	private int mTimeStamp;
	private String mDevSerial;
	private int mScenarioID;
	private int mParamID;
	private double mParamValue;
	private double mIdealLow;
	private double mIdealHigh;
	private int mEdited;
	private String mOperator;
	private String mComment;

	public int getDBID() {
		return mDBID;
	}

	public int getOwnerID() {
		return mOwnerID;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public String getDevSerial() {
		return mDevSerial;
	}

	/**
	 * Serials of 10 or more characters yield six characters ending four before the last one, so
	 * "ABCDEFGHIJKL" (12 chars) gives substring(2, 8), "CDEFGH"; shorter serials come back whole.
	 */
	public String getDevSerialShort() {
		if (mDevSerial.length() < 10)
			return mDevSerial;
		else
			return mDevSerial.substring(mDevSerial.length() - 10, mDevSerial.length() - 4);
	}

	/**
	 * The id depends only on timestamp, scenario and parameter, so two records equal in those
	 * three get the same id; Base64.DEFAULT also appends a line break to the encoded text.
	 */
	public String getUUID() {
		String r = "UUID" + mTimeStamp + mScenarioID + mParamID;
		return new String(Base64.encode(r.getBytes(), Base64.DEFAULT));
	}

	public int getScenarioID() {
		return mScenarioID;
	}

	public int getParamID() {
		return mParamID;
	}

	public double getValue() {
		return mParamValue;
	}

	public double getIdealLow() {
		return mIdealLow;
	}

	public double getIdealHigh() {
		return mIdealHigh;
	}

	public int getEdited() {
		return mEdited;
	}

	public String getOperator() {
		return mOperator==null ? " ": mOperator;
	}
	public String getComment() {
		return mComment==null ? " ": mComment;
	}

	public void setDBID(int dbid) {
		mDBID = dbid;
	}

	public void setOwnerID(int ownerID) {
		mOwnerID = ownerID;
	}

	public void setTimeStamp(int timeStamp) {
		mTimeStamp = timeStamp;
	}

	public void setDevSerial(String devSerial) {
		mDevSerial = devSerial;
	}

	public void setScenarioID(int scenarioID) {
		mScenarioID = scenarioID;
	}

	public void setParamID(int paramID) {
		mParamID = paramID;
	}

	public void setValue(double paramValue) {
		mParamValue = paramValue;
	}

	public void setIdealLow(double idealLow) {
		mIdealLow = idealLow;
	}

	public void setIdealHigh(double idealHigh) {
		mIdealHigh = idealHigh;
	}

	public void setEdited(int edited) {
		mEdited = edited;
	}
	public void setOperator(String operator) {
		mOperator = operator == null ? " " : operator;
	}
	public void setComment(String comment) {
		mComment = comment == null ? " " : comment;
	}

	public MeasurementData(int dbid, int ownerid) {
		this.mDBID = dbid;
		this.mOwnerID = ownerid;
	}

	/**
	 * Expected order: 0 DBID, 1 owner, 2 timestamp, 3 Base64 serial, 4 scenario, 5 parameter, 6
	 * value, 7 ideal low, 8 ideal high, 9 edited, 10 Base64 operator, optional 11 Base64 comment.
	 */
	public MeasurementData(ArrayList<String> data) {
		try {
			// Indexes 5 to 9 are rewritten in place, so the caller's list changes too; the size
			// bound keeps a short list from failing in this loop.
			for(int i=5;i<data.size() && i<10;i++){
				data.set(i, data.get(i).replace("-inf", "-Infinity").replace("inf", "Infinity").replace("nan", "Infinity").replace("-NaN", "-Infinity").replace("NaN", "Infinity"));
			}
				
			mDBID = Integer.parseInt(data.get(0));
			mOwnerID = Integer.parseInt(data.get(1));
			mTimeStamp = Integer.parseInt(data.get(2));
			mDevSerial = StringHelpers.b64d(data.get(3));
			mScenarioID = Integer.parseInt(data.get(4));
			mParamID = Integer.parseInt(data.get(5));
			mParamValue = Double.parseDouble(data.get(6));
			mIdealLow = Double.parseDouble(data.get(7));
			mIdealHigh = Double.parseDouble(data.get(8));
			mEdited = Integer.parseInt(data.get(9));
			mOperator = StringHelpers.b64d(data.get(10));
			// With 11 entries, or more than 12, index 11 is not read and the comment is empty.
			if (data.size() == 12)
				mComment = StringHelpers.b64d(data.get(11));
			else
				mComment = "";

		} catch (Exception e) {
			e.printStackTrace();
			// Fields parsed before the failing one keep their values; callers detect the failure
			// only through getDBID() returning -1.
			mDBID = -1;
		}
	}
	/**
	 * Parses a measurement line received from a device: everything after the
	 * first space is a ';'-separated list of 13 fields.
	 */
	public MeasurementData(String parseme, String serial) throws Throwable {

		mDevSerial = serial;
		mEdited = 0;

		// The text before the first space is dropped, and a line without any space is rejected.
		int spacepos = StringHelpers.findNextChar(parseme, 0, ' ');
		if (spacepos == -1) {
			throw new Throwable("H2OMeasurement malformed input");
		}
		String parseBuffer = parseme.replace("-inf", "-Infinity").replace("inf", "Infinity").replace("nan", "Infinity").replace("-NaN", "-Infinity");
		String[] values = parseBuffer.substring(spacepos + 1).split(";");

		// Exactly 13 fields are required, but only fields 0 to 6 are read.
		if (values.length != 13){
			throw new Throwable("H2OMeasurement not enough data!");

		}
		try {
			// The field order differs from the list constructor: timestamp comes before owner, and
			// there is no DBID field.
			mTimeStamp = Integer.parseInt(values[0]);
			mOwnerID = Integer.parseInt(values[1]);
			mScenarioID = Integer.parseInt(values[2]);
			mParamID = Integer.parseInt(values[3]);
			mParamValue = Double.parseDouble(values[4]);
			mIdealLow = Double.parseDouble(values[5]);
			mIdealHigh = Double.parseDouble(values[6]);
			mOperator = "PrimeLab Device";
			mComment = "";

			mDBID = -1;

		} catch (NumberFormatException e) {
			Log.w("MeasurementData", parseBuffer);
			throw new Throwable("H2OMeasurement malformed input (NFE)");
		}
	}

	public String getCSVHeader() {
		String csv = "";
		csv += "Date" + ";";
		csv += "Time" + ";";
		csv += "Device" + ";";
		csv += "Szenario" + ";";
		csv += "Value" + ";";
		csv += "Unit" + ";";
		csv += "Result" + ";";
		csv += "Modified" + ";";
		csv += "\r\n";
		return csv;
	}

	public String getCSVStr() {
		String csv = "";
		// The raw integer timestamp fills both the Date and Time columns, with no formatting.
		csv += "\"" + mTimeStamp + "\";";
		csv += "\"" + mTimeStamp + "\";";
		csv += "\"" + mDevSerial + "\";";
		csv += "\"" + mScenarioID + "\";";
		csv += "\"" + mParamValue + "\";";
		// The record holds no unit name and no result text, so those two columns stay empty.
		csv += "\"\";\"\";";
		csv += "\"" + mEdited + "\";";
		csv += "\n";
		return csv;
	}

	/**
	 * Sends the same eleven fields as getNetString(), but the first field is the given PhoneID
	 * instead of the owner id; DBID is never sent.
	 */
	public String getNetString(int PhoneID) {
		String s = "";
		s += PhoneID + "|";
		s += mTimeStamp + "|";//TimeStamp
		s += StringHelpers.b64e(mDevSerial) + "|";
		s += mScenarioID + "|";
		s += mParamID + "|";
		s += mParamValue + "|";
		s += mIdealLow + "|";
		s += mIdealHigh + "|";
		s += mEdited + "|";
		s += StringHelpers.b64e(mOperator) + "|";
		s += StringHelpers.b64e(mComment);
		return s;
	}
	
	public String getNetString() {
		String s = "";
		s += mOwnerID + "|";
		s += mTimeStamp + "|";//TimeStamp
		s += StringHelpers.b64e(mDevSerial) + "|";
		s += mScenarioID + "|";
		s += mParamID + "|";
		s += mParamValue + "|";
		s += mIdealLow + "|";
		s += mIdealHigh + "|";
		s += mEdited + "|";
		s += StringHelpers.b64e(mOperator) + "|";
		s += StringHelpers.b64e(mComment);
		return s;
	}

}
