/*
 * Runs one water-test scenario on the connected device and shows its steps, countdowns and results
 * as rows in a scrolling list. onFragResume loads the scenario's states from MzStaticDB, gives
 * them to a Statemachine with this fragment's handler, and starts it. The Statemachine then drives
 * the screen by posting UI_* codes, which recvMessage turns into rows and button setups, while the
 * next, skip and jump controls call back into it to move on. Timed waits run on a worker thread
 * that reports through the same handler and shares mTimer and mTimerKill with the buttons that
 * stop it. saveResult stores results in the local database or sends them to the cloud, with a
 * queue in the cloud service as fallback.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.devicectrl.PrimelabEvents;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.Statemachine;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.SzenarioState;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class Measurement extends SuperFragment {

    /**
     * Message codes that the countdown thread posts to this fragment's handler; recvMessage
     * matches them against m.what alongside the Statemachine codes.
     */
    private final int UI_WAIT_UPDATE=        100040001;
    private final int UI_WAIT_FINISHED=      100040002;
    /**
     * Codes handed to the two-button reuse dialog together with the handler; recvMessage receives
     * them back as m.what and forwards the answer to the Statemachine.
     */
    private final int DLG_OTZC_YES=          5004001;
    private final int DLG_OTZC_NO=           5004002;
    /**
     * Set by the skip button. While it is true, each UI_WAIT step that offers a next button
     * continues at once, so several waiting steps pass without input. Any print, result or jump
     * message clears it, and timed waits still run their countdown.
     */
    private boolean mSkipping=false;

    /**
     * Scenario runner built in onFragResume. Every button handler and message branch below works
     * through it, so it must exist before any click or Statemachine message arrives.
     */
    private Statemachine st=null;

    /**
     * Countdown thread, or null when none runs. It is volatile because the worker clears it when
     * it ends, while the UI thread reads it to decide whether to stop and join it.
     */
    private volatile Thread mTimer=null;
    /**
     * Stop request for the countdown thread. It is also read on UI_WAIT_FINISHED, so a finish
     * message queued before a stop does not continue the scenario.
     */
    private volatile boolean mTimerKill=false;
    /**
     * Start time of this run in whole seconds, taken in onFragResume, and stored with every result
     * saved in the run. Example: 5250 ms becomes 5.
     */
    private int mTimestamp=0;

    /**
     * Names Parameters as the fragment above this one.
     */
    @Override
    public Class getLogicalParent() {
        return Parameters.class;
    }

    /**
     * Keeps the screen on for the whole run and stops at once with an error when there is no
     * session device. Otherwise it resolves the scenario, loads its states, builds and starts the
     * Statemachine, records the start time and wires the next, cancel and skip buttons.
     */
    @Override
    protected void onFragResume() {
        getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        if( getSessionPrimelab()  == null) {
            displayCriticalError(getActivity().getResources().getString(R.string.global_operation_canceled),
                    getActivity().getResources().getString(R.string.fragment_measurement_no_primelab_connected),
                    getActivity().getResources().getString(R.string.fragment_measurement_try_again));
            return;
        }

        // Scenario data is opened for the session device's revision, so lookups below match that
        // device.
        MzStaticDB db= new MzStaticDB(getActivity(), getSessionPrimelab().getDeviceRevision());
        db.open();

        MeasurementParam param = (MeasurementParam) getParam();
        if( param == null ) {
            // no parameter given: fall back to a default scenario
            ArrayList<Szenario> all_szenarios= db.getAllScenarios();
            Szenario psz=null;
            // The name must match exactly. If several scenarios match, the last one wins, and if
            // none does, psz stays null.
            for( Szenario sz: all_szenarios ) {
                if( sz.getSzenarioName().equals("05-Alkalinit-M-tab") )
                    psz=sz;
            }
            // A default parameter carries no account.
            param = new MeasurementParam(null, psz);
        }

        LinkedList<SzenarioState> szstates=null;
        // Any failure while loading the states is printed and leaves szstates null, which is
        // passed to the Statemachine as is.
        try {
            szstates= db.getScenarioStates(param.getSzenario().getSzenarioid(),
                    PrimelabService.getPrimelab(getHandler()).getDeviceRevision() );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses this fragment's handler, the same one the countdown thread and the dialogs post to.
        st= new Statemachine(getHandler(), szstates, getSessionPrimelab() );

        TextView tvheader = (TextView) getActivity().findViewById(R.id.fragment_measurement_textHead);
        tvheader.setText(param.getSzenario().getSzenarioName());

        Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);

        // Starts the first state. After this the scenario moves on only through continueExecution
        // calls from the buttons, the countdown's finish message and the skip logic in
        // recvMessage.
        st.StateMachineExecuteState(null); //start
        // Next starts hidden; setupButtons shows it when a state asks for input.
        next.setVisibility(Button.GONE);
        mTimestamp=(int) (System.currentTimeMillis()/1000L);

        // Stops a running countdown before it continues: it raises mTimerKill and joins the
        // thread, looping until the thread has cleared mTimer. Without this, the countdown would
        // continue the scenario a second time when it ends. A join can hold the UI thread for up
        // to one second, the length of one sleep.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                while(mTimer!=null ) {
                    mTimerKill=true;
                    try {
                        mTimer.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                st.continueExecution();
                view.setVisibility(Button.GONE);
            }
        });

        Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
        // Cancelling aborts the scenario and leaves for RemoteControl.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st.cancelSzenario(null);
                switchToFragment(RemoteControl.class);
            }
        });

        Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);
        // Skip marks skipping and continues; recvMessage keeps continuing through later waits
        // while the mark holds.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSkipping=true;
                st.continueExecution();
            }
        });

        // Closed here because the database is needed only to resolve the scenario and its states.
        db.close();
    }

    /**
     * Clears the keep-screen-on flag that onFragResume sets.
     */
    @Override
    protected void onFragPause() {
        getActivity().getWindow().clearFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_measurement;
    }


    /**
     * Scrolls to the newest row. The scroll is posted so it runs after layout has measured the row
     * just added; scrolling at once could stop short of it.
     */
    private void scrollDown() {
        ScrollView sv = (ScrollView) getActivity().findViewById(R.id.fragment_measurement_scrollview);
        sv.post(new Runnable() {
            @Override
            public void run() {
                ScrollView sv = (ScrollView) getActivity().findViewById(R.id.fragment_measurement_scrollview);
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Shows or hides next and skip, and the divider follows skip. The scenario labels Zero, Next
     * and Test map to localized strings; any other label is shown as given. nexttext must not be
     * null, since equals is called on it.
     */
    private void setupButtons( boolean showSkip, boolean showNext, String nexttext ) {
        Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
        Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);
        View divide = getActivity().findViewById(R.id.fragment_measurement_viewDiv);
        next.setVisibility(showNext?Button.VISIBLE:Button.GONE);
        if( nexttext.equals("Zero") )
            nexttext = getLocale( R.string.sm_zero );
        if( nexttext.equals("Next") )
            nexttext = getLocale( R.string.sm_next );
        if( nexttext.equals("Test") )
            nexttext = getLocale( R.string.sm_test );

        next.setText( nexttext );
        skip.setVisibility(showSkip?Button.VISIBLE:Button.GONE);
        divide.setVisibility(showSkip?Button.VISIBLE:Button.GONE);
    }

    /**
     * Empties the step list before a new page of output.
     */
    private void uiClear() {
        LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
        textbox.removeAllViews();
    }

    /**
     * Appends one text row and scrolls to it. inflate with a root attaches the row and returns the
     * root, so the new row is fetched as the root's last child. The row is returned so startTimer
     * can format it.
     */
    private View uiPrint( String what ) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
        inflater.inflate(R.layout.fragment_measurement_commandlist_item, textbox);
        LinearLayout item = (LinearLayout) textbox.getChildAt(textbox.getChildCount() - 1);
        TextView itemtv = (TextView) item.findViewById(R.id.fragment_measurement_item_text);
        itemtv.setText(what);
        scrollDown();
        return item;
    }

    /**
     * Builds its row the same way as uiPrint, but the row is clickable and tagged with its index
     * for jumplistener.
     */
    private View uiAddJumpBtn( String what, Integer id ) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
        inflater.inflate(R.layout.fragment_measurement_commandlist_item, textbox);
        LinearLayout item = (LinearLayout) textbox.getChildAt(textbox.getChildCount() - 1);
        TextView itemtv = (TextView) item.findViewById(R.id.fragment_measurement_item_text);
        itemtv.setText(what);
        item.setTag(id);
        item.setOnClickListener( jumplistener );
        scrollDown();
        return item;
    }

    /**
     * Offers each line of the current state output as a jump target, tagged 0, 1, 2 and so on.
     * Example: output A\nB\nC gives three rows tagged 0 to 2. Output that is null, empty or has no
     * line break cancels the scenario and shows the software error instead.
     */
    private void uiJump() {
        uiClear();
        String so= st.getStateOutput();
        if( so != null && !so.equals("") && so.contains("\n")){
            String []lines = so.split("\n");
            int id=0;
            for (String line : lines)
                uiAddJumpBtn(line, id++ );
        }
        else {
            uiClear();
            st.cancelSzenario(null);
            String m1 = getLocale(R.string.pld_error_software1);
            String m2 = getLocale(R.string.pld_error_software2);
            String m3 = getLocale(R.string.pld_error_software3);
            displayCriticalError(m1, m2, m3);
        }
    }

    /**
     * Stores a result at most once per WaterParam. The record takes its account from the
     * parameter, the serial and ideal limits from the session device, plus the scenario id, the
     * run's timestamp and the operator. With no active cloud config it goes straight into the
     * local database. Otherwise it is sent to the cloud or queued in the cloud service, and wp
     * records the outcome through setReturnResult or setBuffered.
     */
    private void saveResult( WaterParam wp ) {
        if( !wp.getSaved() ) {
            wp.setSaved(); //mark as saved, if multiple clicks occure
            DatabaseHandler db = new DatabaseHandler(getActivity());
            AccountData acc = ((MeasurementParam) getParam()).getAccountData();
            MeasurementParam param = (MeasurementParam) getParam();
            MeasurementData result = new MeasurementData(-1, acc.getDBID());
            result.setDevSerial(getSessionPrimelab().getInfo().devserial);
            result.setParamID(wp.getIdWaterParam());
            result.setScenarioID(param.getSzenario().getSzenarioid());
            result.setValue(wp.getUnit().get_value());
            // Ideal limits are looked up by the scenario id, not by wp's parameter id.
            result.setIdealHigh(getSessionPrimelab().getInfo().getParamIdealMax(param.getSzenario().getSzenarioid()));
            result.setIdealLow(getSessionPrimelab().getInfo().getParamIdealMin(param.getSzenario().getSzenarioid()));
            result.setTimeStamp(mTimestamp);
            result.setOperator(AppSharedPreferences.getOperator(getActivity()));

            Log.d("MM", "have " + st.getResult().size() + " results!");

            boolean success = true;
            CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
            if (ccfg != null && ccfg.isActive()) {
                // When getSlaveAR is above 0 and below 2, a denial dialog is all that happens:
                // nothing is stored, and wp stays marked as saved.
                if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 2 ) {
                    String m1 = getLocale(R.string.cloud_op_denied);
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                } else {
                    CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
                    boolean buffer = false;
                    if (cc.connect()) {
                        // A failed login shows the password error and ends the attempt without
                        // buffering.
                        if (!cc.login()) {
                            String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
                            String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
                            String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
                            cc.disconnect();
                            displayCriticalError(msgh, msgb, msgs);
                            success = false;
                        }
                        // success gates each later step, so a failed login skips both the update
                        // check and the upload. Pending cloud updates send the result to the
                        // buffer instead.
                        if (success && cc.hasUpdates()) {
                            String msg = getActivity().getResources().getString(R.string.fragment_measurement_cloud_error_sync_first);
                            SimpleDialogs.showSimpleToast(getActivity(), msg);
                            success = false;
                            buffer = true;
                        }
                        if (success) {
                            int rdbid = cc.addReport(result);
                            // A result the cloud did not take (-1 id) is queued in the cloud
                            // service after the toast, like one that finds no connection.
                            if (rdbid == -1) {
                                String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                                SimpleDialogs.showSimpleToast(getActivity(), msg);
                                buffer = true;
                            } else {
                                // The cloud id is kept in the record, so the final result list can
                                // open its report details.
                                result.setDBID(rdbid);
                                wp.setReturnResult(result);
                            }
                        }
                        cc.disconnect();
                    } else {
                        // No connection is handled like a result that has to wait, so it goes to
                        // the buffer.
                        buffer = true;
                    }
                    if (buffer) { //cloud enabled, but no connection now or the result is to wait, buffer the report in the cloud service
                        CloudService csvc = CloudService.getCloudService();
                        // Without a running cloud service the result cannot be queued. The
                        // password error is shown, and wp gets neither a buffered mark nor a
                        // returned record.
                        if (csvc != null) {
                            csvc.addReport(result);
                            wp.setBuffered();
                        } else {
                            String msgh = getActivity().getResources().getString(R.string.cloud_error_pw_head);
                            String msgb = getActivity().getResources().getString(R.string.cloud_error_pw_body);
                            String msgs = getActivity().getResources().getString(R.string.cloud_error_pw_sub);
                            displayCriticalError(msgh, msgb, msgs);
                        }
                    }
                }
            } else {
                // The local database id, narrowed to int, becomes the record's id.
                int rdbid = (int) db.addMeasurement(result, acc.getDBID());
                result.setDBID(rdbid);
                wp.setReturnResult(result);
                db.close();
            }
        }
    }

    //persist last result and disable next button
    private void savePartialResult() {
        Log.d("MM", "Partial saving called");
        Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
        next.setVisibility(Button.GONE);
        // The next button gets back the same stop-the-countdown-then-continue handler as in
        // onFragResume, replacing the save handler set by the result views, but stays hidden until
        // a later state shows it.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                while(mTimer!=null ) {
                    mTimerKill=true;
                    try {
                        mTimer.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                st.continueExecution();
                view.setVisibility(Button.GONE);
            }
        });
        // Only the last entry is saved, so getResult must not be empty.
        LinkedList<WaterParam> results = st.getResult();
        saveResult( results.get(results.size()-1) );
    }

    /**
     * Adds one row per entry in the Statemachine's result list, then turns cancel into exit and
     * next into saving the newest result. Infinite values show over- or under-range text; other
     * values are rounded to two decimals and followed by their unit name.
     */
    private void uiFinalResult() {
        Log.d("MM", "final result called");

        LinkedList<WaterParam> result = st.getResult();
        for( final WaterParam r: result ) {
            String resultstr;
            // Infinite values print as Infinity or -Infinity. -Infinity is replaced first, because
            // replacing Infinity first would leave a minus sign before the over-range text.
            if (r.getUnit().get_value() == Double.NEGATIVE_INFINITY || r.getUnit().get_value() == Double.POSITIVE_INFINITY) {
                String va = "" + r.getUnit().get_value();
                va = va.replace("-Infinity", getActivity().getResources().getString(R.string.fragment_accountdetails_underrange))
                        .replace("Infinity", getActivity().getResources().getString(R.string.fragment_accountdetails_overrange))
                        .replace("NaN", getActivity().getResources().getString(R.string.fragment_accountdetails_underrange));

                resultstr = getActivity().getResources().getString(R.string.fragment_measurement_result) + "\n\t" + va + "!";
            } else {
                // Example: 7.456 shows as 7.46 and 7.0 as 7, because # drops trailing zeros.
                DecimalFormat df = new DecimalFormat("#.##");
                String va = df.format(r.getUnit().get_value());
                resultstr = getActivity().getResources().getString(R.string.fragment_measurement_result) + "\n\t" + va + " " + r.getUnit().get_name();
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
            inflater.inflate(R.layout.fragment_measurement_resultitem, textbox);
            RelativeLayout item = (RelativeLayout) textbox.getChildAt(textbox.getChildCount() - 1);
            TextView itemtv = (TextView) item.findViewById(R.id.fragment_measurement_result_item_text);
            itemtv.setText(resultstr);
            Log.d("MM", "resultstr = " + resultstr);
            // The row carries its WaterParam as its tag.
            item.setTag(r);

            View vimg = item.findViewById(R.id.fragment_measurement_result_item_img);
            // Saved and buffered rows get the cloud icon and no click, as they are finished
            // through the cloud service. Other saved rows open their stored record in
            // ReportDetails. Unsaved rows save when tapped.
            if (r.getSaved()) {
                if (r.getBuffered()) //get updated through cloud service
                    vimg.setBackgroundResource(R.drawable.cloudup);
                else {
                    vimg.setBackgroundResource(R.drawable.ic_go);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ReportDetails.ReportDetailParam rdp = new ReportDetails.ReportDetailParam(r.getReturnResult(), DataOrigin.ORIGIN_LOCAL);
                            switchToFragment(ReportDetails.class, rdp);
                        }
                    });
                }
            } else {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After saving, the list is rebuilt so this row's icon and click match its
                        // new saved state.
                        saveResult(r);
                        uiClear();
                        uiFinalResult();
                    }
                });
            }
        }
        final Button next =   (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
        final Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
        String cncl=getActivity().getResources().getString(R.string.fragment_measurement_button_exit);
        cancel.setText(cncl);

        // Exit stops any countdown the same way next does before leaving.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                while(mTimer!=null ) {
                    mTimerKill=true;
                    try {
                        mTimer.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                switchToFragment( RemoteControl.class );
            }
        });
        // Saves only the newest result, hides next and turns cancel into exit.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePartialResult();
                Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
                Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
                next.setVisibility(Button.GONE);
                String cncl=getActivity().getResources().getString(R.string.fragment_measurement_button_exit);
                cancel.setText(cncl);
            }
        });
    }

    /**
     * Appends the newest result as a plain row and turns the buttons into a choice: next saves it,
     * skip (labelled continue) resumes the scenario without saving, and cancel (labelled discard)
     * leaves. getResult must not be empty.
     */
    private void uiPartialResult() {
        Log.d("MM", "partial result called");

        LinkedList<WaterParam> result = st.getResult();
        WaterParam r = result.get(result.size() - 1);
        String resultstr;
        // Same formatting as uiFinalResult, with -Infinity replaced before Infinity for the same
        // reason.
        if (r.getUnit().get_value() == Double.NEGATIVE_INFINITY || r.getUnit().get_value() == Double.POSITIVE_INFINITY) {
            String va = "" + r.getUnit().get_value();
            va = va.replace("-Infinity", getActivity().getResources().getString(R.string.fragment_accountdetails_underrange))
                    .replace("Infinity", getActivity().getResources().getString(R.string.fragment_accountdetails_overrange));

            resultstr = getActivity().getResources().getString(R.string.fragment_measurement_result) + "\n\t" + va + "!";
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            String va = df.format(r.getUnit().get_value());
            resultstr = getActivity().getResources().getString(R.string.fragment_measurement_result) + "\n\t" + va + " " + r.getUnit().get_name();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
        inflater.inflate(R.layout.fragment_measurement_commandlist_item, textbox);
        LinearLayout item = (LinearLayout) textbox.getChildAt(textbox.getChildCount() - 1);
        TextView itemtv = (TextView) item.findViewById(R.id.fragment_measurement_item_text);
        itemtv.setText(resultstr);
        item.setTag(r);

        final Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
        final Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
        final Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);

        skip.setText( R.string.fragment_measurement_button_continue );
        cancel.setText( R.string.fragment_measurement_button_discard );

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToFragment(RemoteControl.class);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePartialResult();
                Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
                Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
                next.setVisibility(Button.GONE);
                String cncl=getActivity().getResources().getString(R.string.fragment_measurement_button_exit);
                cancel.setText(cncl);
                Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);
                skip.setText( R.string.fragment_measurement_button_continue );
            }
        });
        // Continue restores the usual labels, resumes the scenario, and puts the skip and next
        // listeners back to those onFragResume installs, so later steps behave as they did before
        // the partial result.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);
                Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
                Button cancel = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
                skip.setText(R.string.fragment_measurement_button_skip);
                next.setText(R.string.fragment_measurement_button_next);
                cancel.setText( R.string.fragment_measurement_button_exit);
                st.continueExecution();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSkipping=true;
                        st.continueExecution();
                    }
                });
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        while(mTimer!=null ) {
                            mTimerKill=true;
                            try {
                                mTimer.join();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        st.continueExecution();
                        view.setVisibility(Button.GONE);
                    }
                });
            }
        });
    }


    /**
     * shows a countdown for the given time and continues the scenario when it runs out
     */
    private void startTimer( int seconds ) {
        String timeleft= getActivity().getResources().getString(R.string.fragment_measurement_time_left);
        timeleft = timeleft.replace("%n", Integer.toString(seconds));
        // The countdown row is appended last. UI_WAIT_UPDATE rewrites whichever row is last, so
        // nothing else may be appended while the countdown runs.
        View v = uiPrint(timeleft);
        TextView itemtv = (TextView) v.findViewById(R.id.fragment_measurement_item_text);
        itemtv.setGravity(Gravity.CENTER);
        itemtv.setText( timeleft );

        final int waitFor=seconds;
        final Handler tHandler= getHandler();
        // Cleared before the thread starts, so a stop left over from an earlier countdown does not
        // end this one.
        mTimerKill=false;
        mTimer = new Thread( new Runnable() {
            @Override
            public void run() {
                int timeWaited=0;
                // Sleeps one second per loop and reports the seconds left. Example with 30:
                // updates carry 29 down to 0, and the tone sounds when 5 remain, after the 25th
                // second. Waits of 5 seconds or less never reach that point.
                while( timeWaited<waitFor && !mTimerKill ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and the finish message then carries
                        // the seconds still left.
                        e.printStackTrace();
                        break;
                    }
                    timeWaited++;
                    Message m = tHandler.obtainMessage(UI_WAIT_UPDATE);
                    m.arg1= waitFor-timeWaited;
                    m.sendToTarget();
                    if( (waitFor-timeWaited)==5 ) {
                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        toneG.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    }
                }
                // A stopped countdown sends no finish message.
                if( !mTimerKill ) {
                    Message m = tHandler.obtainMessage(UI_WAIT_FINISHED);
                    m.arg1= waitFor-timeWaited;
                    m.sendToTarget();
                }
                // Clearing mTimer last is what lets the button handlers' join loops end.
                mTimer=null;
            }
        });
        mTimer.start();
    }

    /**
     * Handles Statemachine display and wait requests, countdown ticks and finish, the reuse
     * dialog's answers and device error events. Each handled code returns true.
     */
    @Override
    @SuppressLint("CutPasteId")
    public boolean recvMessage(Message m) {
        // Replaces the list with the state's output; UI_ADDPRINT below appends it instead.
        if (m.what == Statemachine.UI_PRINT) {
            uiClear();
            mSkipping=false; // dont skip anymore
            uiPrint(st.getStateOutput());
            setupButtons(st.getShowSkip(), true, st.getBtnLabel());
            return true;
        }
        // Three cases. A step with skip shows its text and next. A step without skip and without
        // wait time shows its text, with next labelled from sm_next and skip shown. A step with a
        // wait time starts the countdown. While skipping, the first two continue at once, but the
        // timed case always runs.
        if (m.what == Statemachine.UI_WAIT) {
            if( st.getShowSkip() ) { //skip button shown
                uiPrint(st.getStateOutput());
                setupButtons( true, true, st.getBtnLabel());
                if( mSkipping ) {
                    st.continueExecution();
                }
            } else //wait for next button
                if(st.getWaitTime()==0) {
                    uiPrint(st.getStateOutput());
                    String mnext= getActivity().getResources().getString(R.string.sm_next);
                    setupButtons(true,  true, mnext);
                    if( mSkipping ) {
                        st.continueExecution();
                    }
                } else { //wait for given time
                    setupButtons(false, true, st.getBtnLabel());
                    startTimer(st.getWaitTime());
                }
            return true;
        }
        // mTimerKill is checked again because next or cancel may have stopped the countdown after
        // this message was queued.
        if (m.what == UI_WAIT_FINISHED) {
            if (!mTimerKill)
                st.continueExecution();
            return true;
        }
        // Rewrites the countdown text, which must sit in the list's last row.
        if (m.what == UI_WAIT_UPDATE) {
            LinearLayout textbox = (LinearLayout) getActivity().findViewById(R.id.fragment_measurement_textbox);
            LinearLayout item = (LinearLayout) textbox.getChildAt(textbox.getChildCount() - 1);
            TextView itemtv = (TextView) item.findViewById(R.id.fragment_measurement_item_text);
            String timeleft = getActivity().getResources().getString(R.string.fragment_measurement_time_left);
            timeleft = timeleft.replace("%n", Integer.toString(m.arg1));
            itemtv.setText(timeleft);
            return true;
        }
        if (m.what == Statemachine.UI_ADDPRINT) {
            mSkipping = false; // dont skip anymore
            uiPrint(st.getStateOutput());
            setupButtons(st.getShowSkip(), true, st.getBtnLabel());
            return true;
        }
        // uiFinalResult sets cancel to exit, and the line below then overrides it with discard.
        if (m.what == Statemachine.UI_FINAL_RESULT) {
            mSkipping = false; // dont skip anymore
            uiClear();
            uiFinalResult();
            String save = getActivity().getResources().getString(R.string.fragment_measurement_button_save);
            setupButtons(false, true, save);
            ((Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel)).setText(R.string.fragment_measurement_button_discard);
            return true;
        }
        if (m.what == Statemachine.UI_PARTIAL_RESULT) {
            mSkipping = false; // dont skip anymore
            uiClear();
            uiPartialResult();
            String save = getActivity().getResources().getString(R.string.fragment_measurement_button_save);
            setupButtons(true, true, save);
            return true;
        }
        if (m.what == Statemachine.UI_JUMP) {
            mSkipping = false; // dont skip anymore
            uiJump();
            return true;
        }
        // Abort: hides next and skip, stops any countdown, and turns cancel into OK.
        if (m.what == Statemachine.UI_CANCEL) {
            Button next = (Button) getActivity().findViewById(R.id.fragment_measurement_btnNext);
            Button skip = (Button) getActivity().findViewById(R.id.fragment_measurement_btnSkip);
            Button save = (Button) getActivity().findViewById(R.id.fragment_measurement_btnCancel);
            next.setVisibility(Button.GONE);
            skip.setVisibility(Button.GONE);
            save.setText(getLocale(R.string.dlg_ok));
            // After an abort, the cancel button becomes OK and reopens this fragment with the same
            // parameter. That gives a fresh run of the same test for the same account.
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToFragment(Measurement.class, getParam());
                }
            });
            // Stopping the countdown here keeps its finish message from continuing an aborted
            // scenario; the thread is not joined.
            mTimerKill = true;
            uiClear();
            uiPrint(getLocale(R.string.statemachine_aborted));
            return true;
        }
        // The answer comes back as DLG_OTZC_YES or DLG_OTZC_NO and goes to askReuseOTZCResult.
        if( m.what==Statemachine.UI_OTZC ) {
            Log.d("MM", "rOTZC called");
            String msg = getActivity().getResources().getString(R.string.statemachine_reuse);
            String btnyes = getActivity().getResources().getString(R.string.dlg_yes);
            String btnno  = getActivity().getResources().getString(R.string.dlg_no);
            SimpleDialogs.showSimpleTwoBtnDialog( getActivity(), getHandler(),
                    DLG_OTZC_YES, DLG_OTZC_NO,
                    msg, btnyes, btnno );
            return true;
        }
        if( m.what==DLG_OTZC_YES ) {
            st.askReuseOTZCResult(true);
            return true;
        }
        if( m.what==DLG_OTZC_NO ) {
            st.askReuseOTZCResult(false);
            return true;
        }




        // Each device event below ends in a critical error built from localized strings; this
        // first one has no third line.
        if( m.what == PrimelabEvents.pld_NTU_CALIBRATE ) {
            String m1= getLocale( R.string.pld_ntu_calibrate1);
            String m2= getLocale( R.string.pld_ntu_calibrate2);

            displayCriticalError(m1,m2,"");
            return true;
        }
        if( m.what == PrimelabEvents.pld_CALIBRATE ) {
            String m1= getActivity().getResources().getString( R.string.calibrate_title);
            String m2= getActivity().getResources().getString( R.string.calibrate_message);
            String m3= getActivity().getResources().getString( R.string.calibrate_subtitle);

            displayCriticalError(m1,m2,m3);
            return true;
        }
        if( m.what == PrimelabEvents.pld_SOCKET_ERROR ) {
            String m1= getActivity().getResources().getString( R.string.pld_sock_error1);
            String m2= getActivity().getResources().getString( R.string.pld_sock_error2);
            String m3= getActivity().getResources().getString( R.string.pld_sock_error3);

            displayCriticalError(m1,m2,m3);
            return true;
        }
        if( m.what == PrimelabEvents.pld_BATTERY_LOW ) {
            String m1= getActivity().getResources().getString( R.string.pld_bat_error1);
            String m2= getActivity().getResources().getString( R.string.pld_bat_error2);
            String m3= getActivity().getResources().getString( R.string.pld_bat_error3);

            displayCriticalError(m1,m2,m3);
            return true;
        }
        if( m.what == PrimelabEvents.pld_SOFT_ERROR ) {
            String m1= getLocale( R.string.pld_error_software1);
            String m2= getLocale( R.string.pld_error_software2);
            String m3= getLocale( R.string.pld_error_software3);

            displayCriticalError(m1,m2,m3);
            return true;
        }
        if( m.what == PrimelabEvents.pld_NTU_ERROR ) {
            String m1= getLocale( R.string.pld_error_ntu_1);
            String m2= getLocale( R.string.pld_error_ntu_2);
            String m3= getLocale( R.string.pld_error_ntu_3);

            displayCriticalError(m1,m2,m3);
            return true;
        }

        // Any code not handled above returns false.
        return false;
    }


    //click handler
    private View.OnClickListener jumplistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Jumps to the tapped row's index and continues. Only tags above 0 act, so tapping the
            // first row, tagged 0, does nothing.
            if((Integer)view.getTag()>0) {
                st.setJumpIndex((Integer) view.getTag());
                uiClear();
                st.continueExecution();
            }
        }
    };




    //Parameter class for caller
    public static class MeasurementParam {
        /**
         * Account that saveResult stores results under; null in the default parameter built by
         * onFragResume.
         */
        private AccountData mAccount;
        /**
         * Scenario to run. Its id selects the states and is stored with each result.
         */
        private Szenario mSzenario;

        public MeasurementParam( AccountData account, Szenario szenario ) {
            mAccount = account;
            mSzenario = szenario;
        }

        public AccountData getAccountData() {
            return mAccount;
        }

        public Szenario getSzenario() {
            return mSzenario;
        }
    }
}
