/*
 * Holds one customer's name, address, contact details and two numeric IDs, plus a list of PoolData
 * entries. String fields start empty and the IDs start at -1 until they are set. Compare and
 * ToString both use the same six fields: surname, first name, street, zip, city and customer
 * number. Country, state, the contact fields, remarks, the IDs and the pool list play no part in
 * either.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import android.text.TextUtils;

import java.util.LinkedList;

public class AccountData 
{	
	/**
	 * -1 marks an unassigned ID. The constructor overwrites both IDs with whatever the caller
	 * passes.
	 */
	private int idUserData_DB = -1;
	private int idUserData_Dev = -1;
	
	
	//Paramter von UserData 
	private String surname = "";
	private String firstName = ""; 
	private String zip = "";
	private String city = "";
	private String street = "";
	private String customerNumber = "";
	
	private String country = "";
	private String state = "";
	private String email = "";
	
	private String telephone = "";
	private String mobile = "";
	private String fax = "";
	private String remarks = "";
	
	/**
	 * getPoolList returns this same list, not a copy, so a caller that adds pools changes this
	 * account directly. setPoolList replaces it outright.
	 */
	private LinkedList<PoolData> poolList = new LinkedList<PoolData>(); 
	
	
	public AccountData(String surname, String firstName, int idUserDataDB, int idUserDataDevice) 
	{
		idUserData_DB = idUserDataDB;
		idUserData_Dev = idUserDataDevice;
		this.surname = surname;
		this.firstName = firstName;
	}
	
	/**
	 * Two accounts match only when all six identity fields are equal. TextUtils.equals treats two
	 * nulls as equal, and a null userComp throws NullPointerException. For example, the same names
	 * and address with customer numbers "1" and "2" gives false.
	 */
	public boolean Compare(AccountData userComp)
	{
		if (TextUtils.equals(firstName, userComp.getFirstName()) && TextUtils.equals(surname, userComp.getSurname()) 
				&& TextUtils.equals(street, userComp.getStreet()) && TextUtils.equals(zip, userComp.getZip()) &&
				TextUtils.equals(city, userComp.getCity()) && TextUtils.equals(customerNumber, userComp.getCustomerNumber()))
			return true;
		else
			return false;
	}
	
	/**
	 * Because it is named ToString, it does not override Object.toString and must be called
	 * explicitly. It joins surname;firstName;street;zip;city;customerNumber with semicolons, so an
	 * account with all defaults yields ";;;;;". Null fields appear as "null".
	 */
	public String ToString()
	{
		String temp = "";
		temp += surname + ";";
		temp += firstName + ";";
		temp += street + ";";
		temp += zip + ";";
		temp += city + ";";
		temp += customerNumber;
		return temp;
	}
	
	public LinkedList<PoolData> getPoolList() {
		return poolList;
	}
	public void setPoolList(LinkedList<PoolData> value) {
		this.poolList = value;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String value) {
		this.surname = value;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String value) {
		this.firstName = value;
	}
	public int getIdUserData() {
		return idUserData_DB;
	}
	public void setIdUserData(int value) {
		this.idUserData_DB = value;
	}
	
	public int getIdUserData_Device() {
		return idUserData_Dev;
	}
	public void setIdUserData_Device(int value) {
		this.idUserData_Dev = value;
	}
	
	public String getZip() {
		return zip;
	}
	public void setZip(String value) {
		this.zip = value;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String value) {
		this.city = value;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String value) {
		this.street = value;
	}
	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String value) {
		this.customerNumber = value;
	}
	public String getTelephone() {
		return telephone;
	}
	public void setTelefone(String value) {
		this.telephone = value;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String value) {
		this.mobile = value;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String value) {
		this.fax = value;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String value) {
		this.remarks = value;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String value) {
		this.email = value;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String value) {
		this.country = value;
	}
	public String getState() {
		return state;
	}
	public void setState(String value) {
		this.state = value;
	}

}
