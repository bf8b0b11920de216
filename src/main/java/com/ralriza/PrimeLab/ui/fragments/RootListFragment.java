/*
 * Builds the main menu as a list of inflated rows, each opening a target fragment when tapped.
 * setupDatabaseList clears the container and adds the rows again on every resume. It also runs
 * when recvMessage sees the device disconnect or a session start, so the connect row and the
 * connected row swap with the device state. While the service reports an update, onFragResume also
 * diverts to DeviceUpdate, and it turns the cloud ticker on or off from the cloud configuration.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.devicectrl.PrimelabEvents;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;

public class RootListFragment extends SuperFragment {

	
	@Override
	protected void onFragResume() {
		// Both checks run only when the service exists. Switching to DeviceUpdate does not return,
		// so the list and ticker code below still run.
		if(PrimelabService.getPrimelabService() != null){
			if(PrimelabService.getPrimelabService().isDeviceUpdating()){
				switchToFragment(DeviceUpdate.class);
			}
		}
		
		setupDatabaseList();

		// The ticker runs only when a cloud configuration exists and is active; if the service is
		// missing, this step is skipped.
		CloudService csvc = CloudService.getCloudService();
		CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
		if(csvc != null){
			if((ccfg != null)&&(ccfg.isActive())){
				csvc.setTicker(true);
			} else {
				csvc.setTicker(false);
			}
		}
	}

	@Override
	protected void onFragPause() {
		
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_root_list;
	}

	@Override
	public boolean recvMessage(Message m) {
		boolean result = true;

		// Device state changes rebuild the list so the connect entry matches the session. A found
		// device is claimed as handled without changes, and any other code returns false as not
		// handled here.
		if(m.what==PrimelabEvents.pld_DISCONNECTED){
			setupDatabaseList();
		} else if(m.what==PrimelabEvents.pld_SESSION_STARTED){
			setupDatabaseList();
		} else if(m.what == PrimelabEvents.bt_FOUND_DEVICE){
			// handled, nothing to update
		} else {
			result = false;
		}

		return result;
	}


	/* 
	 * Inflate a list element to the specified container
	 */
	private void setupListElement(ViewGroup in, int idLayout, int idText, int idIcon, 
			final Class targetfragment, LayoutInflater inflater){

			// Inflating into the container attaches the new row as its last child, so the row is
			// read back at index childCount minus one.
			inflater.inflate(idLayout,in);
			View item = in.getChildAt(in.getChildCount() - 1);
			
			TextView tv = (TextView) item.findViewById(R.id.fragment_root_list_item_TextLine);
			tv.setText(idText);

			ImageView iv = (ImageView) item.findViewById(R.id.fragment_root_list_item_icon);			
			iv.setImageResource(idIcon);
			
			TextView tvsub = (TextView)item.findViewById(R.id.fragment_root_list_item_TextLine2);
			// Only the connected layout, while a session is open, gets the device name in place of
			// "%n"; other rows keep the layout's own sub text.
			if((this.getSessionPrimelab() != null)&&(idLayout==R.layout.fragment_root_list_item_connected)){
				tvsub.setText(getActivity().getText(R.string.fragment_root_rc_sub_text).toString().replace("%n", getSessionPrimelab().getInfo().devname));
			}

			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null target shows the error screen with the canceled and not-implemented
					// texts instead of navigating.
					if(targetfragment!=null)switchToFragment(targetfragment);
					else displayCriticalError(	
							getActivity().getResources().getString(R.string.global_operation_canceled), 
							getActivity().getResources().getString(R.string.fragment_accounts_not_yet_implemented) ,
							"");
					}
			});			

	}	


	/* 
	 * Inflate a temporary list element to test a feature
	 */	
	@SuppressWarnings("unused")
	private void setupTestElement(ViewGroup in,LayoutInflater inflater){
		// Builds a row labelled Testing with the plain row layout that opens TestFrag, using the
		// same last-child lookup as setupListElement.
		int idLayout = R.layout.fragment_root_list_item;
		int idIcon = R.drawable.prime;
		final Class targetfragment = TestFrag.class;
			
		inflater.inflate(idLayout,in);
		View item = in.getChildAt(in.getChildCount() - 1);
		
		TextView tv = (TextView) item.findViewById(R.id.fragment_root_list_item_TextLine);
		tv.setText("Testing");

		ImageView iv = (ImageView) item.findViewById(R.id.fragment_root_list_item_icon);			
		iv.setImageResource(idIcon);

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(targetfragment);

				}
		});			

}	

	/* 
	 * Build the main menu list
	 */
	private void setupDatabaseList(){
		// Views are looked up through the activity, so the fragment's layout must already be
		// attached when this runs.
		LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);	
		ViewGroup listcontainer = (LinearLayout)getActivity().findViewById(R.id.fragment_root_list_database_container);		
		// Clearing first is required because this runs on each resume and on device events;
		// without it, each rebuild would append another set of rows.
		listcontainer.removeAllViews();
		
		setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_accounts, R.drawable.database, Accounts.class, inflater);
		setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_parameters, R.drawable.excel, Parameters.class, inflater);
		setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_information, R.drawable.lex, Lexicon.class, inflater);
		
		setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_remote_control, R.drawable.rmc, RemoteControl.class, inflater);
		setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_setup, R.drawable.settings, Config.class, inflater);


		
		// Without a session, the row opens DiscoveryMode; with one, it uses the connected layout
		// and opens DeviceInfo.
		if(getSessionPrimelab()==null){
			setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_rc_connect, R.drawable.btdev, DiscoveryMode.class, inflater);
		} else {
			setupListElement(listcontainer, R.layout.fragment_root_list_item_connected, R.string.fragment_root_rc_connected, R.drawable.ic_launcher, DeviceInfo.class, inflater);
		}

		CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
		
		// The synchronize row appears only when cloud data is flagged as available and the cloud
		// configuration is active. It opens Config, the same target as the setup row.
		if((AppSharedPreferences.getCloudDataAvailable(getActivity()))&&
			(ccfg != null)&&
			(ccfg.isActive())){
			setupListElement(listcontainer, R.layout.fragment_root_list_item, R.string.fragment_root_synchronize, R.drawable.cloudupwhite, Config.class, inflater);		
		}
	}




}
