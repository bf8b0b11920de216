/*
 * Parses one text line of measurement data. Everything up to the first space is skipped, and the
 * rest must be exactly 13 semicolon-separated fields: four integers (time stamp, user, scenario
 * and parameter ID) followed by nine doubles (value, ideal low and high, and six readings). The
 * object is read-only after construction, and getUUID derives an identity string from a subset of
 * the parsed fields.
 */
package com.ralriza.PrimeLab.devicectrl.data;

import android.util.Base64;
import android.util.Log;

public class H2OMeasurement {
    private int mTimeStamp;
    private int mUserID;
    private int mScenarioID;
    private int mParamID;
    private double mParamValue;
    private double mIdealLow;
    private double mIdealHigh;
    private double mP430;
    private double mP470;
    private double mP520;
    private double mP570;
    private double mP640;
    private double mP690;

    public H2OMeasurement(String parseme) throws Throwable {
        int spacepos = findNextChar(parseme, 0, ' ');
        if (spacepos == -1) {
            throw new Throwable("H2OMeasurement malformed input");
        }

        // Rewrites lowercase inf and nan tokens into spellings Double.parseDouble accepts; nan
        // becomes Infinity, not NaN. "-inf" is replaced before "inf" so that the sign is kept.
        String parseBuffer = parseme.replace("-inf", "-Infinity").replace("inf", "Infinity").replace("nan", "Infinity").replace("-NaN", "-Infinity");
        String[] values = parseBuffer.substring(spacepos + 1).split(";");
        // String.split drops trailing empty strings, so a line whose last field is empty also
        // fails this check.
        if (values.length != 13) {
            throw new Throwable("H2OMeasurement not enough data!");
        } else {
            try {
                mTimeStamp = Integer.parseInt(values[0]);
                mUserID = Integer.parseInt(values[1]);
                mScenarioID = Integer.parseInt(values[2]);
                mParamID = Integer.parseInt(values[3]);
                mParamValue = Double.parseDouble(values[4]);
                mIdealLow = Double.parseDouble(values[5]);
                mIdealHigh = Double.parseDouble(values[6]);
                mP430 = Double.parseDouble(values[7]);
                mP470 = Double.parseDouble(values[8]);
                mP520 = Double.parseDouble(values[9]);
                mP570 = Double.parseDouble(values[10]);
                mP640 = Double.parseDouble(values[11]);
                mP690 = Double.parseDouble(values[12]);
            } catch (NumberFormatException e) {
                // Logs the line after the token rewriting, not the raw input.
                Log.w("H2OMeasurement", parseBuffer);
                throw new Throwable("H2OMeasurement malformed input (NFE)");
            }
        }
    }

    public int getTimeStamp() {
        return mTimeStamp;
    }

    public int getUserID() {
        return mUserID;
    }

    public int getScenarioID() {
        return mScenarioID;
    }

    public int getParamID() {
        return mParamID;
    }

    public double getValue() {
        return mParamValue;
    }

    public double getIdealLow() {
        return mIdealLow;
    }

    public double getIdealHigh() {
        return mIdealHigh;
    }

    public double getP430() {
        return mP430;
    }

    public double getP470() {
        return mP470;
    }

    public double getP520() {
        return mP520;
    }

    public double getP570() {
        return mP570;
    }

    public double getP640() {
        return mP640;
    }

    public double getP690() {
        return mP690;
    }

    public String getUUID() {
        // Concatenates the time stamp, four of the readings, the scenario, the parameter ID and
        // the value. The user ID, the ideal bounds and the 430 and 690 readings do not affect the
        // result, so two measurements that differ only there get the same UUID. Base64.DEFAULT
        // output ends with a newline.
        String identity = "UUID" + mTimeStamp + mP470 + mP520 + mP570 + mP640 + mScenarioID + mParamID + mParamValue;
        return new String(Base64.encode(identity.getBytes(), Base64.DEFAULT));
    }

    /**
     * Returns the index of the first c at or after offset, or -1 when there is none or when offset
     * lies past the end.
     */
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
}
