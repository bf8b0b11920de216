/*
 * Test screen whose only button sets the CloudService synchronizing flag to true; the click
 * listener is attached again on each resume through the activity's view lookup.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.cloudservice.CloudService;

public class TestFrag extends SuperFragment {

	@Override
	protected void onFragResume() {
		Button test = (Button)getActivity().findViewById(R.id.fragment_test_button1);
		test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTestBtn();
			}});
		
	}

	@Override
	protected void onFragPause() {

	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_test;
	}

	@Override
	public boolean recvMessage(Message m) {
		return false;
	}

	private void onTestBtn() {
	    	CloudService.setSynchronizing(true);
    }

}
