/*
 * Parses one parameter line into a mutable holder. After the first space come semicolon-separated
 * parameter ID, scenario ID, enabled flag, ideal low and ideal high, stored in that order through
 * the setters.
 */
package com.ralriza.PrimeLab.devicectrl.data;

public class H2OParameter {
    private int mParamID;
    private int mSzenID;
    private boolean mEnabled;
    private double mIdealLow;
    private double mIdealHi;

    public H2OParameter(String parseme) throws Throwable {
        int spacepos = findNextChar(parseme, 0, ' ');
        if (spacepos == -1) {
            throw new Throwable("H2OParameter malformed input");
        }
        // There is no field-count check here. Fewer than five fields throws
        // ArrayIndexOutOfBoundsException and a non-numeric field throws NumberFormatException,
        // both unchecked, while extra fields are ignored.
        String[] values = parseme.replace("-inf", "-Infinity").replace("inf", "Infinity").replace("nan", "Infinity").replace("-NaN", "-Infinity").substring(spacepos + 1).split(";");
        setmParamID(Integer.parseInt(values[0]));
        setmSzenID(Integer.parseInt(values[1]));
        // Only the value 1 enables the parameter; 0, 2 or -1 all give false.
        setmEnabled(Integer.parseInt(values[2]) == 1);
        setmIdealLow(Double.parseDouble(values[3]));
        setmIdealHi(Double.parseDouble(values[4]));
    }

    private static int findNextChar(String s, int offset, char c) {
        if (offset <= s.length()) {
            for (int i = offset; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public int getmParamID() {
        return mParamID;
    }

    public void setmParamID(int mParamID) {
        this.mParamID = mParamID;
    }

    public int getmSzenID() {
        return mSzenID;
    }

    public void setmSzenID(int mSzenID) {
        this.mSzenID = mSzenID;
    }

    public boolean ismEnabled() {
        return mEnabled;
    }

    public void setmEnabled(boolean mEnabled) {
        this.mEnabled = mEnabled;
    }

    public double getmIdealLow() {
        return mIdealLow;
    }

    public void setmIdealLow(double mIdealLow) {
        this.mIdealLow = mIdealLow;
    }

    public double getmIdealHi() {
        return mIdealHi;
    }

    public void setmIdealHi(double mIdealHi) {
        this.mIdealHi = mIdealHi;
    }
}
