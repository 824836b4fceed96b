/*
 * Holds one error-log entry and compares entries by content, so duplicates can be found with
 * equals and in hash-based collections. getLogGrid flattens an entry into rows for display.
 */
package com.hz.iriszhao.nxtool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One record of the inverter's error log: its time, the power and safety errors as [name, code]
 * pairs, and the state it was in.
 */
public class DeviceLog {
    private String date = "";
    private List<String[]> powerError = new ArrayList<>();
    private List<String[]> safetyError = new ArrayList<>();
    private String type = "";

    public DeviceLog() {
    }

    public DeviceLog(String date, List<String[]> power, List<String[]> safety, String type) {
        setLog(date, power, safety, type);
    }

    public void setLog(String date, List<String[]> power, List<String[]> safety, String type) {
        this.date = date;
        // The given lists are stored themselves, not copied, so later changes to them change this
        // record.
        this.powerError = power;
        this.safetyError = safety;
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public List<String[]> getPowerError() {
        return powerError;
    }

    public List<String[]> getSafetyError() {
        return safetyError;
    }

    public int getPowerErrorNumber() {
        return powerError.size();
    }

    public int getSafetyErrorNumber() {
        return safetyError.size();
    }

    /**
     * The record as rows: date, type, then one row for each power and each safety error.
     */
    public List<String[]> getLogGrid() {
        List<String[]> grid = new ArrayList<>();
        grid.add(new String[]{date});
        grid.add(new String[]{type});
        // For example, a record with one power and two safety errors yields five rows, the first
        // two holding a single cell each.
        grid.addAll(powerError);
        grid.addAll(safetyError);
        return grid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceLog)) {
            return false;
        }
        DeviceLog other = (DeviceLog) o;
        // Error lists are compared pair by pair with Arrays.equals, so the same errors in another
        // order make two records unequal.
        return date.equals(other.date) && type.equals(other.type)
                && sameErrors(powerError, other.powerError) && sameErrors(safetyError, other.safetyError);
    }

    private static boolean sameErrors(List<String[]> a, List<String[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields in the same order as equals, so records that are equal get the
        // same hash.
        int hash = date.hashCode() * 31 + type.hashCode();
        for (String[] error : powerError) {
            hash = hash * 31 + Arrays.hashCode(error);
        }
        for (String[] error : safetyError) {
            hash = hash * 31 + Arrays.hashCode(error);
        }
        return hash;
    }
}
