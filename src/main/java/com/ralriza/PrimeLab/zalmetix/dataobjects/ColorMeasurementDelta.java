/*
 * Combines two ColorMeasurement objects into a difference or a ratio. The constructor stores both
 * and runs calcSub for type 0 or calcDiv for type 1. Any other type leaves every delta array at
 * zero. Subtraction works on the color values both measurements have already computed. Division
 * instead divides the spectra and recomputes every color value from the ratio spectrum through the
 * native wrapper.
 */
package com.ralriza.PrimeLab.zalmetix.dataobjects;

import de.zalmetix.android.jencolorlib.jniWrapper;

public class ColorMeasurementDelta 
{

	
	private int type = 0;
	private double[] xyzBig_Delta = {0,0,0};
	private double[] lab_Delta = {0,0,0};
	private double[] luv_Delta = {0,0,0};
	private double[] yxY_Delta = {0,0,0};
	/**
	 * Has seven entries, and both calc methods read exactly this many spectral values from each
	 * measurement, so a shorter spectra array throws an index exception.
	 */
	private double[] spectra_Delta = {0,0,0,0,0,0,0};
	private jniWrapper wrapper = new jniWrapper();
	
	ColorMeasurement c1 = null;
	ColorMeasurement c2 = null;
	
	
	/*
	 * typ 0: C1 - C2, typ 1: C2 / C1
	 * */
	public ColorMeasurementDelta(ColorMeasurement c1, ColorMeasurement c2, int typ) throws Exception
	{
		try
		{
			this.c1 = c1;
			this.c2 = c2;
			type = typ;
			switch(type)
			{
			case 0:
				calcSub();
				break;
			case 1:
				calcDiv();
				break;
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a null measurement or an array that is too short, is rethrown
			// as a plain Exception that carries only the original message.
			throw new Exception("Error in ColorMeasurementDelta: "+ex.getMessage());
		}
	}
	
	public ColorMeasurement toColorMeasurement()
	{
		// The new ColorMeasurement runs its own conversions on the delta spectra, so for type 0
		// its color values come from the subtracted spectrum, not from the subtracted color values
		// held here.
		return new ColorMeasurement(spectra_Delta,0);
	}
	
	public ColorMeasurement getC1() {
		return c1;
	}

	public ColorMeasurement getC2() {
		return c2;
	}
	
	public int getType() {
		return type;
	}
	
	public double[] getXyzBig_Delta() {
		return xyzBig_Delta;
	}
	public double[] getLab_Delta() {
		return lab_Delta;
	}
	public double[] getLuv_Delta() {
		return luv_Delta;
	}
	public double[] getYxY_Delta() {
		return yxY_Delta;
	}
	public double[] getSpectra_Delta() {
		return spectra_Delta;
	}
	
	private void calcDiv()
	{
		// By double arithmetic, dividing by a zero entry gives Infinity, or NaN when both entries
		// are zero. For example, 0.8 / 0.4 gives 2.0.
		for(int i=0; i < spectra_Delta.length; i++)
			spectra_Delta[i] = getC2().getSpectra()[i] / getC1().getSpectra()[i];
		double[] illuminant = {};
		//spectra, type, useEmissiveData, startWavelength, endwavelength, stepsize, illum10nm20nm[], returnXYZ[]
		wrapper.JCLSpectraToXYZ(spectra_Delta, 1, 0, 420, 670, 6, illuminant, xyzBig_Delta);
		
		//xyz, xyy, return abc, output in XYZ aus 0, 1
		wrapper.JCLXYZ2XYY(xyzBig_Delta, yxY_Delta,1, 0);
		//xyz, lab, refWhitePoint, wpdefnr(de65), input aus 0, 1, CIELab15 aus 0, 1
		wrapper.JCLXYZ2LAB(xyzBig_Delta, lab_Delta, 1, 1,0,0);
		//xyz, luv, illum aus 0, 1, wpdefnr, mittlere absolute Helligkeit, rel ntsc
		wrapper.JCLXYZ2LUV(xyzBig_Delta, luv_Delta, 1, 1,0,0);
	}
	
	private void calcSub()
	{
		for(int i = 0; i < spectra_Delta.length; i++)
		{
			spectra_Delta[i] = getC1().getSpectra()[i] - getC2().getSpectra()[i];
		}
		for(int i = 0; i < xyzBig_Delta.length; i++)
			xyzBig_Delta[i] = getC1().getXyzBig()[i] - getC2().getXyzBig()[i];
		// Each component is c1 minus c2. For example, a Lab L of 52.0 against 48.5 gives a delta
		// of 3.5.
		for(int i=0; i < lab_Delta.length; i++)
			lab_Delta[i] = getC1().getLab()[i] - getC2().getLab()[i];
		for(int i=0; i<luv_Delta.length; i++)
			luv_Delta[i] = getC1().getLuv()[i] - getC2().getLuv()[i];
		for(int i=0; i<luv_Delta.length; i++)
			yxY_Delta[i] = getC1().getYxY()[i] - getC2().getYxY()[i];
	}
}
