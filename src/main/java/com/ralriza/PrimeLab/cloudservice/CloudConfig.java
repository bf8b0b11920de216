/*
 * Holds the cloud connection settings (active flag, host, port, credentials, last check time,
 * slave name and its access value) and moves them to and from AppSharedPreferences. getCloudConfig
 * builds an instance from the stored preferences. The setters change only this in-memory copy
 * until saveConfig writes every field back, and disable does both steps in one call.
 */
package com.ralriza.PrimeLab.cloudservice;

import android.content.Context;

import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

public class CloudConfig {
	boolean mActive = false;
	String mSlave = "";
	String mIP;
	int mPort;
	String mUser;
	String mPw;
	long mLU;
	int mAc;
	
	public CloudConfig(boolean active, String IP, int port, String username, String password,
			long lastUpdate, String myslave, int ar)
	{
		mActive = active;
		mIP = IP;
		mPort = port;
		mUser = username;
		mPw = password;
		mLU = lastUpdate;
		mSlave = myslave;
		mAc=ar;
	}
	
	public String getAddress()
	{
		// Joins host and port with a colon, e.g. host "example" and port 8080 give "example:8080".
		return mIP+":"+mPort;
	}
	public void setAddress(String aAddr)
	{
		// Only the host is replaced; mPort keeps its value, so getAddress still appends the old
		// port.
		mIP = aAddr;
	}
	
	public String getCurrentSlave()
	{
		return mSlave;
	}
	
	public void setSlave(String sl)
	{
		mSlave = sl;
	}
	
	public void setSlaveAR(int ar)
	{
		mAc = ar;
	}
	
	public int getSlaveAR()
	{
		// With no slave set, either empty or the literal text "null", the result is 3 whatever mAc
		// holds.
		if (mSlave.equals("null")||mSlave.equals("")) return 3;
		return mAc;
	}
	
	public String getusrname()
	{
		// mUser is kept in its stored form and only passed through StringHelpers.b64d when read
		// here.
		return StringHelpers.b64d(mUser);
	}
	
	public void setLU(int lu)
	{
		// The int argument is widened into the long field.
		mLU = lu;
	}
	
	public static CloudConfig getCloudConfig(Context svc)
	{
		// get data
		String username = AppSharedPreferences.getClUser(svc);
		String password = AppSharedPreferences.getZ0Data(svc);
		// read the last update
		long lastupdate = AppSharedPreferences.getClChk(svc);
		boolean active = AppSharedPreferences.getCloudActive(svc);
		String ip = AppSharedPreferences.getCloudIP(svc);
		int port = AppSharedPreferences.getCloudPort(svc);
		String slave = AppSharedPreferences.getCloudSlave(svc);
		int ar = AppSharedPreferences.getCloudAR(svc);
		return new CloudConfig(active, ip, port, username, password,lastupdate, slave, ar);
	}
	
	public boolean saveConfig(Context c)
	{
		AppSharedPreferences.setCloudActive(c, mActive);
		AppSharedPreferences.setClUser(c, mUser);
		AppSharedPreferences.setZ0Data(c, mPw);
		AppSharedPreferences.setClChk(c, mLU);
		AppSharedPreferences.setCloudIP(c, mIP);
		AppSharedPreferences.setCloudPort(c, mPort);
		AppSharedPreferences.setCloudSlave(c, mSlave);
		AppSharedPreferences.setCloudAR(c, mAc);
		// Every field is written on each call, and the result is true on every path.
		return true;
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public void disable(Context c)
	{
		mActive = false;
		// Persists the whole configuration, so any unsaved setter changes are written along with
		// the cleared flag.
		saveConfig(c);
	}
}
