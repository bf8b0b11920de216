/*
 * Shows a connected device's status and drives what happens once a session starts. onFragResume
 * checks the service and the device and sends the user to an error screen or the update screen;
 * otherwise it refreshes the view and wires the buttons. Device events and dialog answers both
 * arrive as Messages in recvMessage, which dispatches on m.what: each dialog is given getHandler()
 * and one or two dlg_ codes, so the user's choice returns as one of them. After a session starts,
 * a revision 0 device is offered an update if its versions are older; otherwise the user is asked
 * to import accounts and then reports, optionally pushed to the cloud through getReadyCloud.
 * updateData turns the device state into either a progress bar or the full information panel
 * filled by updateSessionData.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.devicectrl.PrimelabEvents;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;
import com.ralriza.PrimeLab.devicectrl.data.H2OConvert;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

/**
 * Holds no device reference of its own: every method asks PrimelabService or getSessionPrimelab
 * again, so the shown data always follows the service's current device.
 */
public class DeviceInfo extends SuperFragment {

    /**
     * Each dlg_ code is passed to SimpleDialogs with getHandler() and comes back as m.what in
     * recvMessage. The values must stay distinct from one another and from every event code tested
     * there, or an earlier branch of the if-chain would take the message.
     */
    private final int dlg_CHANGENAME = 13369345;
    private final int dlg_FACTORY_RESET = 13369346;
    private final int dlg_ASK_IMPORT_USR = 13369347;
    private final int dlg_ASK_IMPORT_REPORTS = 13369348;
    private final int dlg_ASK_DELETE_REPORTS = 13369349;
    private final int dlg_UPDATE = 13369350;
    private final int dlg_UPDATE_NO = 13369351;

    /**
     * The REQ pair belongs to the non-cancelable dialog shown when an update is required.
     * dlg_ASK_IMPORT_NO is the shared "no" answer for both import questions.
     */
    private final int dlg_REQ_UPDATE_NO = 13369352;
    private final int dlg_REQ_UPDATE_YES = 13369353;
    private final int dlg_ASK_IMPORT_NO = 13369354;

    /**
     * Button labels used by the import and confirmation dialogs. They are filled on each resume,
     * so they stay null until onFragResume has run.
     */
    private String msgBtnNo;
    private String msgBtnYes;
    private String msgBtnOk;

    /* ---------------------------------------------------------------------------------------------
        Constructor
    --------------------------------------------------------------------------------------------- */

    public DeviceInfo() {
        //NOP
    }

    /* ---------------------------------------------------------------------------------------------
        Standard fragment overrides
    --------------------------------------------------------------------------------------------- */

    @Override
    protected void onFragResume() {
        //Prevent the device going to sleep mode as long as this activity is visible
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Read on every resume, before any dialog that uses them can be shown from recvMessage.
        msgBtnYes = getActivity().getResources().getString(R.string.dlg_yes);
        msgBtnNo = getActivity().getResources().getString(R.string.dlg_no);
        msgBtnOk = getActivity().getResources().getString(R.string.dlg_ok);

        //Check state ...
        if (PrimelabService.getPrimelabService() == null) {
            //Ooops!! DeviceInfo should always have a ready PrimelabService
            String m1 = getActivity().getResources().getString(R.string.fragment_deviceinfo_error);
            String m2 = getActivity().getResources().getString(R.string.fragment_deviceinfo_svc_notrdy);
            String m3 = getActivity().getResources().getString(R.string.fragment_deviceinfo_svc_notrdy2);
            // All error paths pass the generic error title first, then two texts specific to the
            // failure, in the same order.
            displayCriticalError(m1, m2, m3);
        } else if (PrimelabService.getPrimelabService().isDeviceUpdating()) {
            //Firmware update in progress ...
            switchToFragment(DeviceUpdate.class);
        } else {

            //See if we have a working valid device
            PrimelabDevice d = PrimelabService.getPrimelab(getHandler());
            // getPrimelab is given this fragment's handler, so the device's events are delivered
            // to recvMessage.
            if (d == null) {
                //No Primelab provided. This should have been handled already.
                String m1 = getActivity().getResources().getString(R.string.fragment_deviceinfo_error);
                String m2 = getActivity().getResources().getString(R.string.fragment_deviceinfo_nodvc);
                String m3 = getActivity().getResources().getString(R.string.fragment_deviceinfo_nodvc2);
                displayCriticalError(m1, m2, m3);
            } else {

                // The state is read once here and reused for both the error check and the offline
                // check.
                PrimelabDevice.DeviceState state = d.getState();
                if (state.equals(PrimelabDevice.DeviceState.S_ERROR)) {
                    //Primelab is in critical error condition
                    String m1 = getActivity().getResources().getString(R.string.fragment_deviceinfo_error);
                    String m2 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_crit);
                    String m3 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_crit2);
                    displayCriticalError(m1, m2, m3);
                } else {

                    // asyncInit only starts the reconnect. The pld_CONNECTED and pld_INITIATED
                    // messages handled in recvMessage then call updateData again, so the progress
                    // bar advances as the device comes up.
                    if (state.equals(PrimelabDevice.DeviceState.S_OFFLINE)) {
                        //Unlikely, but can happen: if we reach devinfo when device is offline, we need to reconnect to it
                        d.asyncInit();
                    }
                    // Runs even while the device is still connecting; updateData then shows only
                    // the loader until the session state is reached.
                    updateData();
                    setupClickHandlers();
                }
            }
        }

    }

    @Override
    public Class getLogicalParent() {
        // Reports RootListFragment as the logical parent of this screen.
        return RootListFragment.class;
    }

    @Override
    protected void onFragPause() {
        // Clears the keep-screen-on flag added in onFragResume; the two calls must stay paired or
        // the screen stays on after leaving.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_device_info;
    }

    /**
     * Checks for a null config, so callers can use this before getReadyCloud, which reads isActive
     * without a null check.
     */
    private boolean cloudEnabled() {
        CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
        return ccfg != null && ccfg.isActive();
    }

    /**
     * Returns a connected, logged-in connection only when the cloud is active and has no pending
     * updates; otherwise it returns null. Steps run in order: connect, login, pending-update
     * check. Each failure shows a toast, and failures after a successful connect disconnect before
     * dropping the reference. A non-null result is owned by the caller, who must disconnect it.
     */
    private CloudConnection getReadyCloud() {
        CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
        CloudConnection cc;
        if (!ccfg.isActive()) {
            cc = null;
        } else {
            cc = new CloudConnection(getHandler(), ccfg, getActivity());

            if (!cc.connect()) {
                String msg = getActivity().getResources().getString(R.string.cloud_error_io);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                cc = null;
            } else if (!cc.login()) {
                String msg = getActivity().getResources().getString(R.string.cloud_error_login);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                cc.disconnect();
                cc = null;
            } else if (cc.hasUpdates()) {
                String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                cc.disconnect();
                cc = null;
            }
        }

        return cc;
    }

    /**
     * Returns true when the message was handled here and false for codes it does not recognize.
     */
    @Override
    public boolean recvMessage(Message m) {

        boolean rv = false;

        // Code 0 is passed as the "no" code for the delete-reports and factory-reset dialogs and
        // as the code of the single-button confirmation, so those answers are consumed here with
        // no action.
        if (m.what == 0) {
            //NOP
            rv = true;
        } else if (m.what == PrimelabEvents.pld_CONNECTED) {
            // Connection, initialization and data-change events all just redraw the view from the
            // device's current state.
            updateData();
            rv = true;
        } else if (m.what == PrimelabEvents.pld_INITIATED) {
            updateData();
            rv = true;
        } else if (m.what == PrimelabEvents.pld_DATA_CHANGED) {
            updateData();
            rv = true;
        } else if (m.what == PrimelabEvents.pld_BOOTLDR_STARTED) {

            // getPDevice() is used here and in the update refusal, as it returns the device in any
            // state, not only in a session.
            Log.d("pdvr", "" + getPDevice().getDeviceRevision());

            // Uses the same dialog and codes as pld_UPDATE_NOW. It has no cancel, so the user must
            // either update or leave through dlg_REQ_UPDATE_NO.
            String msg = getString(R.string.update_required);
            String btnyes = getString(R.string.dlg_yes);
            String btnno = getString(R.string.update_no);
            SimpleDialogs.showSimpleTwoBtnDialogNoCancel(getActivity(), getHandler(), dlg_REQ_UPDATE_YES, dlg_REQ_UPDATE_NO, msg, btnyes, btnno);
            rv = true;
        } else if (m.what == PrimelabEvents.pld_UPDATE_NOW) {

            String msg = getString(R.string.update_required);
            String btnyes = getString(R.string.dlg_yes);
            String btnno = getString(R.string.update_no);
            SimpleDialogs.showSimpleTwoBtnDialogNoCancel(getActivity(), getHandler(), dlg_REQ_UPDATE_YES, dlg_REQ_UPDATE_NO, msg, btnyes, btnno);
            rv = true;
        } else if (m.what == dlg_REQ_UPDATE_NO) {
            //Terminate connection and return to the root list.
            getPDevice().disconnect();
            // Declining a required update disconnects the device and leaves this screen for the
            // root list.
            switchToFragment(RootListFragment.class);
            rv = true;
        } else if (m.what == dlg_REQ_UPDATE_YES) {

            // true is passed for required and forced updates, false only for the update offered
            // through dlg_UPDATE.
            PrimelabService.getPrimelabService().updatePrimelab(true);
            switchToFragment(DeviceUpdate.class);

            rv = true;

        }
        //Proceed with normal flow. This is run as soon as Primelab is connected and ready to process data:
        else if (m.what == PrimelabEvents.pld_SESSION_STARTED) {
            //Offer a firmware/database update if the Primelab is outdated.
            //Otherwise see if any user accounts have to be imported from the Primelab and ask the user to import them.
            //When done, update related data.
            //If no accounts have to be imported, look for reports (same logic).
            try {

                // The session device is read once for the version check, though later lines below
                // call getSessionPrimelab again.
                PrimelabDevice pld = getSessionPrimelab();

                PrimelabDevice.DeviceFWVersionCode fw_local = new PrimelabDevice.DeviceFWVersionCode();
                // The no-argument instances are compared against instances built from the version
                // strings the device reports.
                PrimelabDevice.DeviceFWVersionCode fw_pld = new PrimelabDevice.DeviceFWVersionCode(pld.getInfo().fwversion);
                PrimelabDevice.DeviceDBVersionCode db_local = new PrimelabDevice.DeviceDBVersionCode();
                PrimelabDevice.DeviceDBVersionCode db_pld = new PrimelabDevice.DeviceDBVersionCode(pld.getInfo().dbversion);

                // The update is offered only to revision 0 devices; other revisions go straight to
                // the import check. For example, a revision 0 device with an older database gets
                // the dialog, and the early return skips the force-update wiring below.
                if (pld.getDeviceRevision() == 0 && (fw_local.isNewerThan(fw_pld) || db_local.isNewerThan(db_pld))) {
                    String cancel = getActivity().getResources().getString(R.string.dlg_cancel);
                    String ask = getActivity().getResources().getString(R.string.update_ask);
                    String btn = getActivity().getResources().getString(R.string.update_button);
                    SimpleDialogs.showSimpleTwoBtnDialogNoCancel(getActivity(), getHandler(), dlg_UPDATE, dlg_UPDATE_NO, ask, btn, cancel);
                    return true;

                } else {

                    // Accounts are asked about before reports; if both are importable, only the
                    // account question is shown, and its dlg_ASK_IMPORT_USR branch asks about
                    // reports afterwards.
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    int importableUsers = H2OConvert.getImportableUserCount(getSessionPrimelab().getInfo().users, db);
                    int importableMeasurements = H2OConvert.getImportableReportCount(getSessionPrimelab().getInfo().reports, db);

                    if (importableUsers > 0) {
                        // The working panel stays visible while the question is open; updateData
                        // hides it again once the session view is redrawn.
                        RelativeLayout lworking = (RelativeLayout) getActivity().findViewById(R.id.devinfo_working);
                        lworking.setVisibility(View.VISIBLE);
                        String impusrs = getActivity().getResources().getString(R.string.fragment_deviceinfo_import_users);
                        // "%n" is replaced by the count, so 3 importable accounts puts "3" into
                        // the message.
                        impusrs = impusrs.replace("%n", "" + importableUsers);

                        SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), dlg_ASK_IMPORT_USR, dlg_ASK_IMPORT_NO, impusrs, msgBtnYes, msgBtnNo);
                    } else if (importableMeasurements > 0) {
                        RelativeLayout lworking = (RelativeLayout) getActivity().findViewById(R.id.devinfo_working);
                        lworking.setVisibility(View.VISIBLE);
                        String impreps = getActivity().getResources().getString(R.string.fragment_deviceinfo_import_reports);
                        impreps = impreps.replace("%n", "" + importableMeasurements);

                        SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), dlg_ASK_IMPORT_REPORTS, dlg_ASK_IMPORT_NO, impreps, msgBtnYes, msgBtnNo);
                    } else {

                        SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.fragment_deviceinfo_nothing_to_import));

                        // With nothing to import, the view is redrawn right away.
                        updateData();
                    }

                }

            } catch (Throwable e) {
                // Any failure in the version check or the import counts is only logged, and the
                // force-update listener below is still attached.
                e.printStackTrace();
            }

            // Attaches the listener without changing the button's visibility; only the
            // dlg_UPDATE_NO branch makes it visible.
            Button forceupdate = (Button) getActivity().findViewById(R.id.devinfo_force_update);
            forceupdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PrimelabService.getPrimelabService().updatePrimelab(true);
                    // This path passes an extra argument to switchToFragment, unlike the other
                    // routes to DeviceUpdate.
                    switchToFragment(DeviceUpdate.class, new Object());

                }
            });


            rv = true;
        } else if (m.what == PrimelabEvents.pld_DISCONNECTED) {
            // A disconnect from any state sends the user back to discovery.
            switchToFragment(DiscoveryMode.class);
            rv = true;
        } else if (m.what == PrimelabEvents.pld_SOCKET_ERROR) {
            String m1 = getActivity().getResources().getString(R.string.fragment_deviceinfo_error);
            String m2 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_dc);
            String m3 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_dc2);
            // A socket error replaces the screen with a critical error instead of navigating away.
            displayCriticalError(m1, m2, m3);
            rv = true;
        } else if (m.what == dlg_UPDATE) {

            // The offered update, accepted from the dialog shown at session start.
            PrimelabService.getPrimelabService().updatePrimelab(false);
            switchToFragment(DeviceUpdate.class);

            rv = true;
        } else if (m.what == dlg_UPDATE_NO) {

            //Update skipped, refresh the data
            updateData();
            //Show force button so the user can trigger a re-update later if needed.
            Button forceupdate = (Button) getActivity().findViewById(R.id.devinfo_force_update);
            // Declining the offered update reveals the force-update button and attaches its
            // listener.
            forceupdate.setVisibility(View.VISIBLE);
            forceupdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PrimelabService.getPrimelabService().updatePrimelab(true);
                    switchToFragment(DeviceUpdate.class);

                }
            });

        } else if (m.what == dlg_CHANGENAME) {
            // The rename dialog returns the edited text in its data bundle under "oclresult";
            // nothing is renamed if the session has ended meanwhile.
            PrimelabDevice device = getSessionPrimelab();
            if (device != null) {
                device.sessionSetName(m.getData().getString("oclresult"));
            }

            rv = true;
        } else if (m.what == dlg_ASK_IMPORT_USR) {
            //Open cloud connection if enabled; it is refused while the cloud has pending updates.
            CloudConnection cc = null;
            try {
                // With the cloud disabled, cc stays null and the import runs locally only. With it
                // enabled, a failed connection stops the import and leaves it for the user to
                // retry.
                if (this.cloudEnabled()) {
                    cc = getReadyCloud();
                    if (cc == null) {
                        return true;    //Cloud enabled but connection attempt aborted or unsuccessful
                    }
                }

                DatabaseHandler db = new DatabaseHandler(getActivity());
                // The same DatabaseHandler is reused below to count the reports that remain
                // importable.
                H2OConvert.importUniqueUsers(getSessionPrimelab().getInfo().users, db, cc);

                if (cc != null) {
                    // Disconnects right after the import, before the account reload and the report
                    // question, which need no cloud.
                    cc.disconnect();
                }

                // Runs after the import and before the report count, so the session's account data
                // is reloaded first.
                getSessionPrimelab().sessionLoadAccounts();

                int importableMeasurements = H2OConvert.getImportableReportCount(getSessionPrimelab().getInfo().reports, db);
                if (importableMeasurements == 0) {
                    updateData();   //No reports to import, from now on it's just ui related stuff
                } else {
                    String impreps = getActivity().getResources().getString(R.string.fragment_deviceinfo_import_reports);
                    impreps = impreps.replace("%n", "" + importableMeasurements);

                    // Chains into the report question with the same yes/no labels and the shared
                    // dlg_ASK_IMPORT_NO code.
                    SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), dlg_ASK_IMPORT_REPORTS, dlg_ASK_IMPORT_NO, impreps, msgBtnYes, msgBtnNo);

                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A connection opened before the failure is closed here, because the normal
                // disconnect above may have been skipped.
                if (cc != null) {
                    cc.disconnect();
                }
                SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.fragment_deviceinfo_import_fail));
                // After a failed import the view is still redrawn, so the screen leaves the
                // working state.
                updateData();
            }
            rv = true;
        } else if (m.what == dlg_ASK_IMPORT_NO) {
            //Terminate the procedure, nothing else to do here from now on.
            updateData();
            // Declining either import question only redraws the view.
            rv = true;
        } else if (m.what == dlg_ASK_IMPORT_REPORTS) {
            CloudConnection cc = null;
            try {

                if (this.cloudEnabled()) {
                    cc = getReadyCloud();
                    if (cc == null) {
                        return true;    //Cloud enabled but connection attempt aborted or unsuccessful
                    }
                }

                //Import reports, also to the cloud if a connection is open:
                DatabaseHandler db = new DatabaseHandler(getActivity());
                // The count is taken before the import, so the difference from the imported count
                // is the number of reports not imported.
                int importablereports = H2OConvert.getImportableReportCount(getSessionPrimelab().getInfo().reports, db);
                int importedreports = H2OConvert.importUniqueReports(getSessionPrimelab().getInfo().reports, getSessionPrimelab().getInfo().users, getSessionPrimelab().getInfo().devserial, db, cc);
                if (cc != null) {
                    cc.disconnect();
                }

                // For example, 10 importable and 7 imported fills "%n" with 7 and "%x" with 3 in
                // the mixed-result message.
                if (importablereports > importedreports) {
                    String msg = getActivity().getResources().getString(R.string.fragment_deviceinfo_imported_reports_mixed);
                    msg = msg.replace("%n", "" + importedreports).replace("%x", "" + (importablereports - importedreports));
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, msg, msgBtnOk);
                } else if (AppSharedPreferences.getAutoDeleteAfterImport(getActivity()) > 0) {
                    String msg = getActivity().getResources().getString(R.string.fragment_deviceinfo_imported_reports_delete);
                    msg = msg.replace("%n", "" + importedreports);
                    SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), dlg_ASK_DELETE_REPORTS, 0, msg, msgBtnYes, msgBtnNo);
                } else {
                    String msg = getActivity().getResources().getString(R.string.fragment_deviceinfo_import_reports);
                    msg = msg.replace("%n", "" + importedreports);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }

                // Runs after any of the three outcomes; the dialog or toast stays on screen above
                // the redrawn view.
                updateData();   //From now on it's just data presentation
            } catch (Throwable e) {
                e.printStackTrace();
                if (cc != null) {
                    cc.disconnect();
                }
                SimpleDialogs.showSimpleToast(getActivity(), getLocale(R.string.fragment_deviceinfo_import_fail));
                updateData();
            }

            rv = true;
        } else if (m.what == dlg_ASK_DELETE_REPORTS) {

            // Sent by the deletion question after a full report import.
            getSessionPrimelab().sessionDeleteReports();

            rv = true;
        } else if (m.what == dlg_FACTORY_RESET) {

            // Sent only after the user confirms the factory-reset dialog.
            getSessionPrimelab().sessionFactoryReset();

            rv = true;
        }

        return rv;
    }


    /* ---------------------------------------------------------------------------------------------
        Private methods
    --------------------------------------------------------------------------------------------- */

    private void updateData() {

        //Field value definition

        String s1 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_status_1);
        // Status texts for the four connection stages, shown under the progress bar in the order
        // the stages occur.
        String s2 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_status_2);
        String s3 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_status_3);
        String s4 = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_status_4);

        // Each check below reads the state again from this device.
        PrimelabDevice d = PrimelabService.getPrimelab(getHandler());

        //Update the connection info if applicable
        if (d.getState().equals(PrimelabDevice.DeviceState.S_CONNECTING)) {

            //Hide working panel and show the progress bar
            RelativeLayout working = (RelativeLayout) getActivity().findViewById(R.id.devinfo_working);
            // Only the connecting stage hides the header and controls; the later loading stages
            // just move the bar and rely on this having hidden them.
            working.setVisibility(View.GONE);
            LinearLayout loader = (LinearLayout) getActivity().findViewById(R.id.devinfo_loader);
            loader.setVisibility(View.VISIBLE);
            LinearLayout header = (LinearLayout) this.getActivity().findViewById(R.id.devinfo_header);
            header.setVisibility(View.GONE);
            LinearLayout ctrls = (LinearLayout) this.getActivity().findViewById(R.id.devinfo_controls);
            ctrls.setVisibility(View.GONE);

            ProgressBar pbar = (ProgressBar) this.getActivity().findViewById(R.id.devinfo_pgbar);
            // The bar goes to 10, 30, 50 and 80 as the state moves through connecting, raw,
            // initiating and loading. Other states, such as offline or error, change nothing.
            pbar.setProgress(10);

            TextView tv = (TextView) this.getActivity().findViewById(R.id.devinfo_pgbar_tv);
            tv.setText(s1);
        }
        if (d.getState().equals(PrimelabDevice.DeviceState.S_RAW)) {

            ProgressBar pbar = (ProgressBar) this.getActivity().findViewById(R.id.devinfo_pgbar);
            pbar.setProgress(30);

            TextView tv = (TextView) this.getActivity().findViewById(R.id.devinfo_pgbar_tv);
            tv.setText(s2);
        }
        if (d.getState().equals(PrimelabDevice.DeviceState.S_INITIATING)) {

            ProgressBar pbar = (ProgressBar) this.getActivity().findViewById(R.id.devinfo_pgbar);
            pbar.setProgress(50);

            TextView tv = (TextView) this.getActivity().findViewById(R.id.devinfo_pgbar_tv);
            tv.setText(s3);
        }
        if (d.getState().equals(PrimelabDevice.DeviceState.S_LOADING)) {

            ProgressBar pbar = (ProgressBar) this.getActivity().findViewById(R.id.devinfo_pgbar);
            pbar.setProgress(80);

            TextView tv = (TextView) this.getActivity().findViewById(R.id.devinfo_pgbar_tv);
            tv.setText(s4);
        }
        if (d.getState().equals(PrimelabDevice.DeviceState.S_SESSION)) {

            //Hide working panel and the progress bar
            RelativeLayout working = (RelativeLayout) getActivity().findViewById(R.id.devinfo_working);
            // Reaching the session hides both the working panel and the loader, shows the normal
            // view and fills it.
            working.setVisibility(View.GONE);
            LinearLayout loader = (LinearLayout) getActivity().findViewById(R.id.devinfo_loader);
            loader.setVisibility(View.GONE);

            //Show normal ui
            LinearLayout header = (LinearLayout) this.getActivity().findViewById(R.id.devinfo_header);
            header.setVisibility(View.VISIBLE);

            LinearLayout ctrls = (LinearLayout) this.getActivity().findViewById(R.id.devinfo_controls);
            ctrls.setVisibility(View.VISIBLE);

            //Update session data
            updateSessionData();
        }
    }

    /**
     * Fills the session fields from the device's info. It does nothing when getSessionPrimelab
     * returns null.
     */
    private void updateSessionData() {

        String AC = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_AC);
        String SN = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_SN);
        String SNE = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_SN_error);
        String lic = getActivity().getResources().getString(R.string.fragment_deviceinfo_dvc_licensed_parameters);

        PrimelabDevice device = getSessionPrimelab();
        if (device != null) {
            PrimelabDevice.DeviceDatabase devinfo = device.getInfo();

            //Update battery field
            String batText;
            // A status of 101 is shown as the AC text; any other value is shown as a percentage,
            // such as "42%".
            if (devinfo.batterystatus != 101) batText = devinfo.batterystatus + "%";
            else batText = AC;

            TextView tv = (TextView) getActivity().findViewById(R.id.dev_text_bat);
            tv.setTextColor(Color.RED);
            // Starts red and is overwritten by each threshold passed: 20 stays red, 40 becomes
            // orange, 60 and 101 become green.
            if (devinfo.batterystatus > 25) tv.setTextColor(Color.rgb(255, 165, 0));
            if (devinfo.batterystatus > 50) tv.setTextColor(Color.rgb(0, 119, 0));
            tv.setText(batText);

            //Update memory field
            String memText = devinfo.memorystatus + "%";
            TextView tv1 = (TextView) this.getView().findViewById(R.id.dev_text_mem);
            // Values of 70 and above are drawn red; this view is found through getView rather than
            // the activity.
            if (devinfo.memorystatus > 69) tv1.setTextColor(Color.RED);
            tv1.setText(memText);

            //Account count
            TextView tv2 = (TextView) getActivity().findViewById(R.id.dev_text_acc);
            // Shown as accounts over capacity, for example "3/10".
            String usrcount = devinfo.users.size() + "/" + devinfo.maxusercount;
            tv2.setText(usrcount);

            //Report count
            TextView tv3 = (TextView) getActivity().findViewById(R.id.dev_text_rep);
            String reports = "" + devinfo.reports.size();
            tv3.setText(reports);

            //Dev name
            TextView tv4 = (TextView) getActivity().findViewById(R.id.devinfo_dev_name);
            tv4.setText(devinfo.devname);

            //Licensed params
            TextView tv5 = (TextView) getActivity().findViewById(R.id.devinfo_dev_params);
            int ls = 0;
            // Counts licensed scenarios; 4 licensed out of 6 shows "4/6" followed by the
            // licensed-parameters label.
            for (int i = 0; i < devinfo.scenarios.size(); i++) {
                if (devinfo.scenarios.get(i).getisLicensed()) {
                    ls++;
                }
            }
            tv5.setText(ls + "/" + devinfo.scenarios.size() + " " + lic);

            //Extract short serial:
            TextView tv6 = (TextView) getActivity().findViewById(R.id.devinfo_version_fw_text);
            int l = devinfo.devserial.length();
            // Serials shorter than 10 characters show the error text; otherwise the six characters
            // ending four before the end are shown, so a 12-character serial yields substring(2,
            // 8).
            tv6.setText(l < 10 ? SNE : SN + " " + devinfo.devserial.substring(l - 10, l - 4));

            //FW & DB VERSIONS
            TextView tv7 = (TextView) getActivity().findViewById(R.id.devinfo_version_db_text);
            // The database version is shown first and the firmware version second, in a field
            // whose id names firmware.
            tv7.setText(devinfo.dbversion + " / " + devinfo.fwversion);
        }
    }

    /**
     * Must run after the layout exists; it is called from onFragResume only when a usable device
     * was found.
     */
    private void setupClickHandlers() {

        Button btn = (Button) getActivity().findViewById(R.id.devinfo_btn_disconnect);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PrimelabDevice dev = PrimelabService.getPrimelab(getHandler());
                if (dev != null) {

                    // An open session is closed before the disconnect.
                    if (dev.getState().equals(PrimelabDevice.DeviceState.S_SESSION)) {
                        dev.closeSession();
                    }
                    dev.disconnect();
                }
                // Navigates to discovery even when the service has no device.
                switchToFragment(DiscoveryMode.class);

            }
        });

        getActivity().findViewById(R.id.devinfo_btn_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming needs an open session; the edit dialog is prefilled with the current
                // name and answers with dlg_CHANGENAME.
                if (getSessionPrimelab() != null) {
                    SimpleDialogs.showSimpleEditText(getActivity(), getHandler(), dlg_CHANGENAME, getString(R.string.fragment_config_dlg_rename), getSessionPrimelab().getInfo().devname);
                }
            }
        });
        getActivity().findViewById(R.id.devinfo_btn_facreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Factory reset only happens through the dlg_FACTORY_RESET answer; cancelling
                // sends code 0, which recvMessage ignores.
                SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), dlg_FACTORY_RESET, 0, getString(R.string.fragment_config_dlg_facreset), getString(R.string.fragment_config_dlg_facreset_short), getString(R.string.dlg_cancel));
            }
        });

    }
}
