/*
 * Pairs one language code with its device-side text and its PC-side text, as a plain holder with
 * getters and setters.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

//Sprachabhängige Texte für Gerät und PC
public class LanObject {

	/**
	 * These fields are package-private, so classes in this package can read them without the
	 * getters.
	 */
	String lan = "";
	String deviceText = "";
	String pcText = "";
	
	public LanObject(String language, String deviceText, String pcText) 
	{
		this.lan = language;
		this.deviceText = deviceText;
		this.pcText = pcText;
	}
	
	public String getLan() {
		return lan;
	}
	public void setLan(String lan) {
		this.lan = lan;
	}
	public String getDeviceText() {
		return deviceText;
	}
	public void setDeviceText(String deviceText) {
		this.deviceText = deviceText;
	}
	public String getPcText() {
		return pcText;
	}
	public void setPcText(String pcText) {
		this.pcText = pcText;
	}
	
}
