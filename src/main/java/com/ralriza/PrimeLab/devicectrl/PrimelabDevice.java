/*
 * Drives one Bluetooth measuring device over an RFCOMM socket and keeps a copy of its data in an
 * in-memory DeviceDatabase. asyncInit starts a background thread. That thread connects, runs a
 * handshake, chooses bootloader or normal mode, reads version and status values, then loads
 * scenarios, parameters, accounts and reports in that order. Along the way devstate moves from
 * S_CONNECTING through S_RAW and S_LOADING to S_SESSION or S_BOOTLDR. Every other device call
 * builds an H2ORequest, launches it against this object while holding the spin lock from getLock,
 * and reports results or failures through PrimelabService callbacks. Most socket failures go
 * through quitError, which disconnects and leaves S_ERROR.
 */
package com.ralriza.PrimeLab.devicectrl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;
import android.util.Log;

import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataInterface;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.devicectrl.data.H2OParameter;
import com.ralriza.PrimeLab.devicectrl.data.H2OScenario;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ColorMeasurement;
import com.ralriza.PrimeLab.zalmetix.dataobjects.OneTimeZeroClassification;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.requests.H2ORequest;
import com.ralriza.PrimeLab.requests.H2ORequestAtomic;
import com.ralriza.PrimeLab.requests.H2ORequestAtomicGet;
import com.ralriza.PrimeLab.requests.H2ORequestAtomicGetParam;
import com.ralriza.PrimeLab.requests.H2ORequestAtomicSet;
import com.ralriza.PrimeLab.requests.H2ORequestMultiGet;
import com.ralriza.PrimeLab.requests.H2ORequestMultiGetParam;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class PrimelabDevice
{
	/* Shared elements */
	public static enum DeviceError
	{
		E_CON_FAILED,	//Connection failed
		E_NOT_PLD,		//Connected Device is not a primelab
		E_SOCK_FAIL,	//Socket failure
		E_DEVICE_FAIL,	//Device Error - Measurement failed
		E_CALIBRATE,	//Calibration required
		E_BATTERY,		//Low Battery
		E_FINE			//no error
	}
	
	/**
	 * Lifecycle states. The constructor starts in S_OFFLINE and asyncInit moves to S_CONNECTING.
	 * The loader thread ends in S_BOOTLDR, S_SESSION or S_ERROR, and disconnect always sets
	 * S_OFFLINE.
	 */
	public static enum DeviceState
	{
		S_OFFLINE,
		S_CONNECTING,
		S_RAW,
		S_INITIATING,
		S_LOADING,
		S_SESSION,
		S_BOOTLDR,
		S_ERROR
	}
	
	/**
	 * Held only in memory by sessionSetOTZC and sessionGetOTZC; nothing here sends it to the
	 * device or clears it on disconnect.
	 */
	private volatile OneTimeZeroClassification sessionOneTimeZero = null;

	/**
	 * PrimeLab Device Database, available when S_SESSION
	 * @see DataInterface
	 */
	public class DeviceDatabase implements DataInterface
	{
		/**
		 * Set from the constructor argument and used by DeviceSocket.connect to look up the remote
		 * device, so it must hold a Bluetooth address before asyncInit runs.
		 */
		public String macaddr=""; //MAC address
		public String devname=""; //Bluetooth Name of device
		/**
		 * Filled by initversion, which falls back to "9999999" when the query fails;
		 * getDeviceRevision and every loaded MeasurementData read it.
		 */
		public String devserial=""; //Serial number
		public String fwversion=""; //Firmware version
		public String dbversion=""; //Database version
		public String blversion=""; //Boot loader Version 
		
		/**
		 * These four counters come from initother via Integer.parseInt; each one stays 0 when its
		 * query returns a non-ok result.
		 */
		public int batterystatus=0; //Battery status
		public int memorystatus=0; //Memory status
		public int maxusercount=0; //Max Database user count
		public int timestamp=0;
		
		/**
		 * The sessionLoad methods replace these lists wholesale and never edit them in place, so a
		 * reference taken earlier keeps the old contents.
		 */
		public ArrayList<H2OScenario> scenarios=new ArrayList<H2OScenario>();
		public ArrayList<AccountData> users=new ArrayList<AccountData>();
		public ArrayList<MeasurementData> reports=new ArrayList<MeasurementData>();
		public ArrayList<WaterParam> parameters=new ArrayList<WaterParam>();
		
		/**
		 * checks wether a szenario is licensed or not
		 * @param szenario
		 * @return isLicensed
		 */
		public boolean isScenarioActive(Szenario szenario)
		{
			// The first scenario with a matching ID decides the result; an unknown ID returns
			// false rather than throwing.
			int szid=szenario.getSzenarioid();
			
			for(H2OScenario sz:scenarios)
				if(sz.getScenarioID()==szid)
					return sz.getisLicensed();
			return false;
		}
		
		/**
		 * gets the parameters ideal min value in this szid
		 * @param szid
		 * @return double of ideal value; -inf if no parameter matches
		 */
		public double getParamIdealMin(int szid)
		{
			// Each match overwrites result, so with several entries for one szid the last in list
			// order wins. With no match the caller gets negative infinity, unlike
			// getParamIdealMax, which falls back to 0.
			double result=Double.NEGATIVE_INFINITY;
			for(WaterParam wp:parameters)
			{
				if(wp.getSzenarioID()==szid)
				{
					result=wp.getIdealRangeMin();
				}
			}
			Log.d("PLD","getting idea min of " + szid + " = " + result);
			return result;
		}
		
		/**
		 * gets the parameters ideal max value in this szid
		 * @param szid
		 * @return double of ideal value; 0 if no parameter matches
		 */
		
		public double getParamIdealMax(int szid)
		{
			// Same last-match rule as getParamIdealMin, but the no-match value is 0, so callers
			// can't tell a missing parameter from a real maximum of 0.
			double result=0;
			for(WaterParam wp:parameters)
			{
				if(wp.getSzenarioID()==szid)
				{
					result=wp.getIdealRangeMax();
				}
			}
			Log.d("PLD","getting idea max of " + szid + " = " + result);
			return result;
		}
		

		/**
		 * @see DataInterface#getDatabaseType()
		 */
		@Override
		public DatabaseType getDatabaseType() {
			return DatabaseType.DBT_PRIMELAB;
		}

		/**
		 * @see DataInterface#getDatabaseName()
		 */
		@Override
		public String getDatabaseName()
		{
			if(macaddr.equals("")) 
				return "";
			else 
				return null;
		}

		/**
		 * @see DataInterface#addMeasurement(MeasurementData, int)
		 */
		@Override
		public long addMeasurement(MeasurementData md,int db_owner_id) {
			//not supported on device-database
			Log.e("PLD","addMeasurement should not be called on a Primelab database");
			return -1;
		}

		/**
		 * @see DataInterface#updateMeasurement(MeasurementData)
		 */
		@Override
		public void updateMeasurement(MeasurementData md) {
			//not implemented on device-database
			Log.e("PLD","updateMeasurement should not be called on a Primelab database");
		}

		/**
		 * @see DataInterface#getUserMeasurements(int)
		 */
		@Override
		public ArrayList<MeasurementData> getUserMeasurements(int id) {
			// Filters the cached reports only; nothing is fetched from the device here.
			ArrayList<MeasurementData> result=new ArrayList<MeasurementData>();
			for(int i=0;i<reports.size();i++)
			{
				if(reports.get(i).getOwnerID()==id)
					result.add(reports.get(i));
			}
			return result;
		}

		/**
		 * @see DataInterface#getUserMeasurements(int, long, long)
		 */
		@Override
		public ArrayList<MeasurementData> getUserMeasurements(int id, long tMin,long tMax) {
			ArrayList<MeasurementData> result=new ArrayList<MeasurementData>();
			for(int i=0;i<reports.size();i++)
			{
				// Both time bounds are exclusive. With tMin=100 and tMax=200, reports stamped 100
				// or 200 are left out and only 101 to 199 pass.
				if((reports.get(i).getOwnerID()==id) && (reports.get(i).getTimeStamp()>tMin) && (reports.get(i).getTimeStamp()<tMax))
					result.add(reports.get(i));
			}
			return result;
		}

		/**
		 * @see DataInterface#getUserMeasurements(int, long, long, ArrayList)
		 */
		@Override
		public ArrayList<MeasurementData> getUserMeasurements(int id, long tmin, long tmax, ArrayList<Integer> ids) {
			ArrayList<MeasurementData> result=new ArrayList<MeasurementData>();
			for(int i=0;i<reports.size();i++)
			{
				// Adds a scenario filter to the same exclusive time window; an empty ids list
				// matches nothing.
				if((reports.get(i).getOwnerID()==id) && (reports.get(i).getTimeStamp()>tmin) && (reports.get(i).getTimeStamp()<tmax) && ids.contains(reports.get(i).getScenarioID()))
					result.add(reports.get(i));
			}
			return result;
		}

		/**
		 * @see DataInterface#deleteMeasurement(int)
		 */
		@Override
		public void deleteMeasurement(int index) {
			//not implemented on devdb
			Log.e("PLD","deleteMeasurement should not be called on a Primelab database");
		}

		/**
		 * @see DataInterface#deleteUserMeasurements(int)
		 */
		@Override
		public void deleteUserMeasurements(int userid) {
			// Sends a device-side delete for this user's reports but leaves the cached reports
			// list unchanged until sessionLoadReports runs again.
			sessionDeleteReports(userid);
		}

		/**
		 * @see DataInterface#addAccount(AccountData)
		 */
		@Override
		public void addAccount(AccountData acc) {
			// sessionAddUser writes to the device and, on success, reloads the users list; its
			// boolean result is dropped here.
			sessionAddUser(acc);
		}

		/**
		 * @see DataInterface#getAllAccounts()
		 */
		@Override
		public ArrayList<AccountData> getAllAccounts() throws Throwable {
			// Returns the live list; the next sessionLoadAccounts swaps in a new list instead of
			// changing this one.
			return users;
		}

		/**
		 * @see DataInterface#getAccount(int)
		 */
		@Override
		public AccountData getAccount(int index) throws Throwable {
			// Matches on the account's database ID, not on its position in the list.
			for(AccountData data:users)
				if((data.getDBID())==index) return data;
			return null;
		}

		/**
		 * @see DataInterface#updateAccount(AccountData)
		 */
		@Override
		public void updateAccount(AccountData acc) {
			sessionUpdateUser(acc);
		}

		/**
		 * @see DataInterface#deleteAccount(int)
		 */
		@Override
		public void deleteAccount(int index) {
			// Unlike getAccount(int), index here is a position in users, so users.get throws
			// IndexOutOfBoundsException for an index outside 0..size-1.
			sessionDeleteUser(users.get(index));
		}

		/**
		 * @see DataInterface#deleteAccount(AccountData)
		 */
		@Override
		public void deleteAccount(AccountData acc) {
			sessionDeleteUser(acc);
		}

		/**
		 * @see DataInterface#getAllMeasurements()
		 */
		@Override
		public ArrayList<MeasurementData> getAllMeasurements() {
			return reports;
		}
		
		/**
		 * Returns the licence value of the first scenario with this ID, or 0 when the ID is not
		 * among the loaded scenarios.
		 */
		public int getSzenarioStatus(int id)
		{
			for(H2OScenario sz:scenarios)
			{
				if(sz.getScenarioID()==id)
				{
					return sz.getLicensed();
				}
			}
			return 0;
		}
	}
	/**
	 * Database Version Code (major.minor.version.revision)
	 */
	public static class DeviceDBVersionCode
	{
		int major=1,minor=10,version=0,revision=102;
		public DeviceDBVersionCode()
		{
			
		}
		public DeviceDBVersionCode(String code)
		{
			String[] parts=code.split("\\.");
			if(parts.length!=4) setError();
			else
			{
				try
				{
					major=Integer.parseInt(parts[0]);
					minor=Integer.parseInt(parts[1]);
					version=Integer.parseInt(parts[2]);
					revision=Integer.parseInt(parts[3]);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					setError();
				}
			}
		}
		private void setError()
		{
			major=-1;
			minor=-1;
			version=-1;
			revision=-1;
		}
		public String toStr()
		{
			return major + "." + minor + "." + version + "." + revision;
		}
		/**
		 * returns wether versionobj of self is newer
		 * @param code version to compare
		 * @return wether self is newer
		 */
		public boolean isNewerThan(DeviceDBVersionCode code)
		{
			if(this.major>code.major) return true;
			else if (this.major<code.major) return false;
			
			if(this.minor>code.minor) return true;
			else if (this.minor<code.minor) return false;
			
			if(this.version>code.version) return true;
			else if (this.version<code.version) return false;
			
			if(this.revision>code.revision) return true;
			else if (this.revision<code.revision) return false;
			
			return false;
		}
	}
	/**
	 * Firmware Version Code (major.minor.version-revision)
	 */
	public static class DeviceFWVersionCode
	{
		/**
		 * The no-argument constructor gives 1.10.2-14; unlike the database code, the last two
		 * parts are joined by a dash.
		 */
		int major=1,minor=10,version=2,revision=14;
		public DeviceFWVersionCode()
		{
			
		}
		public DeviceFWVersionCode(String code)
		{
			String[] parts=code.split("\\.");
			if(parts.length!=3) setError();
			else
			{
				try
				{
					major=Integer.parseInt(parts[0]);
					minor=Integer.parseInt(parts[1]);
					String[] sparts = parts[2].split("-");
					if(sparts.length!=2) setError();
					else
					{
						version=Integer.parseInt(sparts[0]);
						revision=Integer.parseInt(sparts[1]);
					}
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					setError();
				}
			}
		}
		private void setError()
		{
			major=-1;
			minor=-1;
			version=-1;
			revision=-1;
		}
		public String toStr()
		{
			return major + "." + minor + "." + version + "-" + revision;
		}
		/**
		 * returns wether versionobj of self is newer
		 * @param code version to compare
		 * @return wether self is newer
		 */
		public boolean isNewerThan(DeviceFWVersionCode code)
		{
			// Same ordering as the database version: "1.10.2-14" is not newer than "1.10.3-0",
			// because version 2 < 3 decides before revision is looked at.
			if(this.major>code.major) return true;
			else if (this.major<code.major) return false;
			
			if(this.minor>code.minor) return true;
			else if (this.minor<code.minor) return false;
			
			if(this.version>code.version) return true;
			else if (this.version<code.version) return false;
			
			if(this.revision>code.revision) return true;
			else if (this.revision<code.revision) return false;
			
			return false;
		}
	}
	
	
		/**
		 * Busy flag for the device channel, read and written only inside lockmon blocks; true
		 * means some request sequence currently owns the socket.
		 */
		private volatile Boolean lock;
		private final Object lockmon = new Object();
		/**
		 * Written by the loader thread and by session calls on other threads, hence volatile. The
		 * synchronized getters lock the object monitor, which getLock does not use.
		 */
		private volatile DeviceError deverror=DeviceError.E_FINE;
		private volatile DeviceState devstate=DeviceState.S_CONNECTING;
		
		private volatile PrimelabDevice.DeviceDatabase devdb=new PrimelabDevice.DeviceDatabase();
		private volatile DeviceSocket devsock=new DeviceSocket();
		
		
		/**
		 * The order of steps matters. disconnect sets S_OFFLINE and fires onDeviceDisconnected
		 * first. Then the state is forced to S_ERROR and the lock is released so waiting callers
		 * can proceed. Finally the service receives the error name.
		 */
		private void quitError(DeviceError newerror)
		{
			disconnect();
			devstate=DeviceState.S_ERROR;
			deverror=newerror;
			unLock();
			PrimelabService.getPrimelabService().onDeviceError(deverror.name());
		}
		
		public synchronized DeviceSocket getSock()
		{
			return devsock;
		}
		
		public synchronized DeviceState getState() { return devstate; }
		public synchronized DeviceError getError() { return deverror; }
		/**
		 * Returns the current DeviceDatabase. Its lists are filled step by step during loading, so
		 * reading it before S_SESSION can show partial data.
		 */
		public synchronized DeviceDatabase getInfo() { return devdb; }
				
		/**
		 * Leaves deverror as it is; only the state and the service callback change.
		 */
		public synchronized void disconnect()
		{
			devsock.disconnect();
			devstate=DeviceState.S_OFFLINE;
			PrimelabService.getPrimelabService().onDeviceDisconnected();
		}
		
		public PrimelabDevice(String macaddress)
		{
			// Overrides the field's S_CONNECTING default; no connection is made until asyncInit.
			devstate=DeviceState.S_OFFLINE;
			devdb.macaddr=macaddress;
			lock = false;
		}
		
		/**
		 * Returns at once; results arrive only through PrimelabService callbacks from the loader
		 * thread.
		 */
		public void asyncInit()
		{
			devstate=DeviceState.S_CONNECTING;
			new AsyncSockLdr().start();
		}		
		
		/**
		 * The flag is tested and set together under lockmon, and the test repeats every 10 ms
		 * until it finds the flag free. The lock is not reentrant: a holder that calls this again
		 * spins forever. That is why methods such as sessionAddUser release the lock before
		 * calling sessionLoadAccounts.
		 */
		public void getLock()
		{
			boolean wasLocked;
			
			synchronized(lockmon)
			{
				wasLocked = lock;
				lock = true;
			}
			
			while(wasLocked==true)
			{
				synchronized(lockmon) { wasLocked = lock; lock = true; }
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
		/**
		 * Clears the flag no matter which thread set it; calling it when the lock is already free
		 * does nothing.
		 */
		public void unLock()
		{
			synchronized(lockmon)
			{
				if(lock) lock=false;
			}
		}
		
		/**
		 * Returns 0 for serials shorter than 10 characters, including the "9999999" fallback. For
		 * serial "AB12345678XY" (length 12), substring(2, 8) is "123456", and its second character
		 * gives revision 2. A non-digit there makes parseInt throw, and the catch yields 0.
		 */
		public int getDeviceRevision()
		{
			int dbrev;
			try
			{
				int l = devdb.devserial.length();
				if(l < 10)
				{
					Log.d("PLD","devserial too short:" + devdb.devserial);
					dbrev = 0;
				}
				else
				{
					// revision digit is the second char of the block ending four chars before the end
					String shortserial = devdb.devserial.substring(l-10, l-4);
					dbrev = Integer.parseInt("" + shortserial.charAt(1));
					Log.d("PLD","Dev Revision = " + dbrev);
				}
			}
			catch (Exception e)
			{
				dbrev = 0;
			}
			return dbrev;
		}
		
		private class AsyncSockLdr extends Thread
		{
			private boolean ish2odevice() throws Exception
			{
				// Hashes the current time in milliseconds plus a fixed suffix, cuts the hash to 32
				// chars, Base64-encodes it and cuts the result to 32 chars again. The device
				// counts as genuine only if the raw reply equals the expected line exactly,
				// trailing newline included.
				String secret = "h2oauth=" + StringHelpers.b64e(StringHelpers.SHA256(String.valueOf(System.currentTimeMillis()) + "abccmzd").substring(0, 32)).substring(0, 32);
				H2ORequestAtomicGet h2otrash = new H2ORequestAtomicGet(secret, 1000);
				h2otrash.launch(PrimelabDevice.this);
				return h2otrash.getResultRawData().equals("0x00002101\n");
			}
			private void initversion() throws Exception
			{
				// Timeouts differ per query: the database version gets 3000 ms, the others 1500
				// ms.
				H2ORequestAtomicGet h2ogds=new H2ORequestAtomicGet("h2ogds",1500);
				H2ORequestAtomicGet h2ogdn=new H2ORequestAtomicGet("h2ogdn",1500);
				H2ORequestAtomicGet h2ogdv=new H2ORequestAtomicGet("h2ogdv",3000);
				H2ORequestAtomicGet h2ogfv=new H2ORequestAtomicGet("h2ogfv",1500);
				H2ORequestAtomicGet h2ogbv=new H2ORequestAtomicGet("h2ogbv",1500);
				 
				// Each query falls back to a default on a non-ok result instead of failing. Only
				// launch IOExceptions escape, and run turns those into an error state.
				h2ogds.launch(PrimelabDevice.this);
				if(h2ogds.resultOk())
					 devdb.devserial=h2ogds.getResult();
				else { Log.w("PLD",h2ogds.debugString()); devdb.devserial="9999999"; } 
				
				h2ogbv.launch(PrimelabDevice.this);
				if(h2ogbv.resultOk())
					 devdb.blversion=h2ogbv.getResult();
				else devdb.blversion="0"; 
				
				h2ogfv.launch(PrimelabDevice.this);
				if(!h2ogfv.resultOk())
					devdb.fwversion="0.0.0-0";
				else devdb.fwversion=h2ogfv.getResult();
				
				h2ogdv.launch(PrimelabDevice.this);
				if(!h2ogdv.resultOk())
					devdb.dbversion="0.0.0.0";
				else devdb.dbversion=h2ogdv.getResult();
				
				h2ogdn.launch(PrimelabDevice.this);
				if(!h2ogdn.resultOk())
					devdb.devname=devdb.macaddr;
				else devdb.devname = new String(Base64.decode(h2ogdn.getResult(), Base64.DEFAULT));		
			}

			private void initother() throws Exception
			{
				H2ORequestAtomicGet h2omem=new H2ORequestAtomicGet("h2omem",1500);
				h2omem.launch(PrimelabDevice.this);
				// A non-numeric ok reply makes parseInt throw NumberFormatException, which run
				// catches as E_SOCK_FAIL with an init error message.
				if(h2omem.resultOk())
					devdb.memorystatus=Integer.parseInt(h2omem.getResult());
				else devdb.memorystatus=0;
				
				H2ORequestAtomicGet h2ogbs=new H2ORequestAtomicGet("h2ogbs",1500);
				h2ogbs.launch(PrimelabDevice.this);
				if(h2ogbs.resultOk())
					devdb.batterystatus=Integer.parseInt(h2ogbs.getResult());
				else devdb.batterystatus=0;
				
				H2ORequestAtomicGet h2ogt=new H2ORequestAtomicGet("h2ogt",1500);
				h2ogt.launch(PrimelabDevice.this);
				if(h2ogt.resultOk())
					devdb.timestamp=Integer.parseInt(h2ogt.getResult());
				else devdb.timestamp=0;
				
				H2ORequestAtomicGet h2ogmu=new H2ORequestAtomicGet("h2ogmu",1500);
				h2ogmu.launch(PrimelabDevice.this);
				if(h2ogmu.resultOk())
					devdb.maxusercount=Integer.parseInt(h2ogmu.getResult());
				else devdb.maxusercount=0;
			}
			
			@Override
			public void run()
			{
				// The lock is held from connect through the handshake and version reads, so no
				// session call can slip in between; every exit path must call unLock. do_connect
				// already releases the lock and reports a second failure, so the early return
				// below just unlocks again.
				getLock();
				devsock.do_connect();
				if (devsock.sock==null || devsock.sock.isConnected() == false)
				{ 
					unLock();
					return;
				}
				// S_RAW means the socket is open but no session has been opened yet.
				devstate=DeviceState.S_RAW;
				PrimelabService.getPrimelabService().onDeviceConnected();
				try {
					if (ish2odevice() == false)
						throw new Exception("not h2odevice");
				} catch (Exception e1) {
					e1.printStackTrace();
					deverror=DeviceError.E_NOT_PLD;
					devstate=DeviceState.S_ERROR;
					PrimelabService.getPrimelabService().onDeviceError("Remote control failed! (Not a Primelab?)");
					devsock.disconnect();
					unLock();
					return;
				}
				
				// A bootloader result code on the memory query selects the firmware-update path,
				// which skips session data loading entirely.
				if(isbootldr())
				{
						try
						{
							// One retry after 12.5 s; if h2osarc fails a second time, the
							// exception goes to the catch below, which sets E_NOT_PLD.
							if(initSession()==false)
							{
								try
								{ 
									Log.d("PD","h2osarc 2nd try--");
									Thread.sleep(12500); 
								}
								catch (InterruptedException e){ };
	
								if(initSession()==false)
								{
									throw new Exception();
								}
							}
							
							initversion();
						}
						catch(Exception e)
						{
							deverror=DeviceError.E_NOT_PLD;
							devstate=DeviceState.S_ERROR;
							PrimelabService.getPrimelabService().onDeviceError("Remote control failed! (Not a Primelab?)");
							devsock.disconnect();
							e.printStackTrace();
							unLock();
							return;
						}
					
						devstate=DeviceState.S_BOOTLDR;
						PrimelabService.getPrimelabService().onBootLdrStarted();
						unLock();
						
				}

				else
				{
					// Waits 3.5 s before opening the session, and retries once after 12.5 s like
					// the bootloader path.
					try { Thread.sleep(3500); } catch (InterruptedException e){ };
	
					if(openSession() == false && (devsock.sock!=null || devsock.sock.isConnected()))
					{
						try
						{ 
							Log.d("PD","h2osarc 2nd try--");
							Thread.sleep(12500); 
						}
						catch (InterruptedException e){ };

						if(openSession()==false)
						{
							deverror=DeviceError.E_NOT_PLD;
							devstate=DeviceState.S_ERROR;
							PrimelabService.getPrimelabService().onDeviceError("Remote control failed! (Not a Primelab?)");
							devsock.disconnect();
							unLock();
							return;
						}
					}
					
					try
					{
						initversion();
					}
					catch(Exception e)
					{
						deverror=DeviceError.E_SOCK_FAIL;
						devstate=DeviceState.S_ERROR;
						e.printStackTrace();
						unLock();
						return;
					}
					
					try {
						initother();
					}
					catch(Exception e)
					{
						deverror=DeviceError.E_SOCK_FAIL;
						devstate=DeviceState.S_ERROR;
						PrimelabService.getPrimelabService().onDeviceError("Error initing data from device: " + e.getMessage());
						e.printStackTrace();
						unLock();
						return;
					}
					
					// The lock is released here because each sessionLoad method takes it again;
					// holding it would deadlock on the non-reentrant getLock.
					devstate=DeviceState.S_LOADING;
					PrimelabService.getPrimelabService().onDeviceInitiated();
					unLock();
					
					// Scenarios must be loaded first, because sessionLoadParameters copies ideal
					// ranges into the scenario objects already in devdb.scenarios.
					sessionLoadScenarios();
					sessionLoadParameters();
					Log.d("pdevAsync","Loaded " + devdb.scenarios.size() + " Scenarios");
					PrimelabService.getPrimelabService().onDeviceUpdate();
					
					sessionLoadAccounts();
					PrimelabService.getPrimelabService().onDeviceUpdate();
					Log.d("pdevAsync","Loaded " + devdb.users.size() + " Accounts");
					
					sessionLoadReports();
					PrimelabService.getPrimelabService().onDeviceUpdate();
					Log.d("pdevAsync","Loaded " + devdb.reports.size() + " Reports");
	
					// A failed load has already ended the connection through quitError.
					if (devstate == DeviceState.S_ERROR) return;
					// onDeviceSessionStarted fires just before the state becomes S_SESSION, so a
					// listener that calls getState at once may still see S_LOADING.
					PrimelabService.getPrimelabService().onDeviceSessionStarted();
					devstate=DeviceState.S_SESSION;
				}				
			}
		}
		
		/**
		 * Returns true only when h2osarc succeeds and the following h2ogetbta gives a non-empty ok
		 * reply. An IOException sets E_NOT_PLD, disconnects, reports to the service and returns
		 * false. It takes no lock itself; run holds it.
		 */
		public boolean openSession()
		{
			boolean success=false;
			
			try 
			{
				H2ORequestAtomic h2osarc=new H2ORequestAtomic("h2osarc",5500);
				h2osarc.launch(this);
				if(h2osarc.resultOk())
				{
					H2ORequestAtomicGet h2ogetbta=new H2ORequestAtomicGet("h2ogetbta",2500);
					h2ogetbta.launch(this);
					if (!h2ogetbta.resultOk() || h2ogetbta.getResult().equals(""))
					{
						Log.w("PD",h2ogetbta.debugString());						
					}
					else success=true;
				}
			}

			catch (IOException e)
			{
				Log.e("pdevAsync","SESSION INIT FAILED!");
				deverror=DeviceError.E_NOT_PLD;
				devstate=DeviceState.S_ERROR;
				PrimelabService.getPrimelabService().onDeviceError("Remote control failed! (Not a Primelab?)");
				devsock.disconnect();
				e.printStackTrace();
			}
			
			return success;
		}
		
		/**
		 * Bootloader variant of openSession: only h2osarc has to succeed, with the same
		 * IOException handling and no locking of its own.
		 */
		public boolean initSession()
		{
			boolean success=false;
			
			try 
			{
				H2ORequestAtomic h2osarc=new H2ORequestAtomic("h2osarc",5500);
				h2osarc.launch(this);
				if(h2osarc.resultOk())
				{
					success = true;
				}
			}

			catch (IOException e)
			{
				Log.e("pdevAsync","SESSION INIT FAILED!");
				deverror=DeviceError.E_NOT_PLD;
				devstate=DeviceState.S_ERROR;
				PrimelabService.getPrimelabService().onDeviceError("Remote control failed! (Not a Primelab?)");
				devsock.disconnect();
				e.printStackTrace();
			}
			
			return success;
		}
		
		/**
		 * Takes the device lock. Ends in S_RAW on success; on IOException it goes through quitError
		 * instead.
		 */
		public void closeSession()
		{
			try
			{
				getLock();
				// The h2osorc reply is not examined; only an IOException changes the outcome.
				new H2ORequestAtomic("h2osorc",1500).launch(this);
				devstate=DeviceState.S_RAW;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
				Log.i("pdevice","IOExec on closeSession");
			}
			unLock();
		}
		
		
		/**
		 * Decides bootloader mode from the result code of the memory query, not its value. Any
		 * exception runs quitError, which disconnects and sets S_ERROR, and false is returned. It
		 * takes no lock itself.
		 */
		public boolean isbootldr()
		{
			H2ORequestAtomicGet h2omem=new H2ORequestAtomicGet("h2omem",1500);
			boolean isBootldr;
			try 
			{
				h2omem.launch(this);
				isBootldr = h2omem.getResultCode().equals("0x00002101");
			} catch (Exception e) {
				quitError(DeviceError.E_SOCK_FAIL);
				isBootldr = false;
			}	
			return isBootldr;
		}
		
		public OneTimeZeroClassification sessionGetOTZC()
		{
			return sessionOneTimeZero;
		}
		
		public void sessionSetOTZC(OneTimeZeroClassification otzc)
		{
			sessionOneTimeZero=otzc;
		}
		
		public void sessionSetName(String name)
		{
			getLock();
			try
			{
					// The name is turned into bytes with the platform default charset and encoded
					// with Base64.DEFAULT; the cached name changes only after an ok reply.
					String b64name=new String(Base64.encode(name.getBytes(),Base64.DEFAULT));
					// Outside S_SESSION the method returns without sending anything and without
					// the onDeviceUpdate callback.
					if (devstate!=DeviceState.S_SESSION) { unLock(); return; }
					H2ORequest h2osdn=new H2ORequestAtomicSet("h2osdn",b64name,2500);
					h2osdn.launch(this);
					if (h2osdn.resultOk()) {
						devdb.devname=name;
					}
			}
			catch (IOException e)
			{
				
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			unLock();
			PrimelabService.getPrimelabService().onDeviceUpdate();
		}
		
		public void sessionLoadScenarios()
		{
			getLock();
			ArrayList<H2OScenario> result = new ArrayList<H2OScenario>();
			H2ORequestMultiGet h2ogls=new H2ORequestMultiGet("h2ogls",15000);
			try 
			{
				h2ogls.launch(this);
				// A non-ok reply ends the connection through quitError and keeps the previous
				// scenarios list.
				if (!h2ogls.resultOk())
				{ 
					Log.d("pdevice",h2ogls.debugString());
					quitError(DeviceError.E_CON_FAILED);
					unLock();
					return;
				}
				ArrayList<String> rawRes = h2ogls.getResultLines();
				for (int i=1; i<rawRes.size(); i++)
				{
					try {
						result.add(new H2OScenario(rawRes.get(i)));
					} catch (Throwable e) {
						Log.e("pdevice","unparsable scenario line: " + rawRes.get(i));
					}
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			// After an IOException the list may be partial or empty, but it still replaces the
			// cached one.
			devdb.scenarios=result;
			unLock();
		}
		
		public void sessionLoadParameters()
		{
			getLock();
			ArrayList<WaterParam> result = new ArrayList<WaterParam>();
			H2ORequestMultiGetParam h2ogpl=new H2ORequestMultiGetParam("h2ogpl","0",15000);
			// The static database is chosen by the device revision taken from the serial, so
			// initversion must have run first.
			MzStaticDB mzdb = new MzStaticDB(PrimelabService.getPrimelabService(),getDeviceRevision());
			mzdb.open();
			try 
			{
				h2ogpl.launch(this);
				if (!h2ogpl.resultOk())
				{ 
					Log.d("pdevice",h2ogpl.debugString());
					quitError(DeviceError.E_CON_FAILED);
					unLock();
					return;
				}
				ArrayList<String> rawRes = h2ogpl.getResultLines();
				for (int i=1; i<rawRes.size(); i++)
				{
					try 
					{
						// Each line becomes a WaterParam looked up by parameter ID in the static
						// database, then overlaid with the device's ideal range and scenario ID.
						// Any lookup or parse failure drops just that line.
						H2OParameter h2oparam = new H2OParameter(rawRes.get(i));
						WaterParam wp = mzdb.GetWasserGueteParameter(h2oparam.getmParamID());
						result.add(wp);
						result.get(result.size()-1).setIdealRangeMin(h2oparam.getmIdealLow());
						result.get(result.size()-1).setIdealRangeMax(h2oparam.getmIdealHi());
						result.get(result.size()-1).setSzenarioID(h2oparam.getmSzenID());
						//check for scenario
						for(H2OScenario sz:devdb.scenarios)
						{
							if(sz.getScenarioID()==h2oparam.getmSzenID())
							{
								if ((h2oparam.ismEnabled()) && h2oparam.getmIdealLow() != Double.NEGATIVE_INFINITY)
								{
									Log.v("pdevice","SZ[" + sz.getScenarioID() + "] " + wp.getParameterLongName() + " mi/ma " + h2oparam.getmIdealLow() + "/" + h2oparam.getmIdealHi());
								}
								// Every parameter of a scenario writes its range into that
								// scenario, so with several parameters per scenario the last line
								// read sets idMin and idMax.
								sz.setIdMin(h2oparam.getmIdealLow());
								sz.setIdMax(h2oparam.getmIdealHi());
							}
						}
					} catch (Throwable e) {
						Log.e("pdevice","unparsable parameter line: " + rawRes.get(i));
					}
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			mzdb.close();
			devdb.parameters=result;
			unLock();
		}
		
		public void sessionLoadAccounts()
		{
			getLock();
			ArrayList<AccountData> result = new ArrayList<AccountData>();
			H2ORequestMultiGet h2ogau=new H2ORequestMultiGet("h2ogau",15000);
			try 
			{
				h2ogau.launch(this);
				if (!h2ogau.resultOk())
				{ 
					Log.d("pdevice",h2ogau.debugString());
					quitError(DeviceError.E_CON_FAILED);
					unLock();
					return;
				}
				ArrayList<String> rawRes = h2ogau.getResultLines();
				for (int i=1; i<rawRes.size(); i++)
				{
					try {
						AccountData usr = new AccountData(rawRes.get(i));
						result.add(usr);
					} catch (Throwable e) {
						Log.e("pdevice","unparsable user line: " + rawRes.get(i));
					}
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			devdb.users=result;
			unLock();
		}
		
		public void sessionLoadReports()
		{
			getLock();
			ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();
			H2ORequestMultiGetParam h2ogmd=new H2ORequestMultiGetParam("h2ogmd","0",15000);
			try 
			{
				h2ogmd.launch(this);
				ArrayList<String> rawRes = h2ogmd.getResultLines();
				for (int i=1; i<rawRes.size(); i++)
				{
					try {
						result.add(new MeasurementData(rawRes.get(i),devdb.devserial));
					} catch (Throwable e) {
						Log.e("pdevice","unparsable report line: " + rawRes.get(i));
					}
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			devdb.reports=result;
			unLock();
		}
		
		public void sessionDeleteReports(int userindex)
		{
			getLock();
			// The user index is sent as decimal text; cached reports stay as they are until the
			// next sessionLoadReports.
			H2ORequestAtomicSet h2odmd=new H2ORequestAtomicSet("h2odmd",""+userindex,5000);
			try 
			{
				h2odmd.launch(this);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			unLock();
		}

		public void sessionDeleteReports()
		{
			getLock();
			// Sends "0" as the argument to the same delete command that sessionDeleteReports(int)
			// uses.
			H2ORequestAtomicSet h2odmd=new H2ORequestAtomicSet("h2odmd","0",5000);
			try 
			{
				h2odmd.launch(this);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			unLock();
		}
		
		public void sessionFactoryReset()
		{
			getLock();
			// Uses a 15 s timeout; no cached list is reloaded afterwards.
			H2ORequestAtomic h2ores=new H2ORequestAtomic("h2ores",15000);
			try 
			{
				h2ores.launch(this);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
			}
			unLock();
		}
		
		public boolean sessionAddUser(AccountData user)
		{
			boolean success=false;
			
			getLock();
			// AccountData builds the request. The lock is released before the reload, because
			// sessionLoadAccounts takes it again.
			H2ORequestAtomicSet h2oau = user.createH2ORequest();
			try 
			{
				h2oau.launch(this);
			}
			catch (IOException e)
			{
				Log.d("pdevice","Launch Failed!\n" + h2oau.debugString());
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
				unLock();
				return success;
			}
			unLock();
			
			// On an ok reply the whole users list is reloaded from the device, so the cache shows
			// the device's records rather than the passed object.
			if (h2oau.resultOk())
			{
				sessionLoadAccounts();
				success=true;
			}
			else
			{
				Log.d("pdevice","sessionAddUser failed!\n" + h2oau.debugString());
			}
			return success;			
		}
		
		public boolean sessionUpdateUser(AccountData user)
		{
			boolean success=false;
			
			getLock();
			// Same lock-then-reload pattern as sessionAddUser, with the update request built by
			// AccountData.
			H2ORequestAtomicSet h2ouu = user.updateH2ORequest();
			try 
			{
				h2ouu.launch(this);
			}
			catch (IOException e)
			{
				Log.d("pdevice","Launch Failed!\n" + h2ouu.debugString());
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
				unLock();
				return success;
			}
			unLock();
			
			if (h2ouu.resultOk())
			{
				sessionLoadAccounts();
				success=true;
			}
			else
			{
				Log.d("pdevice","sessionUpdateUser failed!\n" + h2ouu.debugString());
			}
			return success;		
		}
		
		public boolean sessionDeleteUser(AccountData user)
		{
			boolean success=false;
			
			getLock();
			// Same pattern again; the account is identified by whatever deleteH2ORequest puts in
			// the request.
			H2ORequestAtomicSet h2odu = user.deleteH2ORequest();
			try 
			{
				h2odu.launch(this);
			}
			catch (IOException e)
			{
				Log.d("pdevice","Launch Failed!\n" + h2odu.debugString());
				e.printStackTrace();
				quitError(DeviceError.E_SOCK_FAIL);
				unLock();
				return success;
			}
			unLock();
			
			if (h2odu.resultOk())
			{
				sessionLoadAccounts();
				success=true;
			}
			else
			{
				Log.d("pdevice","sessionDeleteUser failed!\n" + h2odu.debugString());
			}
			return success;			
		}
		
		/**
		 * Sends one h2ospa for each cached parameter of this scenario and stops at the first
		 * failure, leaving earlier writes in place. Parameters are reloaded only when every write
		 * succeeds. With no matching parameter nothing is sent, but the reload still runs and true
		 * is returned.
		 */
		public boolean sessionSetSzMinMax(int szid, double min, double max)
		{
			//set min-max in database
			for (WaterParam wp:devdb.parameters)
			{
				if (wp.getSzenarioID() != szid)
					continue;
				//update parameter
				if(!sessionSetParam(wp.getIdWaterParam(), min, max)) 
					return false;
			}
			sessionLoadParameters();
			return true;
		}
		
		public boolean sessionSetParam(int paramid, double idlow, double idhigh){
			getLock();
			// paramid 12 with idlow 6.8 and idhigh 7.6 gives "12 6.8 7.6"; Double.toString writes
			// negative infinity as "-Infinity".
			String msg = paramid + " " + Double.toString(idlow) + " " + Double.toString(idhigh);
			H2ORequestAtomicSet h2ospa=new H2ORequestAtomicSet("h2ospa",msg, 10000);
			try {
				h2ospa.launch(this);
			} catch (Exception e) {
				e.printStackTrace();
				unLock();
				return false;
			}
			unLock();
			return h2ospa.resultOk();
		}
		
		public boolean sessionSetMeasureMode(Integer mode)
		{
			boolean success = false;
			// The lock is released right after launch, before the callbacks run, so service
			// handlers can start new device calls.
			H2ORequestAtomicSet h2omm=new H2ORequestAtomicSet("h2omm",mode.toString(),25000);
			getLock();
			try
			{
				h2omm.launch(this);
				unLock();
				if(!h2omm.resultOk()) 
				{
					// Two result codes trigger onCalibrationRequired and one triggers
					// onBatteryLow; every non-ok reply also sends onDeviceSoftError with the code.
					if(h2omm.getResultCode().equals("0x00005009"))
					{
						PrimelabService.getPrimelabService().onCalibrationRequired();
					}
					if(h2omm.getResultCode().equals("0x0000500c"))
					{
						PrimelabService.getPrimelabService().onCalibrationRequired();
					}
					if(h2omm.getResultCode().equals("0x0000500a"))
					{
						PrimelabService.getPrimelabService().onBatteryLow();
					}
					PrimelabService.getPrimelabService().onDeviceSoftError("Sensor/Device Error! Code: " + h2omm.getResultCode());
				}
				else success = true;
			}
			catch (IOException e)
			{
				Log.d("pdevice","set measurement mode failed!");							
				e.printStackTrace();
				// An IOException skips the unLock above, but quitError clears the lock.
				quitError(DeviceError.E_SOCK_FAIL);
			}
			return success;
		}
		
		public boolean sessionCalibrate()
		{
			H2ORequestAtomic h2ocal=new H2ORequestAtomic("h2ocal",25000);
			getLock();
			try {
				// An IOException is only logged; the return value then comes from resultOk on the
				// failed request.
				h2ocal.launch(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
			unLock();
			return h2ocal.resultOk();
		}
		
		/**
		 * Returns a ColorMeasurement built from the device's reply, or null when the reply is not
		 * ok, has fewer than six fields or fails to parse.
		 */
		public ColorMeasurement sessionCalcCalibration(LinkedList<Double> coeffs, LinkedList<Double> addrs)
		{
			H2ORequestAtomicGetParam h2ogcd;
			String param = "";
			ColorMeasurement result;
			double[] spectra = new double[7];
			LinkedList<Double> sumList = new LinkedList<Double>();
			// Addresses go first, then coefficients, all in one space-separated argument string.
			sumList.addAll(addrs);
			sumList.addAll(coeffs);
			
			// Up to six decimals with a forced '.' separator, so the text is the same under any
			// locale. For example, addrs [1.0] and coeffs [0.1234567] give "1 0.123457".
			DecimalFormat mFormat = new DecimalFormat("0.######");
			DecimalFormatSymbols mSym = new DecimalFormatSymbols();
			mSym.setDecimalSeparator('.');
			mFormat.setDecimalFormatSymbols(mSym);
			for(int i=0;i<sumList.size();i++) {
				param += mFormat.format(sumList.get(i).doubleValue()) + " ";
			}
			param = param.trim();
			h2ogcd = new H2ORequestAtomicGetParam("h2ogcd", param,15000);
			
			getLock();
			try
			{
				h2ogcd.launch(this);
			} catch(IOException e) {
				e.printStackTrace();
			}
			unLock();
			Log.d("sessionCalcCalibrate", "response: " + h2ogcd.debugString());
			if(!h2ogcd.resultOk())
			{
				Log.e("sessionCalcCalibrate","result not ok");
				result = null;
			}
			else
			{
				
				try
				{
					// The first six space-separated numbers fill spectra[0..5], and the seventh
					// slot is set to 0; any fields after the sixth are ignored.
					String[] splitted = h2ogcd.getResult().split(" ");
					if(splitted.length<6)
					{
						Log.e("h2ogcd","return value undefined");
						Log.e("h2ogcd",h2ogcd.debugString());
						result = null;
					}
					else
					{
						
						for(int i=0;i<6;i++)
						{
							spectra[i] = Double.parseDouble(splitted[i]);
						}
						spectra[6] = 0;
						result = new ColorMeasurement(spectra);
						Log.d("sessionCalcCalibrate",result.ToString());
					}
				}
				catch(Exception e) {
					Log.e("h2ogcd","failed with exception!");
					Log.e("h2ogcd",h2ogcd.debugString());
					result = null;
				}
			}
			return result;
		}
		
		/**
		 * Returns null on a socket error, a device error code or unparsable data; otherwise
		 * returns one ColorMeasurement per full group of seven values.
		 */
		public LinkedList<ColorMeasurement> sessionMeasure()
		{
			LinkedList<ColorMeasurement> result = new LinkedList<ColorMeasurement>();
			
			// measure water
			H2ORequestAtomicGet h2omea=new H2ORequestAtomicGet("h2omea",30000);
			getLock();
			try
			{
				h2omea.launch(this);
			}
			catch (IOException e)
			{
				Log.d("pdevice","Measurement failed!");
				e.printStackTrace();
				// quitError already releases the lock, so the unLock that follows finds it free.
				quitError(DeviceError.E_SOCK_FAIL);
				unLock();
				return null;
			}
			
			unLock();
			if(!h2omea.resultOk())
			{
				Log.d("pdevice","Measurement error return code: " + h2omea.debugString());
				if(h2omea.getResultCode().equals("0x00005009"))
				{
					PrimelabService.getPrimelabService().onCalibrationRequired();
				}
				if(h2omea.getResultCode().equals("0x0000500a"))
				{
					PrimelabService.getPrimelabService().onBatteryLow();
				}
				PrimelabService.getPrimelabService().onDeviceSoftError("Sensor/Device Error! Code: " + h2omea.getResultCode());
				result=null;
			}
			else
			{
				//Fetch result data
				
				String[] splitted = h2omea.getResult().split(";");
				// Values are separated by ';' and taken seven at a time: sevens is filled at i%7,
				// and a ColorMeasurement is added after each seventh value. For example, 14 values
				// give two measurements, while 10 values give one and the last three are dropped.
				try
				{						
					double[] values = new double[splitted.length];
					int i = 0;
					for(String s:splitted)
					{
						values[i++] = Double.parseDouble(s);
					}
					//convert to colormeasurement
					i = 0;
					double[] sevens = new double[7];
					while(i<values.length)
					{
						sevens[i%7] = values[i];
						if( (++i) > 1)
						{
							if ((i) % 7 == 0)
								result.add(new ColorMeasurement(sevens));
						}
					}
				} catch(Exception e){
					e.printStackTrace();
					PrimelabService.getPrimelabService().onDeviceSoftError("Sensor/Device Error! (Received invalid data from device)");
					result=null;
				}					
			}
			return result;
		}
		
		/**
		 * Wraps the licence write between h2osaup and h2osoup, then reloads scenarios so
		 * isScenarioActive sees the new licence state. Dashes and spaces are removed first, so
		 * "AB-CD 12" is sent as "ABCD12". On an IOException it returns false at once.
		 */
		public boolean sessionActivateLicense(String code)
		{
			//stop&start update to refresh
			sessionStartUpdate();
			
			String pcode = code.replace("-", "").replace(" ", "").trim();
			
			H2ORequestAtomicSet h2olic=new H2ORequestAtomicSet("h2olic",pcode,10000);
			getLock();
			try
			{
				h2olic.launch(this);
			}
			catch (IOException e)
			{
				Log.d("pdevice","Licenseactivation failed!");
				e.printStackTrace();
				unLock();
				return false;
			}
			Log.i("h2olic", h2olic.debugString());
			unLock();
			
			//stop&start update to refresh
			sessionStopUpdate();
			
			sessionLoadScenarios();
			
			return h2olic.resultOk();
		}
		
		/**
		 * Takes and releases the lock itself, so callers must not already hold it.
		 */
		public boolean sessionStartUpdate()
		{
			H2ORequestAtomic h2osaup=new H2ORequestAtomic("h2osaup",15000);
			getLock();
			try
			{
				h2osaup.launch(this);
			} catch (Exception e) {
				e.printStackTrace();
				unLock();
				return false;
			}
			unLock();
			return h2osaup.resultOk();
		}
		
		public boolean sessionStopUpdate()
		{
			H2ORequestAtomic h2osoup=new H2ORequestAtomic("h2osoup",15000);
			getLock();
			try
			{
				h2osoup.launch(this);
			} catch (Exception e) {
				e.printStackTrace();
				unLock();
				return false;
			}
			unLock();
			return h2osoup.resultOk();
		}
		
		/**
		 * The catch treats a launch exception as the link dropping while the device enters the
		 * bootloader. It closes the socket, reconnects after 5 s, sends h2ogbv, sets S_BOOTLDR and
		 * returns true. The lock is released before the reconnect.
		 */
		public boolean sessionStartBootloader()
		{
			H2ORequestAtomic h2osab=new H2ORequestAtomic("h2osab",15000);
			getLock();
			try
			{
				h2osab.launch(this);
			} catch (Exception e) {
				unLock();
				Log.e("PLD", "Possible connection loss occurred, attemping to reconnect");
				try
				{
					this.getSock().disconnect();
					Log.e("PLD", "Disconnected, reconnecting in 5...");
					Thread.sleep(5000);
					Log.d("PLD", "Reconnecting...");
					this.getSock().connect();
					Log.d("PLD", "Reconnected into bootldr mode");
					this.bootLdrGetVersion();
					devstate=DeviceState.S_BOOTLDR;
					return true;
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					return false;
				}								
			}
			unLock();
			return h2osab.resultOk();
		}
		
		/**
		 * in this initial bootldr, just get dev version directly and trash the response
		 */
		public void bootLdrGetVersion() throws IOException
		{
			// Sent without taking the lock, since the callers here have already released it; the
			// reply is never examined.
			H2ORequestAtomic h2ogbv=new H2ORequestAtomic("h2ogbv",15000);
			h2ogbv.launch(this);
		}
		
		/**
		 * Counterpart of sessionStartBootloader for leaving the bootloader. On a launch exception
		 * it reconnects after 5 s and sets S_SESSION without reloading any session data.
		 */
		public boolean sessionStopBootloader()
		{
			H2ORequestAtomic h2osob=new H2ORequestAtomic("h2osob",15000);
			getLock();
			try
			{
				h2osob.launch(this);
			} catch (Exception e) {
				unLock();
				try
				{
					this.getSock().disconnect();
					Log.e("PLD", "Disconnected, reconnecting in 5...");
					Thread.sleep(5000);
					Log.d("PLD", "Reconnecting...");
					this.getSock().connect();
					Log.d("PLD", "Reconnected!");
					this.bootLdrGetVersion();
					devstate=DeviceState.S_SESSION;
					return true;
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					return false;
				}				
			}
			unLock();
			return h2osob.resultOk();
		}
		
		/**
		 * Writes the command straight to the socket, bypassing H2ORequest and the lock, and reads
		 * a single byte. Success means that byte is 'C', which a YMODEM receiver sends to request
		 * a CRC transfer; any exception gives false.
		 */
		public boolean bootLdrYModemReceive(String filename)
		{
			boolean success = false;
			try
			{
				devsock.getOutStream().write(("h2oymr " + filename + "\n").getBytes());
				int res = devsock.getInStream().read();
				if(res=='C')
					success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}
		
		public boolean sessionFormat()
		{
			// Uses the longest timeout here, 30 s; any exception returns false after releasing the
			// lock.
			H2ORequestAtomic h2ofor=new H2ORequestAtomic("h2ofor",30000);
			getLock();
			try
			{
				h2ofor.launch(this);
			} catch (Exception e) {
				e.printStackTrace();
				unLock();
				return false;
			}
			unLock();
			return h2ofor.resultOk();
		}

	
	//Device Socket
		
	public class DeviceSocket
	{
		/**
		 * All five fields are set by connect and stay null until the first connect.
		 */
		private BluetoothAdapter adapter;
		private BluetoothDevice device;
		private BluetoothSocket sock;
		private InputStream inp;
		private OutputStream outp;
		
		/**
		 * Connects the Device, loads the Socket
		 */
		public void connect() throws IOException
		{
			// Opens an RFCOMM socket with a fixed service UUID and caches its streams, so every
			// H2ORequest reads and writes the same pair.
			adapter = BluetoothAdapter.getDefaultAdapter();
			device = adapter.getRemoteDevice(devdb.macaddr);
			UUID uuid=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			sock=device.createRfcommSocketToServiceRecord(uuid);
			sock.connect();
			inp = sock.getInputStream();
			outp= sock.getOutputStream();
		}
		
		/**
		 * Attempts to connect, retrying once after a short delay
		 */
		public void do_connect()
		{
			// Two attempts, 2.5 s apart. After the second failure it sets S_ERROR and
			// E_CON_FAILED, tells the service and releases the lock taken by the loader thread. It
			// throws nothing, so callers must check sock afterwards.
			try {
				connect();
			} catch (Exception e) {
				//Try it again
				try {
					Thread.sleep(2500);
					connect();
				} catch (Exception e1) {
					devstate=DeviceState.S_ERROR;
					deverror=DeviceError.E_CON_FAILED;
					PrimelabService.getPrimelabService().onDeviceError("Bluetooth connection failed!");
					e.printStackTrace();
					unLock();
				}
			}
		}
		
		/**
		 * Disconnects the Socket
		 */
		public void disconnect()
		{
			// Close errors are only logged. The fields keep their old values, so the streams point
			// to a closed socket until the next connect.
			try {
				sock.close();
			} catch (IOException e) {
				Log.v("pdevice","IOEx on sock.close(): "+ e.getMessage());
			} 
		}
		
		/**
		 * gets the socket stream
		 * @return InputStream reading socket stream
		 * @see InputStream
		 */
		public InputStream getInStream() { return inp; }
		/**
		 * gets the socket stream
		 * @return OutputStream writing socket stream
		 * @see OutputStream
		 */
		public OutputStream getOutStream() { return outp; }
	}

}
