/*
 * Holds one scenario's group, ID, stage count and license state, built either from explicit values
 * or by parsing a line whose part after the first space is group;scenario;license;stages. The
 * idMin and idMax bounds are never parsed and stay 0 until their setters are called.
 */
package com.ralriza.PrimeLab.devicectrl.data;

public class H2OScenario {
    private int groupID;
    private int scenarioID;
    private int stageCount;
    private boolean isLicensed;
    /**
     * Stays -1 when the first constructor is used or when parsing fails before this field is
     * assigned.
     */
    private int licensedState = -1;
    private double idMin;
    private double idMax;


    public H2OScenario(int gid, int scenid, int stagecnt, boolean islic) {
        groupID = gid;
        scenarioID = scenid;
        stageCount = stagecnt;
        isLicensed = islic;
    }

    public H2OScenario(String parseme) throws Throwable {
        int spacepos = findNextChar(parseme, 0, ' ');
        if (spacepos == -1) {
            throw new Throwable("H2OScenario malformed input");
        }
        String[] values = parseme.substring(spacepos + 1).split(";");

        // Parse errors are only printed, so fields assigned before the failing one keep their
        // values and the rest keep their defaults.
        try {
            groupID = Integer.parseInt(values[0]);
            scenarioID = Integer.parseInt(values[1]);
            // The license field is read twice: as a flag that is true only for exactly 1, and as
            // the raw number. A value of 2 therefore gives false here but 2 from getLicensed.
            isLicensed = values[2].trim().equals("1");
            stageCount = Integer.parseInt(values[3].trim());
            licensedState = Integer.parseInt(values[2].trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getIdMin() {
        return idMin;
    }

    public double getIdMax() {
        return idMax;
    }

    public void setIdMin(double d) {
        this.idMin = d;
    }

    public void setIdMax(double d) {
        this.idMax = d;
    }

    public int getLicensed() {
        return licensedState;
    }

    public int getGroupID() {
        return groupID;
    }

    public int getScenarioID() {
        return scenarioID;
    }

    public int getStageCount() {
        return stageCount;
    }

    public boolean getisLicensed() {
        return isLicensed;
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
}
