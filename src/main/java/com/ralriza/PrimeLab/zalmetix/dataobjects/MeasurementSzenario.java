/*
 * Records one measurement run: its time, the AccountData it belongs to, the device serial, a group
 * ID and name, and a list of MeasurementData results. The constructor always starts with an empty
 * result list, and addMeasurementData appends to it in call order. The constructor does not set
 * the scenario name or id, which stay "" and 0 until their setters run.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import android.util.Log;

import java.util.Date;
import java.util.LinkedList;

public class MeasurementSzenario 
{
	/**
	 * Separate from id below: the constructor fills this one, while id changes only through setId.
	 */
	private int idMeasSzenario = 0;
	private Date measTime = null;
	private AccountData user;
	private String deviceSerial = "";
	private String szenarioName = "";
	private LinkedList<MeasurementData> mDataList;
	private int id = 0;
	private int groupID;
	private String groupName = "";
	
	//***Konstruktoren
	public MeasurementSzenario(Date measTime, AccountData User, int idMeasSzenario, String DeviceSerial, int groupID, String groupName) 
	{
		this.measTime = measTime;
		this.user = User;
		this.idMeasSzenario = idMeasSzenario;
		this.deviceSerial = DeviceSerial;
		this.mDataList = new LinkedList<MeasurementData>();
		this.groupID = groupID;
		this.groupName = groupName;
	}

	//***getter & setter
	public AccountData getUser() {
		return user;
	}
	public void setUser(AccountData user) {
		this.user = user;
	}
	public int getIdMeasSzenario() {
		return idMeasSzenario;
	}
	public void setIdMeasSzenario(int idMeasSzenario) {
		this.idMeasSzenario = idMeasSzenario;
	}
	public Date getMeasTime() {
		return measTime;
	}
	public void setMeasTime(Date measTime) {
		this.measTime = measTime;
	}
	public String getDeviceSerial() {
		return deviceSerial;
	}
	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}
	public String getSzenarioName() {
		return szenarioName;
	}
	public void setSzenarioName(String szenarioName) {
		this.szenarioName = szenarioName;
	}
	public LinkedList<MeasurementData> getmDataList() {
		return mDataList;
	}
	/**
	 * Replaces the list outright. Passing null makes later addMeasurementData calls throw
	 * NullPointerException.
	 */
	public void setmDataList(LinkedList<MeasurementData> mDataList) {
		this.mDataList = mDataList;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	//***Eigene Funktionen
	public void addMeasurementData(MeasurementData mData)
	{
		// Logs only whether the entry is null. A null entry is still appended, because LinkedList
		// accepts nulls.
		Log.d("MeasSzen", "add called with mData == "+((mData==null)?"null":"not null"));
		this.mDataList.add(mData);
	}
}
