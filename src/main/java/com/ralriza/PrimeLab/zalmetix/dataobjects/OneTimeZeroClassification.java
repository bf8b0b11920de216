/*
 * Pairs a classification value with a ColorMeasurement. Both fields are fixed after construction
 * because there are no setters.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

public class OneTimeZeroClassification 
{
	private double classification;
	private ColorMeasurement data;
	
	public OneTimeZeroClassification(double classification, ColorMeasurement data)
	{
		this.classification = classification;
		this.data = data;
	}
	
	public double getClassification() {
		return classification;
	}
	public ColorMeasurement getData() {
		return data;
	}
	
	
}
