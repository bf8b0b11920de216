/*
 * Customer account record with name, address, contact and pool fields plus an origin tag,
 * convertible between several formats. It can be built from a space-prefixed, semicolon-separated
 * line of Base64 fields (origin PLD), from a database cursor row in fixed column order (origin
 * LOCAL), or from a list of strings decoded with b64d. It is written out as CSV, as a pipe-joined
 * net string, or as H2ORequestAtomicSet create, update and delete requests. Matching and duplicate
 * detection compare only surname, forename, street, zipcode and city.
 */
package com.ralriza.PrimeLab.data;

import android.database.Cursor;
import android.util.Base64;

import com.ralriza.PrimeLab.requests.H2ORequestAtomicSet;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.util.ArrayList;

public class AccountData
{
	/**
	 * The list constructor never sets the origin, so such records stay ORIGIN_NONE.
	 */
	private DataOrigin mOrigin = DataOrigin.ORIGIN_NONE;
	private int DBID;
	private String surname;
	private String forename;
	private String street;
	private String zipcode;
	private String city;
	/**
	 * From here on fields default to the empty string, while surname through city start as null
	 * until a constructor or setter fills them, so matches and compareTo need them set first.
	 */
	private String customerID = "";
	private String phone1 = "";
	private String phone2 = "";
	private String fax = "";
	private String email = "";
	private String country = "";
	private String canton = "";
	private String notes = "";
	private String pool_volume = "";
	private String pool_text = "";
	private String geo = "";
	
	
	public AccountData(DataOrigin o, int dbid)
	{
		this.setOrigin(o);
		this.setDBID(dbid);
	}

	public AccountData(String parseme) throws Throwable
	{
		// Everything up to and including the first space is dropped, e.g. "X 12;a;b;c" leaves
		// "12;a;b;c", which gives DBID 12 and three Base64 fields.
		int spacepos = StringHelpers.findNextChar(parseme, 0, ' ');
		
		if (spacepos==-1) throw new Throwable("H2OUser malformed input");
		
		this.setOrigin(DataOrigin.ORIGIN_PLD);
		
		parseme = parseme.substring(spacepos+1);
		String[] values = parseme.split(";");
		// At least four semicolon-separated pieces are required, since values[1] to values[3] are
		// read without a length check.
		this.setDBID(Integer.parseInt(values[0].trim()));
		// new String over the decoded bytes uses the platform default charset.
		surname = new String(Base64.decode(values[1], Base64.DEFAULT));
		forename = new String(Base64.decode(values[2], Base64.DEFAULT)); 
		street = new String(Base64.decode(values[3], Base64.DEFAULT)); 
		// A blank street is stored as the literal text "null", as are a missing zipcode, city or
		// customerID below.
		if (street.trim().equals("")) street = "null";
		if (values.length>4) zipcode = new String(Base64.decode(values[4], Base64.DEFAULT));
		else zipcode = "null";
		if (values.length>5) city = new String(Base64.decode(values[5], Base64.DEFAULT));
		else city = "null";
		if (values.length>6) customerID = new String(Base64.decode(values[6], Base64.DEFAULT));
		else customerID = "null";
	}

	public AccountData(Cursor cur)
	{
		int i = 0;
		this.setOrigin(DataOrigin.ORIGIN_LOCAL);
		// Column order must match exactly; column 0 is read as text and parsed to an int.
		this.setDBID(Integer.parseInt(cur.getString(i++)));
		this.setSurname(cur.getString(i++));
		this.setForename(cur.getString(i++));
		this.setStreet(cur.getString(i++));
		this.setZipcode(cur.getString(i++));
		this.setCity(cur.getString(i++));
		this.setCustomerID(cur.getString(i++));
		this.setPhone1(cur.getString(i++));
		this.setPhone2(cur.getString(i++));
		this.setFax(cur.getString(i++));
		this.setEmail(cur.getString(i++));
		this.setCountry(cur.getString(i++));
		this.setCanton(cur.getString(i++));
		this.setNotes(cur.getString(i++));
		this.setPool_volume(cur.getString(i++));
		this.setPool_text(cur.getString(i++));
		this.setGeo(cur.getString(i++));
	}
	
	public AccountData(ArrayList<String> data)
	{
		try
		{
			// Any failure, such as a missing index or a non-numeric id, is caught and sets DBID to
			// -1. Fields decoded before the failure keep their values, and the rest stay at their
			// defaults.
			DBID = Integer.parseInt(data.get(0));
			surname = StringHelpers.b64d(data.get(1));
			forename = StringHelpers.b64d(data.get(2));
			street = StringHelpers.b64d(data.get(3));
			zipcode = StringHelpers.b64d(data.get(4));
			city = StringHelpers.b64d(data.get(5));
			customerID = StringHelpers.b64d(data.get(6));
			phone1 = StringHelpers.b64d(data.get(7));
			phone2 = StringHelpers.b64d(data.get(8));
			fax = StringHelpers.b64d(data.get(9));
			email = StringHelpers.b64d(data.get(10));
			country = StringHelpers.b64d(data.get(11));
			canton = StringHelpers.b64d(data.get(12));
			notes = StringHelpers.b64d(data.get(13));
			pool_volume = StringHelpers.b64d(data.get(14));
			pool_text = StringHelpers.b64d(data.get(15));
			geo = StringHelpers.b64d(data.get(16));
		}catch (Exception e)
		{
			e.printStackTrace();
			this.DBID = -1;
		}
	}
	
	public DataOrigin getOrigin() {
		return mOrigin;
	}
	
	
	public void setOrigin(DataOrigin o) {
		this.mOrigin = o;
	}
	
	
	public int getDBID() {
		return DBID;
	}
	
	public String getSurname() {
		return surname;
	}

	public String getForename() {
		return forename;
	}

	public String getStreet() {
		return street;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getCity() {
		return city;
	}

	public String getCustomerID() {
		return customerID;
	}
	
	public String getPhone1()
	{
		return phone1;
	}
	
	public String getPhone2()
	{
		return phone2;
	}
	
	public String getFax()
	{
		return fax;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	
	public String getCountry()
	{
		return country;
	}

	public String getCanton()
	{
		return canton;
	}
	
	public String getNotes()
	{
		return notes;
	}
	
	public String getPool_volume() {
		return pool_volume;
	}
	
	public String getPool_text() {
		return pool_text;
	}
	
	public String getGeo() {
		return geo;
	}
	
	public boolean matches(String substring)
	{
		// The search is case-insensitive over six fields only, e.g. "ZUR" matches city "Zurich";
		// phone, email and notes are not searched.
		substring = substring.toLowerCase();
		
		if (getSurname().toLowerCase().contains(substring)) return true;
		if (getForename().toLowerCase().contains(substring)) return true;
		if (getCustomerID().toLowerCase().contains(substring)) return true;
		if (getCity().toLowerCase().contains(substring)) return true;
		if (getStreet().toLowerCase().contains(substring)) return true;
		if (getZipcode().toLowerCase().contains(substring)) return true;

		return false;
	}
	
	public String getCSVHeader()
	{
		String result = "";
		// Sixteen column names, in the same order getCSVString writes its values.
		result += "surname;forename;street;zipcode;city;customerid;";
		result += "phone1;phone2;fax;email;country;canton;notes;";
		result += "pool_volume;pool_text;geo(x/y)\n";
		return result;
	}
	public String getCSVString()
	{
		String result = "";
		// Each value is wrapped in double quotes and separated by semicolons, and the record ends
		// with a newline; null fields appear as "null".
		result += "\"" + surname + "\";\"" + forename + "\";\"" + street + "\";";
		result += "\"" + zipcode + "\";\"" + city + "\";\"" + customerID + "\";";
		result += "\"" + phone1 + "\";\"" + phone2 + "\";\"" + fax + "\";\"" + email + "\";";
		result += "\"" + country + "\";\"" + canton + "\";\"" + notes + "\";";
		result += "\"" + pool_volume + "\";\"" + pool_text + "\";\"" + geo + "\"\n"; 
		return result;
	}

	public String getNetString()
	{
		// Sixteen fields are each passed through b64e and joined with "|"; a null or empty geo is
		// sent as "0/0".
		return StringHelpers.b64e(surname)+"|"
			+ StringHelpers.b64e(forename)+"|"
			+ StringHelpers.b64e(street)+"|"
			+ StringHelpers.b64e(zipcode)+"|"
			+ StringHelpers.b64e(city)+"|"
			+ StringHelpers.b64e(customerID)+"|"
			+ StringHelpers.b64e(phone1)+"|"
			+ StringHelpers.b64e(phone2)+"|"
			+ StringHelpers.b64e(fax)+"|"
			+ StringHelpers.b64e(email)+"|"
			+ StringHelpers.b64e(country)+"|"
			+ StringHelpers.b64e(canton)+"|"
			+ StringHelpers.b64e(notes)+"|"
			+ StringHelpers.b64e(pool_volume)+"|"
			+ StringHelpers.b64e(pool_text)+"|"
			+ StringHelpers.b64e((geo!=null && !geo.equals(""))?geo:"0/0");
	}
	
	public String getUniqueID()
	{
		// The parts are joined with no separator, so surname "ab" with forename "c" gives the same
		// ID as "a" with "bc".
		String r = surname + forename + street + zipcode + city;
		
		return new String(Base64.encode(r.getBytes(), Base64.DEFAULT));
	}
	
	public boolean compareTo(AccountData to)
	{
		// Returns equality on the five identity fields, not an ordering; a null field on this side
		// throws.
		return ((surname.equals(to.surname))
		&&(forename.equals(to.forename))
		&&(street.equals(to.street))
		&&(zipcode.equals(to.zipcode))
		&&(city.equals(to.city)));
	}
	
	public AccountData isInList(ArrayList<AccountData> list)
	{		
		// Returns the first element equal on the identity fields, or null if none is.
		for(int i = 0; i < list.size(); i++)
		{
			if (compareTo(list.get(i))) return list.get(i);
		}
		return null;
	}
	
	public AccountData() {
		// A DBID of -1 marks a record not yet stored.
		this(DataOrigin.ORIGIN_NONE,-1);
	}

	public void setDBID(int id){
		this.DBID = id;
	}
	
	public void setSurname(String arg) {
		this.surname = arg;
	}


	public void setForename(String arg) {
		this.forename = arg;
	}


	public void setStreet(String arg) {
		this.street = arg;
	}


	public void setZipcode(String arg) {
		this.zipcode = arg;
	}


	public void setCity(String arg) {
		this.city = arg;
	}


	public void setCustomerID(String arg) {
		this.customerID = arg;
	}


	public void setPhone1(String arg) {
		this.phone1 = arg;
	}


	public void setPhone2(String arg) {
		this.phone2 = arg;
	}


	public void setFax(String arg) {
		this.fax = arg;
	}


	public void setEmail(String arg) {
		this.email = arg;
	}


	public void setCountry(String arg) {
		this.country = arg;
	}
	
	public void setCanton(String arg) {
		this.canton = arg;
	}
	
	public void setNotes(String arg) {
		this.notes = arg;
	}
	
	public void setPool_volume(String pool_volume) {
		this.pool_volume = pool_volume;
	}
	
	public void setPool_text(String pool_text) {
		this.pool_text = pool_text;
	}
	
	public void setGeo(String arg) {
		this.geo = arg;
	}
	
	public H2ORequestAtomicSet createH2ORequest()
	{
		String parm = "";
		// The create request carries six fields and no DBID.
		parm += StringHelpers.b64e(surname)+";"+StringHelpers.b64e(forename)+";";
		parm += StringHelpers.b64e(street)+";"+StringHelpers.b64e(zipcode)+";";
		parm += StringHelpers.b64e(city)+";"+StringHelpers.b64e(customerID);
		return new H2ORequestAtomicSet("h2oau",parm,5000);
	}
	
	public H2ORequestAtomicSet updateH2ORequest()
	{
		String parm = "";
		// The update request puts the DBID first, followed by the same six fields as the create
		// request.
		parm += getDBID()+";";
		parm += StringHelpers.b64e(surname)+";"+StringHelpers.b64e(forename)+";";
		parm += StringHelpers.b64e(street)+";"+StringHelpers.b64e(zipcode)+";";
		parm += StringHelpers.b64e(city)+";"+StringHelpers.b64e(customerID);
		return new H2ORequestAtomicSet("h2ouu",parm,5000);
	}
	
	public H2ORequestAtomicSet deleteH2ORequest()
	{
		// A delete request is built only for records with a positive DBID that came from PLD; in
		// every other case the result is null, so callers must check for null.
		if ((getDBID()>0)&&(this.getOrigin().equals(DataOrigin.ORIGIN_PLD)))
		{
			String parm = ""+getDBID();
			return new H2ORequestAtomicSet("h2odu",parm,5000);
		} else return null;
	}
}
