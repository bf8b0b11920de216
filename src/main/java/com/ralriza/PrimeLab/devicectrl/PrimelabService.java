/*
 * Runs as a sticky Android service that owns one PrimelabDevice and one BluetoothScanner, exposes
 * itself through a static reference set in onCreate, and relays device and scanner callbacks to a
 * master Handler as PrimelabEvents message codes. Callers register that Handler through
 * getPrimelab, getScanner or initDevice, and notifyMaster sends to whichever was set last.
 * initDevice shuts down any previous device before replacing it. updatePrimelab starts a
 * background thread that may flash firmware and then database files over YModem, posting start,
 * error and finish codes to the Handler captured at launch. A status-bar notification is shown
 * when the device reports initiation and cancelled on disconnect and error callbacks.
 */
package com.ralriza.PrimeLab.devicectrl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ralriza.PrimeLab.AppRoot;
import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.requests.H2ORequest;
import com.ralriza.PrimeLab.requests.H2ORequestAtomic;

import java.io.IOException;

/*
Service for the Primelab device connection
 */
public class PrimelabService extends Service
{

    //Bind variables
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set in onCreate and cleared in onDestroy, so the static accessors return null while no
     * instance is alive.
     */
    private static PrimelabService _singleton = null;
    @Override public void onCreate()
    {
        _singleton = this;
        Log.d("PS", "Primelabservice started.");
    }
    /**
     * Returns null before onCreate or after onDestroy, so callers must check the result.
     */
    public static PrimelabService getPrimelabService() {return _singleton;}

    //VArs
    private PrimelabDevice mDevice = null;
    private BluetoothScanner mScanner = null;
    /**
     * Static so the static accessors can set it without an instance; each call overwrites it, so
     * only the most recent caller's Handler receives notifyMaster events.
     */
    private static Handler mHMaster = null;

    /**
     * Used as both the PendingIntent request code and the notification id, and cancelNotification
     * removes the notification by the same id.
     */
    private static int ICON_NOTIFY_ID = 12500;
    private NotificationManager NM;
    private Notification note;
    private void showNotification() {
        Intent i = new Intent(this,AppRoot.class);
        // Tapping the notification opens AppRoot; the flags are passed as a raw int.
        PendingIntent pi = PendingIntent.getActivity(this,ICON_NOTIFY_ID,i, 1048576);
        Notification.Builder nb = new Notification.Builder(getApplicationContext());
        nb.setContentTitle("PrimeLab connected");
        // Needs mDevice and its info to be set; showNotification is only called from
        // onDeviceInitiated.
        nb.setContentText(mDevice.getInfo().devname);
        nb.setWhen(System.currentTimeMillis());
        nb.setContentIntent(pi);
        // Tapping does not remove the notification, so it stays until cancelNotification runs.
        nb.setAutoCancel(false);
        nb.setSmallIcon(R.drawable.waterb);
        note = nb.build();
        // Keeping the manager in NM also marks that a notification is showing, which
        // cancelNotification checks.
        NM = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        NM.notify(ICON_NOTIFY_ID, note);
    }
    private void cancelNotification()
    {
        if(NM!=null)
        {
            NM.cancel(ICON_NOTIFY_ID);
            // Clearing NM makes further cancels do nothing until showNotification runs again.
            NM=null;
        }
    }

    /**
     * Registers master even when the service is not running and null is returned.
     */
    public static PrimelabDevice getPrimelab(Handler master)
    {
        mHMaster = master;
        return _singleton!=null ? _singleton.mDevice : null;
    }

    public static BluetoothScanner getScanner(Handler master)
    {
        mHMaster = master;
        // The scanner is created lazily on first request and reused afterwards.
        return _singleton != null ? _singleton.getOrCreateScanner() : null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /** method for clients */
    public class LocalBinder extends Binder
    {
        /**
         * Clients that bind through onBind get the same instance that getPrimelabService returns.
         */
        PrimelabService getService() {
            // Return this service instance so clients can call public methods
            return PrimelabService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // The intent is ignored; START_STICKY asks the system to recreate the service if it is
        // killed.
        return Service.START_STICKY;
    }




    @Override
    public void onDestroy()
    {
        _singleton = null;
    }

    /**
     * Only the event code is sent, with no payload; with no Handler registered, the code is logged
     * in hex and dropped.
     */
    private void notifyMaster(int call)
    {
        if(mHMaster==null)
        {
            Log.w("PS", "Message to master lost! (Call " + Integer.toHexString(call) +")");
        }
        else
            mHMaster.obtainMessage(call, null).sendToTarget();
    }


    /* Calls from local functions */
    public BluetoothScanner getOrCreateScanner()
    {
        if(mScanner==null) mScanner = new BluetoothScanner();
        return mScanner;
    }

    /* Public callback */
    public synchronized void onFoundBTDevice(String mac)
    {
        Log.d("PS", "Found a new bluetooth device (" + mac + ")");
        // The MAC address is only logged; the Handler receives just the event code.
        notifyMaster(PrimelabEvents.bt_FOUND_DEVICE);
    }

    /**
     * Stops scanning, then shuts down the old device while holding its lock: in S_RAW it only
     * disconnects, while in session, initiating or loading states it first sends an h2osorc atomic
     * request with a 1500 timeout and then disconnects. An IOException from that request skips the
     * disconnect. Devices in any other state are left as they are before being replaced.
     */
    public PrimelabDevice initDevice(String macaddress, Handler master)
    {
        mHMaster = master;
        if(mScanner!=null) mScanner.stopScan();
        if (mDevice!=null)
        {
                synchronized (mDevice)
                {
                    if (mDevice.getState() == PrimelabDevice.DeviceState.S_RAW) {mDevice.disconnect();}
                    if (mDevice.getState() == PrimelabDevice.DeviceState.S_SESSION ||
                            mDevice.getState() == PrimelabDevice.DeviceState.S_INITIATING ||
                            mDevice.getState() == PrimelabDevice.DeviceState.S_LOADING)
                    {
                        try {
                            new H2ORequestAtomic("h2osorc", 1500).launch(mDevice);
                            mDevice.disconnect();
                        } catch (IOException io) {}
                    }
                }
        }
        Log.d("PS", "new pdevice");
        mDevice = new PrimelabDevice(macaddress);

        // A new device starts with the update flag cleared, so updatePrimelab can run for it.
        mDeviceUpdating = false;
        return mDevice;
    }
    /**
     * Set while an updatePrimelab thread runs and cleared on each of its error and finish
     * outcomes, and by initDevice.
     */
    private Boolean mDeviceUpdating = false;
    public boolean isDeviceUpdating()
    {
        synchronized (mDeviceUpdating)
        {
            return mDeviceUpdating.booleanValue();
        }
    }
    public void updatePrimelab(boolean force)
    {
        // Returns without effect while an update is running or when no device exists.
        if (isDeviceUpdating()) return;
        if (mDevice == null) return;
        synchronized (mDeviceUpdating) {mDeviceUpdating = true;}
        // Captured so the whole update reports to the Handler that was current at launch, even if
        // another caller registers later.
        final Handler msgh = mHMaster;
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                // Compares the no-argument version code with the one built from the device's
                // reported fwversion; firmware is flashed when forced or when the first is newer.
                PrimelabDevice.DeviceFWVersionCode fw_local = new PrimelabDevice.DeviceFWVersionCode();
                PrimelabDevice.DeviceFWVersionCode fw_pld = new PrimelabDevice.DeviceFWVersionCode(mDevice.getInfo().fwversion);
                boolean good = true;

                if (force || fw_local.isNewerThan(fw_pld))
                {
                    //Start Firmware update
                    msgh.obtainMessage(PrimelabEvents.st_FW_START, null).sendToTarget();
                    good = updateFirmware();
                }

                // After a firmware failure the device is not disconnected here; the flag is
                // cleared so a new attempt can start.
                if (!good)
                {
                    msgh.obtainMessage(PrimelabEvents.st_ERROR, null).sendToTarget();
                    synchronized (mDeviceUpdating) {mDeviceUpdating = false;}
                }
                else
                {
                    //Update database
                    PrimelabDevice.DeviceDBVersionCode db_local = new PrimelabDevice.DeviceDBVersionCode();
                    PrimelabDevice.DeviceDBVersionCode db_pld = new PrimelabDevice.DeviceDBVersionCode(mDevice.getInfo().dbversion);
                    // The database is flashed when forced or when the local code is newer;
                    // otherwise sessionStopUpdate is called and any exception it throws is
                    // ignored.
                    if (good && (force || db_local.isNewerThan(db_pld)))
                    {
                        //Start database update
                        msgh.obtainMessage(PrimelabEvents.st_DB_START, null).sendToTarget();
                        good = updateDatabase();
                    }
                    else if (good)
                    {
                        try{mDevice.sessionStopUpdate();}catch(Exception e){}
                    }
                    //Finish update
                    try{mDevice.disconnect();}
                    catch(Exception e){e.printStackTrace();}
                    // Reached after the device has been disconnected, whichever branch ran above.
                    if (!good)
                    {
                        msgh.obtainMessage(PrimelabEvents.st_ERROR, null).sendToTarget();
                        synchronized (mDeviceUpdating) {mDeviceUpdating = false;}
                    }
                    else
                    {
                        msgh.obtainMessage(PrimelabEvents.st_FIN, null).sendToTarget();
                        // Waits 12 seconds between st_FIN and st_FIN2 with the flag still set, so
                        // updatePrimelab calls in that window return without effect.
                        try {Thread.sleep(12000);} catch (InterruptedException ie) {ie.printStackTrace();}

                        msgh.obtainMessage(PrimelabEvents.st_FIN2, null).sendToTarget();
                        synchronized (mDeviceUpdating) {mDeviceUpdating = false;}
                    }
                }
            }
        });
        t.start();
    }

    //Firmware update, return TRUE on success
    private boolean updateFirmware()
    {
        // The same name is given to the device's YModem receive command and to the transmitter.
        String filename = "firmware.bin";
        int packets_sent = 0;
        PrimelabDevice pld = mDevice; //Handle local for thread-safety
        if (pld==null) return false;
        // From a session the device is switched to update mode and then into the bootloader; from
        // the bootloader the update continues directly; any other state fails.
        if (pld.getState() == PrimelabDevice.DeviceState.S_SESSION)
        {
            Log.d("PS", "Firmware update started in Session Mode");
            if(!pld.sessionStartUpdate())
            {Log.d("PS", "Could not start update"); return false;}
            Log.d("PS", "Update started.");
            if(!pld.sessionStartBootloader())
            {Log.d("PS", "Could not enter bootloder"); return false;}
        }
        else if (pld.getState() == PrimelabDevice.DeviceState.S_BOOTLDR)
        {
            Log.d("PS", "Firmware update started in Bootldr Mode");
        }
        else
        {
            Log.d("PS", "Invalid devicestate: " + pld.getState().toString());
            return false;
        }
        // Confirms that sessionStartBootloader actually moved the device into the bootloader.
        if (pld.getState() != PrimelabDevice.DeviceState.S_BOOTLDR)
        {Log.d("PS", "Could not start bootloader!");return false;}

        // Called again in the bootloader, so the session path calls sessionStartUpdate twice.
        if(!pld.sessionStartUpdate())
        {Log.d("PS", "Could not start update"); return false;}
        if(!pld.bootLdrYModemReceive(filename))
        {Log.d("PS", "Could not start YModemRecveive"); return false;}
        Log.d("PS", "YModemReceive initiated");

        YModemTransmitter ym = null;
        try
        {
            // Uses the device socket's streams; the fourth argument takes a running packet count,
            // 0 here, as updateDatabase passes its total in that position.
            ym = new YModemTransmitter(this, filename, 246, 0, pld.getSock().getInStream(), pld.getSock().getOutStream());
        }
        catch (Exception e)
        {Log.d("PS", "YModemTransmitter critical error: "+e.getLocalizedMessage()); e.printStackTrace();pld.disconnect();}
        if(ym!=null)
        {
            packets_sent = ym.transmit(mHMaster);
            // transmit returns the packet count, and zero or a negative value counts as failure,
            // after which the device is disconnected.
            if (packets_sent <= 0)
            {Log.d("PS", "YModemTransmitter transmit NOT OK!");pld.disconnect(); return false;}
            Log.d("PS", "Firmware update transmitted OK, (" + packets_sent + " packets)");
        }
        // Leaving the bootloader is the last step, and its failure fails the whole firmware
        // update.
        if(!pld.sessionStopBootloader())
        {Log.d("PS", "Could not stop bootloader!"); return false;}

        return true;
    }

    //Database update, return TRUE on success
    private boolean updateDatabase()
    {
        String folder = "dbupdate";
        String[] files = null;
        int packets_sent = 0;
        PrimelabDevice pld = mDevice; //Handle local for thread-safety
        if (pld==null) return false;
        // Brings the device into session mode: from S_RAW an h2osarc request is sent, and from the
        // bootloader it first leaves the bootloader and then sends h2osarc. Request exceptions are
        // ignored because the state check below decides the outcome.
        if (pld.getState() == PrimelabDevice.DeviceState.S_SESSION)
        {
            Log.d("PS", "DB update started in Session Mode");
        }
        if (pld.getState() == PrimelabDevice.DeviceState.S_RAW)
        {
            try
            {
                Log.d("PS", "DB update started in RAW Mode");
                new H2ORequestAtomic("h2osarc", 1500).launch(pld);
            }
            catch (IOException io){}
        }
        if(pld.getState() == PrimelabDevice.DeviceState.S_BOOTLDR)
        {
            Log.d("PS", "DB update started in Bootldr Mode");
            pld.sessionStopBootloader();
            try
            {
                new H2ORequestAtomic("h2osarc", 1500).launch(pld);
            }
            catch (IOException io){}
        }
        if(pld.getState() != PrimelabDevice.DeviceState.S_SESSION)
        {Log.d("PS", "Could not change to session mode!"); return false;}

        if(!pld.sessionStartUpdate())
        {Log.d("PS", "Could not start update"); return false;}

        // Revision 0 takes files from the dbupdate asset folder and every other revision from
        // dbupdate2.
        if (pld.getDeviceRevision() == 0)
        {folder = "dbupdate"; }                    //for old PrimelabMB
        else
        {folder = "dbupdate2"; } //new ones

        // A null listing is treated like a read error. An empty folder passes, so the flash is
        // formatted, no files are sent, and the update still returns true.
        try { files = getResources().getAssets().list(folder); if (files==null) throw new IOException();}
        catch (IOException e)
        {Log.d("PS", "Could not read dbupdate folder!");e.printStackTrace();return false;}
        // Formatting happens before any file is sent, so a failure partway through the loop leaves
        // only some files on the device.
        if(!pld.sessionFormat())
        {Log.d("PS", "Could not format FlashFS!"); return false;}
        for (String f : files)
        {
            if(!pld.bootLdrYModemReceive(f))
            {Log.d("PS", "Could not start YModemRecveive"); return false;}
            // Receives the running total; for example, after a 10-packet file the next transmitter
            // is given 10, and the total becomes 15 if it then sends 5.
            YModemTransmitter ymx = null;
            try
            {ymx = new YModemTransmitter(this, folder + "/" + f, 550, packets_sent, pld.getSock().getInStream(), pld.getSock().getOutStream());}
            catch (Exception e)
            {Log.d("PS", "YModemTransmitter critical error: "+e.getLocalizedMessage()); e.printStackTrace(); return false;}
            if (ymx!=null)
            {
                int numpackets = ymx.transmit(mHMaster);
                // Only a zero count is treated as failure here; any other value is added to the
                // total.
                if(numpackets==0)
                {
                    Log.e("PS", "Error updating: " + f);
                    return false;
                }
                else packets_sent += numpackets;
            }
        }
        Log.d("PS", "All database updates transmitted OK, (" + packets_sent + " packets)");
        // After the update is stopped, an h2osorc request with a 5000 timeout is sent, and an
        // IOException from it does not change the result.
        if(!pld.sessionStopUpdate()) {Log.d("PS", "Could not stop update"); return false;}
        try
        {
            new H2ORequestAtomic("h2osorc", 5000).launch(pld);
        }
        catch (IOException io){}
        return true;
    }


    /* ---- Listeners for PrimelabDevice status change events --- */

    public synchronized void onDeviceError(String err)
    {
        // Sends socket error and then disconnected, in that order, and removes the notification.
        Log.e("PS", "Device shutdown connection with error: " + err);
        notifyMaster(PrimelabEvents.pld_SOCKET_ERROR);
        notifyMaster(PrimelabEvents.pld_DISCONNECTED);
        cancelNotification();
    }

    public synchronized void onDeviceSoftError(String err)
    {
        // Same sequence as onDeviceError, but reports a soft error code first.
        Log.e("PS", "Device error: " + err);
        notifyMaster(PrimelabEvents.pld_SOFT_ERROR);
        notifyMaster(PrimelabEvents.pld_DISCONNECTED);
        cancelNotification();
    }

    public synchronized void onDeviceConnected()
    {
        Log.d("PS", "Device connected");
        notifyMaster(PrimelabEvents.pld_CONNECTED);
    }

    public synchronized void onDeviceDisconnected()
    {
        Log.d("PS", "Device disconnected");
        notifyMaster(PrimelabEvents.pld_DISCONNECTED);
        cancelNotification();
    }

    public synchronized void onDeviceInitiated()
    {
        // Showing the notification here relies on the device info being ready once init has
        // completed.
        Log.d("PS", "Device init completed");
        notifyMaster(PrimelabEvents.pld_INITIATED);
        showNotification();
    }

    public synchronized void onDeviceUpdate()
    {
        Log.d("PS", "Device Dataset has changed");
        notifyMaster(PrimelabEvents.pld_DATA_CHANGED);
    }

    public synchronized void onDeviceSessionStarted()
    {
        Log.d("PS", "Device data are loaded (scenarios, reports, users)");
        notifyMaster(PrimelabEvents.pld_SESSION_STARTED);
    }

    public synchronized void onRequestFinished(H2ORequest r)
    {
        // Only logged; no event reaches the Handler.
        Log.d("PS", "Request finished: " + r.getRequestCode() + " with: " + r.getResultCode());
    }

    public synchronized void onCalibrationRequired()
    {
        Log.d("PS", "OnCalibrationRequired");
        // The Handler is notified before the session is closed and the device disconnected;
        // mDevice stays assigned, so a later initDevice replaces it.
        notifyMaster(PrimelabEvents.pld_CALIBRATE);
        if(mDevice!=null)
        {
            mDevice.closeSession();
            mDevice.disconnect();
        }
        cancelNotification();
    }

    public synchronized void onBootLdrStarted()
    {
        Log.d("PS", "Device is now in bootloader!");
        notifyMaster(PrimelabEvents.pld_BOOTLDR_STARTED);
    }

    public synchronized void onBatteryLow()
    {
        Log.d("PS", "onBatteryLow");
        // Closes the session and disconnects like onCalibrationRequired, keeping the device
        // reference.
        notifyMaster(PrimelabEvents.pld_BATTERY_LOW);
        if(mDevice!=null)
        {
            mDevice.closeSession();
            mDevice.disconnect();
        }
    }

    public synchronized void onDeviceUpdateRequired()
    {
        Log.d("PS", "Device needs update!");
        // Only signals the Handler; updatePrimelab has to be started by the receiver.
        notifyMaster(PrimelabEvents.pld_UPDATE_NOW);
    }

    public synchronized void onDeviceNTUAdapterError()
    {
        Log.d("PS", "NTU Adapter Error!");
        notifyMaster(PrimelabEvents.pld_NTU_ERROR);
    }

}
