/*
 * Opens the Map activity for the account passed as parameter, with its current location and
 * surname as extras, and stores the location that comes back. onFragResume starts the map only
 * once per fragment instance, guarded by once. recvMessage handles code 1337, the same number used
 * as the request code: it sets the new geo and saves it to the cloud or the local database.
 * PLD-origin accounts get the new location set on the object but are not saved here.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Intent;
import android.os.Message;

import com.ralriza.PrimeLab.Map;
import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

public class Geo extends SuperFragment {

    private AccountData mAcc;
    /**
     * Set after the first launch, so later resumes of this instance do not open the map again.
     */
    boolean once=false;

    @Override
    protected void onFragResume() {
        if(!once){
            mAcc =(AccountData)getParam();
            Intent i = new Intent(getActivity(), Map.class);
            i.putExtra("location", mAcc.getGeo());
            i.putExtra("nametag",mAcc.getSurname());
            startActivityForResult(i, 1337);
            once=true;
        }
    }

    @Override
    protected void onFragPause() {}

    @Override
    protected int getLayoutRes(){
        return R.layout.fragment_geo;
    }

    @Override
    public boolean recvMessage(Message m){
        boolean handled;
        if(m.what==1337) {
            // The chosen location is read from the message's "location" entry and shown in a toast
            // before it is stored.
            String lc = m.getData().getString("location");
            SimpleDialogs.showSimpleToast(getActivity(),"Select: "+lc);
            mAcc.setGeo(lc);
            if(mAcc.getOrigin() != DataOrigin.ORIGIN_PLD) {
                CloudConfig ccfg = CloudConfig.getCloudConfig(getActivity());
                if (ccfg != null && ccfg.isActive()) {
                    CloudConnection cc = new CloudConnection(getHandler(), ccfg, getActivity());
                    // good tracks the whole chain: a failed connect, login or editUser makes it
                    // false and leads to one shared I/O toast. disconnect is called only after a
                    // successful connect.
                    boolean good = cc.connect();
                    if(good) {
                        if (cc.login()) {
                            if (cc.editUser(mAcc)) {
                                SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.global_operation_success));
                            }else{
                                good=false;
                            }
                        }else{
                            good=false;
                        }
                        cc.disconnect();
                    }
                    if(!good) {
                        SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.cloud_error_io));
                    }
                }else{
                    // Without an active cloud config, the new location is written to the local
                    // database row.
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    db.updateAccount(mAcc);
                    db.close();
                }
            }
            handled=true;
        }else
            handled=false;
        return handled;
    }
}
