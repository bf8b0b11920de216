/*
 * Finds nearby Bluetooth devices and reports each new MAC address to the PrimelabService
 * singleton. That service must exist before construction, because the constructor registers the
 * receiver with it. startScan sets the enabled flag only when both location permissions are
 * granted. While the flag is set, each finished discovery round starts another, so scanning
 * continues until stopScan.
 */
package com.ralriza.PrimeLab.devicectrl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralriza.PrimeLab.ui.fragments.SuperFragment;

import java.util.ArrayList;

public class BluetoothScanner {
	private ArrayList<BluetoothDevice> mDeviceMacs = new ArrayList<BluetoothDevice>();
	private boolean mEnabled = false;

	// Collects discovered devices and restarts discovery while scanning is enabled
	private BroadcastReceiver mRecv = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				Log.d("BTScanner", "ACTION_FOUND");
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Devices are compared by MAC address, so a device seen again in a later round is
				// neither added nor reported again.
				if (addDevice(dev)) {
					PrimelabService.getPrimelabService().onFoundBTDevice(dev.getAddress());
				}
			}
			if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				if (mEnabled) {
					scan();
				}
			}
		}
	};
	private IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

	public BluetoothScanner() {
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		PrimelabService.getPrimelabService().registerReceiver(mRecv, mFilter);
	}

	private boolean addDevice(BluetoothDevice dev) {
		boolean found = false;
		for (int i = 0; i < mDeviceMacs.size(); i++) {
			if (mDeviceMacs.get(i).getAddress().equals(dev.getAddress())) {
				found = true;
				break;
			}
		}
		if (!found)
			mDeviceMacs.add(dev);
		return !found;
	}

	private void scan() {
		Log.d("BTS", "scanning...");
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	public boolean adapterPresent() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public boolean adapterReady() {
		// Throws when no adapter exists, so adapterPresent must be checked first, as startScan
		// does.
		return (BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	public void requestAdapter(SuperFragment f) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 100 identifies the answer in the fragment's onActivityResult.
		f.startActivityForResult(enableBtIntent, 100);
	}

	public void startScan(Activity ac) {
		if (adapterPresent() && adapterReady()) {
			int permissionCheckFine = ActivityCompat.checkSelfPermission(ac,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int permissionCheckCoarse = ActivityCompat.checkSelfPermission(ac,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if ((permissionCheckFine == PackageManager.PERMISSION_GRANTED) && (permissionCheckCoarse == PackageManager.PERMISSION_GRANTED)) {
				mEnabled = true;
				scan();
			} else {
				// Here nothing is scanned and mEnabled stays false, so startScan has to be called
				// again after the user answers request 1001.
				Log.w("btscan", "permissioncheck failed, requesting permissions");
				String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
				ActivityCompat.requestPermissions(ac,permissions,1001);
			}
		}
	}

	public boolean isScanning() {
		return mEnabled;
	}

	public void stopScan() {
		if (adapterPresent())
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		mEnabled = false;
	}

	/**
	 * Returns the live list rather than a copy, so devices found later appear in it.
	 */
	public ArrayList<BluetoothDevice> getList() {
		return mDeviceMacs;
	}

	public void reset() {
		// A new list replaces the old one, so lists obtained earlier from getList keep their
		// devices but receive no new ones, and the same MACs may be reported again.
		mDeviceMacs = new ArrayList<BluetoothDevice>();
	}
}
