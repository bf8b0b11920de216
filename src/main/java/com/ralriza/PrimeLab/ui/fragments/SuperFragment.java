/*
 * Base class for the screens. It forwards the fragment's resume and pause to onFragResume and
 * onFragPause and inflates the layout from getLayoutRes. Navigation, error screens and the message
 * handler all go through the hosting activity, which must be an AppRoot or the casts fail. A
 * caller hands data in with setParameter before the screen runs; a screen can leave a value with
 * setBackParam and names its parent through getLogicalParent. The device helpers return the
 * PrimelabDevice from PrimelabService, filtered by session state.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralriza.PrimeLab.AppRoot;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;

public abstract class SuperFragment extends Fragment {
	/**
	 * Input set by setParameter. A null value only logs a warning in getParam and is still
	 * returned.
	 */
	private Object param=null;
	private Object backparam=null;
	
	protected Object getParam(){
		if(param==null)Log.w("SF","getParam called on NULL object!");
		return param;
	}
	
	public void setParameter(Object p){
		this.param=p;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		onFragResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		onFragPause();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutRes(), container, false);
	}


	protected abstract void onFragResume();
	protected abstract void onFragPause();
	protected abstract int getLayoutRes();

	public abstract boolean recvMessage(Message m);
	
	protected void switchToFragment(Class fragment){
		((AppRoot)getActivity()).changeFragment(fragment, null);
	}

	protected void switchToFragment(Class fragment,Object param){
		((AppRoot)getActivity()).changeFragment(fragment, param);
	}

	protected void displayCriticalError(String title,String message,String subtext){
		((AppRoot)getActivity()).displayErrorFragment(title, message, subtext);
	}

	protected Handler getHandler(){
		return ((AppRoot)getActivity()).getRootHandler();
	}
	
	protected String getLocale(int id){
		return getActivity().getResources().getString(id);
	}

	/**
	 * A device counts as ready only in the S_SESSION state; getSessionPrimelab applies the same
	 * test and returns null where this returns false.
	 */
	public boolean isDeviceReady() {
		PrimelabDevice dev = PrimelabService.getPrimelab(getHandler());
		
		if(dev == null) return false;
			
		if( ! dev.getState().equals(PrimelabDevice.DeviceState.S_SESSION) ) return false;

		return true;
	}

	public PrimelabDevice getSessionPrimelab() {
		PrimelabDevice dev = PrimelabService.getPrimelab(getHandler());
		
		if(dev == null) return null;
			
		if( ! dev.getState().equals(PrimelabDevice.DeviceState.S_SESSION) ) return null;

		return dev;
	}


	public PrimelabDevice getPDevice(){
		return PrimelabService.getPrimelab(getHandler());
	}


	//Override this if necessary
	public Class getLogicalParent(){
		// Screens without an override report the root menu as their parent.
		return RootListFragment.class;
	}
	
	
	//Use this to store a backparam
	public Object getBackParam(){
		return backparam;
	}
	
	protected void setBackParam(Object p){
		backparam=p;
	}


}
