/*
 * Edit screen for one Wasserpflegemittel record. On resume it takes the record passed as the
 * fragment parameter, or builds one from default strings, then loads the scenario groups from
 * MzStaticDB, binds the views and fills them from the record. Click and text listeners write user
 * changes straight into mWpm. Save reads the text fields again, validates them, inserts or updates
 * through DatabaseHandler and returns to Wpm. Delete opens a two-button dialog whose reply comes
 * back through recvMessage under DLG_DELETE; a DBID of -1 marks a record not yet stored.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ParameterName;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.ArrayList;

public class WpmDetail extends SuperFragment
{
	/**
	 * Message code handed to showSimpleTwoBtnDialog and matched against message.what in
	 * recvMessage.
	 */
	private static int DLG_DELETE = 0x1001;
	private LayoutInflater inflater;
	
	/**
	 * Shared by every listener below, which change it in place; when it came from getParam it is
	 * that same object, not a copy.
	 */
	private Wasserpflegemittel mWpm;
	/**
	 * Filled by loadData; setupUi inflates one selectable row per entry.
	 */
	private ArrayList<ParameterName> szGroups;
	
	private LinearLayout uiSz;
	private LinearLayout uiSzList;
	private TextView uiSzUnit;
	private EditText uiAmount;
	private EditText uiUnit;
	private EditText uiChange;
	private TextView uiChangeHead;
	private TextView uiSzTv;
	private EditText uiName;
	private RadioButton uiEff1;
	private RadioButton uiEff2;
	private RadioButton uiType1;
	private RadioButton uiType2;
	private RadioButton uiType3;
	private RadioButton uiType4;
	private Button uiSave;
	
	@Override
	protected void onFragResume()
	{
		// A null parameter means a new record, so each resume without a parameter starts again
		// from defaults.
		if (getParam() == null)
			newWpm();
		else 
			mWpm = (Wasserpflegemittel) getParam();
		// If loading fails, setupUi is skipped, so no view is filled and no listener is attached.
		if (loadData())
			setupUi();
	}

	/**
	 * The row's tag, set in inflateSz, is the group chosen; its id goes into mWpm.szgroup, its
	 * name and unit into the header, and the list collapses. Any Throwable, such as a tag of
	 * another type, is printed and ignored.
	 */
	private OnClickListener sz_ocl = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try {
				ParameterName szgrp = (ParameterName) v.getTag();
				mWpm.szgroup = szgrp.getId();
				uiSzTv.setText(szgrp.getGrName());
				uiSzList.setVisibility(View.GONE);
				uiSzUnit.setText(szgrp.getUnit());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
	
	@Override
	public Class getLogicalParent()
	{
		return Wpm.class;
	}
	@Override
	protected void onFragPause() {}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.fragment_wpmd;
	}

	@Override
	public boolean recvMessage(Message message)
	{
		boolean ret = true;
		// Returns true for DLG_DELETE even when nothing is deleted, and false for any other code
		// so the message is left for another handler.
		if (message.what == DLG_DELETE) {
			// A record with DBID -1 was never stored, so there is nothing to delete and the screen
			// stays open.
			if (mWpm.DBID != -1) 
			{
				DatabaseHandler dbh = new DatabaseHandler(getActivity());
				dbh.deleteWasserpflegemittel(mWpm);
				switchToFragment(Wpm.class);
			}
		} else
			ret = false;
		return ret;
	}
	
	private boolean loadData()
	{
		boolean ret = true;
		
		try {
			// The database is opened only for the read and closed straight after; any Throwable,
			// including one from getting the inflater, makes loadData return false.
			MzStaticDB mzdb = new MzStaticDB(getActivity(),0);
			mzdb.open();
			szGroups = mzdb.getAllScenarioGroups();
			mzdb.close();
			
			// Needed by inflateSz, so it must be set before setupUi builds the group rows.
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch(Throwable t) {
			t.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	private void newWpm() {
		String defName = getActivity().getResources().getString(R.string.wpm_name_default);
		String defUnit = getActivity().getResources().getString(R.string.wpm_units);
		mWpm = new Wasserpflegemittel(defName,defUnit);
	}
	
	private void bindUi() {
		uiName = (EditText) getActivity().findViewById(R.id.fragment_wpmd_name_edt);
		uiSz = (LinearLayout) getActivity().findViewById(R.id.fragment_wpmd_szgrp);
		uiSzTv = (TextView)getActivity().findViewById(R.id.fragment_wpmd_szgrp_tv);
		uiSzList = (LinearLayout)getActivity().findViewById(R.id.fragment_wpmd_szgrp_list);
		uiEff1 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_effect_rg_dec);
		uiEff2 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_effect_rg_inc);
		uiType1 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_rg_t1);
		uiType2 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_rg_t2);
		uiType3 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_rg_t3);
		uiType4 = (RadioButton)getActivity().findViewById(R.id.fragment_wpmd_rg_t4);
		uiAmount = (EditText)getActivity().findViewById(R.id.fragment_wpmd_amount);
		uiUnit = (EditText)getActivity().findViewById(R.id.fragment_wpmd_unit);
		uiChangeHead = (TextView)getActivity().findViewById(R.id.fragment_wpmd_change_tv);
		uiChange = (EditText)getActivity().findViewById(R.id.fragment_wpmd_change);
		uiSave = (Button)getActivity().findViewById(R.id.fragment_wpmd_save);
		uiSzUnit = (TextView)getActivity().findViewById(R.id.fragment_wpmd_unit_final);
	}
	
	private void inflateSz(ParameterName szgrp) {
		// Inflating with uiSzList as root attaches the row to the list and returns the list, not
		// the row, so the new row is fetched as the last child.
		inflater.inflate(R.layout.fragment_remote_control_accountitem, uiSzList);
		ViewGroup item = (ViewGroup) uiSzList.getChildAt(uiSzList.getChildCount()-1);
		item.setTag(szgrp);
		TextView itemtv = (TextView) item.findViewById(R.id.fragment_remote_control_accountitem_text);
		itemtv.setText(szgrp.getGrName());
		item.setOnClickListener(sz_ocl);
	}
	
	private void setupChangeHead() {
		String per_l = getActivity().getResources().getString(R.string.wpm_per_liter);
		String per_l_long = getActivity().getResources().getString(R.string.wpm_per_liter_long);
		// With amount 2.5 and unit "ml" the header reads "2.5 ml " followed by the two per-litre
		// strings; a whole amount such as 10 shows as "10.0" because of double concatenation.
		uiChangeHead.setText(mWpm.amount+" "+mWpm.unit+" "+per_l+" "+per_l_long);
	}
	
	private OnClickListener save_ocl = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mWpm.chemicalname = uiName.getText().toString();
			// A name of only spaces counts as empty; the untrimmed text has already been written
			// to mWpm before the toast and return.
			if(mWpm.chemicalname.trim().equals(""))
			{
				String msg = getActivity().getResources().getString(R.string.wpm_name_empty);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
				return;
			}
			
			try{
				// Empty or non-numeric text throws NumberFormatException; if amount parses but
				// change fails, mWpm keeps the new amount while unit stays unchanged.
				mWpm.amount =Double.parseDouble(uiAmount.getText().toString());
				mWpm.change = Double.parseDouble(uiChange.getText().toString());
				mWpm.unit = uiUnit.getText().toString();
			} catch (Throwable t) {
				t.printStackTrace();
				String msg = getActivity().getResources().getString(R.string.wpm_invalid_fields);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
				return;
			}
			
			DatabaseHandler db = new DatabaseHandler(getActivity());
			// On insert the returned id is kept, so a later save of the same object updates
			// instead of inserting again.
			if (mWpm.DBID == -1) {
				mWpm.DBID = db.addWasserpflegemittel(mWpm);
			} else {
				db.updateWasserpflegemittel(mWpm);
			}
			db.close();
			Log.d("WpmD","Saved wpm!");
			switchToFragment(Wpm.class);
		}
	};
	
	private void setupUi() {
		bindUi();
		uiName.setText(mWpm.chemicalname);
		Log.d("WpmD","chem name = "+mWpm.chemicalname+" szid = "+mWpm.szgroup);
		// effect false checks the "dec" button, true the "inc" button.
		uiEff1.setChecked(mWpm.effect == false);
		uiEff2.setChecked(mWpm.effect == true);
		// Types 0 to 3 map to the four buttons in order; any other value leaves all four
		// unchecked.
		uiType1.setChecked(mWpm.type == 0);
		uiType2.setChecked(mWpm.type == 1);
		uiType3.setChecked(mWpm.type == 2);
		uiType4.setChecked(mWpm.type == 3);
		// A new record shows its amount in Java's double form, for example "0.0".
		uiAmount.setText(""+mWpm.amount);
		uiUnit.setText(mWpm.unit);
		uiChange.setText(""+mWpm.change);
		setupChangeHead();
		// Every group gets a row, but the label and unit are set only for the group whose id
		// matches mWpm.szgroup; if none matches, both keep their layout defaults. The rows of an
		// earlier resume are removed first.
		uiSzList.removeAllViews();
		for(ParameterName szgrp : szGroups) {
			inflateSz(szgrp);
			if (szgrp.getId() == mWpm.szgroup) {
				uiSzUnit.setText(szgrp.getUnit());
				uiSzTv.setText(szgrp.getGrName());
			}
		}
		
		uiSz.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the group header toggles the list between visible and gone.
				uiSzList.setVisibility(uiSzList.getVisibility() == View.VISIBLE ?
										View.GONE : View.VISIBLE);
			}
		});
		
		// Each effect button unchecks the other itself and records the choice, so mWpm.effect
		// follows the last tap.
		uiEff1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uiEff1.setChecked(true);
				uiEff2.setChecked(false);
				mWpm.effect = false;
			}
		});
		
		uiEff2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uiEff1.setChecked(false);
				uiEff2.setChecked(true);
				mWpm.effect = true;
			}
		});
		
		// The four type handlers set mWpm.type to 0, 1, 2 or 3 and check only their own button.
		uiType1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWpm.type = 0;
				uiType1.setChecked(true);
				uiType2.setChecked(false);
				uiType3.setChecked(false);
				uiType4.setChecked(false);
			}
		});
		
		uiType2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWpm.type = 1;
				uiType1.setChecked(false);
				uiType2.setChecked(true);
				uiType3.setChecked(false);
				uiType4.setChecked(false);
			}
		});
		
		uiType3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWpm.type = 2;
				uiType1.setChecked(false);
				uiType2.setChecked(false);
				uiType3.setChecked(true);
				uiType4.setChecked(false);
			}
		});
		
		uiType4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWpm.type = 3;
				uiType1.setChecked(false);
				uiType2.setChecked(false);
				uiType3.setChecked(false);
				uiType4.setChecked(true);
			}
		});
		
		// One watcher serves all three fields; a blank amount or change keeps its previous value,
		// and a parse error is printed and ignored, so the header always refreshes with the last
		// valid numbers.
		TextWatcher otv = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable e)
			{
				try {
					if(!uiAmount.getText().toString().trim().equals("")) {
						mWpm.amount = Double.parseDouble(uiAmount.getText().toString());
					}
					if(!uiChange.getText().toString().trim().equals("")) {
						mWpm.change = Double.parseDouble(uiChange.getText().toString());
					}
					mWpm.unit = uiUnit.getText().toString();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				setupChangeHead();
			}
		};
		
		// Attached after the fields are filled, so the setText calls above do not fire it.
		uiAmount.addTextChangedListener( otv );
		uiChange.addTextChangedListener( otv );
		uiUnit.addTextChangedListener( otv );
		
		uiSave.setOnClickListener(save_ocl);
		
		Button delete = (Button)getActivity().findViewById(R.id.fragment_wpmd_delete);
		// Hidden for an unsaved record, matching the DBID check in recvMessage.
		delete.setVisibility(mWpm.DBID == -1 ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String m1 = getActivity().getResources().getString(R.string.dlg_ok);
				String m2 = getActivity().getResources().getString(R.string.wpm_delete_dlg);
				String m3 = getActivity().getResources().getString(R.string.dlg_cancel);
				// The dialog posts DLG_DELETE to this fragment's handler, where recvMessage
				// performs the delete.
				SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE, 0, m2, m1, m3);
			}
		});
	}
}
