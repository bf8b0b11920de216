/*
 * Represents one step of a scenario: a function ID and name, an output text, a reagent, a water
 * parameter, and coefficient and address lists. The three constructors differ in what they set.
 * Only the first sets position, and the second leaves addrid at 0. None of them sets id, the water
 * parameter or either list, which stay -1 or null until their setters run.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import java.util.LinkedList;

public class SzenarioState implements Cloneable
{
	private int id = -1;
	private int position = -1;
	private int functionID = 0;
	private WaterParam wassergüteParameter = null;
	private Reagent reagenzien = null;
	private String output = "";
	private String functionName = "";
	
	//Koeffizienten
	private LinkedList<Double> coefficient = null;
	private LinkedList<Double> address = null;
	
	/**
	 * Public and mutable, so any code can read or change it directly without a getter.
	 */
	public int addrid = 0;
	
	
	public SzenarioState(int position, int functionID, String functionName, String output, Reagent reagenzien,int adid) 
	{	
		this.setPosition(position);
		this.functionID = functionID;
		this.functionName = functionName;
		this.reagenzien = reagenzien;
		this.output = output;
		this.addrid = adid;
	}
	
	public SzenarioState(int functionID, String functionName, String output, Reagent reagenzien) 
	{	
		this.functionID = functionID;
		this.functionName = functionName;
		this.reagenzien = reagenzien;
		this.output = output;
	}
	
	public SzenarioState(int functionID, String functionName, String output, Reagent reagenzien, int adid) 
	{	
		this.functionID = functionID;
		this.functionName = functionName;
		this.reagenzien = reagenzien;
		this.output = output;
		this.addrid = adid;
	}

	//Getters & setters
	public int getFunctionID() {
		return functionID;
	}

	public void setFunctionID(int functionID) {
		this.functionID = functionID;
	}

	public WaterParam getWassergüteParameter() {
		return wassergüteParameter;
	}

	public void setWassergüteParameter(WaterParam wassergüteParameter) {
		this.wassergüteParameter = wassergüteParameter;
	}

	public Reagent getReagenzien() {
		return reagenzien;
	}

	public void setReagenzien(Reagent reagenzien) {
		this.reagenzien = reagenzien;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String o) {
		this.output = o;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public LinkedList<Double> getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(LinkedList<Double> coefficient) {
		this.coefficient = coefficient;
	}

	public LinkedList<Double> getAddress() {
		return address;
	}

	public void setAddress(LinkedList<Double> address) {
		this.address = address;
	}

	/**
	 * Both address and coefficient must be set first; if either is null, this throws
	 * NullPointerException. Example output: "[ id: -1 pos: 2 fn: 5-name t: out a/c: [1.0,
	 * 2.0]/[0.5] ]". Because it is named ToString, it does not override Object.toString.
	 */
	public String ToString()
	{
		String temp = "[ id: " + this.id + " pos: " + this.getPosition() + " fn: " + this.getFunctionID() + "-" + this.getFunctionName() + " t: "+ this.getOutput() +" a/c: ";
		temp += this.address.toString() + "/" + this.coefficient.toString() + " ]";
		
		return temp;
	}
	
	
	/**
	 * A shallow copy: the copy shares the parameter, reagent and the coefficient and address lists.
	 */
	public Object Clone()
	{
		try {
			// Works because the class implements Cloneable, so Object.clone copies every field one
			// by one, including the public addrid.
			return this.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
}
