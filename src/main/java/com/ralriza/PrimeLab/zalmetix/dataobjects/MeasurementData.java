package com.ralriza.PrimeLab.zalmetix.dataobjects;

/**
 * Ties one colour measurement to the water parameter whose ideal range it is rated against.
 */
public class MeasurementData
{
	private WaterParam waterParameter;
	private ColorMeasurement measValue;
	/**
	 * Codes: -1 undefined, 0 in range, 1 above max, 2 below min, 3 positive infinity, 4 negative
	 * infinity.
	 */
	private short measValueStatus;
	
	//-1 undefined, 0 ideal, 1 maxreached, 2 min reached, 3 PositiveInfinity, 4 NegativeInfinity
	
	//=============================================================//
	public MeasurementData(ColorMeasurement MeasValue, WaterParam WaterParameter)
	{
		measValue = MeasValue;
		waterParameter = WaterParameter;
		measValueStatus = -1;
	}

	//Funktion die den Status des Messwertes setzt (-1 undefined, 0 ideal, 1 maxreached, 2 min reached, 3 PositiveInfinity, 4 NegativeInfinity)
	public void SetMeasurementStatus()
	{
		// Bounds are inclusive: with min 7.0 and max 7.6, a result of 7.6 gives 0 and 7.61 gives
		// 1.
		double rangeMax = this.waterParameter.getIdealRangeMax();
		double rangeMin = this.waterParameter.getIdealRangeMin();
		double result = this.getMeasValue().getParamResult();
		
		//Ohne Grenzwerte wird der Wert undefiniert dargestellt
		if(rangeMin == 0 && rangeMax == 0)
			this.measValueStatus = -1;
		
		//Prüfe Wert ob er Infinity ist, sonst setze Infinity Status passend
		else if(result == Double.POSITIVE_INFINITY)
			this.measValueStatus = 3;
		else if(result == Double.NEGATIVE_INFINITY)
			this.measValueStatus = 4;
		
		else if(result != Double.NaN)
		{
			//Prüfe wo der Wert relativ zum Idealbereich liegt
			if(rangeMax >= result && rangeMin <= result)
				this.measValueStatus = 0;
			else if(rangeMax < result)
				this.measValueStatus = 1;
			else if(rangeMin > result)
				this.measValueStatus = 2;
		}
	}

	public WaterParam getWaterParameter() {
		return waterParameter;
	}

	public void setWaterParameter(WaterParam waterParameter) {
		this.waterParameter = waterParameter;
	}

	public ColorMeasurement getMeasValue() {
		return measValue;
	}

	public void setMeasValue(ColorMeasurement measValue) {
		this.measValue = measValue;
	}

	public short getMeasValueStatus() {
		return measValueStatus;
	}

	public void setMeasValueStatus(short measValueStatus) {
		this.measValueStatus = measValueStatus;
	}
	
}
