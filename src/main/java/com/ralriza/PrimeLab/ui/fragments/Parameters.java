/*
 * Shows water-test parameter groups read from a static database as an expandable list, where each
 * group opens into its scenarios with reference range, device range, reagents and a status line.
 * With a connected device, a tab bar switches between the full list and a list filtered to
 * scenarios the device holds a license for. Clicking a scenario either stores its id and name in
 * preferences and switches to remote control, or asks for a license code in an edit dialog. The
 * dialog's answer comes back through recvMessage. The database handle is opened on resume and
 * closed on pause, and every list-building method reads it in between.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.devicectrl.data.H2OScenario;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ParameterName;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.ArrayList;

public class Parameters extends SuperFragment {
		
	private final int UI_SUBRENDER = 10;
	private final int UI_SUBRENDER_LAST = 11;
	private final int UI_WORKING = 12;
	/**
	 * Message code given to the license edit dialog so that its result can be recognised in
	 * recvMessage.
	 */
	private final int DLG_ACTIVATE = 10005000;
	
	// 0: Android tab, 1: PrimeLab tab
	private int mListState = 0;
	
	/**
	 * Opened in onFragResume and closed and nulled in onFragPause; populateList, loadGroupChildren
	 * and loadSubItem all dereference it, so they must only run while the fragment is resumed.
	 */
	private MzStaticDB mzDB = null;
	
	public volatile Boolean mWorking = false;
	

	@Override
	protected void onFragResume() {
		// mListState is never reset here, so without a param or device the tab chosen before the
		// pause is kept.
		if (getParam() != null) {
			//Open the PrimeLab tab only if a device is connected
			if (getSessionPrimelab() != null)
				mListState=1;
		}
		// The null check stops a second handle being opened; onFragPause nulls the field so the
		// next resume opens a fresh one.
		if(mzDB==null) {
			mzDB = new MzStaticDB(getActivity(), 0);
			mzDB.open(); 
		}
		populateList();
	}

	@Override
	protected void onFragPause() {
		if(mzDB!=null) {
			mzDB.close();
			mzDB=null;
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_parameters;
	}
	
	/**
	 * Returns true for the two codes handled here and false otherwise, so other messages are left
	 * to the caller.
	 */
	@Override
	public boolean recvMessage(Message m) {
		
		if (m.what == DLG_ACTIVATE) {
			// The text the user typed into the edit dialog, passed unchanged to the device as the
			// license code.
			String e = m.getData().getString("oclresult");
			if(getSessionPrimelab() != null) {
				if(!getSessionPrimelab().sessionActivateLicense(e)) {
					String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_activate_fail);
					SimpleDialogs.showSimpleToast(getActivity(), msg);
				} else {
					String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_activate_ok);
					SimpleDialogs.showSimpleToast(getActivity(), msg);
					populateList();	// Reload list with changed values
				}
			}
			return true;
		} else if (m.what == this.UI_WORKING) {
			// Short "working" toast for the UI_WORKING code; no list change happens here.
			SimpleDialogs.showSimpleToastShort(
					getActivity(),
					getActivity().getResources().getString(R.string.dlg_working)
			);
			return true;
		}
		return false;
	}
	
	
	/*
	 *  Render Szenario as sub-element in parameter tree
	 */
	private void renderSubItem(ViewGroup target, String szname, int szid, 
				String trange, ArrayList<String> reags) {
		
		// Read once per item; null means no device, which hides both the device range and the
		// status line below.
		PrimelabDevice pld = getSessionPrimelab();
		
		//Szenario is active on the connected device
		boolean active = (pld==null)? false:(pld.getInfo().getSzenarioStatus(szid)>0);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate the sub item into the group's sublist and take the new child
		ViewGroup ct = (ViewGroup) target.findViewById(R.id.fragment_parameters_sublist);
		inflater.inflate(R.layout.fragment_parameters_item_subitem, ct);
		// inflate with a root attaches the new view and returns the root, so the new item is taken
		// as the last child of the sublist.
		ViewGroup item = (ViewGroup) ct.getChildAt(ct.getChildCount()-1);
		// The tag stores the id and name as "id_name". mSzenarioOCL splits it on underscores and
		// reads the id from part 0 and the name from part 1.
		item.setTag(Integer.toString(szid)+ "_" +szname);
		
		TextView tv = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView1);
		tv.setText(szname);
		
		TextView reagtvr = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView_head_range);
		// loadSubItem always passes the range label plus either numbers or " N/A", so from there
		// this text is never empty.
		reagtvr.setVisibility((trange.equals(""))?View.GONE:View.VISIBLE);
		reagtvr.setText(trange);
		
		//DEVICE RANGE
		TextView devrange = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView_head_range_device);
		if(pld==null) {
			devrange.setVisibility(View.GONE);
		} else {
			// The device range is shown only when min < max, e.g. 7.2 and 7.6 give "<label> 7.2 -
			// 7.6". Equal or reversed bounds hide it, and so does NaN, because any comparison with
			// NaN is false.
			double min = pld.getInfo().getParamIdealMin(szid);
			double max = pld.getInfo().getParamIdealMax(szid);
			if (min == Double.NaN || min == Double.POSITIVE_INFINITY || 
				max == Double.NaN || max == Double.NEGATIVE_INFINITY ||
				!(min < max))
				devrange.setVisibility(View.GONE);
			else {
				String t = getActivity().getResources().getString(R.string.fragment_parameters_range_device);
				t = t + " " + Double.toString(min) + " - " + Double.toString(max);
				devrange.setText(t);
				devrange.setVisibility(View.VISIBLE);
			}
		}
		
		TextView reagtvh = (TextView) item.findViewById(R.id.fragment_parameters_sub_textViewh);
		TextView reagtv1 = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView2);
		TextView reagtv2 = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView3);
		TextView reagtv3 = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView4);
		TextView reagtv4 = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView5);
		
		if(reags == null)
			reagtvh.setVisibility(View.GONE);
		else {
			// Up to four reagents are shown and any beyond the fourth are not. For example, two
			// reagents show the header and rows one and two, while rows three and four are set to
			// GONE.
			reagtvh.setVisibility((reags.size()>0)?View.VISIBLE:View.GONE);
			reagtv1.setVisibility((reags.size()>0)?View.VISIBLE:View.GONE);
			reagtv1.setText((reags.size()>0)?reags.get(0):"");
			reagtv2.setVisibility((reags.size()>1)?View.VISIBLE:View.GONE);
			reagtv2.setText((reags.size()>1)?reags.get(1):"");
			reagtv3.setVisibility((reags.size()>2)?View.VISIBLE:View.GONE);
			reagtv3.setText((reags.size()>2)?reags.get(2):"");
			reagtv4.setVisibility((reags.size()>3)?View.VISIBLE:View.GONE);
			reagtv4.setText((reags.size()>3)?reags.get(3):"");
		}

		TextView status = (TextView) item.findViewById(R.id.fragment_parameters_sub_textView_status);
		if(pld==null) {
			//No device connected -> no status text
			status.setVisibility(View.GONE);
			// Without a device, a click goes to mSzenarioOCL. On the Android tab that does nothing
			// unless a device is connected.
			item.setOnClickListener(mSzenarioOCL);
		} else {
			// active comes from getSzenarioStatus(szid) > 0 on the device info.
			if(active){
				//This Szenario is active -> Render -Start this Test- button
				String starttest = getActivity().getResources().getString(R.string.fragment_parameters_start);
				status.setText(starttest);
				item.setOnClickListener(mSzenarioOCL);
			} else {
				//This Szenario is disabled -> Render only "activate" button
				String activate = getActivity().getResources().getString(R.string.fragment_parameters_activate);
				status.setText(activate);
				item.setOnClickListener(subclicklistener_activate);
			}
		}
	}
	
	/**
	 * Opens the license edit dialog prefilled with "####-####". The entered code reaches
	 * getHandler() as DLG_ACTIVATE, and recvMessage then sends it to the device and rebuilds the
	 * list on success.
	 */
	private OnClickListener subclicklistener_activate =  new OnClickListener() {

		@Override
		public void onClick(View v) {

			String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_activate);
			if(getSessionPrimelab() != null) {
	    		String oldname = "####-####";
	    		SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), DLG_ACTIVATE, msg, oldname);
			}
		}
	};
	
	private OnClickListener mSzenarioOCL = new OnClickListener() {

		@Override
		public void onClick(View v) {
			//Get szenario id and name from Tag 
			String szinfo[]= ((String)v.getTag()).split("_", 2);
			// The limit of 2 keeps underscores in the name, e.g. tag "12_Free_Cl" gives id 12 and
			// name "Free_Cl".
			Szenario sz = new Szenario(Integer.parseInt(szinfo[0]), szinfo[1]);
			
			// On the PrimeLab tab with a device, the id and name are saved for RemoteControl
			// before switching. Without a device, the fragment switches back to Parameters.
			if(mListState != 0) {
				if(getSessionPrimelab() != null) {
					// PRIMELAB START REMOTE CONTROL
					AppSharedPreferences.setRCSZID(getActivity(), sz.getSzenarioid());
					AppSharedPreferences.setRCSZStr(getActivity(), sz.getSzenarioName());
					switchToFragment(RemoteControl.class, new Object());
				} else {
					// NO PRIMELAB all tabs
					switchToFragment(Parameters.class);
				}
			} else {
				// ANDROID TAB
				
				if(getSessionPrimelab() != null) {
					//Szenario not active on the device -> ask for a license
					if(!getSessionPrimelab().getInfo().isScenarioActive(sz)) {
						String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_activate);
			    		String oldname = "####-####";
			    		SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), DLG_ACTIVATE, msg, oldname);
					} else {
						//Szenario is licensed, Device is connected. requirements are full filled
						//Switch to RC and deliver action
						AppSharedPreferences.setRCSZID(getActivity(), sz.getSzenarioid());
						AppSharedPreferences.setRCSZStr(getActivity(), sz.getSzenarioName());
						switchToFragment(RemoteControl.class, new Object());	
					}
				}
			}
		}
	};
	
	private void loadGroupChildren(ViewGroup parent) {
		// The group name is read back from the label that populateList filled in, so the label
		// text must match the database group name.
		String grpname = ((TextView) parent.findViewById(R.id.fragment_parameters_item_textView1)).getText().toString();
		ArrayList<Szenario> szenarios = mzDB.getAllScenarios(grpname);

		for (int i=0;i<szenarios.size();i++) {
			// On the Android tab, or with no device, every scenario is added. On the PrimeLab tab,
			// a scenario is added for each device entry with the same id that is licensed.
			if(mListState == 0  || getSessionPrimelab() == null) {
				//No filter here
				loadSubItem(parent, szenarios.get(i), getHandler(), (i+1==szenarios.size()));
			} else {
				for(H2OScenario sz : getSessionPrimelab().getInfo().scenarios) {
					if(sz.getScenarioID() == szenarios.get(i).getSzenarioid() && sz.getisLicensed()) {
						loadSubItem(parent, szenarios.get(i), getHandler(), (i+1==szenarios.size()));
					}
				}
			}
		}
	}
	
	/**
	 * Errors are caught and logged under "PAM", so a scenario that fails to load is skipped and
	 * the loop in loadGroupChildren carries on with the rest of the group.
	 */
	private void loadSubItem(ViewGroup parent, Szenario sz, Handler h, boolean last) {

		try {

			//Assemble Rendering
			String szname = sz.getSzenarioName();
			int szid = sz.getSzenarioid();

			String trange = getActivity().getResources().getString(R.string.fragment_parameters_range);
			
			//Get min/Max from DB
			WaterParam mm = mzDB.getSZminMax(sz);
			// Limits 0.5 and 3.0 give "<label>  0.5 - 3.0". No database row, or equal limits,
			// gives "<label> N/A".
			if(mm!=null && mm.getLimitMin()!=mm.getLimitMax()) {
				trange += "  " + mm.getLimitMin()+" - "+mm.getLimitMax();
			} else {
				trange += " N/A";
			}
			
			ArrayList<String> reags = mzDB.getSzenarioReagent(sz.getSzenarioName());
			
			renderSubItem(parent, szname, szid, trange, reags);
			
		} catch (Throwable t){
			Log.e("PAM", "Critical error loading szenario!" + t.getMessage());
			t.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the tab bar and the group list from scratch. It is called on resume, on tab clicks
	 * and after a successful activation.
	 */
	private void populateList() {
		/* Android tab [0] or PRIMELAB tab [1];
		 * the tab bar is only shown with a connected device
		 */
		ArrayList<ParameterName> szengrps = mzDB.getAllScenarioGroups();
		
		LinearLayout tabbar = (LinearLayout) getActivity().findViewById(R.id.fragment_parameters_tabs);
		// Without a device the tab bar is hidden and the list always follows the Android branch
		// below.
		tabbar.setVisibility((getSessionPrimelab() == null)? View.GONE : View.VISIBLE);
		
		int colorOffTop = Color.rgb(238, 238, 255);
		int colorOffBot = Color.rgb(170, 170, 255);
		int colorOnTop = Color.rgb(102, 102, 255);
		int colorOnBot = Color.rgb(34, 34, 255);
		
		LinearLayout tabAndroid = (LinearLayout) getActivity().findViewById(R.id.fragment_parameters_tabs_android);
		View tabAndroidV = getActivity().findViewById(R.id.fragment_parameters_tabs_android_dis);
		LinearLayout tabPrime = (LinearLayout) getActivity().findViewById(R.id.fragment_parameters_tabs_primelab);
		View tabPrimeV = getActivity().findViewById(R.id.fragment_parameters_tabs_primelab_dis);
		
		// The PrimeLab view needs both mListState != 0 and a device. If mListState is 1 but the
		// device is gone, the Android colors and the unfiltered list are used.
		if(mListState != 0 && getSessionPrimelab() != null) {
			tabAndroid.setBackgroundColor(colorOffTop);
			tabAndroidV.setBackgroundColor(colorOffBot);
			tabPrime.setBackgroundColor(colorOnTop);
			tabPrimeV.setBackgroundColor(colorOnBot);
			//Keep only groups with a licensed szenario on the device
			ArrayList<H2OScenario> primedata = getSessionPrimelab().getInfo().scenarios;
			ArrayList<ParameterName> activeFilter = new ArrayList<ParameterName>();
			// For each group the scenarios are queried again and compared with every device entry.
			// A group is kept if at least one of its scenarios is licensed on the device.
			for(int i=0;i<szengrps.size();i++) {
				//We have no quick group->sz map here, check for one active
				boolean hasActiveSzenarios = false;
				ArrayList<Szenario> szens = mzDB.getAllScenarios(szengrps.get(i).getName());
				for (int x=0;x<szens.size();x++) {
					for(int k=0;k<primedata.size();k++) {
						if(primedata.get(k).getScenarioID() == szens.get(x).getSzenarioid()
						&& primedata.get(k).getisLicensed()) {
							hasActiveSzenarios = true;
						}
					}
				}
				if (hasActiveSzenarios)
					activeFilter.add(szengrps.get(i));
			}
			szengrps=activeFilter;
		} else {
			tabAndroid.setBackgroundColor(colorOnTop);
			tabAndroidV.setBackgroundColor(colorOnBot);
			tabPrime.setBackgroundColor(colorOffTop);
			tabPrimeV.setBackgroundColor(colorOffBot);
		}
		
		// The listeners are set again on every rebuild. Each click acts only when it changes the
		// state, showing a toast and then rebuilding the list.
		tabAndroid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mListState != 0){
					mListState = 0;
					SimpleDialogs.showSimpleToast(getActivity(),
							getActivity().getResources().getString(R.string.dlg_working));
					populateList();
				}
			}
		});
		
		tabPrime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mListState == 0){
					mListState = 1;
					SimpleDialogs.showSimpleToast(getActivity(),
							getActivity().getResources().getString(R.string.dlg_working));
					populateList();
				}
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout ct = (LinearLayout) getActivity().findViewById(R.id.fragment_parameters_list_container);
		// Clearing the container also drops any sublists that were already expanded, so the
		// children load again lazily.
		ct.removeAllViews();
		for (int i=0;i<szengrps.size();i++) {
			inflater.inflate(R.layout.fragment_parameters_item, ct);
			ViewGroup ni = (ViewGroup) ct.getChildAt(ct.getChildCount()-1);
			TextView label = (TextView) ni.findViewById(R.id.fragment_parameters_item_textView1);
			label.setText(szengrps.get(i).getName());
			ni.setOnClickListener(mGroupListener);
		}
	}
	
	
	/**
	 * Toggles a group's sublist. Children are loaded only when the sublist is empty, so later
	 * toggles reuse the same views until populateList clears them.
	 */
	OnClickListener mGroupListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewGroup me = (ViewGroup) v;
			ViewGroup ct = (ViewGroup) me.findViewById(R.id.fragment_parameters_sublist);
			
			if(ct.getVisibility() == View.GONE) {
				ct.setVisibility(View.VISIBLE);
				if(ct.getChildCount() == 0) {
					loadGroupChildren(me);
				}
			} else {
				ct.setVisibility(View.GONE);
			}
		}
	};
}
