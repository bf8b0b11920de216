/*
 * Static helpers that build Android AlertDialogs in code and report what the user did by sending a
 * Message to a Handler the caller supplies. The Message's what field is a result code chosen by
 * the caller, and any typed text travels in a Bundle under fixed keys ("oclresult", "oclresult1"
 * to "oclresult6", "oclkeep"). Private factories create the button listeners, and each public show
 * method builds its views, fills in starting values, attaches those listeners and shows the
 * dialog. Each show method returns right after display, so the caller gets its answer later, when
 * the Handler processes the message. The shared view ids such as R.id.app_edtv let code find a
 * field again inside the built dialog.
 */
package com.ralriza.PrimeLab.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AppSharedPreferences;

/**
 * Stateless holder of static methods; nothing is kept between calls, so each dialog owns only the
 * views and listeners created for it.
 */
public class SimpleDialogs {


    /**
     * Builds a listener that posts a data-less message with what equal to rcode, but only when the
     * clicked button is the positive one.
     */
    private static DialogInterface.OnClickListener getYesListener(final int rcode,final Handler  recv)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button id falls through silently, so attaching this listener to a
                // negative or neutral button would send nothing.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Message msg = recv.obtainMessage(rcode);

                        recv.sendMessage(msg);
                        break;
                }
            } };
    }

    /**
     * Mirror of getYesListener that reacts only to the negative button, so the receiver can tell
     * the answers apart by their distinct codes.
     */
    private static DialogInterface.OnClickListener getNoListener(final int rcode,final Handler  recv)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        Message msg = recv.obtainMessage(rcode);

                        recv.sendMessage(msg);
                        break;
                }
            } };
    }


    /**
     * Builds a listener that ignores which button was pressed and always posts rcode with the
     * field's current text, so several buttons can share one field and differ only by code.
     */
    private static DialogInterface.OnClickListener getEditTextListener(final int rcode,final Handler  recv, final EditText edt)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time, not when the listener is built, so it reflects
                // what the user typed; it is passed both as the message object and in the Bundle.
                Message msg = recv.obtainMessage(rcode,edt.getText().toString());
                Bundle b = new Bundle();
                b.putString("oclresult",edt.getText().toString());
                msg.setData(b);
                recv.sendMessage(msg);
            } };

    }


    /**
     * Listener for the two-field-plus-checkbox layout; it posts rcode with both texts under
     * "oclresult1" and "oclresult2" and the checkbox state under "oclkeep".
     */
    private static DialogInterface.OnClickListener get2EditTextListener(final int rcode,final Handler  recv, final EditText edt1,final EditText edt2,final CheckBox chd)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = recv.obtainMessage(rcode);
                Bundle b = new Bundle();
                // The checkbox is sampled at the moment of the click, together with both fields,
                // so the three values in the Bundle describe one consistent state.
                boolean ischk = chd.isChecked();
                b.putString("oclresult1",edt1.getText().toString());
                b.putString("oclresult2",edt2.getText().toString());
                b.putBoolean("oclkeep",ischk);
                msg.setData(b);
                recv.sendMessage(msg);
            } };

    }


    /**
     * Listener for the six-field upload form; each field's text goes under "oclresult1" to
     * "oclresult6" in argument order, so callers must pass the fields in the order the receiver
     * expects.
     */
    private static DialogInterface.OnClickListener getFTPUploadListener(final int rcode, final Handler recv, final EditText edt1, final EditText edt2, final EditText edt3, final EditText edt4, final EditText edt5, final EditText edt6)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = recv.obtainMessage(rcode);
                Bundle b = new Bundle();
                b.putString("oclresult1",edt1.getText().toString());
                b.putString("oclresult2",edt2.getText().toString());
                b.putString("oclresult3",edt3.getText().toString());
                b.putString("oclresult4",edt4.getText().toString());
                b.putString("oclresult5",edt5.getText().toString());
                b.putString("oclresult6",edt6.getText().toString());
                msg.setData(b);
                recv.sendMessage(msg);
            } };

    }
    /**
     * Same as get2EditTextListener but without a checkbox, so the Bundle has only "oclresult1" and
     * "oclresult2" and no "oclkeep" key.
     */
    private static DialogInterface.OnClickListener get2EditTextListener2(final int rcode,final Handler  recv, final EditText edt1,final EditText edt2)
    {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = recv.obtainMessage(rcode);
                Bundle b = new Bundle();
                b.putString("oclresult1",edt1.getText().toString());
                b.putString("oclresult2",edt2.getText().toString());
                msg.setData(b);
                recv.sendMessage(msg);
            } };

    }

    /**
     * One-button dialog: pressing the button posts rcode, while closing it with Back or a tap
     * outside posts nothing, so the caller gets no message in that case.
     */
    public static void showSimpleConfirmationDlg(Activity activity, Handler h, int rcode,
                                                 String what, String btnlabel) {


        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what).setPositiveButton(btnlabel, getYesListener(rcode,h));
        builder.show();
    }

    /**
     * Yes/no dialog that posts rcodeyes or rcodeno; because it stays cancelable, dismissing it
     * without a button sends no message at all.
     */
    public static void showSimpleTwoBtnDialog(Activity activity, Handler h, int rcodeyes, int rcodeno,
                                              String what, String btnyes, String btnno) {


        // 1. Instantiate an AlertDialog.Builder with its constructor
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what)
                .setPositiveButton(btnyes, getYesListener(rcodeyes, h))
                .setNegativeButton(btnno, getNoListener(rcodeno, h));
        builder.show();
    }

    /**
     * Yes/no dialog that cannot be dismissed with Back or an outside tap, so the user must press
     * one of the two buttons and a message is always produced.
     */
    public static void showSimpleTwoBtnDialogNoCancel(Activity activity, Handler h, int rcodeyes, int rcodeno,
                                              String what, String btnyes, String btnno) {


        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what).setCancelable(false)
                .setPositiveButton(btnyes,  getYesListener(rcodeyes,h))
                .setNegativeButton(btnno, getNoListener(rcodeno, h))
                .show().setCanceledOnTouchOutside(false);

    }



    /**
     * Single-field input dialog that shows the prompt as both title and message and posts rcode
     * with the text when OK is pressed.
     */
    public static void showSimpleEditText(Activity activity, Handler h, int rcode,
                                          String what, final String preval) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what).setTitle(what);

        // preval must not be null, since the equals call below runs on it directly.
        EditText edt = new EditText(activity);
        edt.setId(R.id.app_edtv);
        edt.setText(preval);
        final String edt1preval = preval;
        // The clear-on-tap helper is added only when there is a starting value; with an empty one
        // there is nothing to clear.
        if (!preval.equals("")) {
            edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText t = (EditText) v;
                    // Clears the field only while it still holds the untouched starting value:
                    // with preval "Name", a tap empties it, but after the user types "Bob" a tap
                    // leaves "Bob" alone.
                    if (t.getText().toString().equals(edt1preval)) {
                        t.setText("");

                    }

                }
            });
        }
        builder.setView(edt);
        // The OK label comes from app resources, so it follows the device language, unlike the
        // caller-supplied labels used elsewhere.
        final String msgOk = activity.getResources().getString(R.string.dlg_ok);
        builder.setPositiveButton(msgOk, getEditTextListener(rcode,h,edt));
        builder.show();
    }

    /**
     * Three-button variant where every button, Cancel included, posts the current text with its
     * own code, so the receiver decides on the code alone whether the text matters.
     */
    public static void showSimpleEditText2(Activity activity, Handler h,int rcodecancel, int rcodemid, int rcodeok,
                                           String what, String subtext, final String preval, final String btnOk, final String btnMiddle, final String btnCancel) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what).setTitle(subtext);

        // The field is wrapped in a vertical LinearLayout instead of being set directly, which
        // leaves room to stack more views under it.
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText edt = new EditText(activity);
        edt.setId(R.id.app_edtv);
        edt.setText(preval);
        final String edt1preval = preval;
        if (!preval.equals("")) {
            edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText t = (EditText) v;
                    if (t.getText().toString().equals(edt1preval)) {
                        t.setText("");

                    }

                }
            });
        }

        ll.addView(edt);
        builder.setView(ll);
        // All three buttons share getEditTextListener, which does not check the button id, so each
        // one sends a message.
        builder.setPositiveButton(btnOk, getEditTextListener(rcodeok,h, edt));
        builder.setNegativeButton(btnCancel, getEditTextListener(rcodecancel, h, edt));
        builder.setNeutralButton(btnMiddle, getEditTextListener(rcodemid, h, edt));
        builder.show();
    }


    /**
     * Two-button text dialog where OK posts rcodeok and Cancel posts a message with what equal to
     * 0, so the Handler must not use 0 as one of its own meaningful codes.
     */
    public static void showShareDataDlg(Activity activity, Handler h,int rcodeok,
                                        String what, String subtext, final String preval, final String btnOk, final String btnCancel) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(what).setTitle(subtext);

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText edt = new EditText(activity);
        edt.setId(R.id.app_edtv);
        edt.setText(preval);
        final String edt1preval = preval;
        if (!preval.equals("")) {
            edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText t = (EditText) v;
                    if (t.getText().toString().equals(edt1preval)) {
                        t.setText("");

                    }

                }
            });
        }

        ll.addView(edt);
        builder.setView(ll);
        builder.setPositiveButton(btnOk, getEditTextListener(rcodeok,h, edt));
        // The cancel path still goes through the text listener, so the message carries the typed
        // text even though the receiver is expected to ignore it.
        builder.setNegativeButton(btnCancel, getEditTextListener(0, h, edt));

        builder.show();
    }

    /**
     * Two fields, an address and a masked password, plus a checkbox; OK posts rcode with both
     * texts and the checkbox state.
     */
    public static void showSimple2EditText(Activity activity, Handler h, int rcode,
                                           String what, String subwhat, String preval1, final String preval2, String keeptext, boolean checked) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(what).setMessage(subwhat);
        EditText edt1 = new EditText(activity);
        EditText edt2 = new EditText(activity);
        CheckBox ch = new CheckBox(activity);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt1.setText(preval1);
        edt2.setText(preval2);
        final String edt1preval = preval1;
        // Unlike the single-field dialogs this clear-on-tap helper is added unconditionally; with
        // an empty starting value a tap just sets the field to empty again.
        edt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt1preval)) {
                    t.setText("");

                }

            }
        });


        edt1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Combining the text class with the password variation, and setting
        // PasswordTransformationMethod as well, makes the field hide its characters while typing.
        edt2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        ch.setChecked(checked);
        ch.setText(keeptext);
        // Views are added top to bottom in this order, so the checkbox sits below the password
        // field.
        ll.addView(edt1);
        ll.addView(edt2);
        ll.addView(ch);
        builder.setView(ll);
        final String msgOk = activity.getResources().getString(R.string.dlg_ok);
        builder.setPositiveButton(msgOk, get2EditTextListener(rcode, h, edt1, edt2,ch));
        builder.show();
    }

    /**
     * Registration form with the same fields as showSimple2EditText, but it checks the address
     * before posting and stays open while the address is invalid.
     */
    public static void showRegisterDlg(final Activity activity, final Handler h, final int rcode,
                                           String what, String subwhat, String preval1, String keeptext, boolean checked) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(what).setMessage(subwhat);
        final EditText edt1 = new EditText(activity);
        final EditText edt2 = new EditText(activity);
        final CheckBox ch = new CheckBox(activity);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt1.setText(preval1);
        // The password field always starts empty, whatever was entered before.
        edt2.setText("");
        edt1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edt2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        ch.setChecked(checked);
        ch.setText(keeptext);
        ll.addView(edt1);
        ll.addView(edt2);
        ll.addView(ch);
        final String edt1preval = preval1;
        edt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt1preval)) {
                    t.setText("");

                }

            }
        });
        builder.setView(ll);
        String msgOk = activity.getResources().getString(R.string.dlg_ok);
        // listener is attached in onShow so an invalid address keeps the dialog open
        builder.setPositiveButton(msgOk, null);

        // The dialog is created rather than shown here because the OnShowListener has to be
        // attached before show() fires it.
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the real button once the dialog is shown, which is why
                // the override happens in onShow; replacing the click listener also removes the
                // automatic dismiss.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The address is found again by the id given to edt1 earlier, so that id
                        // must stay unique within this layout.
                        String addr = ((EditText)(d.findViewById(R.id.app_edtv))).getText().toString();
                        Log.w("ASD", "Addr = " + addr);
                        if (! android.util.Patterns.EMAIL_ADDRESS.matcher(addr).matches()) {
                            SimpleDialogs.showSimpleToast(activity, activity.getResources().getString(R.string.cloud_email_invalid));
                        } else {
                            Message msg = h.obtainMessage(rcode);
                            Bundle b = new Bundle();
                            boolean ischk = ch.isChecked();
                            b.putString("oclresult1", edt1.getText().toString());
                            b.putString("oclresult2", edt2.getText().toString());
                            b.putBoolean("oclkeep", ischk);
                            msg.setData(b);
                            h.sendMessage(msg);
                            // Because the default dismiss was replaced, the dialog must be closed
                            // by hand, and only after the message has gone out.
                            d.dismiss();
                        }
                    }

                });
            }});
        d.show();
    }

    /**
     * Login form laid out like the registration one and posting the same Bundle keys, so one
     * Handler branch can read both; there is no address check, and OK always closes it.
     */
    public static void showLoginDlg(Activity activity, Handler h, int rcode,
                                        String what, String subwhat, String preval1, String keeptext, boolean checked) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(what).setMessage(subwhat);
        final EditText edt1 = new EditText(activity);
        final EditText edt2 = new EditText(activity);
        final CheckBox ch = new CheckBox(activity);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt1.setText(preval1);
        edt2.setText("");
        edt1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edt2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        ch.setChecked(checked);
        ch.setText(keeptext);
        ll.addView(edt1);
        ll.addView(edt2);
        ll.addView(ch);
        // The tap-to-clear helper is attached after the views are added; order does not matter,
        // since it compares text only when tapped.
        final String edt1preval = preval1;
        edt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt1preval)) {
                    t.setText("");

                }

            }
        });
        builder.setView(ll);
        String msgOk = activity.getResources().getString(R.string.dlg_ok);
        builder.setPositiveButton(msgOk, get2EditTextListener(rcode, h, edt1, edt2,ch));
        builder.show();
    }


    /**
     * Upload form with six labelled fields; OK posts rCode with all six values, and it takes no
     * prompt text from the caller.
     */
    public static void showFtpUploadDlg(Activity activity, Handler h, int rCode) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(activity.getResources().getString(R.string.ftp_upload_title)).setMessage("");
        TextView tv1 = new TextView(activity);
        TextView tv2 = new TextView(activity);
        TextView tv3 = new TextView(activity);
        TextView tv4 = new TextView(activity);
        TextView tv5 = new TextView(activity);
        TextView tv6 = new TextView(activity);
        tv1.setText(activity.getResources().getString(R.string.uftp_host));
        tv2.setText(activity.getResources().getString(R.string.uftp_port));
        tv3.setText(activity.getResources().getString(R.string.uftp_username));
        tv4.setText(activity.getResources().getString(R.string.uftp_password));
        tv5.setText(activity.getResources().getString(R.string.uftp_path));
        tv6.setText(activity.getResources().getString(R.string.uftp_filename));

        EditText edt1 = new EditText(activity);
        EditText edt2 = new EditText(activity);
        EditText edt3 = new EditText(activity);
        EditText edt4 = new EditText(activity);
        EditText edt5 = new EditText(activity);
        EditText edt6 = new EditText(activity);

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt3.setId(R.id.app_edtvc);
        edt4.setId(R.id.app_edtvd);
        edt5.setId(R.id.app_edtve);
        edt6.setId(R.id.app_edtvf);
        // Host, port, user, the stored value from getFTPhash and path are filled from
        // AppSharedPreferences, so the form reopens with the last saved values; nothing here saves
        // edits back.
        edt1.setText(AppSharedPreferences.getFTPHost(activity));
        edt2.setText(AppSharedPreferences.getFTPPort(activity));
        // The numeric input type shows a digit keyboard for the port.
        edt2.setInputType(InputType.TYPE_CLASS_NUMBER);
        edt3.setText(AppSharedPreferences.getFTPUser(activity));
        edt4.setText(AppSharedPreferences.getFTPhash(activity));
        edt5.setText(AppSharedPreferences.getFTPPath(activity));

        // The default file name uses the current time in milliseconds, so a time of 123456 gives
        // "export_123456.xls" and each opening gets a fresh name.
        String fn = "export_" + System.currentTimeMillis() + ".xls";
        edt6.setText(fn);
        edt4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Each label is added right before its field so they stack in pairs, and the field order
        // matches the "oclresult1" to "oclresult6" keys: host, port, user, password, path and file
        // name.
        ll.addView(tv1);
        ll.addView(edt1);
        ll.addView(tv2);
        ll.addView(edt2);
        ll.addView(tv3);
        ll.addView(edt3);
        ll.addView(tv4);
        ll.addView(edt4);
        ll.addView(tv5);
        ll.addView(edt5);
        ll.addView(tv6);
        ll.addView(edt6);
        builder.setView(ll);
        String msgOk = activity.getResources().getString(R.string.dlg_ok);
        builder.setPositiveButton(msgOk, getFTPUploadListener(rCode, h, edt1, edt2, edt3, edt4, edt5, edt6));
        builder.show();
    }

    /**
     * Two plain text fields with tap-to-clear on both; OK posts rcode with both values and no
     * checkbox flag.
     */
    public static void showSimple2EditText2(Activity activity, Handler h, int rcode,
                                            String what, String subwhat, String preval1, final String preval2) {



        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(what).setMessage(subwhat);
        EditText edt1 = new EditText(activity);
        EditText edt2 = new EditText(activity);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt1.setText(preval1);
        final String edt1preval = preval1;
        edt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt1preval)) {
                    t.setText("");

                }

            }
        });

        // The listener for edt2 is attached before its text is set, which works because it
        // compares the text only at tap time.
        final String edt2preval = preval2;
        edt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt2preval)) {
                    t.setText("");

                }

            }
        });
        edt2.setText(preval2);
        edt1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edt2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ll.addView(edt1);
        ll.addView(edt2);
        builder.setView(ll);
        // This OK label is a fixed string rather than the dlg_ok resource used by the other
        // dialogs.
        builder.setPositiveButton("Ok", get2EditTextListener2(rcode, h, edt1, edt2));
        builder.show();
    }

    /**
     * Server address dialog prefilled from stored preferences, with OK posting rcode, the neutral
     * button posting rcodepool and the negative button posting 0, each carrying both fields.
     */
    public static void showSimple2EditText3(Activity activity, Handler h, int rcode,
                                            String what, String subwhat, String label1, String label2,  String btnNo , String btnPool, int rcodepool) {




        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(what).setMessage(subwhat);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView  tv1 = new TextView(activity);
        TextView  tv2 = new TextView(activity);
        EditText edt1 = new EditText(activity);
        EditText edt2 = new EditText(activity);
        tv1.setText(label1);
        tv2.setText(label2);
        edt1.setId(R.id.app_edtv);
        edt2.setId(R.id.app_edtvb);
        edt1.setText(AppSharedPreferences.getCloudIP(activity));
        // Concatenating with an empty string turns the stored port value into text that setText
        // can display.
        edt2.setText(""+AppSharedPreferences.getCloudPort(activity));
        edt1.setInputType(InputType.TYPE_CLASS_TEXT);
        edt2.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The starting value is read from preferences a second time, so tap-to-clear compares
        // against what was stored when the dialog opened.
        final String edt1preval = AppSharedPreferences.getCloudIP(activity);
        edt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText t = (EditText) v;
                if (t.getText().toString().equals(edt1preval)) {
                    t.setText("");

                }

            }
        });
        ll.addView(tv1);
        ll.addView(edt1);
        ll.addView(tv2);
        ll.addView(edt2);
        builder.setView(ll);
        String msgOk = activity.getResources().getString(R.string.dlg_ok);
        builder.setPositiveButton(msgOk, get2EditTextListener2(rcode, h, edt1, edt2));
        builder.setNeutralButton(btnPool, get2EditTextListener2(rcodepool, h, edt1, edt2));
        // Even the negative button posts its message, with what set to 0, so the Handler hears
        // about a dismissal by button, though not one by Back.
        builder.setNegativeButton(btnNo,get2EditTextListener2(0,h, edt1, edt2));
        builder.show();
    }


    /**
     * Shows msg in a long toast; any Context works, not only an Activity.
     */
    public static void showSimpleToast( Context c, String msg){
        Toast.makeText(c, msg, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Same as showSimpleToast but with the short display time.
     */
    public static void showSimpleToastShort( Context c, String msg){
        Toast.makeText(c, msg, Toast.LENGTH_SHORT)
                .show();
    }


}
