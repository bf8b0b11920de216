/*
 * Lists nearby Bluetooth devices from the service's scanner and connects to the one the user taps
 * or to a MAC address typed into a dialog. onFragResume checks in order that the service exists,
 * that no device is already online, that a scanner exists, and that an adapter is present and
 * ready. It only starts the scan once all of these checks pass. When the adapter still has to be
 * requested, the scan starts later in onActivityResult. Each found-device message rebuilds the
 * list from the scanner. Both selection paths store the MAC, call initDevice on the service and
 * switch to DeviceInfo.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.devicectrl.BluetoothScanner;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.devicectrl.PrimelabEvents;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.ArrayList;

public class DiscoveryMode extends SuperFragment {

	/**
	 * Set in onFragResume and read by setupList, onFragPause and onActivityResult. It stays null
	 * if the service is missing or returns no scanner.
	 */
	private BluetoothScanner mScanner = null;
	
	@Override
	protected void onFragResume() {
		
		//Force app to be always on during scans and connections
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//check if service is ready
		if(PrimelabService.getPrimelabService() == null) {
			String headline = getActivity().getResources().getString(R.string.global_operation_canceled);
			String msg = getActivity().getResources().getString(R.string.fragment_discoverymode_service_class_not_ready);
			String btn = getActivity().getResources().getString(R.string.fragment_discoverymode_go_back_and_try_again);
			displayCriticalError(headline, msg, btn);
		}
		else {
			//skip in case we already have connection
			PrimelabDevice d = PrimelabService.getPrimelab(getHandler());
			// Any state other than offline or error means a device is already in use, so scanning
			// is skipped and the return stops the scanner setup below.
			if(d != null) {
				PrimelabDevice.DeviceState state = d.getState();
				
				if(!(state.equals(PrimelabDevice.DeviceState.S_OFFLINE) || 
						state.equals(PrimelabDevice.DeviceState.S_ERROR))) {
					switchToFragment(DeviceInfo.class);
					return;
				}
			}
			
			//Get Bluetooth Scanner from PrimelabService
			mScanner = PrimelabService.getScanner(getHandler());
			if(mScanner == null) {
				String headline = getActivity().getResources().getString(R.string.global_operation_canceled);
				String msg = getActivity().getResources().getString(R.string.fragment_discoverymode_service_class_not_ready);
				String btn = getActivity().getResources().getString(R.string.fragment_discoverymode_go_back_and_try_again);
				displayCriticalError(headline, msg, btn);
			}
			else {
				mScanner.reset();
				
				//display error if we don't have an Adapter
				if(!mScanner.adapterPresent()) {
					String headline = getActivity().getResources().getString(R.string.global_operation_canceled);
					String msg = getActivity().getResources().getString(R.string.fragment_discoverymode_no_bluetoothadapter);
					String btn = getActivity().getResources().getString(R.string.fragment_discoverymode_try_manually_bluetooth);
					displayCriticalError(headline, msg, btn);
				}
				//Request adapter (which may open dialog for enabling bt first)
				else if(!mScanner.adapterReady()) {
					// No scan is started on this path. onActivityResult starts it when request
					// code 100 returns OK, or whenever request code 10023 returns.
					mScanner.requestAdapter(this);
				}
				else {
	        		//start scan when adapter is ready
	        		mScanner.startScan(getActivity());
	        		// Draws the devices the scanner already holds. Later bt_FOUND_DEVICE messages
	        		// redraw the list as more devices arrive.
	        		setupList();
	        		
	        		//Setup Connect Button
	        		Button btnconnect = (Button) getActivity().findViewById(R.id.fragment_btscan_force);
	        		btnconnect.setOnClickListener(new View.OnClickListener() {
	        			
	        			@Override
	        			public void onClick(View v) {
	        				//Launch Dialog-Edittext, which will return string on id 0xffdda2
	        				SimpleDialogs.showSimpleEditText(getActivity(),getHandler(), 0xffdda2, "MAC-Address", AppSharedPreferences.getLastMac(getActivity()) );
	        			}
	        		});
				}
			}
		}
	}

	@Override
	protected void onFragPause() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//stop scan
		if(mScanner != null) {
			// Stopping here keeps the scan from running while the fragment is not visible. The
			// null check covers resumes that failed before a scanner was obtained.
			mScanner.stopScan();
		}
	}
	
	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_discovery_mode;
	}

	@Override
	public boolean recvMessage(Message m) {
		if(m.what == PrimelabEvents.bt_FOUND_DEVICE) {
			// Each new device rebuilds the whole list instead of appending a single row.
			setupList();
		}
		else if(m.what == 0xffdda2) {
			Log.d("asd", "0xffdda2");
			// Storing the typed address makes it the prefilled value the next time the dialog
			// opens.
			AppSharedPreferences.setLastMac(getActivity(), m.getData().getString("oclresult"));
			
			PrimelabService.getPrimelabService().initDevice(m.getData().getString("oclresult"), getHandler());
			switchToFragment(DeviceInfo.class);
		}
		else {
			return false;
		}
		return true;
	}
	

	/*
	 * the following methods are fairly unspecific
	 * and we could move them into a toolbox class
	 * if we need to create more dynamic lists
	 */	
	private void setupListElement(ViewGroup in, int idLayout, String text1, String text2, int idIcon, BluetoothDevice iteminfo, LayoutInflater inflater) {
		
		//create item
		inflater.inflate( idLayout, in);
		
		//select it
		View item = in.getChildAt(in.getChildCount() - 1);
		// Inflating with a root attaches the new row as the last child, which is why the last
		// child is taken above. The tag carries the device so the click handler can recover it
		// from the clicked view.
		item.setTag(iteminfo);
		
		//fill its content
		TextView tv = (TextView) item.findViewById(R.id.fragment_discovery_list_item_TextLine);
		tv.setText(text1);
		
		ImageView iv = (ImageView) item.findViewById(R.id.fragment_discovery_list_item_icon);
		iv.setImageResource(idIcon);
		
		TextView tvsub = (TextView) item.findViewById(R.id.fragment_discovery_list_item_TextLine2);
		tvsub.setText(text2);
		
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothDevice device = (BluetoothDevice) v.getTag();
				
				AppSharedPreferences.setLastMac(getActivity(), device.getAddress());
				
				// Follows the same connect path as manual entry: store the MAC, initialise the
				// device through the service, then show DeviceInfo.
				PrimelabService.getPrimelabService().initDevice(device.getAddress(), getHandler());
				switchToFragment(DeviceInfo.class);
			}
		});
		
	}
	
	private void setupList() {
		LinearLayout lv = (LinearLayout) getActivity().findViewById(R.id.lvdvs);
		// Clearing first gives exactly one row per scanned device on every rebuild.
		lv.removeAllViews();
		
		ArrayList<BluetoothDevice> devices = mScanner.getList();
		
		// An empty scan leaves the cleared list empty and skips getting an inflater.
		if( devices.size() != 0 ) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for( int i = 0; i < devices.size(); i++ ) {
				BluetoothDevice dev = devices.get(i);
				setupListElement(lv, R.layout.fragment_discovery_list_item, dev.getName(), dev.getAddress(), R.drawable.btdev, dev, inflater);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 starts the scan when the result is OK. Any other result shows a toast and then
		// the critical-error screen asking to turn Bluetooth on manually.
		if(requestCode == 100) {
			if(resultCode == Activity.RESULT_OK) {
				if(mScanner != null) {
					mScanner.startScan(getActivity());
				}
			}
			else {
				String errmsg = getActivity().getResources().getString(R.string.fragment_discoverymode_error_no_bluetooth_adapter);
				Toast.makeText(getActivity().getBaseContext(), errmsg, Toast.LENGTH_LONG).show();
				displayCriticalError(getActivity().getResources().getString(R.string.global_operation_canceled), 
						getActivity().getResources().getString(R.string.fragment_discoverymode_bluetooth_must_be_enabled), 
						getActivity().getResources().getString(R.string.fragment_discoverymode_manually_turn_on_bluetooth));
			}
		}
		else if(requestCode == 10023) {
			// Starts the scan whatever the result code is.
			mScanner.startScan(getActivity());
		}
		else {
			// Request codes this fragment does not handle are passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
