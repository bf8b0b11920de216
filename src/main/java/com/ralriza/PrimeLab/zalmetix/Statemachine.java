/*
 * Runs a measurement scenario: a list of states, each holding a function ID, addresses and
 * coefficients, interpreted like a small program. StateMachineExecuteState advances
 * actualStateNumber and dispatches on the ID to steps that read the device, build color deltas, do
 * arithmetic or native regressions onto a result stack, or notify the UI through a Handler. Most
 * steps call StateMachineExecuteState again when done, so one call runs many states recursively
 * until a step only notifies the UI. The UI then resumes with continueExecution,
 * askReuseOTZCResult or setJumpIndex. cMList, deltaList and the stack are shared by all steps
 * through the addresses that GetValue decodes, and cancelling sets status to 0, after which
 * StateMachineExecuteState does nothing.
 */
package com.ralriza.PrimeLab.zalmetix;

import android.os.Handler;
import android.util.Log;

import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ColorMeasurement;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ColorMeasurementDelta;
import com.ralriza.PrimeLab.zalmetix.dataobjects.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.dataobjects.MeasurementSzenario;
import com.ralriza.PrimeLab.zalmetix.dataobjects.OneTimeZeroClassification;
import com.ralriza.PrimeLab.zalmetix.dataobjects.SzenarioState;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Unit;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;

import de.zalmetix.android.jencolorlib.jniWrapper;

import java.util.Date;
import java.util.LinkedList;
import java.util.Stack;

public class Statemachine {
	
	/**
	 * Filled by Result with the WaterParam of every recorded MeasurementData just before a partial
	 * or final result is announced; null until the first such announcement.
	 */
	private LinkedList<WaterParam> mResultList;

	/**
	 * Message codes passed as Message.what through notifyMaster; the UI reads text, label and skip
	 * flag through the getters after receiving them.
	 */
	public static int UI_PRINT = 0x000ed001;
	public static int UI_ADDPRINT = 0x000ed002;
	public static int UI_WAIT = 0x000ed003;
	public static int UI_FINAL_RESULT = 0x000ed004;
	public static int UI_PARTIAL_RESULT = 0x000ed005;
	public static int UI_JUMP = 0x000ed006;
	public static int UI_CANCEL = 0x000ed007;
	public static int UI_OTZC = 0x000ed008;
	
	/**
	 * Collects one MeasurementData per Result; created anew by InitNewMeasurement and set to null
	 * by cancelSzenario.
	 */
	private MeasurementSzenario mSzen;
	private boolean mShowSkipButton = false;
	/**
	 * Button label and skip flag are written by Print and AddPrint before the message is sent, so
	 * getBtnLabel and getShowSkip already return the new values when the UI handles it.
	 */
	private String mButtonText = "Start";
	private jniWrapper mJNIWrapper = new jniWrapper();
	private Handler mHandler = null;
	private PrimelabDevice mPrimelabDevice = null;
	
	/**
	 * Set from the first coefficient by MeasureMode and CalcCalibration, reset to 0 by
	 * InitNewMeasurement.
	 */
	private int modeNbr = 0;
	/**
	 * Classification taken from OneTimeZero's first address; -1 until then, and used by the first
	 * Result to build the stored OTZC.
	 */
	private double tempOneTimeClassific = -1;
	/**
	 * 0-based index of the executing state; jump targets are 1-based positions stored minus 2,
	 * because the following StateMachineExecuteState increments once before dispatching.
	 */
	private int actualStateNumber = 0;
	/**
	 * Once 0, every later StateMachineExecuteState call returns at once; InitNewMeasurement does
	 * not set it back.
	 */
	private int status = 1; //0=cancelled, 1=running
	/**
	 * Measurements in acquisition order; GetValue and InitCalc address them 1-based, so the first
	 * appended measurement is number 1.
	 */
	private LinkedList<ColorMeasurement> cMList = new LinkedList<ColorMeasurement>();
	/**
	 * Grows by two entries per InitCalc; GetValue maps measurement index 32 to element 0, 33 to
	 * element 1, and so on.
	 */
	private LinkedList<ColorMeasurementDelta> deltaList = new LinkedList<ColorMeasurementDelta>();
	private LinkedList<SzenarioState> activeSzenarioStates;
	
	/**
	 * Results of calculation steps; address 2048 reads the top, 2049 the element below it.
	 */
	private Stack<Double> stackResultMemory = new Stack<Double>();
	
	/**
	 * Nothing runs yet; a first call of StateMachineExecuteState with a null sender resets all run
	 * state and executes the first state.
	 */
	public Statemachine(Handler handler,LinkedList<SzenarioState> inputSzenario,PrimelabDevice primelabDevice){
		mPrimelabDevice = primelabDevice;
		mHandler = handler;
		activeSzenarioStates = inputSzenario;
	}

	/**
	 * Log tag is the caller's name; every calculation step ends by pushing exactly one value,
	 * except Push, which pushes one per coefficient.
	 */
	private void pushToStack(String function, double value){
		Log.v(function,"Pushing: "+value);
		stackResultMemory.push(value);
	}
	
	/**
	 * Position 0 is the top: with the stack holding 1, 2, 3 (3 pushed last), pos 0 gives 3 and pos
	 * 2 gives 1; a position at or beyond the size makes elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private Double getMemStackElementAt(int pos){
		Double d = stackResultMemory.elementAt(stackResultMemory.size() - 1 - pos);
		Log.d("getMemStackElementAt", "Pos=("+pos+") Value=("+d+")");
		return d;
	}
	
	/**
	 * The message carries no payload; sendToTarget queues it for the Handler, so the UI reacts
	 * after the current execution chain has returned.
	 */
	private void notifyMaster(int msg)
	{
		if(mHandler == null)
		{
			Log.e("Statemachine","Message to master lost! (Call "+Integer.toHexString(msg)+")");
		}
		else
		{
			// With a null handler the message is only logged, and steps that wait for the UI never
			// resume.
			mHandler.obtainMessage(msg, null).sendToTarget();
		}
		
	}
	
	/**
	 * Only notifies; it does not move actualStateNumber, which setJumpIndex does when called
	 * before continuing.
	 */
	private void Jump() //($24)
	{
		Log.v("Jump","Jump called");
		notifyMaster(UI_JUMP);
	}
	 /**
	  * The UI can read the duration for this state through getWaitTime.
	  */
	 private void Wait()//($6,$2)
	{
		Log.v("Wait","Wait called! ShowSkipButton="+mShowSkipButton+" Text=["+getStateOutput()+"] BtnText=["+mButtonText+"]");
		notifyMaster(UI_WAIT); //with Wait State! (to show one moment ...)
	}
	 private void Print(String nextButtonText,boolean showSkipButton)//($1)
	{	
		mButtonText = nextButtonText;
		mShowSkipButton = showSkipButton;
		notifyMaster(UI_PRINT);
		Log.v("Print","Print called! ShowSkipButton="+mShowSkipButton+" Text=["+getStateOutput()+"] BtnText=["+mButtonText+"]");
	}
	
	private void AddPrint(String nextButtonText,boolean showSkipButton)//($3,$4)
	{
		mShowSkipButton = showSkipButton;
		mButtonText = nextButtonText;
		notifyMaster(UI_ADDPRINT);
		Log.v("AddPrint","AddPrint called! ShowSkipButton="+mShowSkipButton+" Text=["+getStateOutput()+"] BtnText=["+mButtonText+"]"); 
	}
	private void showResult() //final result
	{
		Log.v("ShowResult","ShowResult called!");
		notifyMaster(UI_FINAL_RESULT);
	}
	
	private void showPartialResult()
	{
		Log.v("showPartialResult","ShowPartialResult called!");
		notifyMaster(UI_PARTIAL_RESULT);
	}

	private void uiCancelMeasurement()
	{
		Log.v("cancelMeasurement","cancelMeasurement called!");
		notifyMaster(UI_CANCEL);
	}
	
	private void askReuseOTZC()
	{
		Log.v("askReuseOTZC","askReuseOTZC called!");
		notifyMaster(UI_OTZC);
	}
	/**
	 * true appends the stored OTZC's measurement to cMList in place of a fresh zero measurement,
	 * then sets the index to the next state with function ID 21 so continueExecution resumes right
	 * after it; if no later ID 21 state exists nothing continues. false drops the stored OTZC, so
	 * the next Result builds a new one, and continues with the following state.
	 */
	public void askReuseOTZCResult(boolean res) {
		if (res)
		{
			cMList.add(mPrimelabDevice.sessionGetOTZC().getData());
			//search the next line end ($15) and continue behind it
			for (int i = actualStateNumber+1; i < activeSzenarioStates.size(); i++)
			{
				if (activeSzenarioStates.get(i).getFunctionID()==21)
				{
					actualStateNumber = i;
					continueExecution();
					return;
				}
			}
		}
		else
		{
			mPrimelabDevice.sessionSetOTZC(null);
			continueExecution();
		}
	}
	
	/**
	 * Passes a non-null sender so the index advances by one instead of resetting the run.
	 */
	public void continueExecution(){
	StateMachineExecuteState(new Object());
	}

	public String getStateOutput(){
		return activeSzenarioStates.get(actualStateNumber).getOutput();
	}
	public String getBtnLabel(){
		return mButtonText;
	}
	public boolean getShowSkip(){
		return mShowSkipButton;
	}
	public LinkedList<WaterParam> getResult()
	{
		return mResultList;
	}
	
	/**
	 * First coefficient truncated toward zero, e.g. 3.7 gives 3; 0 when the state has no
	 * coefficients.
	 */
	public int getWaitTime()
	{
		int ret = 0;
		if(activeSzenarioStates.get(actualStateNumber).getCoefficient().size()>0)
		{
			ret = (int) (double) activeSzenarioStates.get(actualStateNumber).getCoefficient().get(0);
		}
		return ret;
	}
	 /**
	  * Example: addresses 2048, 2049, 12 with the top of the stack 1.0 and the next 2.0; 1.0 <=
	  * 2.0, so the index becomes 10 and the increment executes index 11, the twelfth state. If
	  * val1 > val2, the next state in order runs.
	  */
	 public void JumpIf()//($27)
	{
		LinkedList<Double> addressList = activeSzenarioStates.get(actualStateNumber).getAddress();
		double val1 = GetValue((int)(double)addressList.get(0));
		double val2 = GetValue((int)(double)addressList.get(1));
		// addrList[0], addrList[1]: values to compare, addrList[2]: line to jump to
		if(val1 <= val2)
		{
			actualStateNumber = ((int)(double)addressList.get(2))-2;	
		}
		//Continue with execution
		StateMachineExecuteState(new Object());
		
	}
	 /**
	  * The first six addresses are resolved through GetValue and written back into the state's own
	  * address list, then the device computes a measurement that is appended to cMList and becomes
	  * addressable as the next measurement number. On an exception the scenario is cancelled, and
	  * the closing StateMachineExecuteState call then does nothing.
	  */
	 public void CalcCalibration()//($29)
	{
		LinkedList<Double> coeffs = activeSzenarioStates.get(actualStateNumber).getCoefficient();
		modeNbr = (int)(double)coeffs.get(0);
		
		/* dark->0,     white->1,       black1->2,  black2->3,  testTile->4  [filt->5] */
		// replaces the addresses by their values
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		for(int i = 0;i<6;i++){
			Double d = GetValue((int) (double)addrList.get(i));
			Log.d("calcCalibration", "addrList["+i+"] = "+ d);
			addrList.set(i, d);
		}
		
		
		try {
			cMList.add(mPrimelabDevice.sessionCalcCalibration(coeffs, addrList));
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
				
		//Continue with execution		
		StateMachineExecuteState(new Object());
			
	}
	 
	 /**
	  * sender is not read; status 0 stops any further state execution, and the UI receives
	  * UI_CANCEL.
	  */
	 public void cancelSzenario(Object sender)
	 {
		 mSzen=null;
		 status = 0;	
		 this.uiCancelMeasurement();
	 }
	 /**
	  * id is a 1-based index into the current state's address list whose value is a 1-based state
	  * position; e.g. id 2 with addresses 5, 14 sets the index to 12, so the next
	  * continueExecution runs index 13, the fourteenth state.
	  */
	 public void setJumpIndex(int id)
	 {
		 int targetindex = (int)(double)activeSzenarioStates.get(actualStateNumber).getAddress().get(id-1);
		actualStateNumber = targetindex-2;
	 }
	 /**
	  * If the device rejects the mode the scenario is cancelled, and the following
	  * StateMachineExecuteState call returns at once because status is 0.
	  */
	 private void MeasureMode() //($25)
	{
		Log.v("MeasureMode","MeasureMode called");
		try {
			double value=activeSzenarioStates.get(actualStateNumber).getCoefficient().get(0);
			modeNbr = (int)value; // convert number
			if(!mPrimelabDevice.sessionSetMeasureMode((int) value)){
				this.cancelSzenario(null);
			}
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			this.cancelSzenario(null);
		}
	 }
	 /**
	  * continueAfter: continue with the next state after recording. finalResult: treat this as the final result.
	  * The first Result of a run stores an OTZC from the first measurement in cMList, so cMList
	  * must not be empty here.
	  */
	 private void Result(boolean continueAfter,boolean finalResult) //($5,$19,$1A)
	{
		Log.d("SM", "result called");
		// Only the first Result of a run, or one after the stored OTZC was dropped, creates the
		// OTZC; it pairs tempOneTimeClassific with the first measurement.
		if (mPrimelabDevice.sessionGetOTZC()==null)
		{
			mPrimelabDevice.sessionSetOTZC(new OneTimeZeroClassification(tempOneTimeClassific , cMList.get(0)));
		}
		
		// Daten holen
		WaterParam wp = activeSzenarioStates.get(actualStateNumber).getWassergüteParameter();
		
		// holt Messwert!
		wp.getUnit().set_value(this.getMemStackElementAt(0)); //fetch value from calulation
		wp.getUnit().set_firstValue(wp.getUnit().get_value());
		
		// prüft Messwert und setzt ihn entsprechend -> legt eine Messung an
		Byte orurcheck = this.overUnderrangeCheck(wp);
		// Out of range moves the index to the last state, which forces the final-result branch
		// below. Example: limits 0..100 and value 120 give code 1, value +infinity and a final
		// result.
		if (orurcheck != 0)
		{
			actualStateNumber = activeSzenarioStates.size()-1; //jump to end!
			if(orurcheck == 1)
			{
				wp.getUnit().set_value(Double.POSITIVE_INFINITY);
			}
			else
			{
				wp.getUnit().set_value(Double.NEGATIVE_INFINITY);
			}
		}
		ColorMeasurement cm = new ColorMeasurement(new double[] {0,0,0,0,0,0,0}, wp.getUnit().get_value());
		MeasurementData mData = new MeasurementData(cm, wp);
		// Exceptions from adding the data are only printed; the result reporting below still runs.
		try {
			this.mSzen.addMeasurementData(mData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// A NaN, e.g. from a failed CheckValue, or an out-of-range value stops the continuation and
		// reports the results instead.
		if(continueAfter && orurcheck == 0 && !Double.isNaN(wp.getUnit().get_value())) //then continue with calculation
			{
			Log.v("Result","Result continues execution");
			continueExecution();
			}		
		else
			{
			// mDataList is non-empty whenever addMeasurementData succeeded, so index is at least 0
			// and the reported unit takes the newest entry's param result.
			int index = mSzen.getmDataList().size()-1;
			if(index>=0)
			{
				// After an out-of-range jump actualStateNumber is the last state, so this unit
				// belongs to that state rather than to wp.
				Unit u = this.activeSzenarioStates.get(actualStateNumber).getWassergüteParameter().getUnit();
				Log.e("SM", "POSSIBLE RESULTS:");
				for (MeasurementData md:mSzen.getmDataList()) {
					Log.e("SM", ">>"+md.getMeasValue().getParamResult());
				}
				u.set_value(mSzen.getmDataList().get(index).getMeasValue().getParamResult());
				
				//Build WaterParamList with Units containing results!
				LinkedList<WaterParam> results = new LinkedList<WaterParam>();
				for (MeasurementData data : mSzen.getmDataList()) {
					results.add(data.getWaterParameter());
				}
				
				// A partial result is announced only for a non-final Result that is not at the
				// last state; both branches publish the full list of all results recorded so far
				// in this run.
				if(!finalResult  && actualStateNumber!=activeSzenarioStates.size()-1) //not a finishing result and not at the end
					{
					if(results.size() > 0 || Double.isNaN(wp.getUnit().get_value())) //show OVERUNDERRANGE if NaN
					{
					Log.v("Partial Result","Partially finished!");
					for (int i = 0; i < results.size(); i++) {
						Log.v("Partial Result #"+i, "Value="+results.get(i).getUnit().get_value()+" "+results.get(i).getUnit().get_name());
					}
					this.mResultList = results;
					showPartialResult();
					}
					}
				else //final Result
					{
					Log.v("Final Result","Finished!");
					for (int i = 0; i < results.size(); i++) {
						Log.v("Final Result #"+i, "Value="+results.get(i).getUnit().get_value()+" "+results.get(i).getUnit().get_name());
					}
					this.mResultList = results;
					showResult();
					}
			}
		}
	}
	 /**
	  * Every measurement the device returns is appended to cMList, and the thread then sleeps 500
	  * ms before the next state; a null or empty list cancels the scenario. MeasureInit follows
	  * the same steps without logging each measurement.
	  */
	 public void Measure() //($8) fetches measurements from the device
	{
		Log.v("Measure","Measure called");
		
		if(mPrimelabDevice == null){
			cancelSzenario(null);
		}else{
		
		LinkedList<ColorMeasurement> cmm = mPrimelabDevice.sessionMeasure();
		
		//set measurement in cMList
		if(cmm != null && cmm.size()>=1)
		{
			for (ColorMeasurement colorMeasurement : cmm) {
				Log.d("Meas", colorMeasurement.ToString());
			}
			cMList.addAll(cmm);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		StateMachineExecuteState(new Object());
		}
		else
		{
			cancelSzenario(null);
			Log.v("Measure","sessionMeasure() no results!");
		}
		}
		
		
	}
	public void MeasureInit() //($7)
	{
		Log.v("MeasureInit","MeasureInit called");
		
		//Error Handling
		if(mPrimelabDevice == null){
			cancelSzenario(null);
		}else{
		
		LinkedList<ColorMeasurement> cmm = mPrimelabDevice.sessionMeasure();
		//set measurement in cMList
		if(cmm != null && cmm.size()>=1)
		{
			cMList.addAll(cmm);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		StateMachineExecuteState(new Object());
		}
		else
		{
			cancelSzenario(null);
			Log.v("MeasureInit","sessionMeasure() no results!");
		}
		}
	}
	
	
	/**
	 * The classification comes from the first address, not a coefficient, and is compared with !=
	 * on doubles, so only an exactly equal stored value leads to the reuse question; the UI
	 * answers through askReuseOTZCResult.
	 */
	public void OneTimeZero()//($14)
	{
		tempOneTimeClassific = activeSzenarioStates.get(actualStateNumber).getAddress().get(0);
		Log.v("OneTimeZero","OneTimeZero called (OTCZ = "+tempOneTimeClassific+")");
		OneTimeZeroClassification otzc = mPrimelabDevice.sessionGetOTZC();
		//ask for reuse only if a zero classification with the same classification exists
		if(otzc == null || otzc.getClassification()!= tempOneTimeClassific )
		{
			Log.v("OneTimeZero","Creating new OTCZ");
			continueExecution();
		}
		else
		{
			askReuseOTZC();
		}
		
	}
	
	/**
	 * The two addresses are 1-based measurement numbers. Two deltas of the same pair, with the
	 * mode arguments 0 and 1, are appended in that order; after the first InitCalc, address 1062
	 * (index 33, code 6) reads the first XYZ value of the mode-1 delta. A bad index cancels the
	 * scenario.
	 */
	public void InitCalc() //Starts Calculation //($F)
	{
		try {
			Log.v("InitCalc","InitCalc called"); 
			LinkedList<Double> addresses = activeSzenarioStates.get(actualStateNumber).getAddress();
			int index1 = (int)(addresses.get(0)-1);
			int index2 = (int)(addresses.get(1)-1);
			ColorMeasurementDelta cmDelta = new ColorMeasurementDelta(cMList.get(index1), cMList.get(index2), 0);
			deltaList.add(cmDelta);
			ColorMeasurementDelta cmDelta1 = new ColorMeasurementDelta(cMList.get(index1), cMList.get(index2), 1);
			deltaList.add(cmDelta1);
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}
	/**
	 * Coefficients are pushed in list order, so the last one ends on top: pushing 1.5 and 2.5
	 * makes address 2048 read 2.5 and 2049 read 1.5.
	 */
	public void Push() //($21) //Stack push value(s)
	{
		try {
			LinkedList<Double> liste = activeSzenarioStates.get(actualStateNumber).getCoefficient();
			for (int i = 0; i < liste.size(); i++) {
				pushToStack("Push", liste.get(i));
			}
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
		 
	}
	/**
	 * The coefficient list is copied so removing the degree leaves the state unchanged; e.g.
	 * coefficients 2, 0.1, 0.5, 1.2 pass degree 2 and three coefficients. Each address is resolved
	 * through GetValue, and the native result is pushed.
	 */
	private void Polynom() //($B) mit addrList  &coeffList
    {
		try {
		// first coefficient is the degree
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		int degree = (int)(double)coeffList.get(0);
		coeffList.remove(0);
		
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		double r = mJNIWrapper.RegrPolynom(dl, cl, clddList.size(), coeffList.size(), degree);
		pushToStack("Polynom", r);
		StateMachineExecuteState(new Object());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.cancelSzenario(null);
		}
    }

	/**
	 * Same resolve-and-push pattern with RegrLogarithm and all coefficients; only the data length
	 * is passed, and a failure cancels without printing the trace.
	 */
	private void Log()
    {
		try {
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("Log", mJNIWrapper.RegrLogarithm(dl, cl, clddList.size()));
		StateMachineExecuteState(new Object());
		}catch(Exception e){
			this.cancelSzenario(null);
		}
    }
	
	/**
	 * Resolves every address, passes all coefficients to RegrExponential and pushes its result;
	 * failures cancel the scenario.
	 */
	private void Exponential()
    {

		try {
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("Exponential", mJNIWrapper.RegrExponential(dl, cl, clddList.size()));
		
		StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
    }
	/**
	 * The first coefficient is the degree, truncated by intValue; only coefficients after it are
	 * passed to the native call, together with the resolved address values.
	 */
	private void PolyInterpolation()
    {
		try {
		// first coefficient is the degree
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> vscList = new LinkedList<Double>();
		LinkedList<Double> clddList = new LinkedList<Double>();
		int k = 0;
		for (Double addr : addrList)
		{ 
			Log.d("PolyInterpolation", "addrList["+k+"] item ID= "+(int)(double)addr+" (d)="+addr);
			double value = GetValue((int)(double)addr);
			clddList.add(value);
			k++;
		}
		for(int i = 1; i < coeffList.size(); i++)
		{
			Log.d("PolyInterpolation", "coeffList["+i+"] = "+coeffList.get(i));
			vscList.add(coeffList.get(i));
		}
		
		double[] dl = new double[clddList.size()];
		double[] vv = new double[vscList.size()];
		
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < vscList.size(); i++)
		{
			vv[i] = vscList.get(i);
		}
		
		double r = mJNIWrapper.RegrPolyInterpolation(dl, vv, clddList.size(), coeffList.get(0).intValue());
		Log.d("PolyInterpolation", "degree = "+coeffList.get(0).intValue()+"\nresult = "+r);
		pushToStack("PolyInterpolation", r);
		StateMachineExecuteState(new Object());
		}catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
    }
	/**
	 * Unlike the other regressions, both the data length and the coefficient count are passed to
	 * the native call.
	 */
	private void RegrRational()
    {
		try {
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("RegrRational", mJNIWrapper.RegrRational(dl, cl, clddList.size(), coeffList.size()));
		
		StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
    }

	/**
	 * Resolves every address, passes all coefficients to RegrRoot and pushes its result; a failure
	 * cancels without printing the trace.
	 */
	private void Root()
    {
		try{
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("Root", mJNIWrapper.RegrRoot(dl, cl, clddList.size()));
		StateMachineExecuteState(new Object());
		}
		catch(Exception e)
		{
			this.cancelSzenario(null);
		}
    }

	
	/**
	 * Same pattern with RegrPower; only the data length is passed alongside the arrays.
	 */
	private void Pow()
    {
		try
		{
			
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("Pow", mJNIWrapper.RegrPower(dl, cl, clddList.size()));
		StateMachineExecuteState(new Object());
		}
		catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
		
    }
	
	
	/**
	 * No lengths are passed; the native call gets only the two arrays.
	 */
	private void InterLimits()
    {
		try
		{
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		double[] dl = new double[clddList.size()];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		
		
		pushToStack("Interlimits", mJNIWrapper.RegrInterLimits(dl, cl));
		StateMachineExecuteState(new Object());
		}
		catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
		
    }
	
	/**
	 * Besides all resolved values, passes a second array with the values from position size/3
	 * onward: 9 values give size/3 = 3 and a second array of 6 (values 3..8); 10 values give 3 and
	 * a second array of 7.
	 */
	private void InterLimits2()
    {
		try
		{
		LinkedList<Double> coeffList = new LinkedList<Double>(activeSzenarioStates.get(actualStateNumber).getCoefficient());
		LinkedList<Double> addrList = activeSzenarioStates.get(actualStateNumber).getAddress();
		LinkedList<Double> clddList = new LinkedList<Double>();
		for (Double addr : addrList)
		{ 
			clddList.add(GetValue((int)(double)addr));
		}
		int x = 0;
		for(Double d : clddList)
		{
			Log.v("DoubleList", x++ +" = "+d);
		}
		// dl2 holds the values behind the first third
		double[] dl = new double[clddList.size()];
		double[] dl2 = new double[clddList.size()-(clddList.size()/3)];
		double[] cl = new double[coeffList.size()];
		for (int i = 0; i < clddList.size(); i++)
		{
			dl[i] = clddList.get(i);
		}
		for (int i = (clddList.size()/3); i < clddList.size(); i++)
		{
			dl2[i-(clddList.size()/3)] = clddList.get(i);
		}
		for (int i = 0; i < coeffList.size(); i++)
		{
			cl[i] = coeffList.get(i);
		}
		pushToStack("Interlimits2", mJNIWrapper.RegrInterLimits2(dl,dl2, cl));
		
		
		StateMachineExecuteState(new Object());
		}
		catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
		
    }
	
	/**
	 * Addresses below 2048 are measurement*32 + code: 70 gives index 2 and code 6, the first XYZ
	 * value of the second measurement. Index 0 (addresses 0 to 31) makes cMList.get(-1) throw,
	 * indexes 1 to 31 read cMList, and 32 to 63 read deltaList. Codes 0 to 5 read spectra 0 to 5,
	 * 6 to 17 read XYZ, xyY, Lab and Luv, 18 reads spectra[6], and 19 to 31 give 0.0.
	 */
	private double GetValue(int i) //Addressstruktur
	{
		if(i < 2048)
		{
			Double ret = 0.0;
			int code = i%32; //value within a measurement
			int index = i/32; //measurement (1..31) or delta (from 32 on)
			ColorMeasurement cm;
			if(index<32)
			{
				cm = cMList.get(index-1);
			}
			else //calculated deltas start at index 32
			{
				ColorMeasurementDelta cmd = deltaList.get(index-32);
				// The delta is converted on every read, so its values are not cached here.
				cm = cmd.toColorMeasurement();
			}
			switch(code)
			{
			case 0: ret = cm.getSpectra()[0]; break;
			case 1: ret = cm.getSpectra()[1]; break;
			case 2: ret = cm.getSpectra()[2]; break;
			case 3: ret = cm.getSpectra()[3]; break;
			case 4: ret = cm.getSpectra()[4]; break;
			case 5: ret = cm.getSpectra()[5]; break;
			case 6: ret = cm.getXyzBig()[0]; break;
			case 7: ret = cm.getXyzBig()[1]; break;
			case 8: ret = cm.getXyzBig()[2]; break;
			case 9: ret = cm.getxyY()[0]; break;
			case 10: ret = cm.getxyY()[1]; break;
			case 11: ret = cm.getxyY()[2]; break;
			case 12: ret = cm.getLab()[0]; break;
			case 13: ret = cm.getLab()[1]; break;
			case 14: ret = cm.getLab()[2]; break;
			case 15: ret = cm.getLuv()[0]; break;
			case 16: ret = cm.getLuv()[1]; break;
			case 17: ret = cm.getLuv()[2]; break;
			case 18: ret = cm.getSpectra()[6]; break;
			default: ret = 0.0; break;
			}
			Log.v("GetValue","Address="+i+" Value="+ret);
			return ret;
		}
		else
		{
			// addresses from 2048 on read the result stack from the top
			Double ret = stackResultMemory.elementAt(stackResultMemory.size() - 1 - (i-2048));
			Log.v("GetValue","Address="+i+" Value="+ret);
			int x = 0;
			for(Double d : stackResultMemory)
			{
				Log.v("StackResultMemory", x++ +" = "+d);
			}
			return ret;
		}
	}
	/**
	 * Called only when StateMachineExecuteState gets a null sender; new lists replace the old ones
	 * and the stack is emptied, so no measurement, delta or result survives into the new run,
	 * while status and the device's stored OTZC are kept.
	 */
	private void InitNewMeasurement()
	{
		Log.v("InitNewMeasurement","InitNewMeasurement called");
		actualStateNumber = 0;
		tempOneTimeClassific = -1;
		modeNbr = 0;
		deltaList = new LinkedList<ColorMeasurementDelta>();
	    cMList = new LinkedList<ColorMeasurement>();
	    mSzen = new MeasurementSzenario(new Date(),null,0,"123",123,"321");
	    stackResultMemory.clear();
	}
	
	/**
	 * Equal to a limit counts as in range; a NaN value fails both comparisons and yields 0.
	 * Example with limits 0..100: 100 gives 0, 100.1 gives 1, -0.5 gives 2.
	 */
	private Byte overUnderrangeCheck(WaterParam wparam)
	{
		Byte result = 0; //0=ok,1=overrange,2=underrange
		
		if(wparam.getUnit().get_value() > wparam.getLimitMax()) {
			result = 1;
		} else if(wparam.getUnit().get_value() < wparam.getLimitMin()) {
			result =2;
		}
		
		Log.d("overUnderrangeCheck"
		, "Min=("+wparam.getLimitMin()+
		") Max=("+wparam.getLimitMax()
		+") Value=("+wparam.getUnit().get_value()
		+") Result=("+result+")");

		return result;
	}
	

	
	/**
	 * Both addresses must be at least 2048 and are turned into stack positions. errarr[0] starts
	 * at 1, so NaN is pushed unless CheckValues writes another value there; a NaN later makes
	 * Result stop continuing and report instead.
	 */
	public void CheckValue()//($22) //function1
	{	
		try {
			double val1 = getMemStackElementAt((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0)-2048);
			double val2 = getMemStackElementAt((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1)-2048);
			double per = activeSzenarioStates.get(this.actualStateNumber).getCoefficient().get(0);
			double outarr[] = {0.0,0.0,0.0}; 
			byte errarr[] = {1,0,0,0,0,0,0,0};
			mJNIWrapper.CheckValues(val1, val2, per, outarr, errarr);
			//outarr[0] Ergebnis, errarr[0] Fehler
			if(errarr[0]==1)
			{
				outarr[0]= Double.NaN;
			}
			pushToStack("CheckValue", outarr[0]);
			
			StateMachineExecuteState(new Object());

		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
		
	
	}
	/**
	 * Same as CheckValue with CheckValues2, but errarr[0] starts at 0, so NaN is pushed only when
	 * the native call sets it to 1.
	 */
	public void CheckValue2()  //($23) //function2
	{
		try {
			double val1 = getMemStackElementAt((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0)-2048);
			double val2 = getMemStackElementAt((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1)-2048);
			double per = activeSzenarioStates.get(this.actualStateNumber).getCoefficient().get(0);
			double outarr[] = new double[1]; 
			byte errarr[] = new byte[1];
			mJNIWrapper.CheckValues2(val1, val2, per, outarr, errarr);
			//outarr[0] Ergebnis, errarr[0] Fehler
			if(errarr[0]==1)
			{
				outarr[0]= Double.NaN;
			}
			pushToStack("CheckValue2", outarr[0]);
			
			StateMachineExecuteState(new Object());

		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}

	
	/**
	 * Both addresses go through GetValue, so measurement fields, deltas and stack entries can be
	 * mixed; the sum is pushed and becomes the new address 2048.
	 */
	public void SupAdd() //($9)
	{		
		try {
			double val1 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0));
			double val2 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1));
			pushToStack("SupAdd",val1 + val2);
			
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}
	
	public void SupMul()
	{		
		try { 
			double val1 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0));
			double val2 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1));
			pushToStack("SupMul",val1 * val2);		
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}
	/**
	 * Pushes the first operand minus the second, e.g. 7 and 2 give 5.
	 */
	public void SupSub()
	{		
		try {
			double val1 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0));
			double val2 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1));
			pushToStack("SubSub",val1 - val2);	
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}
	
	/**
	 * A zero divisor pushes 0 instead of an infinity or NaN: 6 and 3 give 2, 6 and 0 give 0.
	 */
	public void SupDiv()
	{		
		try {
		double val1 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(0));
		double val2 = GetValue((int)(double)activeSzenarioStates.get(this.actualStateNumber).getAddress().get(1));
		
		if(val2 != 0)
		{
			pushToStack("SubDiv",val1 / val2);	
		}
		else
		{
			pushToStack("SubDiv",0);
		}
		
			StateMachineExecuteState(new Object());
		} catch (Exception e) {
			e.printStackTrace();
			cancelSzenario(null);
		}
	}	
	
	/**
	 * Handlers call back into this method, so the run proceeds as nested calls until a UI step, a
	 * failure or a null state returns without recursing. Past the last state the index resets to 0
	 * and cMList is cleared, with no UI message.
	 */
	public void StateMachineExecuteState(Object sender)
	{	
		if (this.status != 0){
			
			//JumpToNextElement, a null sender starts a new measurement
			if (sender != null)
				{actualStateNumber++;}
			else
				{
				InitNewMeasurement();
				}
			
			if(actualStateNumber < activeSzenarioStates.size())
			{
				// A null entry, like an unknown function ID below, stops execution without
				// advancing.
				if(activeSzenarioStates.get(actualStateNumber) != null)
				{
					SzenarioState s = activeSzenarioStates.get(actualStateNumber);
					
					
					switch (s.getFunctionID()) //id
					{
						case 1:  //($1) Ausgabe
							Print("Next",true);
							break;
						case 2: //($2) Waits 
							 Wait();
							 break;
						case 3: //($3) AddPrint Zero
							AddPrint("Zero", false);
							break;
						case 4: //($4) ähnlich wie 3 // Test
							AddPrint("Test", false);
							break;
						case 5: //($5) Ergebnis anzeigen
							Result(false, false);	
							break;		
						case 6:  //($6) Waits
							Wait();
							break;
						case 21: //($15) Zeilenende
							// A state with function ID 21 does nothing but advance;
							// askReuseOTZCResult uses it as the place to resume.
							StateMachineExecuteState(new Object());
							break;
						case 25: //($19) Ergebnis, Ausführung geht danach weiter
							Result(true, false);
							break;
						case 26: //($1A) ähnlich zu 25, aber als Endergebnis
							Result(false, true);
							break;
						case 34: //($22)
							CheckValue();// Vergleicht zwei Speicherplätze mit Genauigkeit
							break;
						case 35: //($23) berechnet zwei Speicherplätze mit Genauigkeit
							CheckValue2();
							break;
						case 9: //($9) Addiert zwei Speicherplätze
							SupAdd();
							break;
						case 31: //($1F) Subtrahiert zwei Speicherplätze
							SupSub();
							break;
						case 32: //($20) Multipliziert zwei Speicherplätze
							SupMul();
							break;
						case 10: //($A) Dividiert einen Speicherplatz durch den anderen
							SupDiv();
							break;
						case 7: //($7) Initialisiert die Messung
							MeasureInit();
							break;
						case 8: //($8) Eine Messung im laufenden Szenario
							Measure();
							break;
						case 15: //($F) Errechnet zwei Deltas und schreibt sie in die DeltaListe
							InitCalc();
							break;
						case 20: //($14) using OTCZ 
							OneTimeZero();
							break;
						case 33: //($21) pushs the value into the calculation stack
							Push();
							break;
						case 11: //($B) Trendberechnung, Polynom
							Polynom();
							break;	
						case 12: //($C) -"-, Power
							Pow();
							break;
						case 13: //($D) -"-, Interlimit
							InterLimits();
							break;
						case 14: //($E) -"-, logarithm
							Log();
							break;	
						case 16: //($10) -"-, exponential
							Exponential();
							break;
						case 17: //($11) -"-, Polynomial Interpolation
							PolyInterpolation();
							break;
						case 18: //($12) -"-, rational
							RegrRational();
							break;
						case 19: //($13) Berechnet einen Root
							Root();
							break;
						case 36: //($24)
							Jump();
							break;
						case 37: //($25) Change of MeasureMode
							MeasureMode();
							break;
						case 39: //($27) jumpIf
							JumpIf();
							break;
						case 41: //($29) calcCalibration for 6 Measurements in Address List
							CalcCalibration();
							break;
						case 38: //($26) -"-, Interlimit 2
							InterLimits2();
							break;	
							
						// An unknown ID only logs, so the chain stops and waits for an outside
						// call to continue.
						default: 
							Log.e("SM","unhandled case!"+activeSzenarioStates.get(actualStateNumber).getFunctionID());
							break;
					}
					
				}
			}
			else
			{
				actualStateNumber = 0;
				cMList.clear();
			}
			
		}
	}

}
