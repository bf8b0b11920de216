package com.ralriza.PrimeLab.zalmetix.dataobjects;

/**
 * A scenario group as MzStaticDB.getAllScenarioGroups() lists it: its id, name and unit. The
 * language is taken by the constructor but nobody reads it back.
 */
public class ParameterName 
{
	/**
	 * The constructor overwrites every default, so a null name, group or unit stays null.
	 */
	private int id = -1;
	private String name = "";
	private String grName = "";
	private String unit = "";
	
	public ParameterName(int id, String lang, String name, String grName, String unit) 
	{
		this.id = id;
		this.name = name;
		this.grName = grName;
		this.unit = unit;
	}
	
	//Getters
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getGrName() {
		return grName;
	}
	public String getUnit() {
		return unit;
	}
}
