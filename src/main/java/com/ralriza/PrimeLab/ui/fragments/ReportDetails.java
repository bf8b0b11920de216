/*
 * Shows one measurement report and lets the user edit its value and comment, delete it, and start
 * a dosage recommendation. Each resume opens a MzStaticDB connection, and each pause closes it;
 * setupUI, onUnitChange and the dosage click use it for parameter, unit and scenario lookups.
 * Toolbar clicks open dialogs whose results come back through recvMessage, keyed by the DLG_
 * constants. Edits and deletes go through CloudConnection when the cloud config is active and
 * through DatabaseHandler otherwise. The displayed result can be cycled through the base unit and
 * its alternate units held in mResultUnits.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataInterface;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ParameterName;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Unit;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Reads its report and origin from the ReportDetailParam given as the fragment parameter. The
 * origin decides whether the value can be edited or deleted, and whether the owner account comes
 * from the session device or the local database.
 */
public class ReportDetails extends SuperFragment
{

    /**
     * Set again on every resume from getParam. Its MeasurementData is changed in place by the
     * comment and value edits, so those changes are visible through this object before any save
     * succeeds.
     */
    private ReportDetailParam mParam;
    /**
     * Owner of the report, loaded by setupUI. The dosage click reads its pool volume, and the
     * DLG_DSG branch passes it on to DosageRecommendation.
     */
    private AccountData mAccount;
    /**
     * Message codes handed to the dialogs and matched in recvMessage; each dialog result takes its
     * own branch because the three values differ.
     */
    private final int DLG_DELETE_REPORT = 0x10001;
    private final int DLG_DSG = 0x10002;
    private final int DLG_SETCOMMENT = 0x10003;
    /**
     * Count returned by getAlternativeUnitList; 0 makes onUnitChange return at once, so the unit
     * toggle does nothing.
     */
    private int mUnitCount = 0;
    /**
     * Position in mResultUnits of the unit now displayed; 0 is the base unit that holds the stored
     * value.
     */
    private int mUnitIndex = 0;
    /**
     * Base unit at index 0, then the alternate units, each holding the report value converted into
     * that unit; setupUI clears and rebuilds it.
     */
    private ArrayList<Unit> mResultUnits = new ArrayList<Unit>();
    /**
     * Open only between onFragResume and onFragPause, and null at other times.
     */
    private MzStaticDB mzdb = null;
    /**
     * Filled by the dosage toolbar click with the items whose szgroup equals the report scenario's
     * group, then narrowed again by the DLG_DSG branch.
     */
    private ArrayList<Wasserpflegemittel> usable_wpms;

    @Override
    protected void onFragResume()
    {
        // The static database must be open before setupUI runs, because setupUI queries it for the
        // parameter, its units and the scenarios.
        mzdb = new MzStaticDB(getActivity(),0);
        mzdb.open();

        // The fragment parameter is cast to ReportDetailParam, so this fragment has to be opened
        // with one.
        mParam = (ReportDetailParam) getParam();
        // setupUI runs before setupToolbar; the toolbar's dosage click reads mAccount, which
        // setupUI loads.
        setupUI();
        setupToolbar();
    }


    @Override
    protected void onFragPause()
    {
        // The null check covers a pause that comes without a matching resume. Setting the field to
        // null afterwards keeps a closed connection from being used.
        if (mzdb != null)
            mzdb.close();
        mzdb = null;
    }


    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_report_details;
    }


    @Override
    public Class getLogicalParent()
    {
        // Back navigation leads to the account detail view; setupUI sets the owner account as its
        // back parameter.
        return AccountDetails.class;
    }


    @Override
    public boolean recvMessage(Message m)
    {
        // Each dialog result arrives here with what set to the code the dialog was opened with.
        // Handled codes return true; any other code falls through to return false.
        if (m.what == DLG_SETCOMMENT)
        {
            Bundle b = m.getData();
            // The edit dialog returns its text under the key oclresult. Only the new text is
            // trimmed for the comparison, and the untrimmed text is what gets stored. A null
            // stored comment never matches.
            String newcomment = b.getString("oclresult");
            if (newcomment.trim().equals(mParam.getData().getComment()))
                return true; //no change requested

            // The in-memory comment is set before any cloud check, as the edit sends it. The
            // denial, connection, sync-first and failed-upload branches below put the old one back.
            String oldcomment = mParam.getData().getComment();
            mParam.getData().setComment(newcomment);

            CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());

            // An active cloud config sends the change to the server; otherwise only the local
            // database row is updated.
            if (ccfg != null && ccfg.isActive())
            {
                CloudConnection cc = new CloudConnection(getHandler(), ccfg,
                        getActivity());

                // getSlaveAR values 1 and 2 deny the operation and show a confirmation dialog; 0
                // and values of 3 or more continue.
                if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3)
                {
                    String m1 = getLocale(R.string.cloud_op_denied);
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(),
                            getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                    mParam.getData().setComment(oldcomment);
                    return true;
                }

                if (!cc.connect())
                {
                    String msg = getActivity().getResources().getString(R.string.cloud_error_io);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    mParam.getData().setComment(oldcomment);
                    return true;
                }

                // The connection is closed before the critical error is shown, and the method
                // returns without redrawing the comment view.
                if (!cc.login())
                {
                    String msgh =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_head);
                    String msgb =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_body);
                    String msgs =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_sub);
                    cc.disconnect();
                    displayCriticalError(msgh, msgb, msgs);
                    return true;
                }

                // While the server has pending updates, nothing is sent; the user is told to sync
                // first and the in-memory comment is reverted.
                if (cc.hasUpdates())
                {
                    String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    mParam.getData().setComment(oldcomment);
                }
                else if (!cc.editReport(mParam.getData()))
                {
                    // A failed upload reverts the comment, sets the LU value to 0 and saves the
                    // config so that value is stored.
                    String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    mParam.getData().setComment(oldcomment);
                    ccfg.setLU(0);
                    ccfg.saveConfig(getActivity());
                }

                // Reached after the sync-first, failed-upload and success outcomes alike, so the
                // connection is closed in each of them.
                cc.disconnect();
            }
            else
            {
                //Cloud Offline = local connection
                DatabaseHandler db = new DatabaseHandler(getActivity());
                // The local row is rewritten from the whole MeasurementData, which already carries
                // the new comment.
                db.updateMeasurement(mParam.getData());

                db.close();
            }

            // This runs on every path that reaches here, cloud or local, so the displayed comment
            // always matches the in-memory data, which holds the old comment where it was not saved.
            TextView cmmt = (TextView) getActivity().findViewById(R.id.fragment_report_details_comment);
            cmmt.setText(mParam.getData().getComment());
            return true;
        }
        else if (m.what == DLG_DELETE_REPORT)
        {
            // Delete runs the same cloud checks as the comment edit. Nothing is changed in memory
            // first, so no branch has anything to revert.
            CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());

            if (ccfg != null && ccfg.isActive())
            {
                CloudConnection cc = new CloudConnection(getHandler(), ccfg,
                        getActivity());

                if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3)
                {
                    String m1 = getLocale(R.string.cloud_op_denied);
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(),
                            getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                    return true;
                }

                if (!cc.connect())
                {
                    String msg = getActivity().getResources().getString(R.string.cloud_error_io);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    return true;
                }

                if (!cc.login())
                {
                    String msgh =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_head);
                    String msgb =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_body);
                    String msgs =
                            getActivity().getResources()
                                    .getString(R.string.cloud_error_pw_sub);
                    cc.disconnect();
                    displayCriticalError(msgh, msgb, msgs);
                    return true;
                }

                // Whatever the outcome of this check and of the delete call, control continues to
                // the navigation below once the connection is closed.
                if (cc.hasUpdates())
                {
                    String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }
                else if (!cc.deleteReport(mParam.getData()))
                {
                    String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    ccfg.setLU(0);
                    ccfg.saveConfig(getActivity());
                }

                cc.disconnect();
            }
            else
            {
                //Cloud Offline = local connection
                DatabaseHandler db = new DatabaseHandler(getActivity());
                db.deleteMeasurement(mParam.getData().getDBID());

                db.close();
            }

            // The owner is looked up in the local database after the delete. If found, the view
            // returns to that account's details; otherwise it returns to the account list.
            DatabaseHandler db = new DatabaseHandler(getActivity());
            AccountData from_acc = db.getAccount(mParam.getData().getOwnerID());
            db.close();

            if (from_acc != null)
                switchToFragment(AccountDetails.class, from_acc);
            else
                switchToFragment(Accounts.class);
            return true;
        }
        else if (m.what == DLG_DSG)
        {
            // A parse failure of either bound, or any other exception in this block, is printed,
            // and the method then reaches the final return false.
            try
            {
                Bundle b = m.getData();
                // The two-field dialog returns the minimum and maximum of the target range under
                // oclresult1 and oclresult2.
                double min = Double.parseDouble(b.getString("oclresult1"));
                double max = Double.parseDouble(b.getString("oclresult2"));

                ArrayList<Object> drparams = new ArrayList<Object>();

                double val = mParam.getData().getValue();
                // The target is the middle of the range. For example, min 7.0 and max 7.4 give avg
                // 7.2, and a measured 6.9 then gives delta -0.3.
                double avg = (min + max) / 2;

                // The list is built in a fixed order: account, target average, measurement data
                // and then candidate items. It is handed whole to DosageRecommendation.
                drparams.add(mAccount);
                drparams.add(new Double(avg));

                double delta = val - avg;

                drparams.add(mParam.getData());

                // Filter the list of wpms for up and down results
                ArrayList<Wasserpflegemittel> params =
                        new ArrayList<Wasserpflegemittel>();
                // A measured value below the target (negative delta) keeps items whose effect is
                // true; a value above it keeps those whose effect is false. With delta exactly 0
                // no item is kept, so the none-found toast appears.
                for (Wasserpflegemittel wpm : usable_wpms)
                {
                    if (delta < 0)
                        if (wpm.effect == true)
                            params.add(wpm);
                    if (delta > 0)
                        if (wpm.effect == false)
                            params.add(wpm);
                }

                if (params.size() < 1)
                {
                    String msg = getActivity().getResources().getString(R.string.wpm_none_found2);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    return true;
                }

                drparams.add(params);

                switchToFragment(DosageRecommendation.class, drparams);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Puts the value row into edit mode. The result container's unit toggle is replaced by a
     * no-op, the button shows the check icon, and the edit field appears filled with the stored
     * value. The button's click is then rebound to onEditDoneListener, and the keyboard Done
     * action also ends the edit.
     */
    private View.OnClickListener	onEditClickListener	= new View.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(View v)
                                                            {
                                                                LinearLayout resultcontainer =
                                                                	(LinearLayout) getActivity().findViewById(R.id.fragment_report_details_result_container);
                                                                resultcontainer.setOnClickListener(new View.OnClickListener()
                                                                {
																					
                                                                    @Override
                                                                    public void onClick(View v)
                                                                    {
                                                                        // ignore unit switching while editing
                                                                    }
                                                                });

                                                                v.setBackground(getActivity().getResources().getDrawable(R.drawable.check_on));
                                                                final EditText edt = (EditText) getActivity().findViewById(R.id.fragment_report_details_value_edit);

                                                                // The unit display is cycled back to index 0, the
                                                                // base unit, so the edit field shows and accepts the
                                                                // stored value and not a converted one. This loop
                                                                // ends because onUnitChange wraps the index to 0, or
                                                                // never advances it when mUnitCount is 0.
                                                                while (mUnitIndex != 0)
                                                                    onUnitChange();
                                                                edt.setVisibility(View.VISIBLE);
                                                                // The value is formatted without a unit name, so the
                                                                // field holds a bare number for changeValue to
                                                                // parse. The #.## pattern rounds to two decimals, so
                                                                // 7.456 appears as 7.46.
                                                                edt.setText(formatDouble(mParam.getData().getValue(), false));
                                                                edt.requestFocus();
                                                                edt.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                                                {
                                                                    @Override
                                                                    public boolean onEditorAction(TextView v,
                                                                            int actionId,
                                                                            KeyEvent event)
                                                                    {
                                                                        boolean handled = false;
                                                                        // Only the Done action commits the edit; other
                                                                        // editor actions return false and leave the field
                                                                        // open.
                                                                        if (actionId == EditorInfo.IME_ACTION_DONE)
                                                                        {
                                                                            changeValue();

                                                                            // After changeValue the field is hidden and the
                                                                            // button gets back the pencil icon and the edit
                                                                            // listener, as onEditDoneListener does for a button
                                                                            // click.
                                                                            EditText edt = (EditText) getActivity().findViewById(R.id.fragment_report_details_value_edit);
                                                                            RelativeLayout editbtn = (RelativeLayout) getActivity().findViewById(R.id.fragment_report_details_editbtn);
                                                                            edt.setVisibility(View.GONE);
                                                                            editbtn.setBackground(getActivity().getResources().getDrawable(R.drawable.pencil));
                                                                            editbtn.setOnClickListener(onEditClickListener);
                                                                            handled = true;
                                                                        }
                                                                        return handled;
                                                                    }
                                                                });
                                                                v.setOnClickListener(onEditDoneListener);
                                                            }
                                                        };

    /**
     * Ends edit mode from the check button. It restores the pencil icon, hides the field and
     * rebinds the edit click before committing the typed value through changeValue.
     */
    private View.OnClickListener	onEditDoneListener	= new View.OnClickListener()
                                                {												
                                                    public void onClick(View v) {
                                                        v.setBackground(getActivity().getResources().getDrawable(R.drawable.pencil));
                                                        final EditText edt = (EditText) getActivity().findViewById(R.id.fragment_report_details_value_edit);
                                                        edt.setVisibility(View.GONE);
                                                        v.setOnClickListener(onEditClickListener);

                                                        changeValue();
                                                    }
                                                };

    /**
     * Parses the edit field and writes the new value and the current time into the report. It then
     * saves the report to the cloud or the local database. Where the cloud path denies the change,
     * cannot connect, finds pending updates or fails the upload, the old value and edit time are
     * put back.
     */
    private void changeValue()
    {
        EditText edt = (EditText) getActivity().findViewById(R.id.fragment_report_details_value_edit);
        String edtstr = edt.getText().toString();
        double newvalue = 0;
        try
        {
            newvalue = Double.parseDouble(edtstr);
        }
        catch (NumberFormatException e)
        {
            // Text that does not parse, such as an empty field, stores nothing, and setupUI
            // redraws the old value.
            SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.fragment_report_details_invalid_value));
            setupUI();
            return;
        }

        MeasurementData data = mParam.getData();
        double oldvalue = data.getValue();
        int oldedited = data.getEdited();
        data.setValue(newvalue);

        // Seconds since the epoch, cast to int. A non-zero edit time makes setupUI show the
        // modified row.
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        data.setEdited(unixTime);

        CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
        if (ccfg != null && ccfg.isActive())
        {
            // The value and edit time have already been written to the in-memory data, as the edit
            // sends them. Where they are not saved, the old ones are put back.
            if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3)
            {
                String m1 = getLocale(R.string.cloud_op_denied);
                SimpleDialogs.showSimpleConfirmationDlg(getActivity(),
                        getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                data.setValue(oldvalue);
                data.setEdited(oldedited);
                setupUI();
                return;
            }

            CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
            if (!cc.connect())
            {
                String msg = getActivity().getResources().getString(R.string.cloud_error_io);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                data.setValue(oldvalue);
                data.setEdited(oldedited);
                setupUI();
                return;
            }
            if (!cc.login())
            {
                String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
                String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
                String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
                // The connection is closed before the critical error is shown, as in the other
                // login failures.
                cc.disconnect();
                displayCriticalError(msgh, msgb, msgs);
                return;
            }
            if (cc.hasUpdates())
            {
                String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                data.setValue(oldvalue);
                data.setEdited(oldedited);
            }
            else if (!cc.editReport(mParam.getData()))
            {
                String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
                data.setValue(oldvalue);
                data.setEdited(oldedited);
                // As in the comment edit, a failed upload sets the LU value to 0 and saves the
                // config.
                ccfg.setLU(0);
                ccfg.saveConfig(getActivity());
            }
            cc.disconnect();
        }
        else
        {
            // Cloud Offline = local connection
            DatabaseHandler db = new DatabaseHandler(getActivity());
            db.updateMeasurement(data);
            db.close();
        }
        // setupUI rebuilds the unit list from the value in memory and reinstalls the result
        // container's unit-cycling click.
        setupUI();
    }


    /**
     * Writes the report's CSV header and row to export.csv in the app's external files directory,
     * replacing any earlier file. It then offers the file as a file URI through an ACTION_SEND
     * chooser. Write and launch errors are only printed.
     */
    private void saveToCSV()
    {
        String text = mParam.getData().getCSVHeader()
                + mParam.getData().getCSVStr();
        File file = new File(getActivity().getExternalFilesDir(null),
                "export.csv");
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            // getBytes uses the platform's default charset.
            out.write(text.getBytes());
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Waits 50 ms between writing the file and building the share intent.
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The path is built again from getExternalFilesDir, so the URI names the same file written
        // above.
        String location = getActivity().getExternalFilesDir(null).getPath()
                + "/export.csv";
        Uri uri = Uri.parse("file://" + location);
        try
        {
            Intent email = new Intent(android.content.Intent.ACTION_SEND);
            email.setType("plain/text");
            email.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            getActivity().startActivity(Intent.createChooser(email,
                    getActivity().getResources()
                            .getString(R.string.fragment_accountdetails_send_by)));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }


    /**
     * Binds the three toolbar buttons. Comment opens an edit dialog answered with DLG_SETCOMMENT.
     * Dosage checks the pool volume and the candidate items, then asks for a target range answered
     * with DLG_DSG. Delete asks for confirmation answered with DLG_DELETE_REPORT.
     */
    private void setupToolbar()
    {
        LinearLayout toolbarcomment = (LinearLayout) getActivity().findViewById(R.id.fragment_report_details_toolbar_comment);
        toolbarcomment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String m1 = getLocale(R.string.fragment_report_comment);
                // The current comment fills the dialog's field, so an unchanged save is caught by
                // the no-change check in recvMessage.
                String preval = mParam.getData().getComment();
                SimpleDialogs.showSimpleEditText(getActivity(), getHandler(),
                        DLG_SETCOMMENT, m1, preval);
            }
        });

        LinearLayout toolbardsg = (LinearLayout) getActivity().findViewById(R.id.fragment_report_details_toolbar_dosage);
        toolbardsg.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The pool volume is needed as basis for a dosage
                double poolVolume = Double.NEGATIVE_INFINITY;

                try
                {
                    poolVolume = Double.parseDouble(mAccount.getPool_volume());
                }
                catch (NumberFormatException e)
                {
                }

                if (poolVolume == Double.NEGATIVE_INFINITY)
                {
                    // not possible to compute dosage without basis
                    String mt = getActivity().getResources().getString(R.string.wpm_no_test_basis);
                    SimpleDialogs.showSimpleToast(getActivity(), mt);
                }
                else
                {
                    // find wpms
                    usable_wpms = new ArrayList<Wasserpflegemittel>();

                    DatabaseHandler db = new DatabaseHandler(getActivity());

                    try
                    {
                        ArrayList<Wasserpflegemittel> wpms =
                                db.getAllWasserpflegemittel();
                        ArrayList<Szenario> szenarios = mzdb.getAllScenarios();

                        // The value stays -1 when no scenario has the report's scenario ID. If
                        // several scenarios match, the last one's group wins.
                        int myszgrp = -1;
                        for (Szenario sz : szenarios)
                            if (sz.getSzenarioid() == mParam.getData().getScenarioID())
                                myszgrp = sz.getGroupID();

                        Log.d("RD", "myszgrp == " + myszgrp);

                        for (Wasserpflegemittel wpm : wpms)
                        {
                            // Only items whose szgroup equals the report scenario's group are
                            // kept; with myszgrp at -1, only items with szgroup -1 can match.
                            if (myszgrp == wpm.szgroup)
                                usable_wpms.add(wpm);
                        }

                        if (usable_wpms == null || usable_wpms.size() == 0)
                        {
                            // The %n placeholder is replaced by the group's name, or by Unknown
                            // when no group has that ID, as when myszgrp stayed -1.
                            String msg =
                                    getActivity().getResources().getString(R.string.wpm_none_found);
                            String mygrpstr = "Unknown";
                            ArrayList<ParameterName> szgrps =
                                    mzdb.getAllScenarioGroups();
                            for (ParameterName szgrp : szgrps)
                                if (szgrp.getId() == myszgrp)
                                    mygrpstr = szgrp.getGrName();
                            msg = msg.replace("%n", mygrpstr);
                            SimpleDialogs.showSimpleToast(getActivity(), msg);
                        }
                        else
                        {
                            // get some dosages

                            // get a target value
                            String msg = getActivity().getResources().getString(R.string.wpm_dosage_rec);
                            String msg1 = getActivity().getResources().getString(R.string.wpm_dosage_minmax);
                            // Both range fields start at 0.0.
                            String msg2 = "0.0";
                            SimpleDialogs.showSimple2EditText2(getActivity(),
                                    getHandler(), DLG_DSG, msg, msg1, msg2,
                                    msg2);
                        }
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }

                    // The database is closed after the try block, so it is closed whether or not a
                    // lookup threw.
                    db.close();
                }
            }
        });

        LinearLayout toolbardel = (LinearLayout) getActivity().findViewById(R.id.fragment_report_details_toolbar_delete);
        toolbardel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only reports of local origin can be deleted; other origins get an explanatory
                // toast instead of the dialog.
                if (mParam.getOrigin().equals(DataOrigin.ORIGIN_LOCAL)) {
                    String msg = getActivity().getResources().getString(R.string.fragment_report_details_delete_confirm);
                    SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE_REPORT, 0,
                            msg,
                            getActivity().getResources().getString(R.string.dlg_ok),
                            getActivity().getResources().getString(R.string.dlg_cancel));
                }
                else
                {
                    //Cannot delete this entry because it's not local
                    String msg = getActivity().getResources().getString(R.string.fragment_report_details_error_cant_delete);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }
            }
        });

    }


    /**
     * This cycles through mResultUnits, wrapping to 0 after the last entry. Index 0 is always the
     * base unit. With no alternate unit the index never moves.
     */
    private void onUnitChange()
    {
        if (mUnitCount == 0)
            return;

        mUnitIndex++;
        // With a base unit and two alternates the size is 3, so repeated taps show indices 1, 2,
        // 0, 1 and so on.
        if (mUnitIndex == mResultUnits.size())
            mUnitIndex = 0;

        TextView tvresult = (TextView) getActivity().findViewById(R.id.fragment_report_details_result);
        // Each entry's value was already converted in setupUI, so only the stored number is read
        // here; formatDouble appends the name of the unit at mUnitIndex.
        double val = mResultUnits.get(mUnitIndex).get_value();
        String va = formatDouble(val, true);
        tvresult.setText(va);
    }


    /**
     * Fills every field of the view from the report and rebuilds mResultUnits with mUnitIndex back
     * at 0. It also rebinds the result container's unit toggle and the edit button. It runs on
     * resume and after each value edit or parse failure. An exception in the try block is printed,
     * and the fields it had not reached keep their old text.
     */
    private void setupUI()
    {
        TextView tvowner =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_owner);
        TextView tvparam =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_paramID);
        TextView tvtime =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_time);
        TextView tvresult =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_result);
        TextView tvidminmax =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_idminmax);
        TextView tvdevice =
                (TextView) getActivity().findViewById(R.id.fragment_report_details_serial);
        LinearLayout resultcontainer =
                (LinearLayout) getActivity().findViewById(
                        R.id.fragment_report_details_result_container);
        LinearLayout modifiedcontainer =
                (LinearLayout) getActivity().findViewById(R.id.fragment_report_details_modified);

        // The modified row is shown only once an edit time is set; 0 means never edited.
        modifiedcontainer.setVisibility(mParam.getData().getEdited() == 0 ? View.GONE : View.VISIBLE);

        resultcontainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onUnitChange();
            }
        });

        RelativeLayout editbtn = (RelativeLayout) getActivity().findViewById(R.id.fragment_report_details_editbtn);
        
        // Editing is offered only for reports of local origin; for others the button is hidden.
        if (mParam.getOrigin().equals(DataOrigin.ORIGIN_LOCAL)) {
			editbtn.setVisibility(View.VISIBLE);
			editbtn.setOnClickListener(onEditClickListener);
		}
		else editbtn.setVisibility(View.GONE);

        try
        {
            
            DataInterface dh;
            // Reports with ORIGIN_PLD read the account through the session's info. Without a
            // session the view switches to the account list and returns early. All other origins
            // use the local database.
            if (mParam.getOrigin().equals(DataOrigin.ORIGIN_PLD)) {
				if (getSessionPrimelab() == null) {
					switchToFragment(Accounts.class);
					return;
				}
				dh = getSessionPrimelab().getInfo();
			}
			else dh = new DatabaseHandler(getActivity());
            
            mAccount = dh.getAccount(mParam.getData().getOwnerID());

            WaterParam wpbuf = mzdb.GetWasserGueteParameter(mParam.getData().getParamID());
            // The stored value goes on the base unit before the alternate list is fetched; the
            // returned count bounds the loop below over the unit's alternates.
            wpbuf.getUnit().set_value(mParam.getData().getValue());
            mUnitCount = mzdb.getAlternativeUnitList(wpbuf.getUnit());
            LinkedList<Unit> units = new LinkedList<Unit>(wpbuf.getUnit().getAlternateUnits());
            mResultUnits.clear();
            mResultUnits.add(wpbuf.getUnit());
            mUnitIndex = 0;

            for (int i=0; i<mUnitCount; ++i) {
            	double val = wpbuf.getUnit().get_value();
            	// Each alternate gets value times factor plus offset. For example, factor 10 and
            	// offset 0 turn 0.5 into 5.0, and factor 1 with offset 273.15 turns 20 into
            	// 293.15.
            	units.get(i).set_value(val * units.get(i).get_factor() + units.get(i).get_offset());
            	mResultUnits.add(units.get(i));
            }

            TextView tapme = (TextView) getActivity() .findViewById(R.id.fragment_report_details_tap);
            // The tap hint appears only when there is at least one alternate unit to cycle to.
            tapme.setVisibility(mResultUnits.size() > 1 ? View.VISIBLE : View.GONE);

            double val = mParam.getData().getValue();
            String va = formatDouble(val, true);

            String szName = "";
            for (Szenario sz : mzdb.getAllScenarios()) {
            	if (sz.getSzenarioid() == mParam.getData().getScenarioID())
        			szName = sz.getSzenarioName();
            }

            String param = szName + " (" + wpbuf.getParameterLongName() + ")";
            String timetext = getDate(mParam.getData().getTimeStamp() * 1000L);
            String result = va;

            String minmax;
            // NEGATIVE_INFINITY as the low ideal bound is shown as a dash. Otherwise both bounds
            // appear as low / high.
            if (mParam.getData().getIdealLow() == Double.NEGATIVE_INFINITY)
                minmax = "-";
            else
                minmax = mParam.getData().getIdealLow() + " / " + mParam.getData().getIdealHigh();
            String minmax_pre = getActivity().getResources().getString(R.string.fragment_report_details_minmax);
            minmax = minmax_pre + ": " + minmax;

            String device_pre = getActivity().getResources().getString(R.string.fragment_report_details_device);
            String device;
            if (mParam.getData().getDevSerial() == null)
                device = "";
            else
                device = mParam.getData().getDevSerial();
            String date_pre = getActivity().getResources().getString(R.string.fragment_report_details_time);
            // Serials longer than 16 characters show only the six characters that end four from
            // the end; for 20 characters that is substring(10, 16). An empty serial shows the
            // unknown text.
            int length = device == null ? 0 : device.length();

            String owner = mAccount.getForename() + " " + mAccount.getSurname();
            tvowner.setText(owner);
            tvparam.setText(param);
            tvtime.setText(date_pre + ": " + timetext);
            tvresult.setText(result);
            tvidminmax.setText(minmax);
            tvdevice.setText(device_pre + ": "
                    + (length > 16 ? device.substring(length - 10, length - 4)
                        : (length <= 0 ? getActivity().getResources().getString(R.string.fragment_accountdetails_unknown)
                            : device)));

            // The owner account is fetched again and set as the back parameter, so going back to
            // AccountDetails opens this owner.
            setBackParam(dh.getAccount(mParam.getData().getOwnerID()));
            TextView op =
                    (TextView) getActivity().findViewById(R.id.fragment_report_details_operator);
            op.setText(mParam.getData().getOperator());
            TextView cmmt =
                    (TextView) getActivity().findViewById(R.id.fragment_report_details_comment);
            cmmt.setText(mParam.getData().getComment());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Formats a millisecond timestamp as day.month.year hour:minute in the device's default time
     * zone; setupUI passes the stored seconds times 1000. Any exception gives the unknown text.
     */
    private String getDate(long timeStamp)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Date netDate = (new Date(timeStamp));
            return sdf.format(netDate);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return getActivity().getResources().getString(R.string.fragment_accountdetails_unknown);
        }
    }


    /**
     * Infinite values become the under-range or over-range text. -Infinity is replaced first,
     * because replacing Infinity first would also change the tail of -Infinity. Finite values are
     * rounded to at most two decimals. When showUnit is set, the current unit's name is appended
     * only if mUnitIndex lies inside mResultUnits.
     */
    private String formatDouble(double value, boolean showUnit)
    {
        String va;
        if (value == Double.NEGATIVE_INFINITY || value == Double.POSITIVE_INFINITY)
        {
            va = "" + value;
            va =
                    va.replace("-Infinity",
                            getActivity().getResources().getString(R.string.fragment_accountdetails_underrange)).replace("Infinity",
                            getActivity().getResources().getString(R.string.fragment_accountdetails_overrange));
        }
        else
        {
            DecimalFormat df = new DecimalFormat("#.##");
            va = df.format(value);
            if (showUnit && mResultUnits.size() > 0 && mUnitIndex < mResultUnits.size())
            	va += " " + mResultUnits.get(mUnitIndex).get_name();
        }
        return va;
    }

    /**
     * Pairs a report with the origin it was loaded from. The constructor stores the given
     * MeasurementData and getData returns it, so the fragment's edits change the instance the
     * caller passed in.
     */
    public static class ReportDetailParam
    {
        private MeasurementData mData;
        private DataOrigin mOrigin;

        public ReportDetailParam(MeasurementData data, DataOrigin origin)
        {
            mData = data;
            mOrigin = origin;
        }


        public MeasurementData getData()
        {
            return mData;
        }


        public DataOrigin getOrigin()
        {
            return mOrigin;
        }
    }
}
