/*
 * Lists Wasserpflegemittel entries grouped under scenario-group headers and leads to WpmDetail. On
 * resume, setupHead wires the new button and loadData reads the groups from MzStaticDB and the
 * entries from DatabaseHandler. setupList runs only if loading succeeded, because loadData also
 * sets the inflater and list container that setupList uses. Tapping a row passes its entry to
 * WpmDetail, while the new button passes null.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ParameterName;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;

import java.util.ArrayList;

public class Wpm extends SuperFragment {

	private ArrayList<ParameterName> szenarioGroups;
	private ArrayList<Wasserpflegemittel> wpms;
	private LayoutInflater inflater;
	private LinearLayout layout_list;

	@Override
	protected void onFragResume() {
		setupHead();
		if(loadData()) setupList();
	}

	@Override
	protected void onFragPause() {

	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_wpm;
	}

	@Override
	public boolean recvMessage(Message m) {
		return false;
	}
	
	
    private void setupHead(){
    	View lnew = getActivity().findViewById(R.id.fragment_wpm_new);
    	lnew.setOnClickListener(new View.OnClickListener() {
    		 
			@Override
			public void onClick(View v) {
				// A null parameter opens WpmDetail without an entry to edit.
				switchToFragment(WpmDetail.class,null);			
			}
		});
	}


    /**
     * Catching Throwable turns any failure, errors included, into the error screen and a false
     * result that skips setupList.
     */
    private boolean loadData(){
    	boolean result = true;
    	
    	try{
    		MzStaticDB mzdb=new MzStaticDB(getActivity(), 0);
    		mzdb.open();
    		szenarioGroups = mzdb.getAllScenarioGroups();
    		DatabaseHandler db = new DatabaseHandler(getActivity());
    		wpms = db.getAllWasserpflegemittel();
    		Log.d("Wpm", "have "+wpms.size()+" wpms");

    		db.close();
    		mzdb.close();
    		
    		// These are set here rather than in setupList, so a failed load leaves them unset and
    		// setupList must not run.
    		this.layout_list = (LinearLayout)getActivity().findViewById(R.id.fragment_wpm_list);
    		this.inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	}  catch (Throwable e){
    		e.printStackTrace();
    		displayCriticalError("Error loading data", "An error occured while loading data.","(Wait for an update)");
    		result = false;
    	}
    	return result;
    }

    private void inflateHeader(ParameterName szGrp){
        // Inflating with the list as root appends the row, so the last child is the new header.
        inflater.inflate(R.layout.fragment_wpm_item_head,layout_list);
        ViewGroup item = (ViewGroup)layout_list.getChildAt(layout_list.getChildCount() - 1);
        
        TextView itemtext = (TextView)item.findViewById(R.id.fragment_wpm_item_text_head);
        itemtext.setText(szGrp.getGrName());    	
    }

    private void inflateWpm(Wasserpflegemittel wpm){
        inflater.inflate(R.layout.fragment_wpm_item,layout_list);
        ViewGroup item = (ViewGroup)layout_list.getChildAt(layout_list.getChildCount() - 1);
        
        TextView itemtext = (TextView)item.findViewById(R.id.fragment_wpm_item_text);
        itemtext.setText(wpm.chemicalname);
        item.setOnClickListener(wpm_ocl);
        // The entry is kept as the view tag so that the shared listener can read it back.
        item.setTag(wpm);
    }


   /**
    * One listener serves every row; it reads the entry from the tapped view's tag, and a failure
    * there is only logged.
    */
   private View.OnClickListener wpm_ocl = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	try {
	    		Wasserpflegemittel wp = (Wasserpflegemittel) v.getTag();
	    		Log.d("Wpm","switching to edit "+wp.chemicalname);
	    		switchToFragment(WpmDetail.class,wp);
			} catch (Exception e) {
				e.printStackTrace();
			}

	    }
	};
	
    /**
     * Groups without any matching product get no header; products whose group is not in the list
     * are never shown. The rows of an earlier resume are removed first.
     */
    private void setupList(){
    	layout_list.removeAllViews();
    	// Each group scans the whole entry list, so entries keep the database order within their
    	// group. With groups 1 and 2 and entries in groups 2, 1, 2, the output is header 1 with
    	// one row, then header 2 with two rows.
    	for(ParameterName szGrp : szenarioGroups){
    		boolean once = false;
    		for(Wasserpflegemittel wpm: wpms){
    			if(wpm.szgroup == szGrp.getId()){
    				if(!once){
    					once = true;
    					inflateHeader(szGrp);
    				}
    				inflateWpm(wpm);
    			}
    		}

    	}
    }


}
