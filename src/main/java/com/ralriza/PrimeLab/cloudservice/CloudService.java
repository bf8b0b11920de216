/*
 * Android service that keeps a static reference to its running instance, so CloudTicker and other
 * static callers can reach its in-memory queue of pending MeasurementData reports and its
 * synchronizing flag without binding. setTicker starts or stops the repeating CloudTicker alarm,
 * and START_STICKY asks the system to restart the service after it is killed. The reference is set
 * in the constructor and cleared in onDestroy, so every static accessor has to allow for null.
 */
package com.ralriza.PrimeLab.cloudservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralriza.PrimeLab.data.MeasurementData;

import java.util.ArrayList;

public class CloudService extends Service {
	
	ArrayList<MeasurementData> pendingReports = new ArrayList<MeasurementData>();
	private static CloudService _singleton = null;
	CloudTicker tck = new CloudTicker();
	boolean tckOn = false;
	boolean is_synchronizing = false;
	
	private final IBinder mBinder = new LocalBinder();

	public CloudService()
	{
		// The most recently constructed instance becomes the one the static accessors return.
		_singleton = this;
		Log.d("CS", "CloudService started.");
	}
	
	public static CloudService getCloudService()
	{
		return _singleton;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		CloudService getService() {
			// Return this instance so clients can call public methods
			return CloudService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return mBinder;
	}
	
	@Override
    public void onDestroy() {
		_singleton = null;
	}
	
	public static boolean isSynchronizing()
	{
		// When no service instance exists the answer is false rather than an error.
		if (_singleton==null) return false;
		return _singleton.is_synchronizing;
	}
	
	public static void setSynchronizing(boolean sync)
	{
		// Without a running instance the flag is dropped and only an error is logged.
		if (_singleton!=null)_singleton.is_synchronizing = sync;
		else Log.e("CS", "_singleton == null!");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   return START_STICKY;
	}
		
	public void setTicker(final boolean onoff)
	{
		try
		{
			if (onoff)
			{
				// tckOn makes repeated switch-on calls arm the alarm only once.
				if (!tckOn) tck.SetAlarm(this);
				tckOn=true;
			}
			else
			{
				// Cancelling runs even if the alarm was never set.
				tck.CancelAlarm(this);
				tckOn=false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addReport(MeasurementData md)
	{
		pendingReports.add(md);
	}

	public ArrayList<MeasurementData> getPendingReports()
	{
		// Returns the live list itself, so CloudTicker's removals of sent reports change this
		// queue directly.
		return pendingReports;
	}
	
	public void clearPending()
	{
		pendingReports.clear();
	}
}
