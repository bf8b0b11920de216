/*
 * Produces a PDF report for one account's selected measurements by sending their data to a remote
 * service over a plain TCP socket and saving the returned bytes to the public documents folder. On
 * resume, makePDF starts a worker thread that builds one pipe-separated line of Base64-encoded
 * fields, writes it, reads back a decimal byte count line, then reads that many raw bytes into
 * mPDFData. The worker reports back only through the fragment's handler. DLG_DONE makes
 * recvMessage save the file and offer to open or send it, and DLG_PDF_FAIL shows an error.
 * mPDFData, fsize and mFilename are shared between the worker and those handler callbacks.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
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

public class ReportsPDF extends SuperFragment
{
	/**
	 * Message codes dispatched in recvMessage; the last two are the button codes handed to the
	 * open-or-send dialog.
	 */
	private static int  DLG_DONE        = 1501;
	private static int  DLG_PDF_FAIL    = 1502;
	private static int  DLG_CHOICE_OPEN = 1503;
	private static int  DLG_CHOICE_SEND = 1504;

	/**
	 * Assigned by the worker only after every announced byte has arrived, so it stays null on
	 * early end of stream or IOException, which makes run post DLG_PDF_FAIL.
	 */
	private byte[]    mPDFData;
	private int     fsize = 0;
	/**
	 * Set on the first resume so the server is contacted at most once per fragment instance, even
	 * when the selection was empty.
	 */
	private boolean once = false;
	private String  mFilename;


	// SuperFragment implementation...
	// -------------------------------------------------------------------------------------------
	@Override
	public Class getLogicalParent()
	{
		return AccountDetails.class;
	}


	@Override
	protected void onFragResume()
	{
		if (!AndroidHelpers.isExternalStorageWritable())
		{
			String m1 = getActivity().getResources().getString(R.string.error_creating_document);
			String m2 = getActivity().getResources().getString(R.string.error_disk_full1);
			String m3 = getActivity().getResources().getString(R.string.error_disk_full2);

			displayCriticalError(m1, m2, m3);
		}
		else
		{
			// The parameter is an ArrayList with the AccountData at index 0 and the measurement
			// list at index 1, as makePDF also reads it.
			AccountData acd = (AccountData) ((ArrayList) getParam()).get(0);
			setBackParam(acd);

			// alloweer alleen eenmalig PDF generatie
			if (!once)
			{
				once = true;

				try
				{
					makePDF();
				}
				catch (Exception e)
				{
					e.printStackTrace();

					String msg = getActivity().getResources().getString(R.string.error_creating_document);
					SimpleDialogs.showSimpleToast(getActivity(), msg);
				}
			}
			else
			{
				// Any later resume, such as returning from the PDF viewer, goes straight back to
				// the account details.
				switchToFragment(AccountDetails.class, acd);
			}

			// Gives a name of the form report_yyyy-MM-dd_HH-mm-ss.pdf, distinct per second;
			// writeFile and the open and send actions all use it.
			mFilename = "report_" + StringHelpers.formatUnix(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss", System.currentTimeMillis() + "") + ".pdf";
		}
	}


	@Override
	protected void onFragPause()
	{
	}


	@Override
	protected int getLayoutRes()
	{
		return R.layout.reports_to_pdf;
	}


	@Override
	public boolean recvMessage(Message m)
	{
		if (m.what == DLG_PDF_FAIL)
		{
			String m1 = getActivity().getResources().getString(R.string.pdf_err);
			String m2 = getActivity().getResources().getString(R.string.pdf_err_sock1);
			String m3 = getActivity().getResources().getString(R.string.pdf_err_sock2);

			displayCriticalError(m1, m2, m3);
		}
		else if (m.what == DLG_DONE)
		{
			// Saves the bytes first so the open and send choices below find the file under
			// mFilename.
			writeFile();

			String msg = getActivity().getResources().getString(R.string.dlg_action);
			String msgopen = getActivity().getResources().getString(R.string.dlg_open);
			String msgsend = getActivity().getResources().getString(R.string.dlg_send);

			SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_CHOICE_OPEN, DLG_CHOICE_SEND, msg, msgopen, msgsend);
		}
		else if (m.what == DLG_CHOICE_OPEN)
		{
			AndroidHelpers.androidOpenPublicDocument(getActivity(), mFilename, "application/pdf");
		}
		else if (m.what == DLG_CHOICE_SEND)
		{
			AndroidHelpers.androidSendPublicDocument(getActivity(), mFilename);
		}
		else
			return (false);

		return (true);
	}


	// Here and there...
	// -------------------------------------------------------------------------------------------
	private boolean writeFile()
	{
		// Writes exactly fsize bytes of mPDFData; on IOException it returns false without the
		// pause below.
		File f = new File(AndroidHelpers.getPublicDocumentPath(getActivity()), mFilename);

		try
		{
			FileOutputStream out = new FileOutputStream(f);
			out.write(mPDFData, 0, fsize);
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return (false);
		}

		try
		{
			Thread.sleep(550);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return (true);
	}

	/** Erstellt ein PDF mit den bestehenden Daten
	 *
	 */
	private void makePDF()
	{
		final Handler msgh = getHandler();

		ArrayList<Object> p = (ArrayList<Object>) getParam();

		final AccountData acd = (AccountData) p.get(0);
		final ArrayList<MeasurementData> msm = (ArrayList<MeasurementData>) p.get(1);

		if (msm == null || msm.size() < 1)
		{
			String msg = getActivity().getResources().getString(R.string.error_none_selected);
			SimpleDialogs.showSimpleToast(getActivity(), msg);
		}
		else
		{
			Thread t = new Thread(new Runnable()
			{
				// Reads one byte at a time up to '\n' and returns the text before it. It returns
				// null on end of stream or any IOException, including a read timeout. Each byte is
				// cast straight to char.
				private String sockread(Socket mSocket)
				{
					try
					{
						String result = "";
						InputStream is = mSocket.getInputStream();

						while (mSocket.isConnected())
						{
							int c = is.read();
							// end of stream before a newline arrived
							if (c < 0)
								return (null);
							char x = (char) c;
							if (x == '\n')
							{
								Log.v("PDF", "reading: " + result);
								return (result);
							}
							result += x;
						}
					}
					catch (IOException e)
					{
						return (null);
					}

					return (null);
				}

				// Collects exactly x bytes in chunks of at most 8192. For x = 20000 with full
				// reads that is 8192, 8192, then 3616. x = 0 yields an empty array, and a negative
				// x leaves mPDFData untouched.
				private void sockreadX(Socket mSocket, int x)
				{
					try
					{
						InputStream is = mSocket.getInputStream();

						if (x < 0)
							return;

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] chunk = new byte[8192];
						int    r = x;

						while (r > 0)
						{
							int z = is.read(chunk, 0, Math.min(chunk.length, r));
							// end of stream before all announced bytes arrived
							if (z < 0)
							{
								Log.d("PDF", "Stream ended, remaining "+r+" bytes");
								return;
							}
							buffer.write(chunk, 0, z);
							r -= z;
							Log.d("PDF", "Read "+z+" byte, remaining "+r+" bytes");
						}

						mPDFData = buffer.toByteArray();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// Returns false only when the socket is not connected or an IOException occurs; on
				// a write error it closes the socket.
				public boolean sockwrite(Socket mSocket, String data, boolean addnl)
				{
					if (mSocket.isConnected())
					{
						try
						{
							PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
							if (addnl)
								out.println(data);
							else
								out.print(data);

							// checkError flushes the writer, which is what sends data written with
							// print, because autoflush only acts on println.
							if (out.checkError())
								if (mSocket.isConnected())
									mSocket.close();

							return (true);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					return (false);
				}


				@Override
				public void run()
				{
					try
					{
						// Opened for the parameter and scenario lookups in the loop and closed
						// right after it.
						MzStaticDB mzdb = new MzStaticDB(getActivity(), 0);
						mzdb.open();

						// wenn wir hier sind dann können wir ein PDF werkeln...
						String      IP_POOL_1   = getActivity().getResources().getString(R.string.cfg_cloud_pdf_ip);
						String      PORT_POOL_1 = getActivity().getResources().getString(R.string.cfg_cloud_pdf_port);
						int         intPORT_POOL_1 = Integer.parseInt(PORT_POOL_1);

						InetAddress ia = InetAddress.getByName(IP_POOL_1);
						if (ia == null)
						{
							msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();
						}

						Socket      mSocket = new Socket();
						mSocket.setSoTimeout(5000);
						// 5 seconds to connect and 5 seconds per blocking read; a timeout surfaces
						// as an IOException in the readers.
						mSocket.connect(new InetSocketAddress(IP_POOL_1, intPORT_POOL_1),5000);  // auf max 5 sekunden konnect zeit gehen...
						mSocket.setSoTimeout(5000);  // auf max 5 sekunden pro dgr gehen...

						// t gets a fixed prefix and the header fields, and the period field is
						// appended only after the loop has found the date range. t2 holds the
						// account, the column headings and nine fields per measurement. The whole
						// message is a single newline-terminated line.
						String t = "18|";

						t += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_head)) + "|";
						t += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_timeof)) + "|";
						t += StringHelpers.b64e(StringHelpers.formatUnix(System.currentTimeMillis(), "dd.MM.yyyy", System.currentTimeMillis() + "")) + "|";
						t += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_time_frame)) + "|";

						String t2 = "";

						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_account)) + "|";
							t2 += StringHelpers.b64e(acd.getForename() + " " + acd.getSurname()) + "|";

						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_date)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_time)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_device)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_parameter)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_result)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_operator)) + "|";
						t2 += StringHelpers.b64e(getActivity().getResources().getString(R.string.pdf1_status));

						// Track the earliest and latest timestamps, which are in seconds since
						// they are multiplied by 1000 before formatting.
						long resLow = Integer.MAX_VALUE;
						long resHigh = Integer.MIN_VALUE;

						for (MeasurementData md : msm)
						{
								if (resLow >= md.getTimeStamp())
									resLow = md.getTimeStamp();
								if (resHigh <= md.getTimeStamp())
									resHigh = md.getTimeStamp();

								// Rows start with a separator because the heading and each
								// previous row end without a trailing '|'.
								t2 += "|";

								t2 += StringHelpers.b64e(StringHelpers.formatUnix(md.getTimeStamp() * 1000L, "dd.MM.yyyy", System.currentTimeMillis() + "")) + "|";
								t2 += StringHelpers.b64e(StringHelpers.formatUnix(md.getTimeStamp() * 1000L, "HH:mm", System.currentTimeMillis() + "")) + "|";

								t2 += StringHelpers.b64e(md.getDevSerialShort()) + "|";

								WaterParam wpbuf = mzdb.GetWasserGueteParameter(md.getParamID());
								wpbuf.getUnit().set_value(md.getValue());

								String szName = "";
								// The list is reloaded for every measurement; the last scenario
								// with a matching id wins, and no match leaves the name empty.
								ArrayList<Szenario> szenarios = mzdb.getAllScenarios();
								for (Szenario sz : szenarios)
									if (sz.getSzenarioid() == md.getScenarioID())
										szName = sz.getSzenarioName();

								t2 += StringHelpers.b64e(szName) + "|";

								// At most two decimals, so 7.456 gives "7.46" and 7.0 gives "7",
								// using the default locale's separator.
								DecimalFormat df = new DecimalFormat("#.##");
								String strvalue = df.format(md.getValue());

								t2 += StringHelpers.b64e(strvalue + " " + wpbuf.getUnit().get_name()) + "|";

								t2 += StringHelpers.b64e(md.getOperator()) + "|";

								// Stays the "none" text unless both bounds are finite, not NaN and
								// high > low. With low 6.5 and high 8.5, a value of 7 gives ok, 9
								// gives high, 5 gives low, and exactly 6.5 keeps "none".
								String status = getActivity().getResources().getString(R.string.pdf1_none);

								if ((md.getIdealHigh() > md.getIdealLow()) &&
										(md.getIdealLow() > Double.NEGATIVE_INFINITY) &&
										!Double.isNaN(md.getIdealLow()) &&
										(md.getIdealHigh() < Double.POSITIVE_INFINITY) &&
										!Double.isNaN(md.getIdealHigh())
										)
								{
									if ((md.getValue() < md.getIdealHigh()) && (md.getValue() > md.getIdealLow()))
										status = getActivity().getResources().getString(R.string.pdf1_ok);
									if (md.getValue() < md.getIdealLow())
										status = getActivity().getResources().getString(R.string.pdf1_low);
									if (md.getValue() > md.getIdealHigh())
										status = getActivity().getResources().getString(R.string.pdf1_high);
								}

								t2 += StringHelpers.b64e(status) + "|";

								// edited, einfach den long wert transferieren
								t2 += StringHelpers.b64e(md.getEdited() + "");
						}

						mzdb.close();

						// Period field, e.g. the earliest and latest measurement dates joined by "
						// - ".
						t += StringHelpers.b64e(StringHelpers.formatUnix(resLow * 1000, "dd.MM.yyyy", (resLow * 1000) + "") + " - " + StringHelpers.formatUnix(resHigh * 1000, "dd.MM.yyyy", (resHigh * 1000) + "")) + "|";
						t2 += "\n";
						t = t + t2;

						sockwrite(mSocket, t, false);

						// The reply starts with a line holding the PDF size in bytes. A null reply
						// makes parseInt throw, which ends in DLG_PDF_FAIL.
						String ret = sockread(mSocket);
						Log.d("pdf", "recv "+ ret);

						fsize = Integer.parseInt(ret);
						mPDFData = null;
						sockreadX(mSocket, fsize);

						try
						{
							mSocket.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// mPDFData is null here when fewer bytes arrived than announced.
						if (mPDFData == null)
							msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();
						else
							msgh.obtainMessage(DLG_DONE, null).sendToTarget();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msgh.obtainMessage(DLG_PDF_FAIL, null).sendToTarget();
					}
				}
			});

			// The toast appears before the worker starts, and makePDF returns at once; results
			// arrive later as handler messages.
			String msg = getActivity().getResources().getString(R.string.dlg_working);
			SimpleDialogs.showSimpleToast(getActivity(), msg);
			t.start();
		}
	}
}
