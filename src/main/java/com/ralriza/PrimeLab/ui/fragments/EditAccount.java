/*
 * Shows a form filled from the AccountData passed in as fragment parameter, and lets the user save
 * changes to it or save a copy as a new account. onFragResume checks the parameter, then fills the
 * fields and wires the two buttons. Both buttons read the form back through gatherAccountData,
 * which returns null after a toast when a required field is empty. Save writes the edited record
 * to the cloud when a cloud config is active, otherwise to the local database for local records,
 * or through the PrimeLab session for PLD-origin records. Copy first asks for confirmation, and
 * the answer comes back in recvMessage as DLG_COPY_OK, which then adds the form's data as a new
 * account.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

public class EditAccount extends SuperFragment {

    /**
     * Message code the copy confirmation dialog sends back to this fragment's handler; recvMessage
     * treats any message with this code as a confirmed copy.
     */
    private final int DLG_COPY_OK=32912;


    @Override
    protected void onFragResume() {
        // Without a parameter there is no account to edit, so a critical error is shown instead of
        // building the form.
        if(getParam()==null){
            displayCriticalError(getActivity().getResources().getString(R.string.global_operation_canceled),
                    getActivity().getResources().getString(R.string.fragment_edit_account_error_load_edit_account),"");
        }else{
            setBackParam(getParam());
            setupEditTextViews();
            setupSaveButton();
        }
    }

    @Override
    public Class getLogicalParent(){ return AccountDetails.class; }

    @Override
    protected void onFragPause() {}

    @Override
    protected int getLayoutRes(){
        return R.layout.fragment_edit_account;
    }

    @Override
    public boolean recvMessage(Message m) {
        boolean handled=true;
        if(m.what==DLG_COPY_OK){
            String msg="";
            AccountData account = gatherAccountData();
            CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
            // Each cloud failure branch returns early and leaves this screen in place; only a
            // successful connect, login and addUser sequence reaches the switch to Accounts.
            if(ccfg!=null && ccfg.isActive()) {
                CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
                if (!cc.connect()) {
                    msg+= getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud_io);
                    SimpleDialogs.showSimpleToast(getActivity(),msg);
                    return handled;
                }
                if (!cc.login()) {
                    String msgh =getActivity().getResources().getString(R.string.cloud_error_pw_head);
                    String msgb =getActivity().getResources().getString(R.string.cloud_error_pw_body);
                    String msgs =getActivity().getResources().getString(R.string.cloud_error_pw_sub);
                    // The connection is closed before the critical error replaces the screen.
                    cc.disconnect();
                    displayCriticalError(msgh,msgb,msgs);
                    return handled;
                }
                if (!cc.addUser(account)) {
                    msg+= getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                    cc.disconnect();
                    return handled;
                }
                cc.disconnect();
            }else {
                // Without an active cloud config, the copy is stored only in the local database.
                DatabaseHandler db = new DatabaseHandler(getActivity());
                msg+= getActivity().getResources().getString(R.string.fragment_new_account_created_android)+"\n";
                db.addAccount(account);
                db.close();
            }
            // Reached after either a successful cloud add or a local add.
            switchToFragment(Accounts.class);
        }else
            handled=false;
        return handled;
    }

    /**
     * Fills the form from the parameter account and sets the origin icon. PLD-origin records show
     * only name, address and customer ID, and the other rows are hidden.
     */
    private void setupEditTextViews(){
        AccountData ad = (AccountData) getParam();
        View device = getActivity().findViewById(R.id.edit_account_device);
        EditText surname = (EditText) getActivity().findViewById(R.id.edit_account_surname);
        EditText forename = (EditText) getActivity().findViewById(R.id.edit_account_forename);
        EditText street = (EditText) getActivity().findViewById(R.id.edit_account_street);
        EditText zipcode = (EditText) getActivity().findViewById(R.id.edit_account_zipcode);
        EditText city = (EditText) getActivity().findViewById(R.id.edit_account_city);
        EditText customerID = (EditText) getActivity().findViewById(R.id.edit_account_customerID);
        EditText phone1 = (EditText) getActivity().findViewById(R.id.edit_account_phone1);
        EditText phone2 = (EditText) getActivity().findViewById(R.id.edit_account_phone2);
        EditText fax = (EditText) getActivity().findViewById(R.id.edit_account_fax);
        EditText email = (EditText) getActivity().findViewById(R.id.edit_account_email);
        EditText country = (EditText) getActivity().findViewById(R.id.edit_account_country);
        EditText canton = (EditText) getActivity().findViewById(R.id.edit_account_canton);
        EditText notes = (EditText) getActivity().findViewById(R.id.edit_account_notes);
        EditText poolnotes = (EditText) getActivity().findViewById(R.id.edit_account_poolnotes);
        EditText poolvol = (EditText) getActivity().findViewById(R.id.edit_account_poolvol);


        // Only the two origins tested here get an icon; any other origin leaves the view's
        // background as the layout set it.
        if(ad.getOrigin() == DataOrigin.ORIGIN_LOCAL)
            device.setBackground(getResources().getDrawable(R.drawable.memory));
        if(ad.getOrigin() == DataOrigin.ORIGIN_PLD)
            device.setBackground(getResources().getDrawable(R.drawable.waterb));

        surname.setText(ad.getSurname());
        forename.setText(ad.getForename());
        street.setText(ad.getStreet());
        zipcode.setText(ad.getZipcode());
        city.setText(ad.getCity());
        customerID.setText(ad.getCustomerID());

        // For PLD-origin records the contact and pool rows are hidden rather than filled, so their
        // EditTexts stay empty and gatherAccountData later reads them as empty strings.
        if(ad.getOrigin() != DataOrigin.ORIGIN_PLD ) {
            phone1.setText(ad.getPhone1());
            phone2.setText(ad.getPhone2());
            fax.setText(ad.getFax());
            email.setText(ad.getEmail());
            country.setText(ad.getCountry());
            canton.setText(ad.getCanton());
            notes.setText(ad.getNotes());
            poolnotes.setText(ad.getPool_text());
            poolvol.setText(ad.getPool_volume());
        }else {
            View head_add   = getActivity().findViewById(R.id.edit_account_add_header);
            View lay_phone1 = getActivity().findViewById(R.id.edit_account_lay_phone1);
            View lay_phone2 = getActivity().findViewById(R.id.edit_account_lay_phone2);
            View lay_fax    = getActivity().findViewById(R.id.edit_account_lay_fax);
            View lay_email  = getActivity().findViewById(R.id.edit_account_lay_email);
            View lay_country= getActivity().findViewById(R.id.edit_account_lay_country);
            View lay_canton = getActivity().findViewById(R.id.edit_account_lay_canton);
            View lay_notes  = getActivity().findViewById(R.id.edit_account_lay_notes);
            View head_pool  = getActivity().findViewById(R.id.edit_account_pool_header);
            View lay_poolnotes= getActivity().findViewById(R.id.edit_account_lay_poolnotes);
            View lay_poolvol  = getActivity().findViewById(R.id.edit_account_lay_poolvol);
            head_add.setVisibility(View.GONE);
            lay_phone1.setVisibility(View.GONE);
            lay_phone2.setVisibility(View.GONE);
            lay_fax.setVisibility(View.GONE);
            lay_email.setVisibility(View.GONE);
            lay_country.setVisibility(View.GONE);
            lay_canton.setVisibility(View.GONE);
            lay_notes.setVisibility(View.GONE);
            head_pool.setVisibility(View.GONE);
            lay_poolnotes.setVisibility(View.GONE);
            lay_poolvol.setVisibility(View.GONE);
        }
    }

    private void setupSaveButton(){

        Button save = (Button) getActivity().findViewById(R.id.edit_account_create);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // original is the account passed in; entered is a fresh object built only from the
                // form fields.
                AccountData original=(AccountData) getParam();
                AccountData entered=gatherAccountData();
                // A null result means a required field was empty; gatherAccountData has already
                // shown a toast, so nothing is saved and the form stays open.
                if(entered!=null){
                    // The form holds no database ID, origin or position, so they are taken from
                    // the edited record; otherwise the update would not match the existing entry.
                    entered.setDBID(original.getDBID());
                    entered.setOrigin(original.getOrigin());
                    entered.setGeo(original.getGeo());
                    // An account has one origin, so at most one of this branch and the PLD branch
                    // below runs. Local records go to the cloud when a cloud config is active,
                    // otherwise to the local database.
                    if(original.getOrigin() == DataOrigin.ORIGIN_LOCAL){
                        CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
                        if(ccfg!=null && ccfg.isActive()) {
                            // A getSlaveAR value of 1 or 2 blocks the edit with a dialog and keeps
                            // the form open. A value of 0, 3 or any other goes on to the upload.
                            if (ccfg.getSlaveAR() > 0 && ccfg.getSlaveAR() < 3) {
                                String m1=getLocale(R.string.cloud_op_denied);
                                // The dialog reports back with code 0, which recvMessage does not
                                // handle.
                                SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(),
                                        0, m1, getLocale(R.string.dlg_ok));
                                return;
                            }
                            CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
                            // Once connected, the screen switches to Accounts whether login and
                            // editUser worked or not, with a toast for each failure; only a failed
                            // connect keeps the user on this form.
                            if (cc.connect()) {
                                if (cc.login()) {
                                    if (!cc.editUser(entered)) {
                                        String msg = getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud);
                                        SimpleDialogs.showSimpleToast(getActivity(), msg);
                                    }
                                    cc.disconnect();
                                } else {
                                    cc.disconnect();
                                    String msg = getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud_login);
                                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                                }
                                switchToFragment(Accounts.class,getParam());
                            } else {
                                String msg = getActivity().getResources().getString(R.string.fragment_new_account_fail_cloud_io);
                                SimpleDialogs.showSimpleToast(getActivity(), msg);
                            }
                        }else{
                            // Without an active cloud config, the local row is updated in place,
                            // matched by the DBID copied above.
                            DatabaseHandler db = new DatabaseHandler(getActivity());
                            db.updateAccount(entered);
                            db.close();
                            switchToFragment(Accounts.class,getParam());
                        }
                    }
                    // PLD records are updated through the PrimeLab session. A missing session or a
                    // false result shows a toast, and the screen switches to Accounts either way.
                    if(original.getOrigin() == DataOrigin.ORIGIN_PLD){
                        if(getSessionPrimelab() == null || !getSessionPrimelab().sessionUpdateUser(entered)){
                            SimpleDialogs.showSimpleToast(getActivity(), getResources().getString(R.string.fragment_edit_account_error1));
                        }
                        switchToFragment(Accounts.class,getParam());
                    }
                }
            }
        });

        AccountData ad = (AccountData) getParam();
        Button copy = (Button) getActivity().findViewById(R.id.edit_account_copy);
        // Copy is offered only for local records; for other origins the button is removed from the
        // layout.
        copy.setVisibility(ad.getOrigin() == DataOrigin.ORIGIN_LOCAL ? View.VISIBLE : View.GONE);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountData entered=gatherAccountData();
                // required fields missing, a toast has already been shown
                if(entered==null)
                    return;
                // When the form still matches the original account, a copy would duplicate it, so
                // it is refused with a toast.
                if(entered.compareTo((AccountData) getParam())){
                    String msg=getActivity().getResources().getString(R.string.account_copy_exist);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }else{
                    String msg=getActivity().getResources().getString(R.string.account_copy_ask);
                    String mYes = getActivity().getResources().getString(R.string.global_yes);
                    // The answer arrives later in recvMessage under DLG_COPY_OK, where the form is
                    // read again.
                    SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), DLG_COPY_OK, msg, mYes);
                }
            }
        });

    }

    /**
     * Builds a new AccountData from the form, or returns null after a toast when surname,
     * forename, street, zip code or city is empty. Those five are taken as typed, while every
     * other field is trimmed. For example, a surname of one space passes the check, but a customer
     * ID of spaces becomes empty.
     */
    private AccountData gatherAccountData(){

        AccountData ad = new AccountData();

        EditText surname = (EditText) getActivity().findViewById(R.id.edit_account_surname);
        EditText forename = (EditText) getActivity().findViewById(R.id.edit_account_forename);
        EditText street = (EditText) getActivity().findViewById(R.id.edit_account_street);
        EditText zipcode = (EditText) getActivity().findViewById(R.id.edit_account_zipcode);
        EditText city = (EditText) getActivity().findViewById(R.id.edit_account_city);
        EditText customerID = (EditText) getActivity().findViewById(R.id.edit_account_customerID);
        EditText phone1 = (EditText) getActivity().findViewById(R.id.edit_account_phone1);
        EditText phone2 = (EditText) getActivity().findViewById(R.id.edit_account_phone2);
        EditText fax = (EditText) getActivity().findViewById(R.id.edit_account_fax);
        EditText email = (EditText) getActivity().findViewById(R.id.edit_account_email);
        EditText country = (EditText) getActivity().findViewById(R.id.edit_account_country);
        EditText canton = (EditText) getActivity().findViewById(R.id.edit_account_canton);
        EditText notes = (EditText) getActivity().findViewById(R.id.edit_account_notes);
        EditText poolnotes = (EditText) getActivity().findViewById(R.id.edit_account_poolnotes);
        EditText poolvol = (EditText) getActivity().findViewById(R.id.edit_account_poolvol);

        String ssurname = surname.getText().toString();
        String sforename = forename.getText().toString();
        String sstreet = street.getText().toString();
        String szipcode = zipcode.getText().toString();
        String scity = city.getText().toString();
        String scustomerID = customerID.getText().toString().trim();
        String sphone1 = phone1.getText().toString().trim();
        String sphone2 = phone2.getText().toString().trim();
        String sfax = fax.getText().toString().trim();
        String semail = email.getText().toString().trim();
        String scountry = country.getText().toString().trim();
        String scanton = canton.getText().toString().trim();
        String snotes = notes.getText().toString().trim();
        String spnotes = poolnotes.getText().toString().trim();
        String spvol = poolvol.getText().toString().trim();

        // Example: with street left blank this is false, so the toast is shown and null returned.
        // All fields other than these five may be empty.
        if (!ssurname.equals("") && !sforename.equals("") && !sstreet.equals("") && !szipcode.equals("") && !scity.equals("")) {

            ad = new AccountData();

            ad.setSurname(ssurname);
            ad.setForename(sforename);
            ad.setStreet(sstreet);
            ad.setZipcode(szipcode);
            ad.setCity(scity);
            ad.setCustomerID(scustomerID);
            ad.setPhone1(sphone1);
            ad.setPhone2(sphone2);
            ad.setFax(sfax);
            ad.setEmail(semail);
            ad.setCountry(scountry);
            ad.setCanton(scanton);
            ad.setNotes(snotes);
            ad.setPool_text(spnotes);
            ad.setPool_volume(spvol);
        } else {
            SimpleDialogs.showSimpleToast(getActivity(), getResources().getString(R.string.fragment_edit_account_error2));
            ad=null;
        }
        return ad;
    }

}
