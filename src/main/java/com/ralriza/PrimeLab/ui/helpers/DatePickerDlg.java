package com.ralriza.PrimeLab.ui.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker shown with the tag "dpick1" (from) or "dpick2" (to). The picked date is left in
 * myear, mmonth (0-based, as Calendar takes it) and mday, then DLG_FINISHED_1 or DLG_FINISHED_2
 * is sent on the callback handler; a cancel sends nothing.
 */
public class DatePickerDlg extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Message codes, apart from every other code that travels through the root handler.
     */
    public static final int DLG_FINISHED_1 = 0x70010;
    public static final int DLG_FINISHED_2 = 0x70011;

    /**
     * Set before the message is sent, so the receiver of DLG_FINISHED_* can read them.
     */
    public int myear;
    public int mmonth;
    public int mday;

    private Handler callback;

    public DatePickerDlg() {
    }

    public void setCallback(Handler h) {
        callback = h;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Opens on today's date; the fields keep their old values until a date is set.
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        myear = year;
        mmonth = month;
        mday = day;
        // A dialog the FragmentManager re-created has no callback.
        if (callback != null) {
            // Any tag other than "dpick2", including none, reports DLG_FINISHED_1.
            callback.obtainMessage("dpick2".equals(getTag()) ? DLG_FINISHED_2 : DLG_FINISHED_1).sendToTarget();
        }
    }
}
