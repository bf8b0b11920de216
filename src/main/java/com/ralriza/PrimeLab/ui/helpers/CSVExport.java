/*
 * Exports the app's accounts and measurements, plus the English scenario and parameter lists, into
 * a four-sheet Excel workbook in the public downloads directory, using the jxl library. The
 * constructor deletes any existing file of that name. run() then reads and writes on a new thread
 * and posts CSV_DONE or CSV_FAIL to the handler given to the constructor. Each sheet has one row
 * per record, starting at row 0 with no header row, and every cell is written as a text label.
 */
package com.ralriza.PrimeLab.ui.helpers;

import android.content.Context;
import android.os.Handler;

import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** creates an export of the complete data set (in an Excel 97 compatible way).
 * The work method has to be started with run(). After this method is complete,
 * the UI-Handler that has been specified in the constructor will invoke a callback.
 * The information what this callback means is found in the (public static)
 * variables CSV_DONE and CSV_FAIL
 *
 */
public class CSVExport {
	/**
	 * Message codes (msg.what) posted to the handler, so a handler tells the two outcomes apart by
	 * comparing msg.what with these values.
	 */
	public static int CSV_DONE = 16916;
	public static int CSV_FAIL = 16917;
	
	private Context mCX;
	private Handler mHandler;
	private String mFilename;
	
	/**
	 * The stale file is removed before run(), so a file under this name appears again only when
	 * work() creates it.
	 */
	public CSVExport(Context c, Handler h, String filename) {
		mCX = c;
		mHandler = h;
		mFilename = filename;
		
		File f = new File(AndroidHelpers.getPublicDocumentPath(c), filename);
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * Returns at once; the outcome is reported only through the handler, so callers must not
	 * expect the file to be complete when run() returns.
	 */
	public void run() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CSVExport.this.work();
				} catch (Exception e) {
					// Both Exception and any other Throwable map to CSV_FAIL, and the return keeps
					// onDone from also being posted after a failure.
					CSVExport.this.onFail();
					e.printStackTrace();
					return;
				} catch (Throwable e) {
					CSVExport.this.onFail();
					e.printStackTrace();
					return;
				}
				CSVExport.this.onDone();
			}
		});
		t.start();
	}
	
	/**
	 * sendToTarget delivers the message on the handler's looper thread, so the callback runs there
	 * and not on the export thread.
	 */
	private void onDone() {
		mHandler.obtainMessage(CSV_DONE).sendToTarget();
	}
	
	private void onFail() {
		mHandler.obtainMessage(CSV_FAIL).sendToTarget();
	}
	
	/**
	 * Callers pass row first, but jxl's Label takes column first, hence the swap. The int and
	 * double overloads turn the number into its decimal string, e.g. 42 gives "42" and 1.5 gives
	 * "1.5".
	 */
	private Label mkLabel(int row, int col, String text) {
		return new Label(col, row, text);
	}
	
	private Label mkLabel(int row, int col, int text) {
		return new Label(col, row, text + "");
	}
	
	private Label mkLabel(int row, int col, double text) {
		return new Label(col, row, text + "");
	}
	
	/**
	 * On the normal path both databases are read and closed before the workbook is created. The
	 * sheet indices 0 to 3 fix the tab order Accounts, Measurements, Scenarios, Parameters.
	 */
	private void work() throws Throwable {
		// read data from database
		DatabaseHandler dbh = new DatabaseHandler(mCX);
		ArrayList<AccountData> accounts = dbh.getAllAccounts();
		ArrayList<MeasurementData> measurements = dbh.getAllMeasurements();
		dbh.close();
		
		MzStaticDB mzdb = new MzStaticDB(mCX);
		mzdb.open();
		ArrayList<Szenario> scens = mzdb.getAllScenariosLanguage("en");
		ArrayList<WaterParam> wpms = mzdb.getAllWaterparametersLanguage(1000);
		mzdb.close();
		
		
		WritableWorkbook wb = Workbook.createWorkbook(new File(AndroidHelpers.getPublicDocumentPath(mCX),mFilename));
		// --- Accounts ---
		int rowID = 0;
		WritableSheet sh1 = wb.createSheet("Accounts", 0);
		for (AccountData acc : accounts) {
			sh1.addCell(mkLabel(rowID, 0, acc.getDBID()));
			sh1.addCell(mkLabel(rowID, 1, acc.getForename()));
			sh1.addCell(mkLabel(rowID, 2, acc.getSurname()));
			sh1.addCell(mkLabel(rowID, 3, acc.getStreet()));
			sh1.addCell(mkLabel(rowID, 4, acc.getZipcode()));
			sh1.addCell(mkLabel(rowID, 5, acc.getCity()));
			sh1.addCell(mkLabel(rowID, 6, acc.getCustomerID()));
			sh1.addCell(mkLabel(rowID, 7, acc.getPhone1()));
			sh1.addCell(mkLabel(rowID, 8, acc.getPhone2()));
			sh1.addCell(mkLabel(rowID, 9, acc.getFax()));
			sh1.addCell(mkLabel(rowID, 10, acc.getEmail()));
			sh1.addCell(mkLabel(rowID, 11, acc.getCountry()));
			sh1.addCell(mkLabel(rowID, 12, acc.getCanton()));
			sh1.addCell(mkLabel(rowID, 13, acc.getNotes()));
			sh1.addCell(mkLabel(rowID, 14, acc.getPool_volume()));
			sh1.addCell(mkLabel(rowID, 15, acc.getPool_text()));
			sh1.addCell(mkLabel(rowID, 16, acc.getGeo()));
			rowID++;
		}
		
		// --- Measurements ---
		rowID = 0;
		WritableSheet sh2 = wb.createSheet("Measurements", 1);
		for (MeasurementData md : measurements) {
			sh2.addCell(mkLabel(rowID, 0, md.getDBID()));
			sh2.addCell(mkLabel(rowID, 1, md.getOwnerID()));
			sh2.addCell(mkLabel(rowID, 2, md.getTimeStamp()));
			sh2.addCell(mkLabel(rowID, 3, md.getDevSerialShort()));
			sh2.addCell(mkLabel(rowID, 4, md.getScenarioID()));
			sh2.addCell(mkLabel(rowID, 5, md.getParamID()));
			sh2.addCell(mkLabel(rowID, 6, md.getValue()));
			sh2.addCell(mkLabel(rowID, 7, md.getIdealLow()));
			sh2.addCell(mkLabel(rowID, 8, md.getIdealHigh()));
			sh2.addCell(mkLabel(rowID, 9, md.getEdited()));
			sh2.addCell(mkLabel(rowID, 10, md.getOperator()));
			rowID++;
		}
		
		// --- Scenarios ---
		rowID = 0;
		WritableSheet sh3 = wb.createSheet("Scenarios", 2);
		for (Szenario sz : scens) {
			sh3.addCell(mkLabel(rowID, 0, sz.getSzenarioid()));
			sh3.addCell(mkLabel(rowID, 1, sz.getSzenarioName()));
			rowID++;
		}
		
		// --- Parameters
		rowID = 0;
		WritableSheet sh4 = wb.createSheet("Parameters", 3);
		for (WaterParam wpm : wpms) {
			sh4.addCell(mkLabel(rowID, 0, wpm.getIdWaterParam()));
			sh4.addCell(mkLabel(rowID, 1, wpm.getParameterLongName()));
			sh4.addCell(mkLabel(rowID, 2, wpm.getParameterShortName()));
			// getUnit() is dereferenced directly, so a parameter whose unit is null makes work()
			// throw, and the export then reports CSV_FAIL.
			sh4.addCell(mkLabel(rowID, 3, wpm.getUnit().get_name()));
			rowID++;
		}
		
		
		// Added cells are written out by write(), and close() follows it to finish the file.
		wb.write();
		wb.close();
	}
}
