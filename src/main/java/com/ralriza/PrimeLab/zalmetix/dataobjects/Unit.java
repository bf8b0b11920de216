/*
 * Holds a named, numbered measurement unit with a value, and optionally a list of alternate units.
 * Each alternate's factor and offset convert this unit's value into that alternate.
 * CalcAlternativeUnit builds a new Unit with value·factor+offset. _firstValue is set with the
 * value at construction, and set_value leaves it unchanged.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import java.util.LinkedList;

public class Unit {
	private String _name = "";
	private int _id = 0;
	private double _value = 0;
	private double _factor = 0;
	private double _offset = 0;
	private double _firstValue = 0;
	
	/**
	 * Null until setAlternateUnits is called. NumberOfAlternateUnits and CalcAlternativeUnit
	 * dereference it, so it must be set before either is used.
	 */
	private LinkedList<Unit> alternateUnits = null;

	// Constructor
	public Unit(String Name, int ID) {
		_id = ID;
		_name = Name;
		_value = 0.0;
		_firstValue = 0.0;
	}
	public Unit(String Name, int ID, double Value) {
		_id = ID;
		_name = Name;
		_value = Value;
		_firstValue = Value;
	}


	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public double get_value() {
		return _value;
	}
	public void set_value(double _value) {
		this._value = _value;
	}
	public double get_factor() {
		return _factor;
	}
	public void set_factor(double _factor) {
		this._factor = _factor;
	}
	public double get_offset() {
		return _offset;
	}
	public void set_offset(double _offset) {
		this._offset = _offset;
	}

	public double get_firstValue() {
		return _firstValue;
	}

	public void set_firstValue(double _firstValue) {
		this._firstValue = _firstValue;
	}

	public LinkedList<Unit> getAlternateUnits() {
		return alternateUnits;
	}

	public void setAlternateUnits(LinkedList<Unit> alternateUnits) {
		this.alternateUnits = alternateUnits;
	}
	
	public int NumberOfAlternateUnits()
	{
		return getAlternateUnits().size();
	}
	
	public Unit CalcAlternativeUnit(int index)
	{
		// With this value 20 and an alternate factor 1.8 and offset 32, the result is 20·1.8+32 =
		// 68. The new Unit has factor 0, offset 0 and no alternates. The index must be within the
		// list.
		return new Unit(getAlternateUnits().get(index).get_name(),getAlternateUnits().get(index).get_id(), (get_value()*getAlternateUnits().get(index).get_factor()) + getAlternateUnits().get(index).get_offset());
	}
}
