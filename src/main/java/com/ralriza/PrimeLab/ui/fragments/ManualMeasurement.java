/*
 * Lets the user record a manual measurement for the account passed in as the fragment parameter.
 * Resuming shows the account name and fills one container with the scenarios from the static
 * database. Tapping a scenario starts a fresh result and refills the same container with that
 * scenario's water parameters. Tapping a parameter completes the result and saves it either
 * through a cloud connection or into the local database. The fields `owner` and `result` are
 * shared by these steps and must be filled in that order: resume, then scenario tap, then
 * parameter tap.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.SzenarioState;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.ArrayList;
import java.util.LinkedList;

public class ManualMeasurement extends SuperFragment {

    /**
     * Message code of the "no parameters" dialog; recvMessage matches on it to reopen this screen.
     */
    private static int DLG_NO_PARAMS = 42001;

    private AccountData owner = null;
    /**
     * Placeholder until a scenario is tapped; each scenario tap replaces it with a new object.
     */
    private MeasurementData result = new MeasurementData(-1,-1);

    @Override
    protected void onFragResume() {
        // A missing parameter, or one that is not an AccountData, fails the cast and falls into
        // the catch; both cases send the user back to the account list.
        try {
            owner = (AccountData) getParam();
            if (owner == null) {
                switchToFragment(Accounts.class);
                return;
            }
        } catch (Exception ex) {
            switchToFragment(Accounts.class);
            return;
        }

        setupUI();
    }

    @Override
    protected void onFragPause() {

    }

    @Override
    protected int getLayoutRes() {
        return  R.layout.fragment_manual_measurement;
    }

    @Override
    public boolean recvMessage(Message message) {
        // Confirming the no-parameters dialog reopens this fragment with the same account, so the
        // user can pick the scenario again.
        if (message.what == DLG_NO_PARAMS) {
           switchToFragment(ManualMeasurement.class, getParam());
            return true;
        }
        return false;
    }

    /**
     * Starts a new result for each scenario tap, so any parameter picked earlier is dropped. The
     * timestamp and edit time are both whole seconds since the epoch cast to int. The value is 0.0
     * and both ideal bounds are negative infinity. The parameter ID is -1, so saveResult stores
     * nothing until a parameter is chosen.
     */
    private View.OnClickListener szlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Szenario sz = (Szenario) v.getTag();
            result = new MeasurementData(-1,owner.getDBID());
            result.setDevSerial("manual");
            result.setScenarioID(sz.getSzenarioid());
            result.setTimeStamp((int)(System.currentTimeMillis() / 1000L));
            result.setEdited((int)(System.currentTimeMillis() / 1000L));
            result.setValue(0.0);
            result.setOperator(AppSharedPreferences.getOperator(getActivity()));
            result.setIdealLow(Double.NEGATIVE_INFINITY);
            result.setIdealHigh(Double.NEGATIVE_INFINITY);
            result.setParamID(-1);
            setupParamBox(sz);
        }
    };

    /**
     * Hides the container before saving, and it stays hidden whatever the save outcome is.
     */
    private View.OnClickListener paramlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WaterParam wp = (WaterParam) v.getTag();
            result.setParamID(wp.getIdWaterParam());
            LinearLayout szlist = (LinearLayout) getActivity().findViewById(R.id.fragment_manual_szbox);
            szlist.setVisibility(View.GONE);
            saveResult();
        }
    };

    /**
     * With a root given, inflate attaches the row and returns the root, so the new row is taken as
     * the last child. The tag carries the Szenario to szlistener.
     */
    private void addSz(LayoutInflater inflater, ViewGroup target, Szenario sz) {
        inflater.inflate(R.layout.fragment_remote_control_accountitem, target);
        View item  = target.getChildAt(target.getChildCount()-1);
        item.setTag(sz);
        TextView itemtv = (TextView)item.findViewById(R.id.fragment_remote_control_accountitem_text);
        itemtv.setText(sz.getSzenarioName());
        item.setOnClickListener(szlistener);
    }

    /**
     * Same row layout as addSz; the label reads "long name (unit name)" and the tag carries the
     * WaterParam to paramlistener.
     */
    private void addParam(LayoutInflater inflater, ViewGroup target, WaterParam wp) {
        inflater.inflate(R.layout.fragment_remote_control_accountitem, target);
        View item  = target.getChildAt(target.getChildCount()-1);
        item.setTag(wp);
        TextView itemtv = (TextView)item.findViewById(R.id.fragment_remote_control_accountitem_text);
        itemtv.setText(wp.getParameterLongName() + " (" + wp.getUnit().get_name() +")");
        item.setOnClickListener(paramlistener);
    }

    /**
     * Shows the string resource prefix, then "Surname, Forename", and builds the scenario list.
     */
    private void setupUI() {
        String acc_pre = getActivity().getResources().getString(R.string.fragment_manual_pre_account);
        TextView tvaccount = (TextView) getActivity().findViewById(R.id.fragment_manual_account);
        tvaccount.setText(acc_pre + " " + owner.getSurname() + ", " + owner.getForename());
        setupSzBox();
    }


    /**
     * Clears the container first so that repeated resumes do not stack rows. The static database
     * is closed only after every scenario row has been added.
     */
    private void setupSzBox() {
        LinearLayout szlist = (LinearLayout) getActivity().findViewById(R.id.fragment_manual_szbox);
        szlist.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MzStaticDB mzdb = new MzStaticDB(getActivity(), 0);
        mzdb.open();
        ArrayList<Szenario> szenarios = mzdb.getAllScenarios();
        for (Szenario sz : szenarios ) {
            addSz(inflater, szlist, sz);
        }
        mzdb.close();
    }

    /**
     * Reuses the scenario container, so the scenario rows are replaced by parameter rows. The
     * states are fully read before the database is closed, and the rows are built afterwards.
     */
    private void setupParamBox(Szenario sz) {
        LinearLayout szlist = (LinearLayout) getActivity().findViewById(R.id.fragment_manual_szbox);
        szlist.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MzStaticDB mzdb = new MzStaticDB(getActivity(), 0);
        mzdb.open();
        // States are read for the connected device's revision, or for revision 0 when no device
        // has been connected.
        LinkedList<SzenarioState> states = mzdb.getScenarioStates(sz.getSzenarioid(), getPDevice() == null ? 0 : getPDevice().getDeviceRevision());
        mzdb.close();
        boolean found = false;
        for (SzenarioState state : states ) {
            // Only states with function ID 5, 25 or 26 produce a row. A parameter shared by
            // several such states appears once per state.
            if (state.getFunctionID() == 5 || state.getFunctionID() == 25 || state.getFunctionID() == 26) {
                WaterParam wp = state.getWassergüteParameter();
                addParam(inflater, szlist, wp);
                found = true;
            }
        }
        // When no state qualifies, the container is left empty and the confirmation dialog uses
        // DLG_NO_PARAMS so that recvMessage can reopen the screen.
        if (!found) {
            String msg = getLocale(R.string.manual_no_parameters);
            String mbtn = getLocale(R.string.dlg_ok);
            SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_NO_PARAMS, msg, mbtn);
        }
    }

    /**
     * Does nothing unless the owner, parameter and scenario IDs are all positive. With an active
     * cloud config, a slave AR of exactly 1 is refused. Otherwise the steps run in order: connect,
     * log in, require no pending updates, then addReport, where a return of -1 or lower counts as
     * failure. Every outcome after connecting disconnects, shows a toast and returns to the
     * account details. Without a cloud config, the result goes into the local database and the
     * screen stays open.
     */
    private void saveResult() {
        if (result.getOwnerID() > 0 && result.getParamID() > 0 && result.getScenarioID() > 0) {
            CloudConfig ccfg =CloudConfig.getCloudConfig(getActivity());
            if (ccfg != null && ccfg.isActive()) {
                if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 2) {
                    String m1 = getLocale(R.string.cloud_op_denied);
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                } else {
                   CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
                    if (!cc.connect()) {    //no IO
                        String msg = getActivity().getResources().getString(R.string.cloud_error_io);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        switchToFragment(AccountDetails.class, owner);
                    } else if (!cc.login()) { //wrong pw etc.
                        String msg = getActivity().getResources().getString(R.string.cloud_error_login);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        switchToFragment(AccountDetails.class, owner);
                    } else if (cc.hasUpdates()) {
                        String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        switchToFragment(AccountDetails.class, owner);
                    } else if (cc.addReport(result) > -1)  {
                        String msg = getActivity().getResources().getString(R.string.fragment_manual_success);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        switchToFragment(AccountDetails.class, owner);
                    } else {
                        String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        switchToFragment(AccountDetails.class, owner);
                    }
                }
            } else {  //local added measurements, no cloud
                DatabaseHandler db = new DatabaseHandler(getActivity());
                db.addMeasurement(result, owner.getDBID());
                db.close();
                String msg = getActivity().getResources().getString(R.string.fragment_manual_success);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
            }
        }
    }
}
