/*
 * Exports a chosen account's measurements as a spreadsheet in the public document folder, then
 * offers to open or send it. The fragment parameter is a list with the AccountData at index 0 and
 * the measurement list at index 1. onFragResume reads that list, builds a timestamped file name
 * and runs makeXLS once per instance. makeXLS writes caption rows, then one row per measurement
 * from row 7 on, then a date range computed during the loop. On success a two-button dialog
 * reports back through recvMessage as DLG_OPEN or DLG_SEND, and both reuse mFilename; a failure
 * reports back as DLG_PDF_FAIL.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.os.Handler;
import android.os.Message;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;
import com.ralriza.PrimeLab.ui.helpers.AndroidHelpers;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ReportsXLS extends SuperFragment{
	/**
	 * Set on the first resume and kept, so the open and send actions later address the same file
	 * that was written.
	 */
	private String mFilename;
	
	/**
	 * Codes carried in Message.what through the activity's root handler and matched in
	 * recvMessage.
	 */
	private static int DLG_PDF_FAIL=1515;
	private static int DLG_SEND=1516;
	private static int DLG_OPEN=1517;

	/**
	 * The first resume writes the file; any later resume of this instance navigates back instead
	 * of writing a second copy.
	 */
	private boolean once=false;
	
	@Override
	public Class getLogicalParent(){
		return AccountDetails.class;
	}
		
	/**
	 * Without writable external storage, the error screen is shown and nothing is read or written.
	 */
	@Override
	protected void onFragResume() {

    	if(!AndroidHelpers.isExternalStorageWritable()){
    		String m1=getActivity().getResources().getString(R.string.error_creating_document);
    		String m2=getActivity().getResources().getString(R.string.error_disk_full1);
    		String m3=getActivity().getResources().getString(R.string.error_disk_full2);
    		displayCriticalError(m1,m2,m3);
    	} else {
    		
    		AccountData acd=(AccountData)((ArrayList)getParam()).get(0);
    		// Stored so that the account is available through getBackParam when this screen is
    		// left.
    		setBackParam(acd);  		
    		
    		if(!once){
    			once=true;
    			// Timestamp in the name keeps exports distinct, with the hour of the 24-hour clock.
    			mFilename = "report_"+StringHelpers.formatUnix(System.currentTimeMillis(), "yyyy.MM.dd_HH-mm-ss" ,System.currentTimeMillis()+"")+".xls";
    			// A failure that escapes makeXLS only shows a toast; failures inside makeXLS's own
    			// try block are reported through DLG_PDF_FAIL instead.
    			try {
    				makeXLS();
				} catch (Exception e) {
					e.printStackTrace();
					String msg=getActivity().getResources().getString(R.string.error_creating_document);
					SimpleDialogs.showSimpleToast(getActivity(), msg);	
				}
    		} else{		    			
    			// Returns to the account screen with the same account, so coming back here after
    			// the dialog does not export again.
    			switchToFragment(AccountDetails.class, acd);   
    		}
    	}
	}
	

	@Override
	protected void onFragPause() {
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.reports_to_pdf;
	}

	/**
	 * Returns true for the three codes of this screen and false for any other, so the caller can
	 * tell which messages were handled.
	 */
	@Override
	public boolean recvMessage(Message m) {
		boolean result=true;

		if(m.what==DLG_PDF_FAIL){
    		String m1=getActivity().getResources().getString(R.string.pdf_err);
    		String m2=getActivity().getResources().getString(R.string.pdf_err_sock1);
    		String m3=getActivity().getResources().getString(R.string.pdf_err_sock2);
    		displayCriticalError(m1,m2,m3);
		}else if(m.what==DLG_OPEN) {
    		AndroidHelpers.androidOpenPublicDocument(getActivity(), mFilename,"application/vnd.ms-excel");
		} else if(m.what==DLG_SEND) {
			AndroidHelpers.androidSendPublicDocument(getActivity(), mFilename);
		} else {
			result=false;
		}
		
		return result;

	}
	
	/**
	 * Needs the fragment parameter in the shape described above and mFilename already set. A null
	 * or empty measurement list only shows a toast and creates no file.
	 */
	private void makeXLS(){
		SimpleDialogs.showSimpleToast(getActivity(), getActivity().getResources().getString(R.string.dlg_working));		
		
		final Handler msgh=getHandler();

		@SuppressWarnings("unchecked")
		ArrayList<Object> p=(ArrayList<Object>)getParam();
    	AccountData acd=(AccountData)p.get(0);  		
    	@SuppressWarnings("unchecked")
		ArrayList<MeasurementData> msm=(ArrayList<MeasurementData>)p.get(1);  	 		
		if((msm==null)||(msm.size()<1)){
			String msg=getActivity().getResources().getString(R.string.error_none_selected);
			SimpleDialogs.showSimpleToast(getActivity(), msg);		

		}else{
			try{
		    	MzStaticDB mzdb=new MzStaticDB(getActivity(), 0);
		    	mzdb.open();	
		    	// The file is only complete once write and close have run below.
		    	WritableWorkbook wb=Workbook.createWorkbook(new File(AndroidHelpers.getPublicDocumentPath(getActivity()),mFilename));
		    	WritableSheet sheet=wb.createSheet("Reports", 0);
		    	Label l=null;

		    	// Rows 1 to 4 hold captions in column 0 with their values in column 1; row 3's
		    	// value is added after the loop, once the range is known.
		    	l=new Label(0, 1, getActivity().getResources().getString(R.string.pdf1_head));
		    	sheet.addCell(l);
		    	l=new Label(0, 2, getActivity().getResources().getString(R.string.pdf1_timeof));
		    	sheet.addCell(l);
		    	l=new Label(1, 2, StringHelpers.formatUnix(System.currentTimeMillis(), "dd.MM.yyyy",System.currentTimeMillis()+""));
		    	sheet.addCell(l);
		    	l=new Label(0, 3, getActivity().getResources().getString(R.string.pdf1_time_frame));
		    	sheet.addCell(l);
		    	l=new Label(0, 4, getActivity().getResources().getString(R.string.pdf1_account));
		    	sheet.addCell(l);
		    	l=new Label(1, 4, acd.getForename()+" " + acd.getSurname());
		    	sheet.addCell(l);
		    	
		    	
				// Row 6 holds the table captions, and each row from 7 on holds one measurement.
				l=new Label(0, 6, getActivity().getResources().getString(R.string.pdf1_date));
				sheet.addCell(l);		    	
				l=new Label(1, 6, getActivity().getResources().getString(R.string.pdf1_time));
				sheet.addCell(l);	
				l=new Label(2, 6, getActivity().getResources().getString(R.string.pdf1_device));
				sheet.addCell(l);	
				l=new Label(3, 6, getActivity().getResources().getString(R.string.pdf1_parameter));
				sheet.addCell(l);	
				l=new Label(4, 6, getActivity().getResources().getString(R.string.pdf1_result));
				sheet.addCell(l);	
		    	l=new Label(6, 6, getActivity().getResources().getString(R.string.pdf1_operator));
		    	sheet.addCell(l);
		    	l=new Label(7, 6, getActivity().getResources().getString(R.string.pdf1_status));
		    	sheet.addCell(l);
		    	
		    	// Running minimum and maximum of the timestamps, in seconds, for the time frame
		    	// row. With stamps 1700000000 and 1700086400, resLow ends at the first and resHigh
		    	// at the second.
		    	long resLow=Integer.MAX_VALUE;
		    	long resHigh=Integer.MIN_VALUE;
		    	int i=7;
		    	for(MeasurementData md:msm){
		    		if(resLow>=md.getTimeStamp())resLow=md.getTimeStamp();
		    		if(resHigh<=md.getTimeStamp())resHigh=md.getTimeStamp();
		    		
					// Stored timestamps are seconds; they are converted to long before scaling to
					// milliseconds, so the product is computed in long arithmetic.
					l=new Label(0, i, StringHelpers.formatUnix(((long)md.getTimeStamp())*1000, "dd.MM.yyyy",System.currentTimeMillis()+""));
					sheet.addCell(l);		    	
					l=new Label(1, i, StringHelpers.formatUnix(((long)md.getTimeStamp())*1000, "HH:mm",System.currentTimeMillis()+""));
					sheet.addCell(l);	
					l=new Label(2, i, md.getDevSerialShort());
					sheet.addCell(l);	
		    		WaterParam wpbuf=mzdb.GetWasserGueteParameter(md.getParamID());							
    				wpbuf.getUnit().set_value(md.getValue());
										
					String szName = "";
					// Every scenario is scanned for each row. The last match supplies the name,
					// and an unknown ID leaves the cell empty.
					for(Szenario sz:mzdb.getAllScenarios())if(sz.getSzenarioid() == md.getScenarioID()) szName = sz.getSzenarioName();
					
					l=new Label(3, i, szName);
					sheet.addCell(l);	
					
					// The pattern keeps at most two decimals and drops trailing zeros: 7.256
					// becomes 7.26 and 7.0 becomes 7.
					DecimalFormat df = new DecimalFormat( "#.##" );
					String strvalue = df.format(md.getValue());
					l=new Label(4, i, strvalue);
					sheet.addCell(l);					
					// The unit name goes in column 5, next to the value in column 4.
					l=new Label(5, i, wpbuf.getUnit().get_name());
					sheet.addCell(l);	
			    	l=new Label(6, i, md.getOperator());
			    	sheet.addCell(l);	

					// Target status evaluation
					String stx=getActivity().getResources().getString(R.string.pdf1_none);
					// A status is chosen only when high is above low and both limits are finite
					// and not NaN; otherwise the none text stays. With limits 7.0 and 7.6, a value
					// of 7.2 gives ok, 6.8 gives low and 7.9 gives high. A value equal to a limit
					// passes none of the three tests and keeps none.
					if(md.getIdealHigh()>md.getIdealLow()){
						if((md.getIdealLow()>Double.NEGATIVE_INFINITY)&&!Double.isNaN(md.getIdealLow())&&(md.getIdealHigh()<Double.POSITIVE_INFINITY)&&!Double.isNaN(md.getIdealHigh())){
							if((md.getValue()<md.getIdealHigh())&&(md.getValue()>md.getIdealLow())){
								stx=getActivity().getResources().getString(R.string.pdf1_ok);
							}
							if((md.getValue()<md.getIdealLow())){
								stx=getActivity().getResources().getString(R.string.pdf1_low);
							}
							if((md.getValue()>md.getIdealHigh())){
								stx=getActivity().getResources().getString(R.string.pdf1_high);
							}
						} 
					}					
					l=new Label(7, i, stx);
					sheet.addCell(l);	
					
					// Rows with an edit count above zero get a marker in column 8, which has no
					// caption in row 6.
					if(md.getEdited()>0){
						l=new Label(8, i, getActivity().getResources().getString(R.string.pdf1_modified));
						sheet.addCell(l);	
					}
					i+=1;
		    	}
		    	mzdb.close();
		    	// Uses the extremes found in the loop, scaled from seconds to milliseconds.
		    	l=new Label(1, 3, StringHelpers.formatUnix(resLow*1000, "dd.MM.yyyy",(resLow*1000)+"")+" - "+ StringHelpers.formatUnix(resHigh*1000, "dd.MM.yyyy",(resHigh*1000)+""));
		    	sheet.addCell(l);
		    	// write must come before close for the cells to be stored in the file.
		    	wb.write();
		    	wb.close();
		    	
		    	String msg=getActivity().getResources().getString(R.string.dlg_action);
		    	String msgopen=getActivity().getResources().getString(R.string.dlg_open);
		    	String msgsend=getActivity().getResources().getString(R.string.dlg_send);
				SimpleDialogs.showSimpleTwoBtnDialog(getActivity(), getHandler(), DLG_OPEN, DLG_SEND, msg, msgopen, msgsend);
			}catch(Exception e){
				e.printStackTrace();
	    		// Any failure while building or writing is posted to the handler as DLG_PDF_FAIL,
	    		// and recvMessage turns that code into the error screen.
	    		msgh.obtainMessage(DLG_PDF_FAIL,null).sendToTarget();
			}
		}
	}


}
