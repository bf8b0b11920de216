/*
 * Describes one water parameter: id, status flag, short and long names, unit, ideal range, limits,
 * resolutions and a scenario ID. It also carries the latest MeasurementData result and two flags,
 * saved and buffered, that can only be switched on. The constructor sets just the id, status,
 * names and unit; every other field keeps its default until its setter is called.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import com.ralriza.PrimeLab.data.MeasurementData;

public class WaterParam {

	private int idWaterParam = 0;
	private boolean status = false;
	private Unit unit = null;

	//String
	private String parameterShortName = "";
	private String parameterLongName = "";
	
	//double
	private double idealRangeMax = Double.NEGATIVE_INFINITY;
	/**
	 * Both ideal-range bounds start at negative infinity. An unset max therefore lies below every
	 * finite value.
	 */
	private double idealRangeMin = Double.NEGATIVE_INFINITY;
	/**
	 * Limits and resolutions default to 0, and the scenario ID defaults to -1 until set.
	 */
	private double limitMax = 0;
	private double limitMin = 0;
	private double resolutionAbs = 0;
	private double resolutionRel = 0;
	private int szenarioID = -1;
	
	private boolean saved = false;
	/**
	 * There is no way to clear this flag here; once set, it stays true for the object's life.
	 */
	public void setSaved()
	{
		saved = true;
	}
	public boolean getSaved()
	{
		return saved;
		
	}
	
	private boolean buffered = false;
	/**
	 * Like saved, this flag only moves from false to true.
	 */
	public void setBuffered()
	{
		buffered = true;
	}
	public boolean getBuffered()
	{
		return buffered;
	}
	
	/**
	 * Null until setReturnResult is called, which stores the given reference as is.
	 */
	private MeasurementData returnResult = null;
	
	public void setReturnResult(MeasurementData returnresult)
	{
		this.returnResult = returnresult;
	}
	public MeasurementData getReturnResult()
	{
		return returnResult;
	}
	
	/**
	 * The unit reference is kept as passed, so changes made to that Unit elsewhere show here.
	 */
	public WaterParam(int idWaterParam, boolean status, String parameterShortName,
			String parameterLongName, Unit unit  ) {

		this.idWaterParam = idWaterParam;
		this.unit = unit;
		this.parameterLongName = parameterLongName;
		this.parameterShortName = parameterShortName;
		this.status = status;
	}
	
	public int getIdWaterParam() {
		return idWaterParam;
	}
	public void setIdWaterParam(int idWaterParam) {
		this.idWaterParam = idWaterParam;
	}
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public Unit getUnit() {
		return unit;
	}
	public void setUnit(Unit unit) {
		this.unit = unit;
	}
	public String getParameterShortName() {
		return parameterShortName;
	}
	public void setParameterShortName(String parameterShortName) {
		this.parameterShortName = parameterShortName;
	}
	public String getParameterLongName() {
		return parameterLongName;
	}
	public void setParameterLongName(String parameterLongName) {
		this.parameterLongName = parameterLongName;
	}
	public double getIdealRangeMax() {
		return idealRangeMax;
	}
	public void setIdealRangeMax(double idealRangeMax) {
		this.idealRangeMax = idealRangeMax;
	}
	public double getIdealRangeMin() {
		return idealRangeMin;
	}
	public void setIdealRangeMin(double idealRangeMin) {
		this.idealRangeMin = idealRangeMin;
	}
	public double getLimitMax() {
		return limitMax;
	}
	public void setLimitMax(double limitMax) {
		this.limitMax = limitMax;
	}
	public double getLimitMin() {
		return limitMin;
	}
	public void setLimitMin(double limitMin) {
		this.limitMin = limitMin;
	}
	public double getResolutionAbs() {
		return resolutionAbs;
	}
	public void setResolutionAbs(double resolutionAbs) {
		this.resolutionAbs = resolutionAbs;
	}
	public double getResolutionRel() {
		return resolutionRel;
	}
	public void setResolutionRel(double resolutionRel) {
		this.resolutionRel = resolutionRel;
	}
	public int getSzenarioID() {
		return szenarioID;
	}
	public void setSzenarioID(int szenarioID) {
		this.szenarioID = szenarioID;
	}
	
	/**
	 * With a capital T this does not override Object.toString. It returns only the short name.
	 */
	public String ToString()
	{
		return parameterShortName;
	}
	
}
