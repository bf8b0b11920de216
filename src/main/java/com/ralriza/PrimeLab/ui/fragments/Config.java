/*
 * Drives the settings screen: each time the fragment resumes, it rebuilds the language, database
 * and export, cloud and device sections from shared preferences and the current device session.
 * Buttons open SimpleDialogs tagged with one of the private DLG_ codes, and each dialog's result
 * comes back as a Message to recvMessage. recvMessage dispatches on msg.what and reads the entered
 * values from the bundle keys oclresult, oclresult1 to oclresult6 and oclkeep. Cloud login,
 * registration and sync go through CloudConnection, whose completion and error codes also arrive
 * in recvMessage. Export writes export.xls through CSVExport, then either shares the file or
 * uploads it with FTPPut, depending on mExportType.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.ui.helpers.AndroidHelpers;
import com.ralriza.PrimeLab.ui.helpers.CSVExport;
import com.ralriza.PrimeLab.ui.helpers.FTPPut;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

/**
 * Settings fragment built on SuperFragment's layout, resume and pause hooks; it holds only two
 * fields of its own, the export target and a flag that picks which message the sync-complete
 * handler shows.
 */
public class Config extends SuperFragment {
	/**
	 * Message codes handed to SimpleDialogs so each dialog's result can be told apart in
	 * recvMessage; they must stay distinct from each other and from the CloudConnection, CSVExport
	 * and FTPPut codes checked there, because the first matching branch wins.
	 */
	final private int DLG_ACTIVATE = 0x000E0001;
	final private int DLG_FACRESET = 0x000E0002;
	final private int DLG_C_LOGIN = 0x000E0003;
	final private int DLG_C_REGISTER = 0x000E0004;
	final private int DLG_RENAME = 0x000E0005;
	final private int DLG_DISABLE_CLD = 0x000E0006;
	final private int DLG_RESET_DB = 0x000E0007;
	final private int DLG_SYNC_NOW = 0x000E0008;
	final private int DLG_C_SERVER = 0x000E0009;
	final private int DLG_C_SERVER_POOL = 0x000E0010;
	final private int DLG_SOP = 0x000E0012;
	final private int DLG_UPLOAD_FTP = 0x000E0013;
	
	/**
	 * Export destination set by the last export button pressed: 0 shares the file, 1 opens the FTP
	 * upload dialog; read when CSVExport reports CSV_DONE.
	 */
	private int mExportType = 0;
	/**
	 * Set once a login or registration connects, so the next CB_SYNC_COMPLETE shows the setup-done
	 * message instead of the plain sync-done one; that handler clears it again.
	 */
	private boolean wait_for_login = false;	

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_config;
	}

	@Override
	protected void onFragResume() {
		// Runs on every resume, so each section reads fresh values from preferences and the
		// session whenever the fragment comes back.
		setupItems();
		
	}

	@Override
	protected void onFragPause() {
		
	}

	
	@Override
	public boolean recvMessage(Message msg) {
	
		if (msg.what == DLG_SOP) {
			Bundle b = msg.getData();
			// Blank or missing operator input leaves the stored operator unchanged, but the screen
			// is still reopened.
			String newop = b.getString("oclresult");
			if (newop != null && !newop.equals("")){ 
				AppSharedPreferences.setOperator(getActivity(), newop);
			}
			switchToFragment(Config.class);
			return true;
		}
		
		if (msg.what == DLG_FACRESET) {
			// With no device session the reset is skipped without any message, yet the code still
			// counts as handled.
			if (getSessionPrimelab()!=null) {
				getSessionPrimelab().sessionFactoryReset();
			}
			return true;
		} else if (msg.what == DLG_ACTIVATE) {
			Bundle b = msg.getData();
			String key = b.getString("oclresult");
			if (getSessionPrimelab()!=null) {
				// The toast reports whether the session accepted the key exactly as it was typed
				// into the dialog.
				if (!getSessionPrimelab().sessionActivateLicense(key)) {
					String msgstr = getActivity().getResources().getString(R.string.fragment_config_dlg_activate_fail);
					SimpleDialogs.showSimpleToast(getActivity(), msgstr);
				} else {
					String msgstr = getActivity().getResources().getString(R.string.fragment_config_dlg_activate_ok);
					SimpleDialogs.showSimpleToast(getActivity(), msgstr);
				}
			}
			return true;
		} else if (msg.what == DLG_RESET_DB) {
			// Opens its own DatabaseHandler for the reset and closes it at once, then also turns
			// off an active cloud config before reopening the screen.
			DatabaseHandler db = new DatabaseHandler(getActivity());
			db.reset();
			db.close();
			String msgstr = getActivity().getResources().getString(R.string.fragment_config_database_reset_ok);
			SimpleDialogs.showSimpleToast(getActivity(), msgstr);
			// Disable sync if enabled
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			if (ccfg!=null && ccfg.isActive()) {
				ccfg.disable(getActivity());
			}
			switchToFragment(Config.class);			
			return true;
		} else if (msg.what == DLG_SYNC_NOW) {
			// Only runs when a saved, active cloud config exists; otherwise the message is
			// consumed with no effect.
			CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
			if (ccfg!=null && ccfg.isActive()) {
				CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
				// Check if valid
				if (!cc.connect()) {
					String msgstr = getActivity().getResources().getString(R.string.fragment_config_cloud_login_fail_io);
					SimpleDialogs.showSimpleToast(getActivity(), msgstr);
					return true;
				}
				if (!cc.login()) {
					String msgstr = getActivity().getResources().getString(R.string.fragment_config_cloud_login_fail_pw);
					SimpleDialogs.showSimpleToast(getActivity(), msgstr);
					setupCloud();
				} else {
					cloudSync(cc);
				}
			}
			return true;
		}
		if (msg.what == DLG_DISABLE_CLD) {
			// Replaces the saved config with an inactive one that keeps the server address from
			// preferences but blanks the credentials, so setupCloud then shows the login and
			// register view.
			CloudConfig cfg = new CloudConfig(false, 
					AppSharedPreferences.getCloudIP(getActivity()),
					AppSharedPreferences.getCloudPort(getActivity()),
					"", 
					"", 
					-1, 
					"", 0);
			cfg.saveConfig(getActivity());
			setupCloud();			
			return true;
		} else if (msg.what == DLG_RENAME) {
			Bundle b = msg.getData();
			String newname = b.getString("oclresult");
			if (getSessionPrimelab()!=null) {
				getSessionPrimelab().sessionSetName(newname);
			}
			switchToFragment(Config.class);
			return true;
		} else if (msg.what == DLG_C_SERVER_POOL) {
			// Pool choice: the address and port come from resources rather than from the dialog.
			String def_ip = getActivity().getResources().getString(R.string.cfg_cloud_poolid_eu_ip);
			String port_s = getActivity().getResources().getString(R.string.cfg_cloud_poolid_eu_port);
			int def_port_i = -1;
			try {
				def_port_i = Integer.parseInt(port_s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// A port that failed to parse stays -1 and is treated like 0; both fall back to 5037.
			// For example, the text "abc" gives 5037, while "8080" is kept.
			if (def_port_i==0 || def_port_i==-1) { def_port_i = 5037; }
			
			AppSharedPreferences.setCloudIP(getActivity(), def_ip);
			AppSharedPreferences.setCloudPort(getActivity(), def_port_i);
			setupCloud();
			return true;
		} else if (msg.what == DLG_C_SERVER) {
			Bundle b = msg.getData();
			String def_ip = b.getString("oclresult1");
			// Same port rules as the pool branch; a null port string also ends at 5037, because
			// Integer.parseInt throws NumberFormatException for null.
			String port_s = b.getString("oclresult2");
			int def_port_i = -1;
			try {
				def_port_i = Integer.parseInt(port_s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (def_port_i==0 || def_port_i==-1) { def_port_i = 5037; }
			
			AppSharedPreferences.setCloudIP(getActivity(), def_ip);
			AppSharedPreferences.setCloudPort(getActivity(), def_port_i);
			setupCloud();
			return true;
		} else if (msg.what == DLG_C_LOGIN) {
			Bundle b = msg.getData();
			// The name goes through b64e, and the password goes through StringHelpers.SHA256 and
			// then b64e, before either is placed in CloudConfig.
			String username = StringHelpers.b64e(b.getString("oclresult1"));
			String pwhash = StringHelpers.b64e(StringHelpers.SHA256(b.getString("oclresult2")));
			// Rejects the input when either encoded value is blank after trimming.
			if (username.trim().equals("") || pwhash.trim().equals("")) {
				String msgstr = getActivity().getResources().getString(R.string.fragment_config_cloud_register_fail_empty);
				SimpleDialogs.showSimpleToast(getActivity(), msgstr);
			} else {
				// oclkeep picks the first transfer: true merges the local database up through
				// cloudMerge, and false runs cloudSync.
				boolean sync = b.getBoolean("oclkeep");
				
				// This branch takes the server from the cloud_server_ip and cloud_server_port
				// resources and writes that address to preferences, replacing any server saved
				// from the server dialog.
				String ip = getLocale(R.string.cloud_server_ip);
				int port = Integer.parseInt(getLocale(R.string.cloud_server_port));
				AppSharedPreferences.setCloudIP(getActivity(), ip);
				AppSharedPreferences.setCloudPort(getActivity(), port);
				CloudConfig ccfg = new CloudConfig(false, ip, port, username, pwhash, 0, "", 3);
				CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
				if (cc != null) {
					// wait_for_login is set as soon as the connection opens, before login is
					// tried; a failed connect or login simply falls through to setupCloud.
					if (cc.connect()) {
						wait_for_login = true;
						if (cc.login()) {					
							if (sync) {
								cloudMerge(cc);
							} else {
								cloudSync(cc);
							}
						}
					}
				}
				// Refreshes the cloud section whatever the outcome; if a transfer started, the
				// sections are already hidden behind the sync panel.
				setupCloud();
			}
			return true;
		} else if (msg.what == DLG_C_REGISTER) {
			Bundle b = msg.getData();
			Log.w("CONFGI", "registering");
			String username = StringHelpers.b64e(b.getString("oclresult1"));
			String pwhash = StringHelpers.b64e(StringHelpers.SHA256(b.getString("oclresult2")));
			boolean sync = b.getBoolean("oclkeep");
			
		
			String ip = getLocale(R.string.cloud_server_ip);
			int port = Integer.parseInt(getLocale(R.string.cloud_server_port));
			AppSharedPreferences.setCloudIP(getActivity(), ip);
			AppSharedPreferences.setCloudPort(getActivity(), port);
			// Same flow as login, except the last CloudConfig argument is 0 instead of 3 and
			// register() takes the place of login(); the resource server address is saved the same
			// way.
			CloudConfig ccfg = new CloudConfig(false, ip, port, username, pwhash, 0, "", 0);
			CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
			if (cc != null) {
				if (cc.connect()) {
					wait_for_login = true;
					if (cc.register()) {					
						if (sync) {
							cloudMerge(cc);
						} else {
							cloudSync(cc);
						}
					}
				}
			}
			setupCloud();
			return true;
		} else if (msg.what == CloudConnection.CB_ERROR_REGISTER_UAE) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.cloud_user_already_exists), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == CloudConnection.CB_ERROR_VERSION) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.cloud_error_invalid), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == CloudConnection.CB_ACTIVATION_REQUIRED) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.cloud_activation_required), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == CloudConnection.CB_ERROR_LOGIN) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.cloud_error_login), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == CloudConnection.CB_ERROR_CONNECTION) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.cloud_error_io), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == CloudConnection.CB_SYNC_COMPLETE) {
			// Restores the settings sections hidden when the transfer began, then picks the
			// message according to wait_for_login.
			showElements();
			if (wait_for_login) {
				wait_for_login = false;
				SimpleDialogs.showSimpleConfirmationDlg(
						getActivity(), 
						getHandler(), 
						0, 
						getLocale(R.string.fragment_config_cloud_setup_ok), 
						getLocale(R.string.dlg_ok));

			} else {
				SimpleDialogs.showSimpleConfirmationDlg(
						getActivity(), 
						getHandler(), 
						0, 
						getLocale(R.string.cloud_sync_complete), 
						getLocale(R.string.dlg_ok));
			}
			return true;
		} else if (msg.what == CSVExport.CSV_DONE) {
			// mExportType was set by whichever export button started this CSVExport run.
			if (mExportType == 0) {
				AndroidHelpers.androidSendPublicDocument(getActivity(), "export.xls");
			} else { // FTP export 
				// The FTP dialog's result returns as DLG_UPLOAD_FTP, where the upload continues.
				SimpleDialogs.showFtpUploadDlg(getActivity(), getHandler(), DLG_UPLOAD_FTP);
				
			}	
			return true;
		} else if (msg.what == CSVExport.CSV_FAIL) {
			SimpleDialogs.showSimpleConfirmationDlg(
					getActivity(), 
					getHandler(), 
					0, 
					getLocale(R.string.error_creating_document), 
					getLocale(R.string.dlg_ok));
			return true;
		} else if (msg.what == DLG_UPLOAD_FTP) {
			
			Bundle b = msg.getData();
			String ip = b.getString("oclresult1");
			String port = b.getString("oclresult2");
			String user = b.getString("oclresult3");
			String hash = b.getString("oclresult4");
			String path = b.getString("oclresult5");
			String name = b.getString("oclresult6");
			// Host, port, user and file name must be non-blank; the password and the path may be
			// empty.
			if (ip.trim().equals("") || port.trim().equals("") || user.trim().equals("") || name.trim().equals("")) {
				SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.ftp_upload_fail_no_data));
				return true;
			}
			
			// Save history
			AppSharedPreferences.setFTPHost(getActivity(), ip);
			// Entered values are saved before the trailing slash is added, so the stored path
			// keeps exactly what was typed.
			AppSharedPreferences.setFTPPort(getActivity(), port);
			AppSharedPreferences.setFTPUser(getActivity(), user);
			AppSharedPreferences.setFTPhash(getActivity(), hash);
			AppSharedPreferences.setFTPPath(getActivity(), path);
			
			// Joins path and name with one slash: "out" plus "a.xls" becomes "out/a.xls", a path
			// "out/" is left as it is, and an empty path uploads to the bare name.
			if (!path.isEmpty() && path.charAt(path.length()-1) != '/'){ path += "/"; }
			
			// Uploads the export.xls written by CSVExport; completion or failure comes back as an
			// FTPPut message handled below, so this branch only shows that the upload started.
			FTPPut ftp = new FTPPut(getActivity(), "export.xls", path + name, ip, port, user, hash);
			ftp.put_async(getHandler());
			
			SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.ftp_upload_started));
			return true;
			
		} else if (msg.what == FTPPut.M_FTP_DONE) {
			SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.ftp_upload_done));
			return true;
			
		} else if (msg.what == FTPPut.M_FTP_ERR_CONNECTION || msg.what == FTPPut.M_FTP_ERR_OTHER) {
			SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.ftp_upload_fail_io));
			return true;
			
		} else if (msg.what == FTPPut.M_FTP_ERR_LOGIN) {
			SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.ftp_upload_fail_io));
			return true;
			
		}

		
		return false;
	}

	private void setupItems() {
		// Each call re-binds listeners on views found in the activity's layout, and
		// setOnClickListener replaces the previous listener, so repeated resumes do not stack
		// handlers.
		setupLanguage();
		setupUpdateItems();
		setupCloud();
		setupDeviceSetup();
	}

	private void setupUpdateItems() {
		Button btncheck = (Button)getActivity().findViewById(R.id.fragment_config_update_btn_check);
		// Shows the no-updates toast without contacting anything.
		btncheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = getActivity().getResources().getString(R.string.fragment_config_updates_no_updates);
				SimpleDialogs.showSimpleToast(getActivity(), msg);
			}
		});
		
		Button btnreset = (Button)getActivity().findViewById(R.id.fragment_config_db_btn_reset);
		btnreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = getActivity().getResources().getString(R.string.fragment_config_database_reset_msg);
				String msg_ok = getActivity().getResources().getString(R.string.dlg_yes);
				String msg_cancel = getActivity().getResources().getString(R.string.dlg_cancel);
				// The reset happens only through the dialog, which sends DLG_RESET_DB back to
				// recvMessage.
				SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_RESET_DB, 0, msg, msg_ok, msg_cancel);
			}
		});
		
		Button btnwpm = (Button)getActivity().findViewById(R.id.fragment_config_db_btn_wpm);
		btnwpm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(Wpm.class);
			}
		});
		
		Button btnexport_file = (Button)getActivity().findViewById(R.id.fragment_config_db_btn_export_file);
		btnexport_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mExportType must be set before run(), because the CSV_DONE branch reads it to
				// decide what to do with the file.
				mExportType = 0;
				CSVExport csve = new CSVExport(getActivity(), getHandler(), "export.xls");
				csve.run();
			}
		});
		
		Button btnexport_ftp = (Button)getActivity().findViewById(R.id.fragment_config_db_btn_export_ftp);
		btnexport_ftp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExportType = 1;
				CSVExport csve = new CSVExport(getActivity(), getHandler(), "export.xls");
				csve.run();
				
			}
		});
		
		// Shows the stored operator; the DLG_SOP branch updates it and reopens the screen so this
		// text refreshes.
		TextView et = (TextView) getActivity().findViewById(R.id.fragment_config_op_edt);		
		et.setText(AppSharedPreferences.getOperator(getActivity()));
			
		View btnsop = getActivity().findViewById(R.id.fragment_config_set_op);
		btnsop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String m1 = getLocale(R.string.config_operator);		
				String preval = AppSharedPreferences.getOperator(getActivity());
				SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), DLG_SOP, m1, preval);				
			}
		});
	}

	/**
	 * Shows one of the two cloud groups depending on whether an active config is saved, wires that
	 * group's buttons, may prompt for a sync, and then refreshes the server label on both paths.
	 */
	private void setupCloud() {
		LinearLayout grpnc = (LinearLayout)getActivity().findViewById(R.id.fragment_config_cloud_not_setup);
		LinearLayout grpc = (LinearLayout)getActivity().findViewById(R.id.fragment_config_cloud_setup);
		CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
		if (ccfg!=null && ccfg.isActive()) {
			grpc.setVisibility(View.VISIBLE);
			grpnc.setVisibility(View.GONE);
			
			View btnedtcloud = getActivity().findViewById(R.id.fragment_config_cloud_server_edit);
			Button btcsetup = (Button)getActivity().findViewById(R.id.fragment_config_cloud_btn_cloudinfo);
			TextView usr = (TextView)getActivity().findViewById(R.id.fragment_config_cloud_username);
			
			// The server edit control is hidden while an active config exists.
			btnedtcloud.setVisibility(View.GONE);
			usr.setText(ccfg.getusrname());			
			btcsetup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToFragment(CloudDetail.class);				
				}
			});			
		} else {
			grpnc.setVisibility(View.VISIBLE);
			grpc.setVisibility(View.GONE);
			
			Button btlogin = (Button)getActivity().findViewById(R.id.fragment_config_cloud_btn_login);
			Button btregister = (Button)getActivity().findViewById(R.id.fragment_config_cloud_btn_register);
			
			btlogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg 		= getActivity().getResources().getString(R.string.fragment_config_cloud_login_msg2);
					String msg1 	= getActivity().getResources().getString(R.string.fragment_config_cloud_login_msg2_sub);
					String msg2 	= getActivity().getResources().getString(R.string.fragment_config_cloud_register_sync_db);
					String msg3 	= getActivity().getResources().getString(R.string.fragment_config_cloud_default_user);
					
					// The result comes back as DLG_C_LOGIN with oclresult1, oclresult2 and oclkeep
					// in its bundle.
					SimpleDialogs.showLoginDlg(
							getActivity(), 
							getHandler(), 
							DLG_C_LOGIN, 
							msg, 
							msg1, 
							msg3,
							msg2, true);
				}				
			});
			
			btregister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg 		= getActivity().getResources().getString(R.string.fragment_config_cloud_register_msg2);
					String msg1 	= getActivity().getResources().getString(R.string.fragment_config_cloud_register_msg2_sub);
					String msg2 	= getActivity().getResources().getString(R.string.fragment_config_cloud_register_sync_db);
					String msg3 	= getActivity().getResources().getString(R.string.fragment_config_cloud_default_user);
					
					SimpleDialogs.showRegisterDlg(
							getActivity(), 
							getHandler(), 
							DLG_C_REGISTER, 
							msg, 
							msg1, 
							msg3, 
							msg2, true);
				}				
			});
			// Server selection
			RelativeLayout edtlayout = (RelativeLayout)getActivity().findViewById(R.id.fragment_config_cloud_serverbox);
			// Tapping the server box opens manual IP and port entry, which returns as
			// DLG_C_SERVER, or the pool button, which sends DLG_C_SERVER_POOL.
			edtlayout.setClickable(true);
			edtlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = getActivity().getResources().getString(R.string.fragment_config_cloud_head);
					String select = getActivity().getResources().getString(R.string.cfg_cloud_select);
					String btnPool = getActivity().getResources().getString(R.string.cfg_cloud_pool);
					String btnNo = getActivity().getResources().getString(R.string.dlg_cancel);
					String ip = getActivity().getResources().getString(R.string.cfg_cloud_select_ip);
					String port = getActivity().getResources().getString(R.string.cfg_cloud_select_port);
					SimpleDialogs.showSimple2EditText3(getActivity(), getHandler(), DLG_C_SERVER, title, select, ip, port, btnNo, btnPool, DLG_C_SERVER_POOL);
				}
			});
			
		}
		// If activated and data availible
		if (AppSharedPreferences.getCloudActive(getActivity()) && AppSharedPreferences.getCloudDataAvailable(getActivity())) {
			// Preference flags, not the CloudConfig, decide this prompt, so it appears on every
			// resume while both flags stay set.
			String msg 		= getActivity().getResources().getString(R.string.cloud_update_sync_now);
			String msg_yes 	= getActivity().getResources().getString(R.string.dlg_yes);
			String msg_no 	= getActivity().getResources().getString(R.string.dlg_no);
			SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), 
					getHandler(), 
					DLG_SYNC_NOW,
					0, 
					msg, 
					msg_yes, 
					msg_no);
		}
		
		
		
		// Cloud Server
		TextView cloudservertv = (TextView)getActivity().findViewById(R.id.fragment_config_cloud_server_tv);
		String clstatic = getActivity().getResources().getString(R.string.cfg_cloud_server);
		String csname = AppSharedPreferences.getCloudIP(getActivity());
		String pool_ip = getActivity().getResources().getString(R.string.cfg_cloud_poolid_eu_ip);
		String pool_name = getActivity().getResources().getString(R.string.cfg_cloud_poolid_eu);
		// Shows the pool name instead of the raw IP when the saved IP equals the pool address; the
		// result replaces %n in the label template.
		if (csname.equals(pool_ip)) { csname = pool_name; }
		
		cloudservertv.setText(clstatic.replace("%n", csname));
		
	}
	
	
	
	private void setupLanguage() {
		// Language ids 0 to 7 map in order to radio_lang_1 to radio_lang_8; an id outside that
		// range leaves every button unchecked.
		int langid = AppSharedPreferences.getStateLangId(getActivity());
		RadioButton lang_en = (RadioButton)getActivity().findViewById(R.id.radio_lang_1);
		RadioButton lang_de = (RadioButton)getActivity().findViewById(R.id.radio_lang_2);
		RadioButton lang_es = (RadioButton)getActivity().findViewById(R.id.radio_lang_3);
		RadioButton lang_fr = (RadioButton)getActivity().findViewById(R.id.radio_lang_4);
		RadioButton lang_ru = (RadioButton)getActivity().findViewById(R.id.radio_lang_5);
		RadioButton lang_cn = (RadioButton)getActivity().findViewById(R.id.radio_lang_6);
		RadioButton lang_tr = (RadioButton)getActivity().findViewById(R.id.radio_lang_7);
		RadioButton lang_nl = (RadioButton)getActivity().findViewById(R.id.radio_lang_8);
		
		lang_en.setChecked(langid == 0);
		lang_de.setChecked(langid == 1);
		lang_es.setChecked(langid == 2);
		lang_fr.setChecked(langid == 3);
		lang_ru.setChecked(langid == 4);
		lang_cn.setChecked(langid == 5);
		lang_tr.setChecked(langid == 6);
		lang_nl.setChecked(langid == 7);
		
		// Tags hold the id each button stands for, so one shared listener can read it back.
		lang_en.setTag(0);
		lang_de.setTag(1);
		lang_es.setTag(2);
		lang_fr.setTag(3);
		lang_ru.setTag(4);
		lang_cn.setTag(5);
		lang_tr.setTag(6);
		lang_nl.setTag(7);
		
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the chosen id, then checks only the clicked button and unchecks the other
				// seven itself, looking the buttons up again instead of using the outer locals.
				AppSharedPreferences.setStateLangId(getActivity(), (int)v.getTag());
				
				RadioButton ilang_en = (RadioButton)getActivity().findViewById(R.id.radio_lang_1);
				RadioButton ilang_de = (RadioButton)getActivity().findViewById(R.id.radio_lang_2);
				RadioButton ilang_es = (RadioButton)getActivity().findViewById(R.id.radio_lang_3);
				RadioButton ilang_fr = (RadioButton)getActivity().findViewById(R.id.radio_lang_4);
				RadioButton ilang_ru = (RadioButton)getActivity().findViewById(R.id.radio_lang_5);
				RadioButton ilang_cn = (RadioButton)getActivity().findViewById(R.id.radio_lang_6);
				RadioButton ilang_tr = (RadioButton)getActivity().findViewById(R.id.radio_lang_7);
				RadioButton ilang_nl = (RadioButton)getActivity().findViewById(R.id.radio_lang_8);
				
				ilang_en.setChecked((int)v.getTag() == 0);
				ilang_de.setChecked((int)v.getTag() == 1);
				ilang_es.setChecked((int)v.getTag() == 2);
				ilang_fr.setChecked((int)v.getTag() == 3);
				ilang_ru.setChecked((int)v.getTag() == 4);
				ilang_cn.setChecked((int)v.getTag() == 5);
				ilang_tr.setChecked((int)v.getTag() == 6);
				ilang_nl.setChecked((int)v.getTag() == 7);

				
				
			}
		};
		
		lang_en.setOnClickListener(l);
		lang_de.setOnClickListener(l);
		lang_es.setOnClickListener(l);
		lang_fr.setOnClickListener(l);
		lang_ru.setOnClickListener(l);
		lang_cn.setOnClickListener(l);
		lang_tr.setOnClickListener(l);
		lang_nl.setOnClickListener(l);
		
		
	}
	
	/**
	 * Dims the device section to 40% opacity and binds nothing when no session exists; otherwise
	 * fills in the name, serial, versions and licensed scenario count, and wires the device
	 * buttons.
	 */
	private void setupDeviceSetup() {
		LinearLayout container = (LinearLayout)getActivity().findViewById(R.id.fragment_config_device_setup);
			
		if (getSessionPrimelab() == null) {
			container.setAlpha(.4f);			
			
		} else {
			container.setAlpha(1f);
			
			String devname = getActivity().getResources().getString(R.string.fragment_config_device_setup_name);		
			String devsn = getActivity().getResources().getString(R.string.fragment_config_device_setup_sn);	
			String devver = getActivity().getResources().getString(R.string.fragment_config_device_setup_version);	
			String devparm = getActivity().getResources().getString(R.string.fragment_config_device_setup_parameters);	
			
			devname += " " + getSessionPrimelab().getInfo().devname;
			// Shows a six-character slice of the serial that ends four characters before its end;
			// a 16-character serial, for example, shows characters 6 to 11. The serial must be at
			// least 10 characters long.
			int l = getSessionPrimelab().getInfo().devserial.length();
			devsn += " " + getSessionPrimelab().getInfo().devserial.substring(l-10, l-4);		
			devver += " " + getSessionPrimelab().getInfo().dbversion + " / " + getSessionPrimelab().getInfo().fwversion;
			
			// Counts licensed scenarios, shown as licensed/total; 3 licensed out of 5 gives "3/5".
			int ls = 0;
			for (int i=0; i<getSessionPrimelab().getInfo().scenarios.size(); i++){
				if (getSessionPrimelab().getInfo().scenarios.get(i).getisLicensed()) {
					ls++;
				}
			}
			devparm += " " + ls + "/" + getSessionPrimelab().getInfo().scenarios.size();
			
			
			TextView tvname = (TextView)getActivity().findViewById(R.id.fragment_config_device_name);
			tvname.setText(devname);
			
			TextView tvsn = (TextView)getActivity().findViewById(R.id.fragment_config_device_sn);
			tvsn.setText(devsn);
			
			TextView tvver = (TextView)getActivity().findViewById(R.id.fragment_config_device_ver);
			tvver.setText(devver);
			
			TextView tvparm = (TextView)getActivity().findViewById(R.id.fragment_config_device_parm);
			tvparm.setText(devparm);
			
			
			Button activate = (Button)getActivity().findViewById(R.id.fragment_config_device_activate);
			Button rename = (Button)getActivity().findViewById(R.id.fragment_config_device_rename);
			Button facreset = (Button)getActivity().findViewById(R.id.fragment_config_device_facreset);
						
			
			rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_rename);
					// The session is checked again at click time; if there is none, the click does
					// nothing.
					if (getSessionPrimelab()!=null) {
				
						String oldname = getSessionPrimelab().getInfo().devname;
						SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), DLG_RENAME, msg, oldname);
					}
					
				}
				
			});
			
			facreset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = getActivity().getResources().getString(R.string.fragment_config_dlg_facreset);
					// The factory reset runs only through this confirmation dialog, which sends
					// DLG_FACRESET.
					SimpleDialogs.showSimpleTwoBtnDialog(
							getActivity(), 
							getHandler(), 
							DLG_FACRESET, 
							0, 
							str, 
							getActivity().getResources().getString(R.string.fragment_config_dlg_facreset_short), 
							getActivity().getResources().getString(R.string.dlg_cancel));
				}
			});
			
			activate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg = getActivity().getResources().getString(R.string.fragment_config_dlg_activate);
					// The key field starts empty; the entered text is passed to
					// sessionActivateLicense in recvMessage.
					SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), DLG_ACTIVATE, msg, "");
				}
			});
			
		}
		

	}
	
	/**
	 * Replaces every settings section with the synchronizing panel while a cloud transfer runs;
	 * showElements reverses this when CB_SYNC_COMPLETE arrives.
	 */
	private void hideElements() {
		LinearLayout llang 		= (LinearLayout)getActivity().findViewById(R.id.fragment_config_language_layout);
		LinearLayout lcloud 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_cloud_layout);
		LinearLayout lsetup 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_database_setup);
		LinearLayout lprime 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_device_setup);
		LinearLayout lsync		= (LinearLayout)getActivity().findViewById(R.id.fragment_config_synchronizing);
		
		llang.setVisibility(View.GONE);
		lcloud.setVisibility(View.GONE);
		lsetup.setVisibility(View.GONE);
		lprime.setVisibility(View.GONE);
		lsync.setVisibility(View.VISIBLE);
	}
	
	private void showElements() {
		LinearLayout llang 		= (LinearLayout)getActivity().findViewById(R.id.fragment_config_language_layout);
		LinearLayout lcloud 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_cloud_layout);
		LinearLayout lsetup 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_database_setup);
		LinearLayout lprime 	= (LinearLayout)getActivity().findViewById(R.id.fragment_config_device_setup);
		LinearLayout lsync		= (LinearLayout)getActivity().findViewById(R.id.fragment_config_synchronizing);
		
		llang.setVisibility(View.VISIBLE);
		lcloud.setVisibility(View.VISIBLE);
		lsetup.setVisibility(View.VISIBLE);
		lprime.setVisibility(View.VISIBLE);
		lsync.setVisibility(View.GONE);
	}
	
	/**
	 * hideElements runs before the async call, so the sync panel is showing while the transfer
	 * runs and until its completion message is handled.
	 */
	private void cloudMerge(CloudConnection cc) {
		hideElements();
		cc.mergedbupAsync();
	}
	
	/**
	 * Full-sync counterpart of cloudMerge, used after a sync-now login and when oclkeep is false.
	 */
	private void cloudSync(CloudConnection cc) {
		hideElements();
		cc.fullsyncAsync();
	}
	
	
	
}
