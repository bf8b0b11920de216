/*
 * Shows one account's details and measurement reports, and lets the user act on them. On resume,
 * setupUI loads the account from the fragment param, setupListView builds one row per report from
 * the local database or the session's data interface, and setupToolbars wires the buttons and the
 * filter panel. They run in that order because each needs state the one before it sets. Row
 * selection lives in view tags, and the date and scenario filters live in fields that
 * setupListView reads. Message codes handed to dialogs are handled in recvMessage, which deletes,
 * exports and updates geo data through a cloud connection or the local database, while a step mode
 * collects five tapped report values to compute LSI and RSI.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.Map;
import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DataInterface;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.DatePickerDlg;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AccountDetails extends SuperFragment {

    /**
     * The account being shown. setupUI sets it from the param and leaves it null when the screen
     * goes back to the account list, which onFragResume checks before building the rest.
     */
    private AccountData account;
    /**
     * Whether the extra details block is expanded. The more label toggles it and setupMoreData
     * applies it.
     */
    private boolean moreState;

    /**
     * Index sequence state. A mode of 0 means off, and indexStp acts only for mode 1 or 2. The
     * step counts from 0 to 5 and picks which reports are shown next. Both return to 0 when the
     * sequence ends or a step finds no matching report.
     */
    private volatile int indexMode;
    private volatile int indexStep;

    /**
     * Report values tapped during the index sequence, kept in step order. Step 5 reads indices 0
     * to 4 as hardness, alkalinity, TDS, temperature and pH.
     */
    private ArrayList<Double> values;
    /**
     * Every scenario found among the account's measurements. setupListView collects it before
     * filtering, and setupFilter builds its checkbox rows from it.
     */
    private ArrayList<Szenario> used_szenarios;
    /**
     * Scenario IDs left checked in the filter panel. An empty list lets every scenario through.
     */
    private ArrayList<Integer> filter_szenarios = new ArrayList<Integer>();

    /**
     * Message codes handed to dialogs or the map activity and matched in recvMessage. recvMessage
     * tests them in an if-else chain, so if two were equal the earlier branch would take both.
     */
    private final int DLG_SET_GEO = 1337;

    private final int DLG_DELETE_USER=458752;
    private final int DLG_DELETE_LOCAL_REPORTS = 458753;
    private final int DLG_EXP_CSV = 458754;
    private final int DLG_EXP_PDF = 458755;

    private final int DLG_LSI = 458756;
    private final int DLG_RSI = 458757;

    /**
     * Date filter bounds in seconds since the epoch, compared directly with measurement
     * timestamps. Both bounds are inclusive.
     */
    private long datefrom=0;
    private long dateto=0;

    /**
     * The date picker shown last. recvMessage reads the chosen date from it, so opening a second
     * picker before the first reports back replaces it.
     */
    private DialogFragment lastDlg;

    /**
     * Starts with no account, the details collapsed and the index sequence off.
     */
    public AccountDetails () {
        account=null;
        moreState = false;
        indexMode=0;
        indexStep=0;
    }

    @Override
    public Class getLogicalParent() {
        return Accounts.class;
    }

    @Override
    protected void onFragResume() {
        // The lower bound comes from preferences, and a negative stored value is clamped to 0. The
        // upper bound is reset to the current time on every resume.
        datefrom = AppSharedPreferences.getFilterFrom(getActivity());
        if (datefrom < 0) datefrom = 0;
        dateto = System.currentTimeMillis()/1000;

        // Order matters: setupListView needs account from setupUI, and setupToolbars builds the
        // filter rows from the scenarios that setupListView collects.
        setupUI();
        // setupUI() leaves account null when it has returned to the account list.
        if (account == null) return;
        setupListView();
        setupToolbars();
    }

    /**
     * Takes milliseconds and formats day, month, hour and minute, without the year. Any failure
     * yields the localized unknown text.
     */
    private String getDate(long timeStamp) {
        String s;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
            Date netDate = (new Date(timeStamp));
            s= sdf.format(netDate);
        } catch(Exception ex){
            ex.printStackTrace();
            s = getActivity().getResources().getString(R.string.fragment_accountdetails_unknown);
        }
        return s;
    }

    /**
     * Takes seconds, unlike getDate, and multiplies by 1000 before formatting as day.month.year.
     * Used for the filter bound labels.
     */
    private String getDateLong(long ts) {
        String s;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date netDate = (new Date(ts*1000));
            s= sdf.format(netDate);
        } catch(Exception ex){
            ex.printStackTrace();
            s = getActivity().getResources().getString(R.string.fragment_accountdetails_unknown);
        }
        return s;
    }

    /**
     * Collects the MeasurementData of every row whose checkbox area carries a true tag. It walks
     * all rows, so rows hidden by the index filters count too. Rows left out by the date or
     * scenario filter were never built and cannot be selected.
     */
    private ArrayList<MeasurementData> getSelectedReports() {
        ArrayList<MeasurementData> result = new ArrayList<MeasurementData>();

        LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout ct = (LinearLayout) container.getChildAt(i);
            View reportLeft = ct.findViewById(R.id.fragment_accdet_checkbox);
            // setupListView sets this tag to false when it builds each row.
            Boolean clicked = (Boolean)reportLeft.getTag();
            if(clicked) {
                result.add((MeasurementData) ct.getTag());
            }
        }
        return result;
    }


    /**
     * Rebuilds the report rows for the account. Each row keeps its MeasurementData on the row view
     * and its WaterParam on the two tappable parts, so the listeners can read them later.
     */
    private void setupListView() {
        used_szenarios = new ArrayList<Szenario>();
        boolean filterenabled= ((CheckBox)(getActivity().findViewById(R.id.fragment_accdet_filter_enabled))).isChecked();

        // The static scenario database stays open through the row loop, which looks up one
        // WaterParam per row. It is closed after the loop.
        MzStaticDB mzdb = new MzStaticDB(getActivity(), 0);

        mzdb.open();
        ArrayList<Szenario> szenarios = mzdb.getAllScenarios();

        DataInterface db;

        if(account.getOrigin() == DataOrigin.ORIGIN_LOCAL) {
            db = new DatabaseHandler(getActivity());
        } else {
            // Non-local accounts are read from the session's data interface. With no session, the
            // method returns and the existing rows stay as they were.
            db = getSessionPrimelab() == null ? null : getSessionPrimelab().getInfo();
        }

        if (db == null) {
            return;
        }

        ArrayList<MeasurementData> list = null;

        // Any Throwable here, errors included, leaves the existing rows untouched.
        try {
            list = db.getUserMeasurements(account.getDBID());
        }catch (Throwable e){
            e.printStackTrace();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout reports = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);

        // The old rows, and their selection tags with them, are dropped before the new rows are
        // added.
        reports.removeAllViews();

        for(MeasurementData md : list) {
            String paramtext = "";

            // Scans every scenario. If several share the ID, the last one's name wins. The
            // scenario is recorded even when the filter below skips this measurement, so the
            // filter panel offers every scenario the account has.
            for(Szenario sz : szenarios) {
                if (sz.getSzenarioid()== md.getScenarioID()) {
                    paramtext = sz.getSzenarioName();
                    if (!used_szenarios.contains(sz)) {
                        Log.d("SZ", "adding " + sz.getSzenarioName() + " " + sz.getGroupUnit());
                        used_szenarios.add(sz);
                    }
                }
            }

            // Applies only while the filter checkbox is ticked. A timestamp outside
            // datefrom..dateto, or a scenario missing from a non-empty filter_szenarios, skips the
            // row. Example: with bounds 1000 and 2000, a timestamp of 2000 is kept and 2001 is
            // skipped.
            if(filterenabled && (md.getTimeStamp() < datefrom || md.getTimeStamp() > dateto || (!filter_szenarios.isEmpty()&&!filter_szenarios.contains(md.getScenarioID())))) continue;

            String unknownstr = getActivity().getResources().getString(R.string.fragment_accountdetails_unknown);
            String underrangestr = getActivity().getResources().getString(R.string.fragment_accountdetails_underrange);
            String overrangestr = getActivity().getResources().getString(R.string.fragment_accountdetails_overrange);

            // Inflating with a parent attaches the row to reports, so the new row is taken as its
            // last child.
            inflater.inflate(R.layout.fragment_accdet_meslist_item, reports);
            View report = reports.getChildAt(reports.getChildCount()-1);

            View reportLeft = report.findViewById(R.id.fragment_accdet_checkbox);
            View reportRight = report.findViewById(R.id.fragment_accdet_right);
            View reportValContainer = report.findViewById(R.id.fragment_accdet_value_container);

            // The row tag is read by getSelectedReports, and by reportdetaillistener through the
            // tapped view's parent. The checkbox tag starts false, so every new row is unselected.
            report.setTag(md);
            reportRight.setOnClickListener(reportdetaillistener);
            reportLeft.setTag(false);
            reportLeft.setOnClickListener(checkListener);

            reportValContainer.setOnClickListener(reportdetaillistener);

            if (paramtext.equals("")) paramtext="Unknown";

            TextView paramID = (TextView) report.findViewById(R.id.fragment_accdet_paramid);

            // May be null; the unit text then falls back to the unknown string.
            WaterParam wpbuf = mzdb.GetWasserGueteParameter(md.getParamID());

            reportValContainer.setTag(wpbuf);
            reportRight.setTag(wpbuf);

            paramID.setText(paramtext);

            TextView value = (TextView) report.findViewById(R.id.fragment_accdet_value);

            String va;
            // Finite values get at most two decimals with the default locale's separator, e.g.
            // 7.258 gives "7.26" and 7.0 gives "7". Infinite values become "-Infinity" or
            // "Infinity", and "-Infinity" must be replaced first, or the plain "Infinity"
            // replacement would leave a "-" in front of the over-range text.
            if(md.getValue()!=Double.NEGATIVE_INFINITY && md.getValue() != Double.POSITIVE_INFINITY) {
                DecimalFormat df = new DecimalFormat("#.##");
                va = df.format(md.getValue());
            } else {
                va = md.getValue()+"";
                va=va.replace("-Infinity", underrangestr);
                va=va.replace("Infinity", overrangestr);
            }
            value.setText(va + " " + ((wpbuf!=null)? wpbuf.getUnit().get_name() : unknownstr));

            TextView timeStamp = (TextView) report.findViewById(R.id.fragment_accdet_timestamp);

            // Stored timestamps are in seconds while getDate expects milliseconds. The 1000L
            // literal forces long arithmetic.
            long timestamp = md.getTimeStamp() * 1000L;

            timeStamp.setText(getDate(timestamp));
        }

        mzdb.close();
    }

    /**
     * Loads the account and fills the detail fields, the more toggle and the map link. If loading
     * fails for any reason, account is left null and the screen returns to the account list.
     */
    private void setupUI() {
        if(getParam()==null) {
            switchToFragment(Accounts.class);
            Log.d("AD", "param 0");
        }

        try {
            // When the param is a local account, it is reloaded from the database so the screen
            // shows the stored state, not the copy passed in. Any failure here, a local account
            // that is no longer stored included, returns to the account list.
            account = (AccountData) getParam();
            if(account.getOrigin() == DataOrigin.ORIGIN_LOCAL) {
                DatabaseHandler db = new DatabaseHandler(getActivity());
                account = db.getAccount(account.getDBID());
            }
        } catch (Exception e) {
            e.printStackTrace();
            account = null;
        }
        if (account == null) {
            switchToFragment(Accounts.class);
            return;
        }

        TextView fna = (TextView)getActivity().findViewById(R.id.fragment_accdet_forname);
        TextView sna = (TextView)getActivity().findViewById(R.id.fragment_accdet_surname);
        TextView str = (TextView)getActivity().findViewById(R.id.fragment_accdet_street);
        TextView zip = (TextView)getActivity().findViewById(R.id.fragment_accdet_zipcode);
        TextView cty = (TextView)getActivity().findViewById(R.id.fragment_accdet_city);
        TextView cid = (TextView)getActivity().findViewById(R.id.fragment_accdet_customerie);
        TextView ph1 = (TextView)getActivity().findViewById(R.id.fragment_accdet_phone1);
        TextView ph2 = (TextView)getActivity().findViewById(R.id.fragment_accdet_phone2);
        TextView fax = (TextView)getActivity().findViewById(R.id.fragment_accdet_fax);
        TextView eml = (TextView)getActivity().findViewById(R.id.fragment_accdet_email);
        TextView cny = (TextView)getActivity().findViewById(R.id.fragment_accdet_county);
        TextView can = (TextView)getActivity().findViewById(R.id.fragment_accdet_canton);
        TextView not = (TextView)getActivity().findViewById(R.id.fragment_accdet_notes);
        TextView more = (TextView)getActivity().findViewById(R.id.fragment_accdet_more);
        TextView pno = (TextView)getActivity().findViewById(R.id.fragment_accdet_pool_notes);
        TextView pvo = (TextView)getActivity().findViewById(R.id.fragment_accdet_pool_volume);
        TextView map = (TextView)getActivity().findViewById(R.id.fragment_accdet_map);

        fna.setText(account.getForename());
        sna.setText(account.getSurname());
        str.setText(account.getStreet());
        zip.setText(account.getZipcode());
        cty.setText(account.getCity());
        cid.setText(account.getCustomerID());
        ph1.setText(account.getPhone1());
        ph2.setText(account.getPhone2());
        fax.setText(account.getFax());
        eml.setText(account.getEmail());
        cny.setText(account.getCountry());
        can.setText(account.getCanton());
        not.setText(account.getNotes());

        pno.setText(account.getPool_text());
        pvo.setText(account.getPool_volume());

        // Each tap flips moreState and applies it. setupUI does not call setupMoreData itself, so
        // the block starts in whatever state the layout defines.
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moreState=!moreState;
                setupMoreData();
            }
        });

        // Geo is stored as two parts separated by "/". It counts as set only if neither part is
        // exactly "0": "0/8.5" is not set, while "0.0/0.0" is. A value with no "/", or a null
        // value, throws and counts as not set.
        boolean gpsset;
        try {
            gpsset= (!account.getGeo().split("/")[0].equals("0") && !account.getGeo().split("/")[1].equals("0"));
        } catch (Exception e) {
            gpsset=false;
            Log.e("AD", "error parsing gps: "+account.getGeo());
        }

        if(gpsset) {
            map.setText(getActivity().getResources().getString(R.string.fragment_accdet_geo_set));
        } else {
            map.setText(getActivity().getResources().getString(R.string.fragment_accdet_geo_not_set));
        }

        // Opens the map screen with the current geo, the surname and the DBID, using DLG_SET_GEO
        // as the request code. The DLG_SET_GEO branch of recvMessage reads a "location" string
        // from the message data.
        map.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), Map.class);
                i.putExtra("location", account.getGeo());
                i.putExtra("nametag", account.getSurname());
                i.putExtra("userid", account.getDBID());
                startActivityForResult(i, DLG_SET_GEO);
            }
        });

    }

    /**
     * Shows or hides the extra block and switches the label between the more and less texts to
     * match moreState.
     */
    private void setupMoreData() {
        LinearLayout morecontainer = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_mandatory);
        morecontainer.setVisibility(moreState?View.VISIBLE:View.GONE);

        String s = moreState? getActivity().getResources().getString(R.string.fragment_accdet_less) : getActivity().getResources().getString(R.string.fragment_accdet_more);
        TextView more = (TextView)getActivity().findViewById(R.id.fragment_accdet_more);
        more.setText(s);
    }

    /**
     * Wires both toolbars. setupFilter runs last because it builds its rows from the scenarios
     * that the preceding setupListView collected.
     */
    private void setupToolbars() {
        LinearLayout editButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar_edit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToFragment(EditAccount.class, account);
            }
        });

        LinearLayout startButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar_start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the param's DBID in preferences before switching to the remote control
                // screen.
                AppSharedPreferences.setRCID(getActivity(), ((AccountData)getParam()).getDBID());
                switchToFragment(RemoteControl.class);
            }
        });

        LinearLayout deleteButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = getActivity().getResources().getString(R.string.fragment_accdet_delete_user_dlg);
                String dlgdeletestr = getActivity().getResources().getString(R.string.dlg_delete);
                String dlgcancelstr = getActivity().getResources().getString(R.string.dlg_cancel);
                // The %n placeholder becomes the forename and surname. The delete button sends
                // DLG_DELETE_USER and cancel sends 0, which none of the constants defined here
                // match.
                str = str.replace("%n", account.getForename()+" "+account.getSurname());
                SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE_USER, 0x0, str, dlgdeletestr, dlgcancelstr);
            }
        });

        LinearLayout lindex = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar_index);
        lindex.setOnClickListener(indexocl);

        LinearLayout exportButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_export);
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getActivity().getResources().getString(R.string.rtp_format);
                String mcsv = getActivity().getResources().getString(R.string.rtp_csv);
                String mpdf = getActivity().getResources().getString(R.string.rtp_pdf);
                // The first button sends DLG_EXP_CSV and the second DLG_EXP_PDF, so both choices
                // lead to an export.
                SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_EXP_CSV, DLG_EXP_PDF, msg, mcsv, mpdf);
            }
        });

        LinearLayout deleteReportsButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_delete);
        deleteReportsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = getActivity().getResources().getString(R.string.fragment_accdet_delete_report_dlg);
                String dlgdeletestr = getActivity().getResources().getString(R.string.dlg_delete);
                String dlgcancelstr = getActivity().getResources().getString(R.string.dlg_cancel);

                // Only local accounts can delete reports here; the prompt shows how many rows are
                // selected, e.g. three ticked rows put "3" in the text. Other origins only get an
                // informational dialog.
                if(account.getOrigin().equals(DataOrigin.ORIGIN_LOCAL)) {
                    str = str.replace("%n", getSelectedReports().size()+"");
                    SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_DELETE_LOCAL_REPORTS, 0x0, str, dlgdeletestr, dlgcancelstr);
                } else {
                    String msg = getActivity().getResources().getString(R.string.fragment_accdet_delete_report_pld_dlg);
                    String dlgokstr = getActivity().getResources().getString(R.string.dlg_ok);
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0x0, msg, dlgokstr);
                }
            }
        });

        LinearLayout newReportButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_new);
        newReportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is passed as the new screen's param.
                switchToFragment(ManualMeasurement.class, account);
            }
        });

        LinearLayout selectAllButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_sall);
        selectAllButton.setOnClickListener(select_all);

        setupFilter();
    }

    /**
     * Adds one filter row per scenario. The row tag holds the scenario ID, and the check view's
     * Boolean tag holds its state, starting true. The OK handler reads both back.
     */
    private void addSzFilter(LayoutInflater inf, LinearLayout target, Szenario sz) {
        inf.inflate(R.layout.fragment_accdet_filteritem, target);

        ViewGroup item = (ViewGroup) target.getChildAt(target.getChildCount()-1);
        item.setTag(sz.getSzenarioid());

        TextView text = (TextView)item.findViewById(R.id.fragment_accdet_item_text);
        View check = item.findViewById(R.id.fragment_accdet_item_check);
        check.setTag(true);
        check.setBackgroundResource(R.drawable.check_on);

        text.setText(sz.getSzenarioName());

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View check = v.findViewById(R.id.fragment_accdet_item_check);
                // The tag and the drawable are flipped together, so the tag always matches what is
                // shown.
                boolean status = !(boolean)check.getTag();
                check.setTag(status);
                check.setBackgroundResource(status ? R.drawable.check_on : R.drawable.check_off);
            }
        });
    }

    /**
     * Wires the filter panel and rebuilds its scenario rows from used_szenarios. Each time this
     * runs, including after a date is picked, every row comes back checked.
     */
    private void setupFilter() {
        LinearLayout filterButton = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_filter);
        // Opening the panel also ticks the enable checkbox, so setupListView applies the filters
        // from then on.
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox)getActivity().findViewById(R.id.fragment_accdet_filter_enabled)).setChecked(true);
                ((LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter)).setVisibility(View.VISIBLE);
            }
        });

        Button filterok = (Button)getActivity().findViewById(R.id.fragment_accdet_filter_ok);
        filterok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout lf = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter);
                LinearLayout lst = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter_list);
                int ccount = lst.getChildCount();

                // Rebuilt from the checked rows. If every row is unchecked the list is empty, and
                // setupListView treats that as no scenario filter, so all scenarios show.
                filter_szenarios = new ArrayList<Integer>();

                for(int i=0; i<ccount; i++) {
                    ViewGroup litem = (ViewGroup) lst.getChildAt(i);
                    View check = litem.findViewById(R.id.fragment_accdet_item_check);
                    if ((boolean) check.getTag()) {
                        filter_szenarios.add((int)litem.getTag());
                    }
                }

                lf.setVisibility(View.GONE);
                // Rebuilding the list applies the new filter and clears all row selections.
                setupListView();
            }
        });

        LinearLayout lfrom = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter_dfrom_ll);
        lfrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in lastDlg so recvMessage can read the picked year, month and day when the
                // picker reports back.
                lastDlg = new DatePickerDlg();
                ((DatePickerDlg)lastDlg).setCallback(getHandler());
                lastDlg.show(getActivity().getSupportFragmentManager(), "dpick1");
            }
        });

        LinearLayout lto = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter_dto_ll);
        lto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lastDlg = new DatePickerDlg();
                ((DatePickerDlg)lastDlg).setCallback(getHandler());
                lastDlg.show(getActivity().getSupportFragmentManager(), "dpick2");
            }
        });

        // The bounds are kept in seconds; getDateLong converts them for display.
        TextView ffrom = (TextView) getActivity().findViewById(R.id.fragment_accdet_filter_dfrom);
        ffrom.setText(getDateLong(datefrom));

        TextView fto = (TextView) getActivity().findViewById(R.id.fragment_accdet_filter_dto);
        fto.setText(getDateLong(dateto));

        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lst = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_filter_list);

        lst.removeAllViews();

        // One checked row per scenario found by the last setupListView.
        for(Szenario sz : used_szenarios) {
            addSzFilter(inf, lst, sz);
        }
    }

    @Override
    protected void onFragPause() {
        ;
    }

    /**
     * A tap while the sequence is active just switches it off. Otherwise the sequence starts at
     * step 0, which filters the list for the first value.
     */
    private OnClickListener indexocl = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(indexMode!=0) {  // was active
                indexMode = 0;
                indexStep = 0;
            } else {
                indexMode = 1; //set LSI
                indexStep = 0;
                indexStp();
            }
        }
    };

    /**
     * Shows only rows whose WaterParam unit name equals uname. If no row matches, the index
     * sequence is cancelled, every row is shown again and a toast reports it.
     */
    private void filterByUnit(String uname) {
        boolean once = false;
        LinearLayout reports = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);

        for(int i=0; i<reports.getChildCount(); i++) {
            ViewGroup item = (ViewGroup)reports.getChildAt(i);
            View sub = item.findViewById(R.id.fragment_accdet_right);
            WaterParam wp=(WaterParam)sub.getTag();

            item.setVisibility(wp.getUnit().get_name().equals(uname)?View.VISIBLE:View.GONE);

            if(wp.getUnit().get_name().equals(uname)) {
                once=true;
            }
        }

        if(!once)  {
            indexMode=0;
            indexStep=0;

            for(int i=0; i<reports.getChildCount(); i++) {
                ViewGroup item = (ViewGroup) reports.getChildAt(i);
                item.setVisibility(View.VISIBLE);
            }

            String msg = getActivity().getResources().getString(R.string.langelier_none);
            SimpleDialogs.showSimpleToast(getActivity(), msg);
        }
    }

    /**
     * Same outcome as filterByUnit, but matches each row's scenario ID against ids. If nothing
     * matches, the sequence is cancelled, all rows are shown again and a toast appears.
     */
    private void filterByIds(ArrayList<Integer> ids) {
        boolean once = false;
        LinearLayout reports = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);

        for(int i=0; i<reports.getChildCount(); i++) {
            ViewGroup item = (ViewGroup)reports.getChildAt(i);
            MeasurementData md = (MeasurementData)item.getTag();

            boolean found=false;

            for(Integer id : ids) {
                // The Integer is unboxed here, so IDs are compared by value.
                if(md.getScenarioID()==id) {
                    found=true;
                    once=true;
                }
            }

            item.setVisibility(found?View.VISIBLE:View.GONE);
        }

        if(!once)  {
            indexMode=0;
            indexStep=0;

            for(int i=0; i<reports.getChildCount(); i++) {
                ViewGroup item = (ViewGroup) reports.getChildAt(i);
                item.setVisibility(View.VISIBLE);
            }

            String msg = getActivity().getResources().getString(R.string.langelier_none);
            SimpleDialogs.showSimpleToast(getActivity(), msg);
        }
    }

    /**
     * Advances the index sequence by one step. Steps 0 to 4 each narrow the list to one group of
     * scenario IDs and show a hint. The user then taps a report, and reportdetaillistener pushes
     * its value and calls back here. Step 5 computes the result from the five collected values and
     * ends the sequence.
     */
    private void indexStp() {
        if(indexMode==0) {
            return;
        }

        if(indexMode==1 || indexMode==2) {
            switch (indexStep) {
                case 0 : {
                    // The step advances before filtering, so the next tap lands in the next case.
                    // values is reset only here, at the start of the sequence.
                    indexStep++;
                    values = new ArrayList<Double>();

                    // Calcium Hardness
                    ArrayList<Integer> idsHARD = new ArrayList<Integer>();
                    idsHARD.add(9);
                    idsHARD.add(56);
                    idsHARD.add(57);
                    idsHARD.add(78);

                    filterByIds(idsHARD);

                    String msg = getActivity().getResources().getString(R.string.LSI_1);
                    SimpleDialogs.showSimpleToastShort(getActivity(), msg);
                } break;

                case 1 : {
                    indexStep++;
                    ArrayList<Integer> idsALKA = new ArrayList<Integer>();
                    idsALKA.add(5);
                    idsALKA.add(6);
                    idsALKA.add(121);
                    idsALKA.add(123);

                    filterByIds(idsALKA);

                    String msg = getActivity().getResources().getString(R.string.LSI_2);
                    SimpleDialogs.showSimpleToastShort(getActivity(), msg);
                } break;

                case 2 : {
                    indexStep++;
                    // TDS parameter
                    ArrayList<Integer> idsTDS = new ArrayList<Integer>();
                    idsTDS.add(302);

                    filterByIds(idsTDS);

                    String msg = getActivity().getResources().getString(R.string.LSI_3);
                    SimpleDialogs.showSimpleToastShort(getActivity(), msg);
                } break;

                case 3 : {
                    indexStep++;
                    ArrayList<Integer> idsTemp = new ArrayList<Integer>();
                    idsTemp.add(300);

                    filterByIds(idsTemp);

                    String msg = getActivity().getResources().getString(R.string.LSI_4);
                    SimpleDialogs.showSimpleToastShort(getActivity(), msg);
                } break;

                case 4 : {
                    indexStep++;
                    ArrayList<Integer> idsPH = new ArrayList<Integer>();
                    idsPH.add(38);
                    idsPH.add(39);
                    idsPH.add(40);
                    idsPH.add(41);
                    idsPH.add(42);

                    filterByIds(idsPH);

                    String msg = getActivity().getResources().getString(R.string.LSI_5);
                    SimpleDialogs.showSimpleToastShort(getActivity(), msg);
                } break;

                // Computes pHs = 9.3 + a + b - (c + d) and then LSI and RSI from it. Example: TDS
                // 500 gives a = 0.17; a temperature of 25 becomes 298.15 and gives b = 2.09;
                // hardness 240 gives c = 1.98; alkalinity 120 gives d = 2.08. That makes pHs about
                // 7.50, so pH 7.8 gives LSI 0.3 and RSI 7.19. A zero input makes log10 return
                // negative infinity, and a negative one returns NaN.
                case 5 : {
                    Log.d("SZ", "values size = " + values.size());
                    double concCaCO3 = values.get(0);
                    double alkaCaCO3 = values.get(1);
                    double TDS = values.get(2);
                    double temp = values.get(3) + 273.15d;
                    double pH = values.get(4);

                    double a = (Math.log10(TDS) - 1.0d) / 10.0d;
                    Log.d("a", a + " = 0.15 ( TDS=" + TDS + ")");
                    double b = -13.12*Math.log10(temp) + 34.55d;
                    Log.d("b", b + " = 2.09");
                    double c = Math.log10(concCaCO3) - 0.4d;
                    Log.d("c", c + " = 1.78");
                    double d = Math.log10(alkaCaCO3);
                    Log.d("d", d + " = 1.53");
                    double pHs = 9.3d + a + b - (c+d);
                    Log.d("PHS", pHs + " = 8.2");

                    double LSI = pH - pHs;
                    double RSI = 2 * pHs - pH;

                    Log.d("LSI", LSI+ " = "+pH+"(pH) - "+pHs+" (pHs) = -0.7");
                    Log.d("RSI", RSI + " = "+RSI);

                    String msgbody = getActivity().getResources().getString(R.string.langelier_result_body);

                    // Keeps at most two decimals, e.g. 0.304 gives "0.3". In the result text, %n
                    // takes LSI and %x takes RSI.
                    DecimalFormat df = new DecimalFormat("#.##");
                    String LSIf = df.format(LSI);
                    String RSIf = df.format(RSI);

                    msgbody = msgbody.replace("%n", LSIf);
                    msgbody = msgbody.replace("%x", RSIf);

                    String btnok = getActivity().getResources().getString(R.string.dlg_ok);

                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, msgbody, btnok);

                    // The sequence ends here: mode and step return to 0 and every row is shown
                    // again.
                    LinearLayout reports = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);
                    indexMode = 0;
                    indexStep = 0;
                    for(int i=0; i<reports.getChildCount(); i++) {
                        ViewGroup item = (ViewGroup) reports.getChildAt(i);
                        item.setVisibility(View.VISIBLE);
                    }
                } break;
            }

        }
    }

    /**
     * Marks every current row selected, then turns the toolbar button into its deselect form by
     * swapping its icon, text and listener. deselect_all does the reverse, so the two listeners
     * alternate on the same button.
     */
    private OnClickListener select_all = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);

            for(int i=0; i<container.getChildCount(); i++) {
                LinearLayout ct = (LinearLayout)container.getChildAt(i);
                View reportLeft = ct.findViewById(R.id.fragment_accdet_checkbox);
                Boolean clicked = true;
                reportLeft.setTag(clicked);
                Drawable chkon = getResources().getDrawable(R.drawable.check_on);
                View chk = ct.findViewById(R.id.fragment_accdet_checkbox_view);
                chk.setBackground(chkon);
            }

            LinearLayout me = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_sall);
            ImageView iv = (ImageView)me.findViewById(R.id.fragment_accdet_toolbar2_select_all_icon);
            iv.setImageResource(R.drawable.check_off);
            TextView tv = (TextView)me.findViewById(R.id.fragment_accdet_toolbar2_sall_text);
            tv.setText(getActivity().getResources().getString(R.string.fragment_accdet_toolbar2_deselect_all));
            me.setOnClickListener(deselect_all);
        }
    };

    private OnClickListener deselect_all = new OnClickListener() {
        @Override
        public void onClick(View v) {

            LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.fragment_accdet_measlist);

            for(int i=0; i<container.getChildCount(); i++) {
                LinearLayout ct = (LinearLayout)container.getChildAt(i);
                View reportLeft = ct.findViewById(R.id.fragment_accdet_checkbox);
                Boolean clicked = false;
                reportLeft.setTag(clicked);
                Drawable chkoff = getResources().getDrawable(R.drawable.check_off);
                View chk = ct.findViewById(R.id.fragment_accdet_checkbox_view);
                chk.setBackground(chkoff);
            }

            LinearLayout me = (LinearLayout)getActivity().findViewById(R.id.fragment_accdet_toolbar2_sall);
            ImageView iv = (ImageView)me.findViewById(R.id.fragment_accdet_toolbar2_select_all_icon);
            iv.setImageResource(R.drawable.check_on);
            TextView tv = (TextView)me.findViewById(R.id.fragment_accdet_toolbar2_sall_text);
            tv.setText(getActivity().getResources().getString(R.string.fragment_accdet_toolbar2_select_all));
            me.setOnClickListener(select_all);
        }
    };

    /**
     * v is the checkbox area whose Boolean tag holds the selection. The tag and the inner view's
     * drawable are flipped together.
     */
    private OnClickListener checkListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Drawable chkoff = getResources().getDrawable(R.drawable.check_off);
            Drawable chkon = getResources().getDrawable(R.drawable.check_on);

            View chk = v.findViewById(R.id.fragment_accdet_checkbox_view);

            if ((Boolean)v.getTag()) {
                chk.setBackground(chkoff);
                v.setTag(false);
            } else {
                chk.setBackground(chkon);
                v.setTag(true);
            }

        }
    };

    /**
     * In normal mode, opens the report details for the row's measurement, passing the account
     * origin. In index mode, pushes the row's value into values and advances the sequence instead.
     * Both paths read the MeasurementData from the tapped view's parent, so this listener only
     * works on direct children of a row.
     */
    private OnClickListener reportdetaillistener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (indexMode==0) {
                ReportDetails.ReportDetailParam rdparam = new ReportDetails.ReportDetailParam((MeasurementData)((View)v.getParent()).getTag(), account.getOrigin());
                switchToFragment(ReportDetails.class, rdparam);
            } else {
                Log.d("SZ", "Pushing: " + ((MeasurementData) ( (View)v.getParent()).getTag()).getValue()+"");
                values.add(Double.valueOf(((MeasurementData) ( (View)v.getParent()).getTag()).getValue()));  // parent - fragment item
                indexStp();
            }
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_accdet;
    }

    @Override
    public boolean recvMessage(Message m) {
        if(m.what == DLG_DELETE_USER) {
            // Local accounts with an active cloud config are deleted through the cloud; without
            // one, from the local database.
            if(account.getOrigin().equals(DataOrigin.ORIGIN_LOCAL)) {
                CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());

                if (ccfg != null && ccfg.isActive()) {

                    // SlaveAR values of 1 and 2 deny the operation; 0, or 3 and up, let it
                    // continue.
                    if(ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
                        String m1 = getLocale(R.string.cloud_op_denied);
                        SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                        return true;
                    }

                    // Runs connect, login, the pending-update check and the delete, in that order.
                    // A failure in any of the first three returns early and keeps the screen open.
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

                    // When hasUpdates reports true, the delete is refused with a sync-first
                    // message.
                    if(cc.hasUpdates()) {
                        String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_fail_sync_first);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        return true;
                    }

                    // A failed cloud delete shows a toast and saves the config with LU set to 0.
                    // The screen still returns to the account list below.
                    if(!cc.deleteUser(account)) {
                        String msg = getActivity().getResources().getString(R.string.fragment_config_cloud_fail_sync);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        ccfg.setLU(0);
                        ccfg.saveConfig(getActivity());
                    }
                    cc.disconnect();
                } else {
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    // Deletes the measurements before the account they belong to.
                    db.deleteUserMeasurements(account.getDBID());
                    db.deleteAccount(account); //TODO should check success
                    db.close();
                }

            } else {
                // Without a session, as in setupListView(), nothing can be deleted.
                DataInterface db = getSessionPrimelab() == null ? null : getSessionPrimelab().getInfo();
                if (db == null) return true;
                db.deleteUserMeasurements(account.getDBID());
                db.deleteAccount(account);
            }

            // Reached by every delete path that did not return early.
            switchToFragment(Accounts.class);
            return true;
        } else if(m.what == DLG_DELETE_LOCAL_REPORTS) {
            if(account.getOrigin().equals(DataOrigin.ORIGIN_LOCAL)) {
                CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());

                if (ccfg != null && ccfg.isActive()) {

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
                        String msg = getActivity().getResources().getString(R.string.cloud_error_sync_first);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                        cc.disconnect();
                        return true;
                    }

                    // Stops at the first report the cloud fails to delete. Reports earlier in the
                    // loop have already been sent.
                    for(MeasurementData md : getSelectedReports()) {
                        if(!cc.deleteReport(md)) {
                            String msg = getActivity().getResources().getString(R.string.cloud_error_sync);
                            SimpleDialogs.showSimpleToast(getActivity(), msg);
                            ccfg.setLU(0);
                            ccfg.saveConfig(getActivity());
                            break;
                        }
                    }
                    cc.disconnect();
                } else {
                    ArrayList<MeasurementData> list = getSelectedReports();
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    for (MeasurementData md : list) {
                        db.deleteMeasurement(md.getDBID());
                    }
                    db.close();
                }
            } else {
                String msg = getActivity().getResources().getString(R.string.fragment_report_details_error_cant_delete);
                SimpleDialogs.showSimpleToast(getActivity(), msg);
            }

            // Runs after the deletes because the selection lives in the row tags, which this
            // rebuild resets.
            setupListView(); //Refresh UI
            return true;

        } else if(m.what == DLG_SET_GEO) {
            // Applies the new geo to the in-memory account and shows it in a toast. For ORIGIN_PLD
            // accounts nothing more is stored.
            String lc = m.getData().getString("location");
            String sel = getActivity().getResources().getString(R.string.langelier_select2);
            SimpleDialogs.showSimpleToast(getActivity(), sel+" "+lc);
            account.setGeo(lc);
            if(account.getOrigin() != DataOrigin.ORIGIN_PLD) {
                CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
                if (ccfg != null && ccfg.isActive()) {
                    if(ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
                        String m1 = getLocale(R.string.cloud_op_denied);
                        SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), 0, m1, getLocale(R.string.dlg_ok));
                        return true;
                    }
                    CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());

                    boolean good = true;

                    // A failure in connect, login or editUser produces one I/O toast. disconnect
                    // runs whenever connect succeeded.
                    if (cc.connect()) {
                        if (cc.login()) {
                            if (cc.editUser(account)) {
                                SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.global_operation_success));
                            } else {
                                good = false;
                            }
                        } else {
                            good = false;
                        }
                        cc.disconnect();
                    } else {
                        good = false;
                    }

                    if (!good) {
                        SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.cloud_error_io));
                    }
                } else {
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    db.updateAccount(account);
                    db.close();
                }
            }
            return true;
        } else if (m.what == DatePickerDlg.DLG_FINISHED_1) {
            // Calendar.getInstance starts at the current time, and set changes only year, month
            // and day, so the bound keeps the current time of day. The value is stored in seconds,
            // both in the field and in preferences.
            Calendar c = Calendar.getInstance();
            DatePickerDlg d = (DatePickerDlg)lastDlg;
            c.set(d.myear, d.mmonth, d.mday);
            datefrom = c.getTime().getTime()/1000;
            AppSharedPreferences.setFilterFrom(getActivity(), datefrom);
            // Refreshes the date labels only; the list is rebuilt when the user presses OK.
            setupFilter();
            return true;

        } else if (m.what == DatePickerDlg.DLG_FINISHED_2) {
            Calendar c = Calendar.getInstance();
            DatePickerDlg d = (DatePickerDlg)lastDlg;
            c.set(d.myear, d.mmonth, d.mday);
            dateto= c.getTime().getTime()/1000;
            AppSharedPreferences.setFilterTo(getActivity(), dateto);
            setupFilter();
            return true;

        } else if (m.what == DLG_EXP_CSV) {
            // The export screen gets a list with the fragment param first and the selected reports
            // second.
            ArrayList<Object> param = new ArrayList<Object>();
            param.add(getParam());
            param.add(getSelectedReports());
            switchToFragment(ReportsXLS.class, param);
            return true;

        } else if (m.what == DLG_EXP_PDF) {
            ArrayList<Object> param = new ArrayList<Object>();
            param.add(getParam());
            param.add(getSelectedReports());
            switchToFragment(ReportsPDF.class, param);
            return true;

        } else if (m.what == DLG_LSI) {
            // The LSI and RSI codes start the same sequence, since its last step computes and
            // shows both values.
            indexMode = 1;
            indexStep=0;
            indexStp();
            return true;
        } else if (m.what == DLG_RSI) {
            indexMode = 1;
            indexStep=0;
            indexStp();
            return true;
        }

        // Codes not handled here are left to the caller.
        return false;
    }
}
