/*
 * Describes a scenario by ID, name, group, unit, language, active state and state count. The two
 * constructors fill different subsets. One sets the IDs, active state and state count and leaves
 * the name empty. The other sets the ID and name, leaves groupID and zustaende at -1, and fixes
 * the active state at 2.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

public class Szenario 
{
	private String szenarioName = "";
	/**
	 * This is a boxed Byte, so the first constructor can store null. getActiveState then returns
	 * null, and unboxing that value throws NullPointerException.
	 */
	private Byte activeState = 2;
	private int szenarioid = -1;
	private int zustaende = -1; //Anzahl der Zustände
	private String groupName = "";
	private int groupID = -1;
	private String groupUnit = "";
	private String lan = "";
	
	public Szenario(int szenarioid, int groupID, Byte activeState, int zustaende) 
	{
		this.szenarioid = szenarioid;
		this.groupID = groupID;
		this.activeState = activeState;
		this.zustaende = zustaende;
	}
	
	public Szenario(int szenarioid, String name) 
	{
		this.szenarioid = szenarioid;
		this.szenarioName = name;
		this.activeState = 2;
	}
	
	/**
	 * Does not override Object.toString, so string concatenation will not use it. It returns the
	 * name, which is "" for objects built by the first constructor.
	 */
	public String ToString()
	{
		return this.getSzenarioName();
	}
	
	//Getters & setters
	public String getSzenarioName() {
		return szenarioName;
	}

	public void setSzenarioName(String szenarioName) {
		this.szenarioName = szenarioName;
	}
	public Byte getActiveState() {
		return activeState;
	}
	public void setActiveState(Byte activeState) {
		this.activeState = activeState;
	}
	public int getSzenarioid() {
		return szenarioid;
	}
	public void setSzenarioid(int szenarioid) {
		this.szenarioid = szenarioid;
	}
	
	public int getZustaende() {
		return zustaende;
	}

	public void setZustaende(int zustaende) {
		this.zustaende = zustaende;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getGroupUnit() {
		return groupUnit;
	}

	public void setGroupUnit(String groupUnit) {
		this.groupUnit = groupUnit;
	}

	public String getLan() {
		return lan;
	}

	public void setLan(String lan) {
		this.lan = lan;
	}
	
	
}
