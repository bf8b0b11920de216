/*
 * Screen for starting a remote measurement. On resume it opens a scenario database that matches
 * the connected device's revision, or revision 0 when no device is connected. It then loads the
 * accounts and the device's active scenarios, and shows the account and scenario last chosen, as
 * stored in the app preferences. The start button passes the chosen account and scenario to
 * Measurement. When a device is connected, the user can also edit the ideal min and max of the
 * stored scenario and send them to the device. The database is closed again on pause.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.ArrayList;

public class RemoteControl extends SuperFragment
{

    /**
     * Filled by loadAccountsList on each resume and read by showAccountslist; if the database read
     * fails it is an empty list rather than null.
     */
    private ArrayList<AccountData> mAccounts = null;
    /**
     * Scenarios from mzDB that the device info reports as active; it stays empty when no device is
     * connected.
     */
    private ArrayList<Szenario> mSzenarios = null;
    /**
     * Assigned only when setupAccount finds the stored account; the start button refuses to
     * continue while it is null.
     */
    private AccountData mSelectedAccount = null;
    /**
     * Assigned only when the stored scenario id is set and active on the device; the start button
     * checks it last.
     */
    private Szenario mSelectedSzenario = null;
    /**
     * Open only between onFragResume and onFragPause, so loadSzList has to run inside that window.
     */
    private MzStaticDB mzDB = null;
    /**
     * The watcher attached by the last setupMinmax call, kept so the next call can detach it from
     * the same edit fields.
     */
    private TextWatcher mMinmaxWatcher = null;

    @Override
    protected void onFragResume()
    {
        // Without a device session the database is opened for revision 0.
        if (getSessionPrimelab() == null)
            mzDB = new MzStaticDB(getActivity(), 0);
        else
            mzDB = new MzStaticDB(getActivity(),
                                  getSessionPrimelab().getDeviceRevision());

        // The database is opened before loadSzList, which is the only step here that queries it.
        mzDB.open();
        loadAccountsList();
        setupAccount();
        loadSzList();
        setupSz();
        setupStart();
    }

    @Override
    protected void onFragPause()
    {
        if (mzDB != null)
            mzDB.close();

        mzDB = null;
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_remote_control;
    }

    @Override
    public Class getLogicalParent()
    {
        // Back navigation goes to Parameters when this fragment was opened with a parameter, and
        // to the root list otherwise.
        return getParam() != null ? Parameters.class : RootListFragment.class;
    }

    @Override
    public boolean recvMessage(Message m)
    {
        // No messages are handled here; false is returned for every message.
        return false;
    }

    /*
     * Setup the start measurement button.
     */
    private void setupStart()
    {
        Button startbtn =
                (Button)getActivity().findViewById(R.id.fragment_remote_control_start);
        startbtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String msg;
                // The checks run in order: device, then account, then scenario. The first one that
                // fails shows a toast and the fragment stays on this screen.
                if (getSessionPrimelab() == null)
                {
                    msg = "";
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                } else if (mSelectedAccount == null)
                {
                    msg = "";
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                } else if (mSelectedSzenario == null)
                {
                    msg = "";
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                } else
                {
                    // The current selection is bundled as the parameter of the Measurement
                    // fragment.
                    Measurement.MeasurementParam mp = new Measurement.MeasurementParam(mSelectedAccount,
                                                                                       mSelectedSzenario);
                    switchToFragment(Measurement.class, mp);
                }
            }
        });
    }

    private void loadSzList()
    {
        mSzenarios = new ArrayList<Szenario>();
        // Without a device the list stays empty; otherwise each scenario is kept only if the
        // device info marks it active.
        if (getSessionPrimelab() != null)
        {
            ArrayList<Szenario> all_szenarios = mzDB.getAllScenarios();
            for (Szenario sz : all_szenarios)
                if (getSessionPrimelab().getInfo().isScenarioActive(sz))
                    mSzenarios.add(sz);
        }
    }

    private void setupSz()
    {
        TextView tvSz =
                (TextView)getActivity().findViewById(R.id.fragment_remote_control_textSz);

        if (getSessionPrimelab() == null)
        {
            String notconnected = getActivity().getResources()
                    .getString(R.string.fragment_remote_control_not_connected);
            tvSz.setText(notconnected);
        } else
        {
            // The scenario id and name are stored together in the preferences, and an id of -1
            // means none has been chosen.
            String szstr = AppSharedPreferences.getRCSZStr(getActivity());
            int szid = AppSharedPreferences.getRCSZID(getActivity());

            // The stored scenario is rebuilt from its id and name to ask the device whether it is
            // active. For example, with id 3 stored but inactive, the label shows the default text
            // and mSelectedSzenario is left as it was.
            if ((szid == -1) || (!getSessionPrimelab().getInfo()
                    .isScenarioActive(new Szenario(szid, szstr))))
            {
                String defaulttext = getActivity().getResources()
                        .getString(R.string.fragment_remote_control_account_default);
                tvSz.setText(defaulttext);
            } else
            {
                tvSz.setText(szstr);
                mSelectedSzenario = new Szenario(szid, szstr);
            }

            RelativeLayout szcontainer =
                    (RelativeLayout)getActivity().findViewById(R.id.fragment_remote_control_sz_container);
            szcontainer.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Scenario selection happens in Parameters, which is opened here with a
                    // non-null placeholder parameter.
                    switchToFragment(Parameters.class, new Object());
                }
            });

            ((LinearLayout)getActivity().findViewById(R.id.fragment_remote_control_szs))
                    .setVisibility(View.GONE);

            // Reached only in the connected branch, after the scenario label has been set.
            setupMinmax();
        }
    }

    private void loadAccountsList()
    {
        // If reading the accounts throws anything, the list becomes empty, so a later tap shows
        // the no-accounts toast.
        DatabaseHandler db = new DatabaseHandler(getActivity());
        try
        {
            mAccounts = db.getAllAccounts();
        } catch (Throwable e)
        {
            e.printStackTrace();
            mAccounts = new ArrayList<AccountData>();
        }
    }

    private void setupAccount()
    {
        // A stored id of -1 means no account has been chosen, and the account with id 0 is loaded
        // instead.
        int dbid = AppSharedPreferences.getRCID(getActivity());
        DatabaseHandler db = new DatabaseHandler(getActivity());
        AccountData acc;
        try
        {
            if (dbid != -1)
                acc = db.getAccount(dbid);
            else
                acc = db.getAccount(0);
        } catch (Throwable e)
        {
            // On a database error the method returns before the label, the click listener and the
            // list visibility are touched.
            e.printStackTrace();
            return;
        }

        TextView tvAccount =
                (TextView)getActivity().findViewById(R.id.fragment_remote_control_textAccount);
        if (acc == null)
        {
            String defaulttext = getActivity().getResources()
                    .getString(R.string.fragment_remote_control_account_default);
            tvAccount.setText(defaulttext);
        } else
        {
            // The label shows the forename and surname joined by one space.
            tvAccount.setText(acc.getForename() + " " + acc.getSurname());
            mSelectedAccount = acc;
        }

        // Tapping the account row opens the inline list, which is hidden again each time this
        // method completes.
        RelativeLayout accountcontainer =
                (RelativeLayout)getActivity().findViewById(R.id.fragment_remote_control_account_container);
        accountcontainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAccountslist();
            }
        });

        ((LinearLayout)getActivity().findViewById(R.id.fragment_remote_control_accounts))
                .setVisibility(View.GONE);
    }

    private void showAccountslist()
    {
        LinearLayout accountslist =
                (LinearLayout)getActivity().findViewById(R.id.fragment_remote_control_accounts);

        // Clearing first keeps repeated taps from stacking duplicate rows.
        accountslist.removeAllViews();

        if (mAccounts.size() == 0)
        {
            String msg = getActivity().getResources()
                    .getString(R.string.fragment_remote_control_no_accounts);
            SimpleDialogs.showSimpleToast(getActivity(), msg);
        } else
        {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final OnClickListener ocl = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each row carries its account as its tag. The account's id is stored, and
                    // setupAccount is run again, which reloads the account from the database,
                    // updates the label and collapses the list.
                    AccountData acc = (AccountData)v.getTag();
                    AppSharedPreferences.setRCID(getActivity(), acc.getDBID());
                    setupAccount();
                }
            };

            for (int i = 0; i < mAccounts.size(); i++)
            {
                // Inflating into accountslist attaches the new row to it, so the row is fetched
                // back as the last child.
                inflater.inflate(R.layout.fragment_remote_control_accountitem,
                                 accountslist);
                RelativeLayout item =
                        (RelativeLayout)accountslist.getChildAt(accountslist.getChildCount() -
                                1);
                TextView itemtv =
                        (TextView)item.findViewById(R.id.fragment_remote_control_accountitem_text);
                itemtv.setText(mAccounts.get(i).getForename() + " " +
                        mAccounts.get(i).getSurname());

                item.setTag(mAccounts.get(i));
                item.setOnClickListener(ocl);
            }
            accountslist.setVisibility(View.VISIBLE);
        }
    }

    private void setupMinmax()
    {
        ((LinearLayout)getActivity().findViewById(R.id.fragment_remote_control_ideal_ll)).setVisibility(View.GONE);
        // The confirm row starts hidden and only appears after an edit.
        EditText imin =
                (EditText)getActivity().findViewById(R.id.fragment_remote_control_idmin_edit);
        EditText imax =
                (EditText)getActivity().findViewById(R.id.fragment_remote_control_idmax_edit);

        PrimelabDevice pld = getSessionPrimelab();

        if (pld == null)
        {
            imin.setEnabled(false);
            imax.setEnabled(false);
        } else
        {
            // Any edit of either field reveals the confirm row and binds the set button. The
            // watcher of an earlier resume is removed first, as the views are kept.
            imin.removeTextChangedListener(mMinmaxWatcher);
            imax.removeTextChangedListener(mMinmaxWatcher);
            TextWatcher tw = new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    ((LinearLayout)getActivity().findViewById(R.id.fragment_remote_control_ideal_ll)).setVisibility(View.VISIBLE);
                    setupMinmaxConfirm();
                }
            };

            // The fields are filled with the device's ideal limits for the stored scenario id; a
            // value of 7.5 appears as "7.5". Filling them before the watcher is attached keeps
            // that first setText from revealing the confirm row.
            int szid = AppSharedPreferences.getRCSZID(getActivity());
            imin.setEnabled(true);
            imax.setEnabled(true);
            imin.setText(Double.toString(pld.getInfo()
                                                 .getParamIdealMin(szid)));
            imax.setText(Double.toString(pld.getInfo()
                                                 .getParamIdealMax(szid)));
            imin.addTextChangedListener(tw);
            imax.addTextChangedListener(tw);
            mMinmaxWatcher = tw;
        }
    }

    private void setupMinmaxConfirm()
    {
        Button setbtn =
                (Button)getActivity().findViewById(R.id.fragment_remote_control_setminmax);
        // Each edit rebinds the set button, which replaces the previous listener with an identical
        // one.
        setbtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int szid = AppSharedPreferences.getRCSZID(getActivity());
                // Nothing is sent when no scenario id is stored or the device has disconnected
                // since the edit.
                if (szid < 0 || getSessionPrimelab() == null)
                    return;

                try
                {
                    // The values are read again at tap time. Text that is not a number throws
                    // NumberFormatException, which the catch below turns into the canceled toast.
                    double min =
                            Double.parseDouble(((EditText)getActivity().findViewById(R.id.fragment_remote_control_idmin_edit)).getText().toString());
                    double max =
                            Double.parseDouble(((EditText)getActivity().findViewById(R.id.fragment_remote_control_idmax_edit)).getText().toString());

                    // A true result from the device shows the success toast; false shows the same
                    // canceled toast as a parse error.
                    if (getSessionPrimelab().sessionSetSzMinMax(szid, min, max))
                    {
                        String msg = getActivity().getResources()
                                .getString(R.string.global_operation_success);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                    } else
                    {
                        String msg = getActivity().getResources()
                                .getString(R.string.global_operation_canceled);
                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                    }
                } catch (Exception e)
                {
                    String msg = getActivity().getResources()
                            .getString(R.string.global_operation_canceled);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }
            }
        });
    }
}
