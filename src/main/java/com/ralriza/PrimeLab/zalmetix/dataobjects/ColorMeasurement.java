package com.ralriza.PrimeLab.zalmetix.dataobjects;

import de.zalmetix.android.jencolorlib.jniWrapper;

/**
 * Holds a 7-value spectrum and the XYZ, xyY, Lab and Luv values the native colour library derives
 * from it when the object is built.
 */
public class ColorMeasurement 
{
	private double[] xyzBig = {0,0,0};
	private double[] lab = {0,0,0};
	private double[] luv = {0,0,0};
	private double[] yxY = {0,0,0};
	/**
	 * Seven channels, matching the 420 to 670 nm range used below in steps of 6 in the native
	 * call.
	 */
	private double[] spectra = {0,0,0,0,0,0,0};
	
	//Ergebniswert des Parameters zur Messung
	private double paramResult = Double.NaN;
	private jniWrapper wrapper = new jniWrapper();

	/**
	 * Stores the caller's spectrum array without copying, so later changes to it show up here. If
	 * a native call throws, the exception is only printed and the colour arrays keep whatever
	 * values they had reached.
	 */
	public ColorMeasurement(double[] spectra, double parameterResult) 
	{
		try
		{
			this.paramResult = parameterResult;
			this.spectra = spectra;
			// An empty illuminant array is passed as the illum10nm20nm argument.
			double[] illuminant = {};
			//spectra, type, useEmissiveData, startWavelength, endwavelength, stepsize, illum10nm20nm[], returnXYZ[]
			wrapper.JCLSpectraToXYZ(spectra, 1, 0, 420, 670, 6, illuminant, xyzBig);
			//xyz, xyy, return abc, output in XYZ aus 0, 1
			wrapper.JCLXYZ2XYY(xyzBig, yxY,1, 0);
			//xyz, lab, refWhitePoint, wpdefnr(de65), input aus 0, 1, CIELab15 aus 0, 1
			wrapper.JCLXYZ2LAB(xyzBig, lab, 1, 1,0,0);
			//xyz, luv, illum aus 0, 1, wpdefnr, mittlere absolute Helligkeit, rel ntsc
			wrapper.JCLXYZ2LUV(xyzBig, luv, 1, 1,0,0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public ColorMeasurement(double[] spectra)
	{
		try
		{
			this.paramResult = 0;
			this.spectra = spectra;
			double[] illuminant = {};
			//spectra, type, useEmissiveData, startWavelength, endwavelength, stepsize, illum10nm20nm[], returnXYZ[]
			wrapper.JCLSpectraToXYZ(spectra, 1, 0, 420, 670, 6, illuminant, xyzBig);
			//xyz, xyy, return abc, output in XYZ aus 0, 1
			wrapper.JCLXYZ2XYY(xyzBig, yxY,1, 0);
			//xyz, lab, refWhitePoint, wpdefnr(de65), input aus 0, 1, CIELab15 aus 0, 1
			wrapper.JCLXYZ2LAB(xyzBig, lab, 1, 1,0,0);
			//xyz, luv, illum aus 0, 1, wpdefnr, mittlere absolute Helligkeit, rel ntsc
			wrapper.JCLXYZ2LUV(xyzBig, luv, 1, 1,0,0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public double[] getXyzBig() {
		return xyzBig;
	}
	public void setXyzBig(double[] xyzBig) {
		this.xyzBig = xyzBig;
	}
	public double[] getLab() {
		return lab;
	}
	public void setLab(double[] lab) {
		this.lab = lab;
	}
	public double[] getLuv() {
		return luv;
	}
	public void setLuv(double[] luv) {
		this.luv = luv;
	}
	public double[] getYxY() {
		return yxY;
	}
	/**
	 * Same array as getYxY; the two names share state.
	 */
	public double[] getxyY() {
		return yxY;
	}
	public void setYxY(double[] yxY) {
		this.yxY = yxY;
	}
	public double[] getSpectra() {
		return spectra;
	}
	public void setSpectra(double[] spectra) {
		this.spectra = spectra;
	}
	
	public double getParamResult()  {
		return paramResult;
	}

	public void setParamResult(double paramResult)  {
		this.paramResult = paramResult;
	}
	
	/**
	 * A null spectrum makes the first loop throw; the colour arrays are null-checked and each
	 * shows its first three entries.
	 */
	public String ToString()
	{
		StringBuilder sb = new StringBuilder();
		double[] XYZ = this.getXyzBig();
		sb.append("Spectra: ");
		for(double sp: spectra)
			sb.append(sp+" ");
		if(XYZ == null)
			sb.append("XYZ null; "); 
		else
		{
			sb.append("XYZ:");
			sb.append(XYZ[0]+"");
			sb.append("," + XYZ[1]);
			sb.append("," + XYZ[2] + "; ");
		}
		if(yxY == null)
			sb.append("xyY null; "); 
		else
		{
			sb.append("xyY:");
			sb.append(yxY[0]+"");
			sb.append("," + yxY[1]);
			sb.append("," + yxY[2] + "; ");
		}
		if(lab == null)
			sb.append("Lab null; "); 
		else
		{
			sb.append("Lab:");
			sb.append(lab[0]+"");
			sb.append("," + lab[1]);
			sb.append("," + lab[2] + "; ");
		}
		if(luv == null)
			sb.append("luv null; "); 
		else
		{
			sb.append("Luv:");
			sb.append(luv[0]+"");
			sb.append("," + luv[1]);
			sb.append("," + luv[2]);
		}
		return sb.toString();
	}
}
