/*
 * Describes one pool: volume, temperature, remarks, a user ID and a list of MeasurementSzenario
 * runs. The short constructor sets only remarks and the pool ID, leaving volume, temperature and
 * idUserdaten at 0.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import java.util.LinkedList;

public class PoolData 
{
	private int idPoolData = 0;
	private double volumen = 0;
	private double temperature = 0;
	private String remarks = "";
	/**
	 * Both constructors leave this null, so callers must call setMeasList before iterating. The
	 * getter returns the stored list itself.
	 */
	private LinkedList<MeasurementSzenario> measList = null;
	private int idUserdaten = 0;
	
	
	//Konstruktoren
	public PoolData(String remarks,double volumen, double temperature,int idPoolData, int idUserdaten)
	{
		this.remarks = remarks;
		this.volumen = volumen;
		this.temperature = temperature;
		this.idPoolData = idPoolData;
		this.idUserdaten = idUserdaten;
	}
	
	/**
	 * For when only the remarks and ID are known. The numeric fields stay 0, and the getters
	 * cannot tell that apart from a real zero.
	 */
	public PoolData(String remarks,int idPoolData) 
	{
		this.remarks = remarks;
		this.idPoolData = idPoolData;
	}
	

	//Getters & setters
	public int getIdPoolData() {
		return idPoolData;
	}
	public void setIdPoolData(int idPoolData) {
		this.idPoolData = idPoolData;
	}
	public double getVolumen() {
		return volumen;
	}
	public void setVolumen(double volumen) {
		this.volumen = volumen;
	}
	public double getTemperature() {
		return temperature;
	}
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public LinkedList<MeasurementSzenario> getMeasList() {
		return measList;
	}
	public void setMeasList(LinkedList<MeasurementSzenario> measList) {
		this.measList = measList;
	}
	public int getIdUserdaten() {
		return idUserdaten;
	}
	public void setIdUserdaten(int idUserdaten) {
		this.idUserdaten = idUserdaten;
	}
	
	
}
