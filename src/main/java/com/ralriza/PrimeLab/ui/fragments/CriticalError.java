/*
 * Shows a full-screen error with a title, message and subtext, which have to be set through
 * setErrorMsg before the fragment resumes; when no message was set, the text views keep their
 * layout contents. recvMessage handles no messages.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Message;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;

public class CriticalError extends SuperFragment{

	private String mTitle = null;
	private String mMessage = null;
	private String mSubtext = null;

	public void setErrorMsg(String title, String emsg, String subtext){
		mTitle = title;
		mMessage = emsg;
		mSubtext = subtext;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_critical_error;
	}

	@Override
	protected void onFragResume() {
		// Only the message is checked; a null title or subtext is still passed to setText.
		if (mMessage!=null){
			TextView tv = (TextView) getActivity().findViewById(R.id.critical_error_textView1);
			tv.setText(mMessage);
			tv = (TextView) getActivity().findViewById(R.id.critical_error_textView2);
			tv.setText(mTitle);
			tv = (TextView) getActivity().findViewById(R.id.critical_error_textView3);
			tv.setText(mSubtext);
		}
	}


	@Override
	protected void onFragPause() {

	}

	@Override
	public boolean recvMessage(Message m) {
		return false;
	}

}
