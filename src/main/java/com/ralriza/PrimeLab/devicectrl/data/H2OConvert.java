/*
 * Compares externally supplied accounts and measurement reports with what DatabaseHandler already
 * holds, and counts or imports only the entries whose unique ID or UUID is not yet present
 * locally. Each method loads the complete local list once and matches entries by nested linear
 * scans. Imports go straight into the database when cc is null and to the CloudConnection
 * otherwise. A report is imported only if its owner's unique ID already belongs to an account in
 * the database, so users must be present locally before their reports can be imported.
 */
package com.ralriza.PrimeLab.devicectrl.data;

import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;

import java.util.ArrayList;

public final class H2OConvert {
    /**
     * Starts from the incoming count and subtracts one for every (incoming, local) pair with equal
     * unique IDs. For example, 5 incoming users of which 2 already exist locally give 3.
     */
    public static int getImportableUserCount(ArrayList<AccountData> h2ousers, DatabaseHandler db) throws Throwable {
        ArrayList<AccountData> local_users = db.getAllAccounts();
        int result = h2ousers.size();

        // walk through the h2ousers and check for already existing user entries
        for (int i = 0; i < h2ousers.size(); i++) {
            for (int j = 0; j < local_users.size(); j++) {
                if (h2ousers.get(i).getUniqueID().equals(local_users.get(j).getUniqueID())) {
                    result--;
                }
            }
        }

        return result;
    }

    /**
     * Returns how many users were handed on for storage. The local list is read once before any
     * insert, and the inner loop stops at the first match.
     */
    public static int importUniqueUsers(ArrayList<AccountData> h2ousers, DatabaseHandler db, CloudConnection cc) throws Throwable {
        int result = 0;
        ArrayList<AccountData> local_users = db.getAllAccounts();

        for (int i = 0; i < h2ousers.size(); i++) {
            boolean found = false;
            for (int j = 0; j < local_users.size(); j++) {
                if (h2ousers.get(i).getUniqueID().equals(local_users.get(j).getUniqueID())) {
                    found = true; // user already exists
                    break;
                }
            }

            if (!found) {
                // user does not yet exists in local database - import it
                if (cc == null) {
                    db.addAccount(h2ousers.get(i));
                } else {
                    cc.addUser(h2ousers.get(i));
                }
                result++;
            }
        }

        return result;
    }

    /**
     * A report counts only if its UUID is new and its owner resolves to a local account. The
     * report's owner ID is looked up among h2ousers by DB ID, that user's unique ID is then looked
     * up among the local accounts, and the local DB ID found replaces the owner ID.
     */
    public static int importUniqueReports(ArrayList<MeasurementData> reports, ArrayList<AccountData> h2ousers, String devSerial, DatabaseHandler db, CloudConnection cc) throws Throwable {
        int result = 0;
        ArrayList<MeasurementData> local_reports = db.getAllMeasurements();
        ArrayList<AccountData> local_users = db.getAllAccounts();

        // check each report
        for (int i = 0; i < reports.size(); i++) {
            boolean reportExists = false;

            // first check for already existing reports
            for (int j = 0; j < local_reports.size(); j++) {
                if (reports.get(i).getUUID().equals(local_reports.get(j).getUUID())) {
                    reportExists = true;
                    break;
                }
            }

            if (!reportExists) {
                // import report into local database
                int remote_user_id = reports.get(i).getOwnerID();

                // find the user that created the report
                String user_uuid = "";
                // If several accounts share the DB ID, the last one wins. With none, user_uuid
                // stays empty and the report is skipped.
                for (AccountData account : h2ousers) {
                    if (account.getDBID() == remote_user_id) {
                        user_uuid = account.getUniqueID();
                    }
                }

                // if we have a valid UUUID get db-id of local user
                if (!user_uuid.trim().equals("")) {
                    // get the matching local user
                    int local_user_id = -1;
                    for (int k = 0; k < local_users.size(); k++) {
                        if (local_users.get(k).getUniqueID().equals(user_uuid)) {
                            local_user_id = local_users.get(k).getDBID();
                        }
                    }

                    // user found.. add report after changing serial
                    if (local_user_id > -1) {
                        // The caller's report objects are modified in place, so after the call
                        // they carry the new device serial and the local owner ID.
                        reports.get(i).setDevSerial(devSerial);
                        reports.get(i).setOwnerID(local_user_id);

                        if (cc == null) {
                            db.addMeasurement(reports.get(i), local_user_id);
                        } else {
                            cc.addReport(reports.get(i));
                        }

                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same counting as getImportableUserCount, matching reports by UUID instead of users by unique
     * ID.
     */
    public static int getImportableReportCount(ArrayList<MeasurementData> h2oreports, DatabaseHandler db) {
        ArrayList<MeasurementData> local_reports = db.getAllMeasurements();
        int result = h2oreports.size();

        // walk through the h2oreports and check for already existing report entries
        for (int i = 0; i < h2oreports.size(); i++) {
            for (int j = 0; j < local_reports.size(); j++) {
                if (h2oreports.get(i).getUUID().equals(local_reports.get(j).getUUID())) {
                    result--;
                }
            }
        }

        return result;
    }
}
