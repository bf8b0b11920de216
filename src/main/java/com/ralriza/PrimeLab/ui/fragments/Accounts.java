/*
 * Lists accounts from the local database or, while getSessionPrimelab() returns a session, from
 * that session's getInfo() data, and lets the user filter, check, export, copy and delete them.
 * Each resume wires the toolbar listeners and rebuilds the rows. Each row's tag holds its
 * AccountData and its check container's tag holds a Boolean selection flag; selection, export,
 * filtering and the details click all read these tags back. mListState (0 local, 1 session) is
 * shared by the tab clicks, the add button, list building and message handling. Bulk or
 * destructive actions first show a two-button dialog, and recvMessage carries out the action when
 * the dialog's id arrives in Message.what.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataInterface;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import de.zalmetix.android.jencolorlib.jniWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Accounts extends SuperFragment {
	
	/**
	 * recvMessage tells the confirmations apart by comparing Message.what with these ids, so each
	 * of the three must differ from the others.
	 */
	private final int DLG_SYNC_OK = 0x080000;
	private final int DLG_DELETE_ACCOUNT_OK = 0x080001;
	private final int DLG_DELETE_REPORTS_OK = 0x080002;
	/**
	 * Only the two tab listeners change this value; 0 selects the local database and 1 selects the
	 * session data.
	 */
	private int mListState = 0x000000;
	/**
	 * Replaced on every successful load in setupListView and left unchanged when loading throws.
	 */
	private ArrayList<AccountData> thelist = null;
	
	@Override
	protected int getLayoutRes() {return R.layout.fragment_accounts;}

	
	@Override
	protected void onFragResume() {
		// Both steps run on every resume, so all checks are cleared and the filter field is
		// emptied each time the fragment comes back.
		setupToolbars();
		setupListView();
		// The version string from the native wrapper is only logged and has no other effect.
		Log.d("JNI VERSION",new jniWrapper().Version());
	}

	@Override
	protected void onFragPause() {
		
	}
	
	/**
	 * Looks up each toolbar and tab view by id and binds its action; the listeners read mListState
	 * and the current rows when clicked, not when bound.
	 */
	private void setupToolbars() {
		LinearLayout tabAndroidButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_tabs_android);
		tabAndroidButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicking the tab already shown does nothing, so checks survive; switching tabs
				// rebuilds the rows and clears every check.
				if(mListState != 0) {
					mListState = 0;
					setupListView();
				}
			}});
		LinearLayout tabPrimeButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_tabs_primelab);
		tabPrimeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListState != 1) {
					mListState = 1;
					setupListView();
				}
			}});
		LinearLayout addButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_add);
		addButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// mListState is passed on, so the new-account screen receives 0 or 1 depending on
				// the tab that was showing.
				switchToFragment(NewAccount.class, mListState);
			}});
		LinearLayout deleteButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_delete);
		deleteButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String dlg = getActivity().getResources().getString(R.string.fragment_accounts_delete_dialog);
				String dlgok = getActivity().getResources().getString(R.string.dlg_ok);
				String dlgcancel = getActivity().getResources().getString(R.string.dlg_cancel);
				// Nothing is deleted here; the delete runs in recvMessage under
				// DLG_DELETE_ACCOUNT_OK, using the rows that are checked at that time.
				SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE_ACCOUNT_OK, 0, dlg, dlgok, dlgcancel);
			}});
		LinearLayout deleteReportsButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_deletereports);
		deleteReportsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				String dlg = getActivity().getResources().getString(R.string.fragment_accounts_delete_reports_dialog);
				String dlgok = getActivity().getResources().getString(R.string.dlg_ok);
				String dlgcancel = getActivity().getResources().getString(R.string.dlg_cancel);
				SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE_REPORTS_OK, 0, dlg, dlgok, dlgcancel);
			}});
		// Only reveals the search bar; filtering happens live in the text watcher, and the search
		// button hides the bar again.
		LinearLayout filterButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_filter);
		filterButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout)getActivity().findViewById(R.id.fragment_accounts_search)).setVisibility(View.VISIBLE);
			}});
		LinearLayout importCsvButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar2_importcsv);
		importCsvButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String notyetimp = getActivity().getResources().getString(R.string.fragment_accounts_not_yet_implemented);
				SimpleDialogs.showSimpleToast(getActivity(), notyetimp);
			}});
		LinearLayout exportCsvButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_exportcsv);
		exportCsvButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no row is checked, saveToCSV exports every row that matches the filter
				// text.
				saveToCSV(getSelectedAccounts());
				
			}});
		LinearLayout writeToPrimelabButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_toolbar1_writetoprimelab);
		writeToPrimelabButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Copying requires a session. If no row is checked, every row is checked first, so
				// the dialog counts the whole list; an empty list still counts zero on the second
				// check and only shows a toast.
				if(getSessionPrimelab() != null) {
					if(getSelectedAccounts().size() == 0)
						selectAllList(true);
					if(getSelectedAccounts().size() == 0) {
						SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.fragment_accounts_no_accounts)); 
					}
					else {
						String syncstr = getActivity().getResources().getString(R.string.fragment_accounts_writetopld_dialog);
						String okstr = getActivity().getResources().getString(R.string.dlg_ok);
						String cancelstr = getActivity().getResources().getString(R.string.dlg_cancel);
						// The "%n" marker in the string resource becomes the checked count, e.g. 3
						// checked rows put "3" in the dialog text.
						syncstr = syncstr.replace("%n", ""+getSelectedAccounts().size());
						SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_SYNC_OK, 0, syncstr, okstr, cancelstr);
					}
				} else {
					String notconstr = getActivity().getResources().getString(R.string.fragment_accounts_not_connected);
					SimpleDialogs.showSimpleToast(getActivity(), notconstr);
				}
			}});

		RelativeLayout searchButton = (RelativeLayout)getActivity().findViewById(R.id.fragment_accounts_search_button);
		searchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout)getActivity().findViewById(R.id.fragment_accounts_search)).setVisibility(View.GONE);
				// Rebuilding brings all rows back into view, but the filter text stays in the
				// field and saveToCSV still applies it.
				setupListView();
			}});
		EditText edt = (EditText)getActivity().findViewById(R.id.fragment_accounts_search_key);
		// The field is cleared before this call adds its watcher.
		edt.setText("");
		edt.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}		
			@Override
			public void afterTextChanged(Editable s) {
				// Rows are hidden, not removed, so getSelectedAccounts and saveToCSV still see
				// checked rows that the filter hides.
				LinearLayout accounts = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_accountlist);
				String needle = s.toString();
				for(int i=0; i<accounts.getChildCount(); i++) {
					View account = accounts.getChildAt(i);
					AccountData acdt = (AccountData) account.getTag();
					account.setVisibility(acdt.matches(needle)?View.VISIBLE:View.GONE);
				}
			}
		});	
	}
	
	/**
	 * Picks the data source, colours the tabs and refills the row list. Without a session the tabs
	 * are hidden and the local database is used whatever mListState holds.
	 */
	private void setupListView() {
		LinearLayout tabs = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_tabs);
		LinearLayout tabAndroid = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_tabs_android);
		View tabAndroidV = getActivity().findViewById(R.id.fragment_accounts_tabs_android_dis);
		LinearLayout tabPrime = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_tabs_primelab);
		View tabPrimeV = getActivity().findViewById(R.id.fragment_accounts_tabs_primelab_dis);
		LinearLayout importbar = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_toolbar2);
		// The import toolbar is shown only for state 0, which includes the case where there is no
		// session.
		importbar.setVisibility(mListState==0?View.VISIBLE:View.GONE);
		
		// The selected tab gets the darker top and bottom blues and the other tab gets the lighter
		// pair.
		int colorOffTop = Color.rgb(0xee, 0xee, 0xff);
		int colorOffBot = Color.rgb(0xaa, 0xaa, 0xff);
		int colorOnTop = Color.rgb(0x66, 0x66, 0xff);
		int colorOnBot = Color.rgb(0x22, 0x22, 0xff);
		
		DataInterface db = null;
		if(getSessionPrimelab() == null)
		{
			db = new DatabaseHandler(getActivity());
			tabs.setVisibility(View.GONE);
		}
		else
		{
			tabs.setVisibility(View.VISIBLE);
			if(mListState == 0) {
				db = new DatabaseHandler(getActivity());
				tabAndroid.setBackgroundColor(colorOnTop);
				tabAndroidV.setBackgroundColor(colorOnBot);
				tabPrime.setBackgroundColor(colorOffTop);
				tabPrimeV.setBackgroundColor(colorOffBot);
			}
			else {
				// State 1 reads from the session's getInfo() object, which is used through the
				// same DataInterface as the local database.
				db = getSessionPrimelab().getInfo();
				tabAndroid.setBackgroundColor(colorOffTop);
				tabAndroidV.setBackgroundColor(colorOffBot);
				tabPrime.setBackgroundColor(colorOnTop);
				tabPrimeV.setBackgroundColor(colorOnBot);
			}
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			// A missing cloud config counts as active, so the tab then shows the cloud label and
			// icon.
			boolean cloudActive = (ccfg==null?true:ccfg.isActive());
			TextView tabtv = (TextView) getActivity().findViewById(R.id.fragment_accounts_tab_text);
			tabtv.setText(getActivity().getResources().getString(cloudActive?R.string.short_cloud:R.string.short_phone));
			ImageView tabic = (ImageView) getActivity().findViewById(R.id.fragment_accounts_tab_icon);
			tabic.setImageResource(cloudActive?R.drawable.clouddown:R.drawable.android);
		}
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(db != null)
		{
			try {
				// If loading fails, the old rows are cleared too, so no rows of the other source
				// stay on screen.
				thelist = db.getAllAccounts();
			} catch (Throwable e1) {
				e1.printStackTrace();
				((LinearLayout)getActivity().findViewById(R.id.fragment_accounts_accountlist)).removeAllViews();
				return;
			}
			LinearLayout accounts = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_accountlist);
			accounts.removeAllViews();
			for(AccountData ad : thelist)
			{
				// With a root given, inflate attaches the new item to the list, so the row is read
				// back as the list's last child.
				inflater.inflate(R.layout.fragment_accounts_accountlist_item, accounts);
				View account = accounts.getChildAt(accounts.getChildCount()-1);
				// This AccountData tag is what filtering, export, selection and the details click
				// read later.
				account.setTag(ad);
				View accountLeft = account.findViewById(R.id.fragment_accounts_accountlist_gotodetails);
				View accountRight = account.findViewById(R.id.fragment_accounts_accountlist_check);
				accountLeft.setOnClickListener(OclDetail);
				// getSelectedAccounts casts this tag to Boolean, so every row must set it; new
				// rows start unchecked.
				accountRight.setTag(false);
				accountRight.setOnClickListener(OclCheck);
				TextView text = (TextView)account.findViewById(R.id.fragment_accounts_text);
				String usr = "";
				// Surnames of 10 or more characters are cut to 10 plus "..", and forenames of 12
				// or more to 12 plus ".. "; e.g. an 11-character surname shows its first 10
				// characters followed by "..".
				usr += (ad.getSurname().length()<10?ad.getSurname():ad.getSurname().substring(0, 10)+"..");
				usr += ", ";
				usr += (ad.getForename().length()<12?ad.getForename():ad.getForename().substring(0, 12)+".. ");
				text.setText(usr);
				TextView count = (TextView)account.findViewById(R.id.fragment_accounts_count);
				// Shows how many measurements the same source holds for this account.
				count.setText(""+db.getUserMeasurements(ad.getDBID()).size());
			}
		}
	}
	
	/**
	 * Builds CSV text, writes it to export.csv in the app's external files directory, and opens a
	 * send chooser with that file attached.
	 */
	private void saveToCSV(ArrayList<AccountData> data)
	{
		EditText edt = (EditText)getActivity().findViewById(R.id.fragment_accounts_search_key);
		String needle = edt.getText().toString();
		String content = "";
		// With no selection, every row is walked, hidden ones included, and only rows matching the
		// filter are added. The header comes from the first row even when that row does not match,
		// so content stays empty only when the list has no rows.
		if(data == null || data.size() < 1) {
			LinearLayout accounts = (LinearLayout)getActivity().findViewById(R.id.fragment_accounts_accountlist);
			for(int i=0; i<accounts.getChildCount(); i++) {
				View account = accounts.getChildAt(i);
				AccountData acdt = (AccountData) account.getTag();
				if(i==0)
					content += acdt.getCSVHeader();
				if(acdt.matches(needle))
					content += acdt.getCSVString();
			}
		}
		else {
			// With a selection, the header comes from the first selected account, and selected
			// accounts that do not match the current filter text are left out.
			content += data.get(0).getCSVHeader();
			for(AccountData acc : data)
				if(acc.matches(needle))
					content += acc.getCSVString();
		}

		if(content.equals("")) {
			String nothingtoexpstr = getActivity().getResources().getString(R.string.fragment_accounts_nothing_to_export);
			SimpleDialogs.showSimpleToast(getActivity(), nothingtoexpstr);
		}
		else {
			File file = new File(getActivity().getExternalFilesDir(null), "export.csv");
			// The try-with-resources block closes the stream; on an IO error a toast is shown and
			// nothing is sent.
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(content.getBytes());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.error_creating_document));
				return;
			}
			
			try {
				// Waits 50 ms before building the intent; an interrupt is only logged and the send
				// still goes ahead.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    // Built from the same directory and file name as the file just written.
		    String location = getActivity().getExternalFilesDir(null).getPath() + "/export.csv";
			Uri uri = Uri.parse("file://"+location);
			Log.d("AC", "location = " + location);
			try {
				Intent email = new Intent(android.content.Intent.ACTION_SEND);   
				email.setType("plain/text");
				email.putExtra(Intent.EXTRA_STREAM, uri);
				String sendtostr = getActivity().getResources().getString(R.string.fragment_accounts_send_to);
				// Any failure while starting the chooser is only logged.
				getActivity().startActivity(Intent.createChooser(email, sendtostr));
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
	}

	/**
	 * Returns the AccountData of every row whose check flag is true, in list order and including
	 * rows the filter hides; with nothing checked it returns an empty list.
	 */
	private ArrayList<AccountData> getSelectedAccounts()
	{
		ArrayList<AccountData> result = new ArrayList<AccountData>();
		LinearLayout listparent = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_accountlist);
		for(int i=0; i<listparent.getChildCount(); i++) {
			View chk_container = listparent.getChildAt(i).findViewById(R.id.fragment_accounts_accountlist_check);
			if((Boolean) chk_container.getTag())
				result.add((AccountData) listparent.getChildAt(i).getTag());
		}
		return result;
	}
	
	/**
	 * Sets the flag and the check image together; getSelectedAccounts reads only the flag, so the
	 * two must change as a pair to keep the screen honest.
	 */
	private void selectAllList(boolean value) {
		Drawable chkon = getResources().getDrawable(R.drawable.check_on);
		Drawable chkoff = getResources().getDrawable(R.drawable.check_off);
		LinearLayout listparent = (LinearLayout) getActivity().findViewById(R.id.fragment_accounts_accountlist);
		for(int i=0; i<listparent.getChildCount(); i++) {
			View chk_container = listparent.getChildAt(i).findViewById(R.id.fragment_accounts_accountlist_check);
			chk_container.setTag(value);
			View chk = chk_container.findViewById(R.id.fragment_accounts_accountlist_check_img);
			chk.setBackground(value?chkon:chkoff);
		}
	}
	

	
	/**
	 * The clicked view is the check container itself; its tag is flipped and the image is swapped
	 * to match.
	 */
	private OnClickListener OclCheck = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Drawable chkoff = getResources().getDrawable(R.drawable.check_off);
			Drawable chkon = getResources().getDrawable(R.drawable.check_on);
			View chk = v.findViewById(R.id.fragment_accounts_accountlist_check_img);
			if((Boolean) v.getTag()) {
				chk.setBackground(chkoff);
				v.setTag(false);
			} else {
				chk.setBackground(chkon);
				v.setTag(true);
			}
		}};

	/**
	 * The clicked view's parent is taken as the row, whose tag is the AccountData handed to
	 * AccountDetails, so the details view must sit directly under the row root.
	 */
	private OnClickListener OclDetail = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switchToFragment(AccountDetails.class, ((View)v.getParent()).getTag());
		}};


	/**
	 * Returns true for the three dialog ids and false for any other message. Each branch works on
	 * the rows checked when confirmation arrives, and ends by rebuilding the list unless it
	 * returns early.
	 */
	@Override
	public boolean recvMessage(Message m) {
		if(m.what == DLG_SYNC_OK) {
			// An account is added only when isInList finds it nowhere in the session's list, which
			// is re-read for each account. Any throw stops the remaining copies and is only
			// logged.
			DataInterface pldb = getSessionPrimelab() == null ? null : getSessionPrimelab().getInfo();
			ArrayList<AccountData> local = getSelectedAccounts();
			try {
				for(int i=0; i<local.size(); i++)
					if(local.get(i).isInList(pldb.getAllAccounts()) == null)
						pldb.addAccount(local.get(i));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			setupListView();
			return true;
		}
		if(m.what == DLG_DELETE_ACCOUNT_OK) {
			ArrayList<AccountData> list = getSelectedAccounts();
			if(mListState == 1) {
				// The session may have ended since the device tab was shown.
				DataInterface db = getSessionPrimelab() == null ? null : getSessionPrimelab().getInfo();
				if(db == null) return true;
				// No separate measurement delete is called in this branch, unlike the local
				// database branch below.
				for(AccountData acc : list)
					db.deleteAccount(acc);				
			}
			else {
				CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
				// With cloud active, the deletes go through the server connection instead of the
				// local database.
				if(ccfg != null && ccfg.isActive()) {

					// getSlaveAR() values 1 and 2 refuse the operation with a dialog; 0, and
					// values of 3 and above, go ahead.
					if(ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
						String m1 = getLocale(R.string.cloud_op_denied);
						SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
						return true;
					}
					CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
					
					// The order is connect, login, hasUpdates, then the deletes. Each failure
					// returns early without rebuilding the list, and a failed login closes the
					// connection before showing the error.
					if(!cc.connect()) {
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_login_fail_io);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
						return true;
					}
			
					if(!cc.login()) {
						String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
						String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
						String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
						cc.disconnect();
						displayCriticalError(msgh, msgb, msgs);
						return true;
					}
			
					// The delete is refused while the server reports updates, and the message
					// shown asks the user to sync first.
					if(cc.hasUpdates()) {
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_fail_sync_first);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
						cc.disconnect();
						return true;
					}
			
					for(AccountData acc : list) {
						// The first failed delete stops the loop and saves setLU(0) to the config;
						// accounts deleted before the failure stay deleted.
						if(!cc.deleteUser(acc)) {
							String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_fail_sync);
							SimpleDialogs.showSimpleToast(getActivity(), msg);
							ccfg.setLU(0); ccfg.saveConfig(getActivity());
							break;
						}
					}
					
					cc.disconnect();
				}
				else{
					// For each account, measurements are removed before the account itself, and
					// the handler is closed afterwards.
					DatabaseHandler db = new DatabaseHandler(getActivity());
					for(AccountData acc : list) {
						db.deleteUserMeasurements(acc.getDBID());
						db.deleteAccount(acc);
					}
					db.close();
				}
			}
			setupListView();
			return true;
		}
		if(m.what == DLG_DELETE_REPORTS_OK) {
			ArrayList<AccountData> list = getSelectedAccounts();
			// In this branch reports are removed from the session's data, calling getInfo() once
			// for each account.
			if(mListState == 1 && getSessionPrimelab() != null) {
				for(AccountData acc : list) {
					Log.d("AC", "deleting reports of ID "+acc.getDBID());
					getSessionPrimelab().getInfo().deleteUserMeasurements(acc.getDBID());
				}
			}
			else {
				CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
				if(ccfg != null && ccfg.isActive()) {
			
					if(ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
						String m1 = getLocale(R.string.cloud_op_denied);
						SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
						return true;
					}
					CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
					
					if(!cc.connect()) {
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_login_fail_io);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
						return true;
					}
			
					if(!cc.login()) {
						String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
						String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
						String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
						cc.disconnect();
						displayCriticalError(msgh, msgb, msgs);
						return true;
					}
			
					if(cc.hasUpdates()) {
						String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_fail_sync_first);
						SimpleDialogs.showSimpleToast(getActivity(), msg);
						cc.disconnect();
						return true;
					}
					
					// Reports to remove from the server come from the local database's
					// measurements for each account; every report is sent whatever happened to the
					// earlier ones.
					DatabaseHandler db = new DatabaseHandler(getActivity());
					
					for(AccountData acc : list) {
						ArrayList<MeasurementData> mms = db.getUserMeasurements(acc.getDBID());
						for(MeasurementData mm : mms)
							cc.deleteReport(mm);
					}
			
					db.close();
					cc.disconnect();
				}
				else{
					// Without active cloud, only the local measurements are deleted and the
					// accounts themselves remain.
					DatabaseHandler db = new DatabaseHandler(getActivity());
					for(AccountData acc : list) {
						Log.d("AC", "deleting reports of ID "+acc.getDBID());
						db.deleteUserMeasurements(acc.getDBID());
					}
					db.close();
				}
			}
			setupListView();
			return true;
		}
		// Returning false leaves the message unhandled by this fragment.
		return false;
	}
	
}
