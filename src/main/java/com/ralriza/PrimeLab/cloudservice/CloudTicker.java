/*
 * Broadcast receiver that performs one cloud sync round each time the repeating alarm fires, every
 * fifteen minutes. Under a partial wake lock it loads CloudConfig and stops early if sync is
 * inactive or no network is connected. Otherwise it connects, logs in, calls hasUpdates and
 * disconnects. It then uploads the reports queued in the running CloudService, but only when the
 * cloud-data-available preference is false, using a second connect and login on the same
 * CloudConnection. SetAlarm and CancelAlarm build the same broadcast PendingIntent, so a cancel
 * matches the alarm that was set.
 */
package com.ralriza.PrimeLab.cloudservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.MeasurementData;

import java.util.ArrayList;

public class CloudTicker extends BroadcastReceiver 
{
	private boolean isNetworkAvailable(Context c) {
		ConnectivityManager connectivityManager 
			= (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False both when there is no active network and when one exists but is not yet connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
	        Log.v("CTICK","Tick!");
	 		
	 		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	 		// A partial lock keeps the CPU running while the screen is off, so the network work
	 		// can finish during the tick.
	 		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
	        wl.acquire();
	        
	        try {
	        	// get the CloudConfig
	        	final CloudConfig ccfg = CloudConfig.getCloudConfig(context);
	        	// anything to do?
	        	if ((ccfg==null)||!ccfg.isActive()||!isNetworkAvailable(context))
	        	{
	        		// The return skips the release at the end of the method, so the lock has to be
	        		// released here.
	        		wl.release();
	        		return;
	        	}
	        	
	        	final CloudConnection cc = new CloudConnection(null, ccfg, context);
	        	if (cc.connect())
	        	{
	        		if (cc.login())
	        		{
	        			// The return value is not used here.
	        			cc.hasUpdates();
	        		}
	        		cc.disconnect();
	        	} // end-if cc.connected
	        	
	        	// lets see, if we have readings stored
	        	CloudService csvc = CloudService.getCloudService();
	        	// only upload when no cloud data is flagged as available
	        	if ((csvc!=null)&&(!AppSharedPreferences.getCloudDataAvailable(context)))
	        	{	        		
	        		// Without a running CloudService nothing is uploaded, because the queue exists
	        		// only in that instance's memory.
	        		if (csvc.getPendingReports().size()>0)
	        		{
	        			ArrayList<MeasurementData> pending = csvc.getPendingReports();
	        			if (cc.connect())
	    				{
	    					if (cc.login())
	    					{
	    						// A reading the server refused stays pending for the next tick.
	    						for (MeasurementData md : new ArrayList<MeasurementData>(pending))
	    						{
	    							// The loop walks a copy, so removing from the live list while
	    							// iterating does not throw ConcurrentModificationException.
	    							if (cc.addReport(md) != -1) pending.remove(md);
	    						}
	    					}
	    					cc.disconnect();
	    				} // end-if cc.connected
	        		
	        		}
	        	}
	        } catch (Exception e)
	        {
	        	// Exceptions are caught and printed so that control still reaches the wake lock
	        	// release below.
	        	e.printStackTrace();
	        }
	        // Reached by every path except the early return, which does its own release.
	        wl.release();
	} 

 
	public void SetAlarm(Context context) 
	{ 
	        Log.e("CTICK", "Setting up alarm");
	        // Cancelling first makes each call replace the existing schedule instead of adding to
	        // it.
	        CancelAlarm(context);
	        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent i = new Intent(context, CloudTicker.class);
	        // Same target class and request code 0 as CancelAlarm, so both refer to one
	        // PendingIntent.
	        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT); 
	        // The first tick fires immediately.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
	} 

	public void CancelAlarm(Context context)
	{
	        Intent intent = new Intent(context, CloudTicker.class);
	        // Flags of 0 still find the PendingIntent created in SetAlarm, because the intent and
	        // request code are identical.
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(sender);
	}
}
