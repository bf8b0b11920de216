/*
 * Creates a customer account on the connected device session, on this phone (the local database,
 * or the cloud when a cloud config is active), or on both, chosen by two checkboxes. Resuming
 * gives the text fields a placeholder behaviour, sets the checkbox labels and the default choice
 * from an Integer parameter, and attaches the create handler. The create handler reads the form,
 * rejects missing required fields and duplicates, then adds the account to the device first and
 * only afterwards to the phone side. All messages are gathered into one string and shown as a
 * single toast.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

public class NewAccount extends SuperFragment {

	@Override
	public Class getLogicalParent() {
		// Used as the screen to go back to from here.
		return Accounts.class;
	}

	@Override
	protected void onFragResume() {
		 setupEditTextViews();
		 setupCheckboxViews();
		 setupCreateButton();
	}

	@Override
	protected void onFragPause() {
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_new_account;
	}

	@Override
	public boolean recvMessage(Message message) {
		// Code 0 is the one given to the confirmation dialogs shown by this fragment; the message
		// is consumed and nothing else happens.
		if (message.what == 0) {

			return true;
		}
		return false;
	}

	private void setupCreateButton() {
		 // Checks run in order and each one is skipped once an error is set: a target must be
		 // chosen, the required fields must be filled, then duplicate checks on the device and in
		 // the local accounts.
		 Button finish = (Button)getActivity().findViewById(R.id.new_account_create);
		 finish.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {
				 boolean error = false;
				 String msg = "";
				 AccountData account = gatherAccountData();
				 selectionState selection = getSelectionState();
				 if(selection.blocal == false && selection.bdevice == false) {
					 msg += getActivity().getResources().getString(R.string.fragment_new_account_error1) + "\n";
					 error = true;
				 }
				 if(!error && account == null) {
					 msg += getActivity().getResources().getString(R.string.fragment_new_account_error2) + "\n";
					 error = true;
				 }
				 if(selection.bdevice && !error) {
					 // The device duplicate check needs both a session and its info; without
					 // either, the device is reported as unreachable.
					 if (getSessionPrimelab() != null && getSessionPrimelab().getInfo() != null) {
						 if(account.isInList(getSessionPrimelab().getInfo().users) != null) {
							 msg += getActivity().getResources().getString(R.string.fragment_new_account_error_already_exists_primelab) + "\n";
						     error = true;
					     }
					 } else {
						 msg = getActivity().getResources().getString(R.string.fragment_new_account_error_primelab_down) + "\n";
						 error = true;
					 }
				 }
				 // Opened whatever the selection is, and closed either after the local check or in
				 // its catch.
				 DatabaseHandler db = new DatabaseHandler(getActivity());
				 if(selection.blocal && !error) {
					 // A failure while reading the stored accounts shows its message and stops the
					 // handler.
					 try { if(account.isInList(db.getAllAccounts()) != null) {
						 msg += getActivity().getResources().getString(R.string.fragment_new_account_error_already_exists_android) + "\n";
						 error = true;
					 }} catch (Throwable e) {
						 msg += getActivity().getResources().getString(R.string.database_account_data_error_parsing_data) + "\n";
						 SimpleDialogs.showSimpleToast(getActivity(), msg);
						 db.close();
						 return;
					 }
				 }
				 db.close();
				 // The device add runs before the phone side. If the device refuses, `error`
				 // becomes true, the phone step is skipped and the form stays open.
				 if (!error) {
					 if (selection.bdevice) {
						 error = !getSessionPrimelab().sessionAddUser(account);
						 msg += getActivity().getResources().getString(error ? R.string.fragment_new_account_fail_primelab : R.string.fragment_new_account_created_primelab)+ "\n";
					 }
					 if(selection.blocal && !error) {
						 CloudConfig ccfg =CloudConfig.getCloudConfig(getActivity());
						 if(ccfg != null && ccfg.isActive() ) {
							 // Slave AR values 1 and 2 are refused. The early return skips the
							 // toast, so text gathered so far, such as a device success, is not
							 // shown, and an account already added to the device remains there.
							 if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
								 String m1 = getLocale(R.string.cloud_op_denied);
								 SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
								 return;
							 }
							 CloudConnection  cc = new CloudConnection(getHandler(),ccfg, getActivity());
							 // A failed connection only appends a message; it does not fall back
							 // to the local database. A failed login shows a critical error but
							 // leaves `error` false, so the toast and the switch to the account
							 // list still follow.
							 if (!cc.connect()) { //no IO
								 msg += getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud_io);
							 } else {
								 if (!cc.login()) {
									 String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
									 String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
									 String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
									 cc.disconnect();
									 displayCriticalError(msgh,msgb,msgs);
								 } else if (!cc.addUser(account)) {
									 msg += getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud);
								 } else {
									 msg += getActivity().getResources().getString(R.string.fragment_new_account_created_android_cloud) + "\n";
								 }
								 cc.disconnect();
							 }
						 } else {
							 // Without an active cloud config, the account is written to the local
							 // database instead.
							 db = new DatabaseHandler(getActivity());
							 msg += getActivity().getResources().getString(R.string.fragment_new_account_created_android) + "\n";
							 db.addAccount(account);
							 db.close();
						 }
					 }
					 SimpleDialogs.showSimpleToast(getActivity(), msg);
					 // A refusal by the device keeps the form, so the user can try again.
					 if (!error) switchToFragment(Accounts.class);
				 } else {
					 // The reasons gathered so far are followed by the "canceled" text in one
					 // toast.
					 msg += getActivity().getResources().getString(R.string.global_operation_canceled);
					 SimpleDialogs.showSimpleToast(getActivity(), msg);
				 }

			 }
		 });
	}

	private void setupEditTextViews() {
		
		
		// Emulates placeholders by writing the hint into the field as real text. On focus, a field
		// whose trimmed text equals its hint is cleared and turned black. On losing focus, a blank
		// field is turned grey and gets the hint text back. gatherAccountData compares against
		// string resources, so those must match the hints for an untouched field to count as
		// empty.
		View.OnFocusChangeListener cleaner = new View.OnFocusChangeListener(){
		    
			@Override
	        public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					String def = ((EditText)v).getHint().toString();
					
					if(((EditText)v).getText().toString().trim().equals(def))
			        {
			            ((EditText)v).setText("");
			            ((EditText)v).setTextColor(Color.rgb(0,0,0));
			        }
				}
				else
			    {
			        if(((EditText)v).getText().toString().trim().equals(""))
			        {
			        	((EditText)v).setTextColor(Color.rgb(171,171,171));
			            String def = ((EditText)v).getHint().toString();
			            ((EditText)v).setText(def);
			        }
			    }
	        }
	        
	    };
		
		
		
		// All fifteen form fields share the one listener.
		EditText surname = (EditText)getActivity().findViewById(R.id.new_account_surname);
		EditText forename = (EditText)getActivity().findViewById(R.id.new_account_forename);
		EditText street = (EditText)getActivity().findViewById(R.id.new_account_street);
		EditText zipcode = (EditText)getActivity().findViewById(R.id.new_account_zipcode);
		EditText city = (EditText)getActivity().findViewById(R.id.new_account_city);
		EditText customerID = (EditText)getActivity().findViewById(R.id.new_account_customerID);
		EditText phone1 = (EditText)getActivity().findViewById(R.id.new_account_phone1);
		EditText phone2 = (EditText)getActivity().findViewById(R.id.new_account_phone2);
		EditText fax = (EditText)getActivity().findViewById(R.id.new_account_fax);
		EditText email = (EditText)getActivity().findViewById(R.id.new_account_email);
		EditText country = (EditText)getActivity().findViewById(R.id.new_account_country);
		EditText canton = (EditText)getActivity().findViewById(R.id.new_account_canton);
		EditText notes = (EditText)getActivity().findViewById(R.id.new_account_notes);
		EditText poolnotes = (EditText)getActivity().findViewById(R.id.new_account_poolnotes);
		EditText poolVol = (EditText)getActivity().findViewById(R.id.new_account_poolVol);
		
		surname.setOnFocusChangeListener(cleaner);
		forename.setOnFocusChangeListener(cleaner);
		street.setOnFocusChangeListener(cleaner);
		zipcode.setOnFocusChangeListener(cleaner);
		city.setOnFocusChangeListener(cleaner);
		customerID.setOnFocusChangeListener(cleaner);
		phone1.setOnFocusChangeListener(cleaner);
		phone2.setOnFocusChangeListener(cleaner);
		fax.setOnFocusChangeListener(cleaner);
		email.setOnFocusChangeListener(cleaner);
		country.setOnFocusChangeListener(cleaner);
		canton.setOnFocusChangeListener(cleaner);
		notes.setOnFocusChangeListener(cleaner);
		poolnotes.setOnFocusChangeListener(cleaner);
		poolVol.setOnFocusChangeListener(cleaner);
		
		
	}

	private void setupCheckboxViews() {
		 CheckBox local = (CheckBox)getActivity().findViewById(R.id.new_account_local);
		 CheckBox device = (CheckBox)getActivity().findViewById(R.id.new_account_device);
		 // A value of 1 selects the device box when a session exists and falls back to the local
		 // box otherwise; any other value selects the local box.
		 Integer param =  (Integer) getParam();
		 // "%n" in the label is replaced by this phone's device name in parentheses.
		 local.setText(local.getText().toString().replace("%n","("+StringHelpers.getDeviceName() + ")"));
		 if(getSessionPrimelab() == null) {
			 // Only dimmed; the box stays clickable, and the listener below undoes a check when
			 // there is no session.
			 device.setAlpha(0.5f);
		 }
		 // "%n" becomes the device name in parentheses when the session info is known, and the
		 // "not connected" text otherwise.
		 device.setText(device.getText().toString().
				 replace("%n",(getSessionPrimelab() != null && getSessionPrimelab().getInfo() != null)?
						 "("+getSessionPrimelab().getInfo().devname+")":
						 getActivity().getResources().getString(R.string.fragment_new_account_not_connected)));
		 switch (param) {
           case 1:
               if (getSessionPrimelab() != null)
                   device.setChecked(true);
               else
                   local.setChecked(true);
			   break;
           default:
               local.setChecked(true);
		 }
		 device.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 @Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 // Checking the box while no session exists unchecks it again and shows a dialog
				 // with message code 0.
				 if(isChecked && getSessionPrimelab() == null) {
					 buttonView.setChecked(false);
					 SimpleDialogs.showSimpleConfirmationDlg(getActivity(),getHandler(),0,getResources().getString(R.string.global_not_connected),getResources().getString(R.string.global_ok));
				 }
			 }
		 });

	}
	
	
	/**
	 * Takes a snapshot of both checkboxes when create is pressed.
	 */
	private selectionState getSelectionState()
	{
		 CheckBox local = (CheckBox)getActivity().findViewById(R.id.new_account_local);
		 CheckBox device = (CheckBox)getActivity().findViewById(R.id.new_account_device);
		 return new selectionState(local.isChecked(), device.isChecked());
	}

	/**
	 * Returns null when a required field is empty or still holds its placeholder. For example, a
	 * surname field showing the surname placeholder counts as missing.
	 */
	private AccountData gatherAccountData() {
		AccountData ad = new AccountData();
		EditText surname = (EditText)getActivity().findViewById(R.id.new_account_surname);
		EditText forename = (EditText)getActivity().findViewById(R.id.new_account_forename);
		EditText street = (EditText)getActivity().findViewById(R.id.new_account_street);
		EditText zipcode = (EditText)getActivity().findViewById(R.id.new_account_zipcode);
		EditText city = (EditText)getActivity().findViewById(R.id.new_account_city);
		EditText customerID = (EditText)getActivity().findViewById(R.id.new_account_customerID);
		EditText phone1 = (EditText)getActivity().findViewById(R.id.new_account_phone1);
		EditText phone2 = (EditText)getActivity().findViewById(R.id.new_account_phone2);
		EditText fax = (EditText)getActivity().findViewById(R.id.new_account_fax);
		EditText email = (EditText)getActivity().findViewById(R.id.new_account_email);
		EditText country = (EditText)getActivity().findViewById(R.id.new_account_country);
		EditText canton = (EditText)getActivity().findViewById(R.id.new_account_canton);
		EditText notes = (EditText)getActivity().findViewById(R.id.new_account_notes);
		EditText poolnotes = (EditText)getActivity().findViewById(R.id.new_account_poolnotes);
		EditText poolVol = (EditText)getActivity().findViewById(R.id.new_account_poolVol);
		
		String ssurname = surname.getText().toString().trim();
		String sforename = forename.getText().toString().trim();
		String sstreet = street.getText().toString().trim();
		String szipcode = zipcode.getText().toString().trim();
		String scity = city.getText().toString().trim();
		String scustomerID = customerID.getText().toString().trim();
		String sphone1 = phone1.getText().toString().trim();
		String sphone2 = phone2.getText().toString().trim();
		String sfax = fax.getText().toString().trim();
		String semail = email.getText().toString().trim();
		String scountry = country.getText().toString().trim();
		String scanton = canton.getText().toString().trim();
		String snotes = notes.getText().toString().trim();
		String spnotes = poolnotes.getText().toString().trim();
		String spvol = poolVol.getText().toString().trim();
		
		// Surname, forename, street, zip code and city are required; any of them empty or still
		// equal to its placeholder string makes the result null.
		if(
				ssurname.isEmpty() || sforename.isEmpty() || sstreet.isEmpty() || szipcode.isEmpty() || scity.isEmpty() ||
				ssurname.equals(getResources().getString(R.string.fragment_new_account_surname)) ||
				sforename.equals(getResources().getString(R.string.fragment_new_account_forename)) ||
				sstreet.equals(getResources().getString(R.string.fragment_new_account_street)) ||
				szipcode.equals(getResources().getString(R.string.fragment_new_account_zipcode)) ||
				scity.equals(getResources().getString(R.string.fragment_new_account_city))
			)
		{
			ad = null;
		}
		else
		{
			ad = new AccountData();
			ad.setSurname(ssurname);
			ad.setForename(sforename);
			ad.setStreet(sstreet);
			ad.setZipcode(szipcode);
			ad.setCity(scity);

			// Each optional field is set only when it differs from its placeholder. An emptied
			// field is set as an empty string, while a field left showing its placeholder is not
			// set at all.
			if(!scustomerID.equals(getResources().getString(R.string.fragment_new_account_customerID)))
				ad.setCustomerID(scustomerID);
			if(!sphone1.equals(getResources().getString(R.string.fragment_new_account_phone1)))
				ad.setPhone1(sphone1);
			if(!sphone2.equals(getResources().getString(R.string.fragment_new_account_phone2)))
				ad.setPhone2(sphone2);
			if(!sfax.equals(getResources().getString(R.string.fragment_new_account_fax)))
				ad.setFax(sfax);
			if(!semail.equals(getResources().getString(R.string.fragment_new_account_email)))
				ad.setEmail(semail);
			if(!scountry.equals(getResources().getString(R.string.fragment_new_account_country)))
				ad.setCountry(scountry);
			if(!scanton.equals(getResources().getString(R.string.fragment_new_account_canton)))
				ad.setCanton(scanton);
			if(!snotes.equals(getResources().getString(R.string.fragment_new_account_notes)))
				ad.setNotes(snotes);
			if(!spnotes.equals(getResources().getString(R.string.fragment_new_account_poolNotes)))
				ad.setPool_text(spnotes);
			if(!spvol.equals(getResources().getString(R.string.fragment_new_account_poolVol)))
				ad.setPool_volume(spvol);
		} 
		 return ad;
	}
	 
	  /**
	   * Plain holder for the two checkbox states read by getSelectionState.
	   */
	  private class selectionState {
		  public boolean blocal = false;
		  public boolean bdevice = false;
		  public selectionState(boolean local, boolean device) {
			  blocal = local;
			  bdevice = device;
		  }
	  }
}
