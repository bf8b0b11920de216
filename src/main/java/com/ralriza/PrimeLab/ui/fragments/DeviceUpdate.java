/*
 * Keeps the screen on and shows the progress of a device update, driven entirely by status
 * messages that arrive through recvMessage. Percent messages update a text field. The finish
 * message hides the progress bar and shows completion texts, and a second finish message moves on
 * to DeviceInfo. An error opens a confirmation dialog whose OK button posts st_DLG_OK back to this
 * fragment's handler, which returns to RootListFragment. On resume the fragment leaves at once for
 * RootListFragment if no service exists or the service reports no update running.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.devicectrl.PrimelabEvents;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

public class DeviceUpdate extends SuperFragment {

	
	@Override
	protected void onFragResume() {
		// The keep-screen-on flag is set only while this fragment is resumed and is cleared again
		// in onFragPause.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//go out if not updating
		if(PrimelabService.getPrimelabService() == null || PrimelabService.getPrimelabService().isDeviceUpdating() == false) {
			// A missing service counts as not updating, because the null check short-circuits
			// before isDeviceUpdating is called.
			switchToFragment(RootListFragment.class);
		}
	
	}

	@Override
	protected void onFragPause() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
	}
	
	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_update;
	}

	
	@SuppressLint("CutPasteId")
	@Override
	public boolean recvMessage(Message m) {
		if(m.what == PrimelabEvents.st_FW_START) {
			((TextView) getActivity().findViewById(R.id.fragment_update_tv_percent)).setText("");
		}
		else if(m.what == PrimelabEvents.st_DB_START) {
			((TextView) getActivity().findViewById(R.id.fragment_update_tv_percent)).setText("");
			TextView tv = ((TextView) getActivity().findViewById(R.id.fragment_update_tv));
			tv.setText(getActivity().getResources().getString(R.string.update_st_db));
		}
		else if(m.what == PrimelabEvents.st_PROG) {
			TextView tv = ((TextView) getActivity().findViewById(R.id.fragment_update_tv_percent));
			int prog = m.arg1;
			int maxprog = m.arg2;
			if(maxprog > 0) {
				// Dividing as doubles avoids integer division, which would give 0 for every
				// partial value. For example, prog 37 and maxprog 150 give 24.66, which the cast
				// truncates to "24%".
				int progress = (int) (((double) prog / (double) maxprog) * 100.0);
				tv.setText(progress + "%");
				tv.setVisibility(View.VISIBLE);
			}
			else {
				// A total of zero or less gives no usable ratio, so the percentage is hidden
				// instead of dividing by zero.
				tv.setVisibility(View.GONE);
			}
		}
		else if(m.what == PrimelabEvents.st_FIN) {
			ProgressBar pg = ((ProgressBar) getActivity().findViewById(R.id.fragment_update_pg));
			TextView tv1 = ((TextView) getActivity().findViewById(R.id.fragment_update_tv));
			TextView tv2 = ((TextView) getActivity().findViewById(R.id.fragment_update_tv_percent));
			
			tv1.setText(getActivity().getResources().getString(R.string.update_st_fin));
			tv2.setText(getLocale(R.string.update_st_fin2));
			
			// INVISIBLE hides the bar but keeps its layout space, so the texts do not shift.
			pg.setVisibility(View.INVISIBLE);
		}
		else if(m.what == PrimelabEvents.st_FIN2) {
			switchToFragment(DeviceInfo.class);
		}
		else if(m.what == PrimelabEvents.st_ERROR) {
			String msg = getLocale(R.string.update_error);
			String btnok = getLocale(R.string.dlg_ok);
			// The dialog reports OK with st_DLG_OK on this fragment's handler, which the next
			// branch handles.
			SimpleDialogs.showSimpleConfirmationDlg(getActivity(), getHandler(), PrimelabEvents.st_DLG_OK, msg, btnok);
		}
		else if(m.what == PrimelabEvents.st_DLG_OK) {
			switchToFragment(RootListFragment.class);
		}
		else {
			// Returning false marks the message as not handled by this fragment.
			return false;
		}
		return true;
	}

	@Override
	public Class getLogicalParent() {
		return DeviceUpdate.class;
	}

}
