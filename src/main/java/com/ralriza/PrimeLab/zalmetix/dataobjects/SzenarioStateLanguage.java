/*
 * Extends SzenarioState with a description and per-language texts held as LanObject entries. Its
 * constructor uses the four-argument parent form, so position stays -1 and addrid stays 0.
 * Description and lanList start null.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import java.util.LinkedList;

public class SzenarioStateLanguage extends SzenarioState 
{
	//Beschreibung und sprachabhängige Texte
	private String description;
	private LinkedList<LanObject> lanList;
	
	public SzenarioStateLanguage(int functionID, String functionName, String output, Reagent reagenzien) 
	{
		super(functionID, functionName, output, reagenzien);
	}

	public LinkedList<LanObject> getLanList() {
		return lanList;
	}


	public void setLanList(LinkedList<LanObject> lanList) {
		this.lanList = lanList;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}
	
	
	
}
