/*
 * Declares the data-access contract for accounts and measurements, and each implementation reports
 * its kind through getDatabaseType. Callers add, read, update and delete accounts and measurements
 * by integer ID. A user's measurements can be read all at once or within a from-to range,
 * optionally narrowed by a list of integers.
 */
package com.ralriza.PrimeLab.data;

import java.util.ArrayList;

public interface DataInterface {
    enum DatabaseType { DBT_TEST, DBT_LOCAL, DBT_PRIMELAB, DBT_CLOUD }
    void addAccount(AccountData acc);
    /**
     * This method and getAllAccounts declare Throwable, so callers must catch or rethrow it.
     */
    AccountData getAccount(int id) throws Throwable;
    ArrayList<AccountData> getAllAccounts() throws Throwable;
    ArrayList<MeasurementData> getAllMeasurements();
    /**
     * ownerId is stored as the measurement's owner; the returned long is the result of the insert.
     */
    long addMeasurement(MeasurementData m, int ownerId);
    ArrayList<MeasurementData> getUserMeasurements(int accountId);
    ArrayList<MeasurementData> getUserMeasurements(int accountId, long from, long to);
    ArrayList<MeasurementData> getUserMeasurements(int accountId, long from, long to, ArrayList<Integer> filter);
    void updateMeasurement(MeasurementData m);
    void updateAccount(AccountData acc);
    void deleteMeasurement(int measurementId);
    void deleteAccount(int accountId);
    void deleteAccount(AccountData account);
    void deleteUserMeasurements(int accountId);
    DatabaseType getDatabaseType();
    public String getDatabaseName();
}
