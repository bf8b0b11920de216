package com.ralriza.PrimeLab.zalmetix.dataobjects;

/**
 * The reagent of a scenario state: an id and a name. It is only stored with the state.
 */
public class Reagent 
{
	/**
	 * No getters; the values are only held, never read from here.
	 */
	private int id = 0;
	private String name = "";
	
	public Reagent(int id, String name) 
	{
		this.id = id;
		this.name = name;
	}
}
