/*
 * Shows the cloud account screen: the server address and user name, the users this account shares
 * its data with, and the data sources shared with this account, one of which can be chosen as the
 * active source. Each redraw goes through setup, which reads the stored CloudConfig, opens a
 * CloudConnection, logs in and rebuilds both lists from getShares. Buttons and list rows either
 * open dialogs, whose answers come back through recvMessage by message code, or run a connect,
 * login, action, disconnect sequence directly and then call setup to redraw. If the cloud config
 * is missing or inactive, setup switches to the Config fragment.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.util.ArrayList;

public class CloudDetail extends SuperFragment{
	
	/**
	 * Message codes passed to SimpleDialogs and compared with Message.what in recvMessage to tell
	 * which dialog answered, so they must stay distinct from each other.
	 */
	private static int DLG_DISABLE = 65;
	private static int DLG_ERR_OK = 66;
	private static int DLG_SYNC = 67;
	private static int DLG_SHARE = 68;
 
	public Class getLogicalParent(){
		return Config.class;
	}
	
	@Override
	protected void onFragResume() {
		// The lists are reloaded from the server on every resume, so shares changed elsewhere show
		// up when the screen returns.
		setup();
		
	}

	@Override
	protected void onFragPause() {		
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_cloud;
	}

	/**
	 * Handles the dialog results addressed to this fragment and returns whether the message was handled.
	 */
	@Override
	public boolean recvMessage(Message m) {
		// Starts as handled; only an unknown code reaches the final branch, which sets it to
		// false.
		boolean found = true;
		if (m.what == DLG_DISABLE){
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			ccfg.disable(getActivity());
			switchToFragment(Config.class);
		}else if (m.what == DLG_ERR_OK){
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			ccfg.disable(getActivity());
			switchToFragment(Config.class);			
		}else if (m.what == DLG_SYNC){
			ccsync();
		}else if (m.what == DLG_SHARE){
			// The share dialog returns the entered user name under the key oclresult, and the new
			// share is created with access level 1, which addSharedData shows as read-only.
			String user = m.getData().getString("oclresult");
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
			if (!cc.connect()){
				String msg = getActivity().getResources().getString(R.string.cloud_error_io);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
			}else{
				if (!cc.login(true)){														
					String msg = getActivity().getResources().getString(R.string.cloud_error_login);
					String mok = getActivity().getResources().getString(R.string.dlg_ok);
					SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);
					cc.disconnect();
				}else{
					// A false result from setShare is reported as the user not being found, with
					// %n in the message replaced by that name; on success setup reloads the list
					// so the new share appears.
					if (!cc.setShare(user, 1)){
						String msg = getActivity().getResources().getString(R.string.set_supervisor_not_found).replace("%n", user);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
						cc.disconnect();
					}else{
						cc.disconnect();
						setup();
					}
				}
			}
					
		}else{
			found = false;
		}
		return found;
	}
	
	/**
	 * Syncs with the currently selected data source: connect, log in, and run fullsync and redraw
	 * through setup only if hasUpdates reports changes, otherwise show a no-updates toast. A
	 * failed connect only shows a toast; a failed login opens the error dialog whose OK disables
	 * the cloud.
	 */
	private void ccsync() {
		CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
		CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
		if (!cc.connect()){
			String msg = getActivity().getResources().getString(R.string.cloud_error_io);
			SimpleDialogs.showSimpleToast(getActivity(), msg);
		}else{
			if (!cc.login()){														
				String msg = getActivity().getResources().getString(R.string.cloud_error_login);
				String mok = getActivity().getResources().getString(R.string.dlg_ok);
				SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);
			}else{
				if (cc.hasUpdates()){
					cc.fullsync();
					String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_sync_done);
					SimpleDialogs.showSimpleToast(getActivity(), msg);						
					setup();
				}else{
					String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_sync_noup);
					SimpleDialogs.showSimpleToast(getActivity(), msg);
				}
			}
			// Runs after both the login-failure and the success paths, since both opened the
			// connection.
			cc.disconnect();		
		}
	}	
	
	OnClickListener oclRefresh = new OnClickListener(){
		public void onClick(View v) {
			ccsync();			
		}
	};
	
	
	/**
	 * Opens the share dialog prefilled with a default user name; its answer arrives in recvMessage
	 * as DLG_SHARE.
	 */
	OnClickListener oclShare = new OnClickListener(){
		public void onClick(View v) {
			String head = getActivity().getResources().getString(R.string.set_supervisor);
			String preval = getActivity().getResources().getString(R.string.fragment_config_cloud_default_user);
			String sub = getActivity().getResources().getString(R.string.set_supervisor_info);
			String btok = getActivity().getResources().getString(R.string.global_ok);
			String btcancel = getActivity().getResources().getString(R.string.dlg_cancel);
			SimpleDialogs.showShareDataDlg(getActivity(), getHandler(), DLG_SHARE, head, sub, preval, btok, btcancel);
	
		}
	};
	
	/**
	 * Asks for confirmation through a two-button dialog whose answer is delivered as DLG_DISABLE.
	 */
	OnClickListener oclDisable = new OnClickListener(){
		public void onClick(View v) {
			String m1 = getActivity().getResources().getString(R.string.fragment_config_cloud_disable);
			String m2 = getActivity().getResources().getString(R.string.dlg_ok);
			String m3 = getActivity().getResources().getString(R.string.dlg_cancel);
			SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DISABLE, 0, m1, m2, m3);
		}
	};
	
	/**
	 * Makes the clicked row the active data source. The row tag has the form of a base64 user
	 * name, an underscore and an access number. The previous source and access level are saved
	 * before changeSlave so a failed connect can restore them; after a successful login the new
	 * source is synced if it has updates.
	 */
	OnClickListener oclAvSharedDataSrc = new OnClickListener(){
		public void onClick(View v) {
			String src = (String)v.getTag();			
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			if (ccfg == null || !ccfg.isActive()){
				switchToFragment(Config.class);
				return;
			}
			CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
			String prevS = ccfg.getCurrentSlave();
			int prevAR = ccfg.getSlaveAR();
			cc.changeSlave(StringHelpers.b64d(src.split("_")[0]), Integer.parseInt(src.split("_")[1]));
			if (cc.connect()){
				if (cc.login()){					
					if (cc.hasUpdates()){
						cc.fullsync();
						cc.disconnect();
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_sync_done);
						SimpleDialogs.showSimpleToast(getActivity(), msg);						
						setup();
					}else{
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_sync_noup);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
					}
				}else{					
					String msg = getActivity().getResources().getString(R.string.cloud_error_login);
					String mok = getActivity().getResources().getString(R.string.dlg_ok);
					SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);					
				}
				cc.disconnect();					
			}else{
				String msg = getActivity().getResources().getString(R.string.cloud_error_io);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
				// Only a connection failure rolls back to the saved source and access level.
				cc.changeSlave(prevS, prevAR);			
			}
			// The lists are redrawn in every case so the highlighted row matches the current
			// source.
			setup();
		}
	};
	
	/**
	 * Cycles the clicked share's access level on the server: the level from the tag is raised by
	 * one and wraps from 4 back to 1, so 1 becomes 2, 2 becomes 3 and 3 becomes 1.
	 */
	OnClickListener oclSharedDataSrcEdit = new OnClickListener(){
		public void onClick(View v) {
			String src = (String)v.getTag();			
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			if (ccfg == null || !ccfg.isActive()){
				switchToFragment(Config.class);
			}
			CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
			String user = StringHelpers.b64d(src.split("_")[0]);
			int access = Integer.parseInt(src.split("_")[1]);
			access++;
			if (access == 4){
				access=1;
			}
			if (cc.connect()){
				if (cc.login(true)){
					cc.setShare(user, access);
				}else{					
					String msg = getActivity().getResources().getString(R.string.cloud_error_login);
					String mok = getActivity().getResources().getString(R.string.dlg_ok);
					SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);					
				}
				cc.disconnect();					
			}else{
				String msg = getActivity().getResources().getString(R.string.cloud_error_io);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
			}
			setup();
		}
	};
	
	/**
	 * Removes the clicked share by setting its access level to 0 on the server, then redraws.
	 */
	OnClickListener oclSharedDataSrcDelete = new OnClickListener(){
		public void onClick(View v) {
			String src = (String)v.getTag();			
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			if (ccfg == null || !ccfg.isActive()){
				switchToFragment(Config.class);
			}
			CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
			String user = StringHelpers.b64d(src.split("_")[0]);
			int access = 0;
			if (cc.connect()){
				if (cc.login(true)){
					cc.setShare(user, access);
				}else{					
					String msg = getActivity().getResources().getString(R.string.cloud_error_login);
					String mok = getActivity().getResources().getString(R.string.dlg_ok);
					SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);					
				}
				cc.disconnect();					
			}else{
				String msg = getActivity().getResources().getString(R.string.cloud_error_io);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
			}
			setup();
		}
	};
	
	/**
	 * Rebuilds the whole screen. The shares arrive as up to two lists: index 0 holds the users
	 * this account shares with, and index 1, read only when the outer list has exactly two
	 * entries, holds the sources shared with this account.
	 */
	private void setup(){
		
		CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
		if (ccfg == null || !ccfg.isActive()){
			switchToFragment(Config.class);
			return;
		}
		
		LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_shared_data_container);
		// Rows are appended by inflating into these containers, so without clearing them each
		// redraw would duplicate every row.
		box.removeAllViews();
		LinearLayout box_s = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_shared_my_shares);
		box_s.removeAllViews();
		
		TextView tvaddr = (TextView) getActivity().findViewById(R.id.fragment_cloud_tvaddress);
		TextView tvuser = (TextView) getActivity().findViewById(R.id.fragment_cloud_tvusername);
		
		LinearLayout btrefresh = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_refresh);
		LinearLayout btshare = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_setsu);
		LinearLayout btdisable = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_disable);
		
		tvaddr.setText(ccfg.getAddress());
		tvuser.setText(ccfg.getusrname());
		
		btrefresh.setOnClickListener(oclRefresh);		
		btshare.setOnClickListener(oclShare);
		btdisable.setOnClickListener(oclDisable);
		
		CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
		if (!cc.connect()){
			String msg = getActivity().getResources().getString(R.string.cloud_error_io);
			SimpleDialogs.showSimpleToast(getActivity(), msg);
		}else{
			if (!cc.login(true)){
				cc.disconnect();
				String msg = getActivity().getResources().getString(R.string.cloud_error_io);
				String mok = getActivity().getResources().getString(R.string.dlg_ok);
				SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_ERR_OK, msg, mok);
			}else{
				ArrayList<ArrayList<String>> shares = cc.getShares();
				cc.disconnect();
				String currentslave = ccfg.getCurrentSlave();
				boolean selfselected = false;
				// An empty current slave, or the literal text null, means the account's own data
				// is the active source.
				if (currentslave.equals("null") || currentslave.equals("")){
					selfselected = true;
				}
				if (shares != null && shares.size() != 0){					
					ArrayList<String> myShares = shares.get(0);
					for (String x : myShares){
						addSharedData(x);
					}
					if (shares.size() == 2){
						ArrayList<String> sharedWithMe = shares.get(1);
						if (!selfselected){
							// When another source is active, the account's own data is added as a
							// selectable row with full access level 3, encoded like the server
							// entries so the click handler can parse its tag.
							addAvSharedData(StringHelpers.b64e(ccfg.getusrname()) + "_" + "3", false);
						}
						for (String s : sharedWithMe){
							// A malformed entry is printed and skipped so the remaining entries
							// still show.
							try{
								// A row is highlighted when its decoded user name equals the
								// current slave.
								boolean selected = StringHelpers.b64d(s.split("_")[0]).equals(currentslave);
								addAvSharedData(s, selected);
							}catch (Exception e){e.printStackTrace();}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds one row to the my-shares list for an entry of the form base64 user, underscore, access
	 * number; blank entries are ignored. Access 1 shows read-only, 2 tester, 3 full, and any other
	 * number shows Unknown. Both row buttons carry the entry as their tag so the edit and delete
	 * handlers can read the user and level.
	 */
	private void addSharedData(String ds){		
		if (!ds.trim().equals("")){
			Log.d("asd", ds);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_shared_my_shares);
			inflater.inflate(R.layout.fragment_cloud_sitem, box);
			// inflate with a parent attaches the new row to that parent, so the row is fetched as
			// the container's last child.
			RelativeLayout item = (RelativeLayout) box.getChildAt(box.getChildCount()-1);
				
			item.setTag(ds);
			
			String user = StringHelpers.b64d(ds.split("_")[0]);
			int access = Integer.parseInt(ds.split("_")[1]);
			String straccess = "Unknown";
			switch (access){
			case 1:
				straccess = getLocale(R.string.cloud_ar_readonly);
				break;
			case 2:
				straccess = getLocale(R.string.cloud_ar_tester);
				break;
			case 3:
				straccess = getLocale(R.string.cloud_ar_full);
				break;
			}
			
			TextView itemtv = (TextView) item.findViewById(R.id.fragment_cloud_item_tv1);
			itemtv.setText(user);
			TextView itemtv2 = (TextView) item.findViewById(R.id.fragment_cloud_item_tv2);
			itemtv2.setText(straccess);
		
			
			View delbtn = item.findViewById(R.id.fragment_cloud_item_btn2);
			View edtbtn = item.findViewById(R.id.fragment_cloud_item_btn);
			edtbtn.setTag(ds);
			delbtn.setTag(ds);
			edtbtn.setOnClickListener(oclSharedDataSrcEdit);
			delbtn.setOnClickListener(oclSharedDataSrcDelete);
		}
	}
	
	/**
	 * Adds one row to the shared-with-me list. The active source is only tinted and gets no click
	 * listener, so it cannot be chosen again; every other row switches the source when clicked.
	 * The first button's background is cleared and the second shows a download icon, and neither
	 * gets a listener.
	 */
	private void addAvSharedData(String ds, boolean selected){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.fragment_cloud_shared_data_container);
		inflater.inflate(R.layout.fragment_cloud_sitem, box);
		RelativeLayout item = (RelativeLayout) box.getChildAt(box.getChildCount()-1);
			
		item.setTag(ds);
		if (!selected){
			item.setOnClickListener(oclAvSharedDataSrc);
		}else{
			item.setBackgroundColor(0xaaaaaaff);
		}
		
		String user = StringHelpers.b64d(ds.split("_")[0]);
		int access = Integer.parseInt(ds.split("_")[1]);
		String straccess = "Unknown";
		switch (access){
		case 1:
			straccess = getLocale(R.string.cloud_ar_readonly);
			break;
		case 2:
			straccess = getLocale(R.string.cloud_ar_tester);
			break;
		case 3:
			straccess = getLocale(R.string.cloud_ar_full);
			break;
		}
		
		TextView itemtv = (TextView) item.findViewById(R.id.fragment_cloud_item_tv1);
		itemtv.setText(user);
		TextView itemtv2 = (TextView) item.findViewById(R.id.fragment_cloud_item_tv2);
		itemtv2.setText(straccess);		
	
		View edtbtn = item.findViewById(R.id.fragment_cloud_item_btn);
		edtbtn.setBackgroundResource(0);
		item.findViewById(R.id.fragment_cloud_item_btn2).setBackgroundResource(R.drawable.clouddown);
		
	}
	
}
