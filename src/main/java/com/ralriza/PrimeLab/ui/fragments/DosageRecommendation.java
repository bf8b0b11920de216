/*
 * Fetches a dosage recommendation PDF from a remote service over a TCP socket, saves it to the
 * public documents folder and lets the user open or send it. On first resume, makePDF reads the
 * parameter list (account, target value, measurement, chemicals) and starts a worker thread. The
 * thread builds one pipe-separated request line, sends it, reads back a length line and then that
 * many bytes into mPDFData and fsize. It reports DLG_DONE or DLG_PDF_FAIL to the fragment handler.
 * On DLG_DONE, recvMessage writes the file under mFilename and offers open or send through
 * DLG_OPEN and DLG_SEND.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.AndroidHelpers;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class DosageRecommendation extends SuperFragment {
    /**
     * Message codes passed as Message.what between the worker thread, the dialogs and recvMessage;
     * they must stay distinct from each other.
     */
    private static int DLG_DONE = 1501;
    private static int DLG_PDF_FAIL = 1502;

    private static int DLG_OPEN = 1503;
    private static int DLG_SEND = 1504;

    /**
     * Byte count announced by the server; writeFile writes exactly this many bytes of mPDFData.
     */
    private int fsize = 0;
    /**
     * Makes only the first resume start a PDF request; any later resume goes straight back to
     * AccountDetails.
     */
    private boolean once = false;

    private String mFilename;
    /**
     * Written by the worker thread and holds the document only when every announced byte arrived,
     * so its length then equals fsize.
     */
    private byte[] mPDFData;


    @Override
    public Class getLogicalParent() {
        return AccountDetails.class;
    }

    @Override
    protected void onFragResume() {
        // Without writable external storage the PDF could not be saved, so an error is shown and
        // no request is made.
        if (!AndroidHelpers.isExternalStorageWritable()) {
            String m1 = getActivity().getResources().getString(R.string.error_creating_document);
            String m2 = getActivity().getResources().getString(R.string.error_disk_full1);
            String m3 = getActivity().getResources().getString(R.string.error_disk_full2);
            displayCriticalError(m1, m2, m3);
        } else {
            // Element 0 of the parameter list is the account, and it is set as the back parameter
            // so leaving returns to that account.
            AccountData acd = (AccountData) ((ArrayList) getParam()).get(0);
            setBackParam(acd);
            if (!once) {
                once = true;
                try {
                    makePDF();
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = getActivity().getResources().getString(R.string.error_creating_document);
                    SimpleDialogs.showSimpleToast(getActivity(), msg);
                }
            } else
                switchToFragment(AccountDetails.class, acd);

            // Builds a timestamped name such as dosagerec_2020-01-31_14-05-09.pdf; it is rebuilt
            // on each resume that gets this far, and the file is written later under whatever name
            // is set when DLG_DONE is handled.
            mFilename = "dosagerec_" + StringHelpers.formatUnix(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss", System.currentTimeMillis() + "") + ".pdf";
        }
    }

    @Override
    protected void onFragPause() {

    }


    @Override
    protected int getLayoutRes() {
        return R.layout.reports_to_pdf;
    }


    @Override
    public boolean recvMessage(Message m) {
        // Returns true for the open, send and failure codes; DLG_DONE leaves it false.
        boolean handled = false;

        if (m.what == DLG_DONE) {
            // Saves the received bytes first, so the two-button dialog that follows can open or
            // send a file that exists; its buttons post DLG_OPEN or DLG_SEND back to this handler.
            writeFile();
            String msg = getActivity().getResources().getString(R.string.dlg_action);
            String msgopen = getActivity().getResources().getString(R.string.dlg_open);
            String msgsend = getActivity().getResources().getString(R.string.dlg_send);
            SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_OPEN, DLG_SEND, msg, msgopen, msgsend);
        }


        if (m.what == DLG_OPEN) {
            // Opens the file by the same mFilename that writeFile used in the public document
            // folder.
            AndroidHelpers.androidOpenPublicDocument(getActivity(), mFilename, "application/pdf");
            handled = true;
        }


        if (m.what == DLG_SEND) {
            AndroidHelpers.androidSendPublicDocument(getActivity(), mFilename);
            handled = true;
        }


        if (m.what == DLG_PDF_FAIL) {
            String m1 = getActivity().getResources().getString(R.string.pdf_err);
            String m2 = getActivity().getResources().getString(R.string.pdf_err_sock1);
            String m3 = getActivity().getResources().getString(R.string.pdf_err_sock2);
            displayCriticalError(m1, m2, m3);
            handled = true;
        }

        return handled;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean writeFile() {
        boolean ok = false;

        // Uses the same public document folder that the open and send helpers take mFilename from.
        File file = new File(AndroidHelpers.getPublicDocumentPath(getActivity()), mFilename);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only the first fsize bytes; sockreadX guarantees mPDFData holds exactly that
            // many when DLG_DONE is posted.
            out.write(mPDFData, 0, fsize);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return ok;
        }

        // Short pause after writing the file
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupted pause is only logged, and the method still reports success.
            e.printStackTrace();
        }

        ok = true;
        return ok;
    }


    private void makePDF() {

        final Handler msgh = getHandler();

        // The parameter list must hold, in order, the account, the target value as Double, the
        // measurement and the list of chemicals; a different layout fails with a
        // ClassCastException.
        @SuppressWarnings("unchecked") ArrayList p = (ArrayList) getParam();
        final AccountData acd = (AccountData) p.get(0);
        final Double targetval = (Double) p.get(1);
        final MeasurementData md = (MeasurementData) p.get(2);
        final ArrayList<Wasserpflegemittel> wpms = (ArrayList<Wasserpflegemittel>) p.get(3);

        // With no chemicals there is nothing to recommend, so it returns to the account without
        // contacting the server.
        if (wpms == null || wpms.size() < 1) {
            switchToFragment(AccountDetails.class, acd);
            return;
        }


        // Socket and database work runs off the calling thread, and results come back only as
        // messages on msgh.
        Thread t = new Thread(new Runnable() {

            // Reads one byte at a time up to a newline and returns the text without it, so
            // "12345\n" gives "12345". End of stream, an I/O error or the 5 s read timeout returns
            // null. Each byte becomes one char.
            private String sockread(Socket mSocket) {
                try {
                    String result = "";
                    InputStream input = mSocket.getInputStream();
                    while (mSocket.isConnected()) {
                        int c = input.read();
                        if (c == -1) return null;
                        char x = (char) c;
                        if (x == '\n') return result;
                        result += x;
                    }
                    return null;
                } catch (IOException e) {
                    return null;
                }
            }

            // Reads exactly x bytes in chunks of up to 8192; for x = 20000 it reads 8192, 8192 and
            // 3616. If the stream ends early, mPDFData is left untouched. x = 0 yields an empty
            // array.
            private void sockreadX(Socket mSocket, int x) {
                if (x < 0) return;
                try {
                    InputStream input = mSocket.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(x, 8192));
                    byte[] buffer = new byte[8192];
                    int stored = x;
                    int count;
                    while (stored > 0) {
                        count = input.read(buffer, 0, Math.min(buffer.length, stored));
                        if (count < 0) return;
                        data.write(buffer, 0, count);
                        stored -= count;
                    }
                    mPDFData = data.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            public boolean sockwrite(Socket mSocket, String data, boolean addnl) {
                boolean sent = false;
                if (mSocket.isConnected()) {
                    try {
                        // Autoflush acts only on println, so for print the output is pushed out by
                        // the flush that checkError performs.
                        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                        if (addnl) out.println(data);
                        else out.print(data);
                        // PrintWriter swallows IOExceptions, so write failures are detected only
                        // through checkError.
                        boolean err = out.checkError();
                        if (err == true && mSocket.isConnected()) mSocket.close();
                        sent = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        sent = false;
                    }
                }
                return sent;
            }

            @Override
            public void run() {
                try {
                    // Host and port come from app resources; a non-numeric port makes parseInt
                    // throw, which ends in DLG_PDF_FAIL.
                    String IP_POOL_1 = getActivity().getResources().getString(R.string.cfg_cloud_pdf_ip);
                    String PORT_POOL_1 = getActivity().getResources().getString(R.string.cfg_cloud_pdf_port);
                    int intPORT_POOL_1 = Integer.parseInt(PORT_POOL_1);

                    InetAddress ia = InetAddress.getByName(IP_POOL_1);
                    if (ia == null)
                        msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();


                    Socket mSocket = new Socket();
                    // The 5000 ms read timeout makes a silent server fail the reads instead of
                    // blocking the thread; connect has its own 5000 ms limit.
                    mSocket.setSoTimeout(5000);
                    mSocket.connect(new InetSocketAddress(IP_POOL_1, intPORT_POOL_1), 5000);
                    mSocket.setSoTimeout(5000);


                    MzStaticDB mzdb = new MzStaticDB(getActivity(), 0);
                    mzdb.open();
                    WaterParam wp;
                    // Looks up the water parameter for the measurement and loads the measured
                    // value into its unit, whose name labels the values below.
                    wp = mzdb.GetWasserGueteParameter(md.getParamID());
                    wp.getUnit().set_value(md.getValue());

                    String szName = "";
                    // Finds the scenario name by id; if several match the last wins, and if none
                    // match the name stays empty.
                    Iterator iter = mzdb.getAllScenarios().iterator();
                    while (iter.hasNext()) {
                        Szenario sz = (Szenario) iter.next();
                        if (sz.getSzenarioid() == md.getScenarioID()) {
                            szName = sz.getSzenarioName();
                        }
                    }

                    // The request is one line of fields, each passed through b64e and followed by
                    // "|", including the last. The field order must match what the server reads.
                    String t = "19|";


                    // Header block: the title, then label and value pairs for date, account name,
                    // pool volume and scenario.
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_dsr)) + "|";

                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_date)) + "|";
                    t = t + StringHelpers.b64e(StringHelpers.formatUnix(System.currentTimeMillis(), "dd.MM.yyyy", System.currentTimeMillis() + "")) + "|";

                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_account)) + "|";
                    t = t + StringHelpers.b64e(acd.getForename() + " " + acd.getSurname()) + "|";

                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_testbasis)) + "|";
                    t = t + StringHelpers.b64e(acd.getPool_volume() + " m³") + "|";

                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_value)) + "|";
                    t = t + StringHelpers.b64e(szName) + "|";


                    // Column labels for the measurement row, followed by the legal text.
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_date)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_time)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_device)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_parameter)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_result)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_operator)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_status)) + "|";
                    t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_legal)) + "|";

                    // The measurement timestamp is in seconds and is scaled to milliseconds for
                    // formatUnix.
                    t = t + StringHelpers.b64e(StringHelpers.formatUnix(md.getTimeStamp() * 1000l, "dd.MM.yyyy", System.currentTimeMillis() + "")) + "|";
                    t = t + StringHelpers.b64e(StringHelpers.formatUnix(md.getTimeStamp() * 1000l, "HH:mm", System.currentTimeMillis() + "")) + "|";
                    t = t + StringHelpers.b64e(md.getDevSerialShort()) + "|";
                    t = t + StringHelpers.b64e(szName) + "|";

                    // Rounds to at most two decimals and drops trailing zeros, so 7.256 becomes
                    // "7.26" and 7.0 becomes "7".
                    DecimalFormat df = new DecimalFormat("#.##");
                    String strvalue = df.format(md.getValue());
                    t = t + StringHelpers.b64e(strvalue + " " + wp.getUnit().get_name()) + "|";
                    t = t + StringHelpers.b64e(md.getOperator()) + "|";
                    String status = getActivity().getResources().getString(R.string.pdf1_none);
                    // A status is given only for a finite range with high above low. With low 7.0
                    // and high 7.4, 7.2 is ok, 6.8 is low, 7.6 is high, and exactly 7.0 or 7.4
                    // stays none.
                    if (md.getIdealHigh() > md.getIdealLow() &&
                            md.getIdealLow() > Double.NEGATIVE_INFINITY && !Double.isNaN(md.getIdealLow()) &&
                            md.getIdealHigh() < Double.POSITIVE_INFINITY && !Double.isNaN(md.getIdealHigh())) {
                        if (md.getValue() < md.getIdealHigh() &&
                                md.getValue() > md.getIdealLow())
                            status = getActivity().getResources().getString(R.string.pdf1_ok);
                        if (md.getValue() < md.getIdealLow())
                            status = getActivity().getResources().getString(R.string.pdf1_low);
                        if (md.getValue() > md.getIdealHigh())
                            status = getActivity().getResources().getString(R.string.pdf1_high);
                    }
                    t = t + StringHelpers.b64e(status) + "|";
                    t = t + StringHelpers.b64e("" + md.getEdited()) + "|";


                    iter = wpms.iterator();
                    while (iter.hasNext()) {
                        Wasserpflegemittel wpm = (Wasserpflegemittel) iter.next();
                        // Uses the absolute difference, so the same amount results whether the
                        // value is above or below the target.
                        double delta = Math.abs(md.getValue() - targetval);
                        double poolsize = Double.parseDouble(acd.getPool_volume());
                        double change = wpm.change;
                        double amount = wpm.amount;
                        // Needed product = (delta / change) × (1000 × pool volume / amount). For
                        // value 7.6, target 7.2, pool 40, change 0.2 and amount 100, this gives
                        // (0.4 / 0.2) × (40000 / 100) = 800, shown as "800.00". A pool volume that
                        // is not a number throws and ends in DLG_PDF_FAIL.
                        double amounttochange = (delta / change) * ((1000 * poolsize) / amount);
                        DecimalFormat dfx = new DecimalFormat("#,##0.00");
                        String strvaluex = dfx.format(amounttochange);

                        // Each chemical adds seven fields: the title, then label and value pairs
                        // for the chemical name, target value and amount.
                        t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_dsr)) + "|";

                        t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_chemical)) + "|";
                        t = t + StringHelpers.b64e(wpm.chemicalname) + "|";

                        t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_report_col_targetvalue)) + "|";
                        t = t + StringHelpers.b64e(df.format(targetval) + " " + wp.getUnit().get_name()) + "|";

                        t = t + StringHelpers.b64e(getActivity().getResources().getString(R.string.wpm_amount)) + "|";
                        t = t + StringHelpers.b64e(strvaluex + " " + wpm.unit) + "|";
                    }

                    mzdb.close();

                    // The trailing newline marks the end of the request; the server answers with a
                    // length line and then the raw PDF bytes.
                    t += "\n";
                    sockwrite(mSocket, t, false);

                    String ret = sockread(mSocket);
                    Log.d("pdf", "recv " + ret);
                    // A null or non-numeric reply throws NumberFormatException, which the catch
                    // below turns into DLG_PDF_FAIL.
                    fsize = Integer.parseInt(ret);
                    // Cleared so that a null after sockreadX means the full document did not
                    // arrive.
                    mPDFData = null;
                    sockreadX(mSocket, fsize);
                    if (mPDFData == null)
                        msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();
                    else
                        msgh.obtainMessage(DLG_DONE, null).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();
                }

            }

        });
        // The toast is shown on the calling thread before the worker starts, since the worker only
        // posts messages.
        SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.dlg_working));
        t.start();
    }
}
