/*
 * Stores and reads app settings as key-value pairs in one private SharedPreferences file named by
 * prefsFile. Four generic getters and four setters wrap each value type, and every app-specific
 * accessor below delegates to them with a fixed key string. Getters fall back to fixed defaults
 * when a key is absent: false, -1, -1 and the empty string. Several accessors turn those defaults
 * into their own values, and some write that value back so later reads find it stored. Each setter
 * commits on its own, so writes are not batched across calls.
 */
package com.ralriza.PrimeLab.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralriza.PrimeLab.R;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

public final class AppSharedPreferences {

    /**
     * Every accessor opens this same file name in private mode, so renaming it leaves previously
     * saved values unreadable.
     */
    public static final String prefsFile = "file_pref_1";

    // GENERIC

    public static boolean getBoolean(String key, Context c) {
        // An absent key reads as false, so boolean flags such as first_time_setup and cl_active
        // start out false.
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static int getInt(String key, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // -1 is the absent-key default, and callers below compare against it to detect an unset
        // value; a stored -1 therefore reads the same as no value at all.
        return prefs.getInt(key, -1);
    }

    public static long getLong(String key, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // Also -1 when absent, so getClChk and both filter bounds return -1 until something has
        // been saved.
        return prefs.getLong(key, -1);
    }

    public static String getString(String key, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // Absent keys read as the empty string, which the FTP, slave, last-mac and operator
        // getters test with equals("") to substitute their own defaults.
        return prefs.getString(key, "");
    }

    /**
     * PUTTERS
     */

    public static void setBoolean(String key, boolean value, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // commit writes synchronously and returns after the write, so a get right after sees the
        // new value; every setter here follows the same open, put, commit steps.
        edit.commit();
    }

    public static void setInt(String key, int value, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void setLong(String key, long value, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.commit();

    }

    public static void setString(String key, String value, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    // APP SPECIFIC

    // current app version

    public static void setAppVersion(int value, Context c) {
        setInt("app_v", value, c);
    }

    public static int getAppVersion(Context c) {
        return getInt("app_v", c);
    }

    /**
     * IMPORT
     **/

    // autoimport data; default true
    public static int getAutoimportPrefs(Context c) {
        // When the key has never been stored, -1 comes back, and 1 is then written and returned.
        // On a fresh install the steps are -1, then store 1, then return 1, so the default is
        // persisted on first read.
        int temp = getInt("auto_import_data", c);
        if (temp == -1) {
            setInt("auto_import_data", 1, c);
            temp = 1;
        }
        return temp;
    }

    public static void setAutoimportPrefs(Context c, int i) {
        setInt("auto_import_data", i, c);
    }


    // autodelete after importing data; default true
    public static int getAutoDeleteAfterImport(Context c) {
        // Uses the same store-on-first-read default of 1 as getAutoimportPrefs, under its own key.
        int temp = getInt("auto_delete_after_import", c);
        if (temp == -1) {
            setInt("auto_delete_after_import", 1, c);
            temp = 1;
        }
        return temp;
    }

    public static void setAutoDeleteAfterImport(Context c, int i) {
        setInt("auto_delete_after_import", i, c);
    }

    /**
     * APP SETTINGS
     **/

    // AppLang
    public static void setStateLangId(Context c, int lang) {
        setInt("state_lang_id", lang, c);
    }

    public static int getStateLangId(Context c) {
        int temp = getInt("state_lang_id", c);
        // An unset value (-1) maps to index 0, the same index getStateLangStr turns into "en".
        return temp != -1 ? temp : 0;
    }

    public static String getStateLangStr(Context c) {
        int temp = getInt("state_lang_id", c);

        // Indexes 0 to 7 map to language codes in this order; -1 or any other value falls through
        // to "en".
        if (temp == 0) {
            return "en";
        } else if (temp == 1) {
            return "de";
        } else if (temp == 2) {
            return "es";
        } else if (temp == 3) {
            return "fr";
        } else if (temp == 4) {
            return "ru";
        } else if (temp == 5) {
            return "cn";
        } else if (temp == 6) {
            return "tr";
        } else if (temp == 7) {
            return "nl";
        } else
            return "en";

    }

    public static int getStateLangDBInt(Context c) {
        int temp = getInt("state_lang_id", c);
        // Offsets the stored index by 1000, so index 2 gives 1002. There is no -1 check here, so
        // an unset value gives 999 rather than the 1000 that getStateLangId's default of 0 would
        // suggest.
        return temp + 1000;
    }

    // End App Lang


    /**
     * CLOUDiOT
     **/
    // cloud IP and port
    public static void setCloudPort(Context c, int port) {
        setInt("cl_port", port, c);
    }

    public static void setCloudIP(Context c, String ip) {
        setString("cl_ip", ip, c);
    }

    public static int getCloudPort(Context c) {
        // Returns -1 when no port has been stored.
        return getInt("cl_port", c);
    }

    public static String getCloudIP(Context c) {
        return getString("cl_ip", c);
    }

    // cloud enabled?
    public static void setCloudActive(Context c, boolean active) {
        setBoolean("cl_active", active, c);
    }

    public static boolean getCloudActive(Context c) {
        return getBoolean("cl_active", c);
    }

    // cloud is SU?
    public static boolean getCloudIsSU(Context c) {
        return getBoolean("cl_isSu", c);
    }

    public static void setCloudIsSU(Context c, boolean isSU) {
        setBoolean("cl_isSu", isSU, c);
    }

    // cloud AR
    public static int getCloudAR(Context c) {
        return getInt("cl_ar", c);
    }

    public static void setCloudAR(Context c, int ar) {
        setInt("cl_ar", ar, c);
    }

    // cloud supervisor
    public static String getCloudSU(Context c) {
        return getString("cl_mySU", c);
    }

    public static void setCloudSU(Context c, String su) {
        setString("cl_mySU", su, c);
    }

    // cloud slave; "null" when not set
    public static String getCloudSlave(Context c) {
        // An absent key and a stored empty string both yield the literal text "null", and
        // setCloudSlave stores that text for null or empty input. Callers therefore get a string
        // to compare against, never a Java null.
        return (getString("cl_slv", c).equals("")) ? "null" : getString("cl_slv", c);
    }

    public static void setCloudSlave(Context c, String slave) {
        setString("cl_slv", slave == null || slave.equals("") ? "null" : slave, c);
    }

    // cloud has data?
    public static void setCloudDataAvailable(Context c, boolean available) {
        setBoolean("cl_has_data", available, c);
    }

    public static boolean getCloudDataAvailable(Context c) {
        return getBoolean("cl_has_data", c);
    }

    /**
     * CLOUD SYNC SETTINGS
     **/

    // db location for cloud sync
    public static void setDbLocation(Context c, String location) {
        setString("db_location", location, c);
    }

    public static String getDbLocation(Context c) {
        return getString("db_location", c);
    }

    // current user
    public static void setClUser(Context c, String usr) {
        setString("db_user", usr, c);
    }

    public static String getClUser(Context c) {
        return getString("db_user", c);
    }

    // cloud lastchkdata
    public static long getClChk(Context c) {
        return getLong("db_cchk", c);
    }

    public static void setClChk(Context c, long timestamp) {
        setLong("db_cchk", timestamp, c);
    }

    /**
     * RCENTER
     **/

    // rcenter (current) account ID
    public static void setRCID(Context c, int id) {
        setInt("rc_acc_id", id, c);
    }

    public static int getRCID(Context c) {
        // Returns -1 when no account ID has been stored.
        return getInt("rc_acc_id", c);
    }

    // rcenter set zero account
    public static void setRCSZID(Context c, int id) {
        setInt("rc_sz_id", id, c);
    }

    public static int getRCSZID(Context c) {
        return getInt("rc_sz_id", c);
    }

    public static void setRCSZStr(Context c, String szstr) {
        setString("rc_sz_str", szstr, c);
    }

    public static String getRCSZStr(Context c) {
        return getString("rc_sz_str", c);
    }

    // rcenter zerodata hash
    public static String getZ0Data(Context c) {
        return getString("rc_zero_0_sha", c);
    }

    public static void setZ0Data(Context c, String data) {
        setString("rc_zero_0_sha", data, c);
    }

    /**
     * Filters for Data Table
     **/

    public static long getFilterFrom(Context c) {
        // Both filter bounds read as -1 until set, and -1 signals that no bound has been stored.
        return getLong("filter_from", c);
    }

    public static void setFilterFrom(Context c, long from) {
        setLong("filter_from", from, c);
    }

    public static long getFilterTo(Context c) {
        return getLong("filter_to", c);
    }

    public static void setFilterTo(Context c, long to) {
        setLong("filter_to", to, c);
    }

    /**
     * OPERATOR NAME
     **/
    // default operator name
    public static String getOperator(Context c) {
        // An empty or absent name is replaced by the config_operator_default string resource. That
        // text is written back and returned, so later reads get the stored resource text.
        if (null == getString("operator_n", c) || getString("operator_n", c).equals("")) {
            setOperator(c, c.getResources().getString(R.string.config_operator_default));
            return c.getResources().getString(R.string.config_operator_default);
        }
        return getString("operator_n", c);
    }

    public static void setOperator(Context c, String sf) {
        setString("operator_n", sf, c);
    }

    /**
     * LOGIN
     **/

    // first time launch?
    public static boolean getFirstTimeSetup(Context c) {
        return getBoolean("first_time_setup", c);
    }

    public static void setFirstTimeSetup(Context c) {
        // This setter can only set the flag to true; no method in this class clears it.
        setBoolean("first_time_setup", true, c);
    }

    /**
     * FTP SETTINGS
     **/
    // FTP host
    public static String getFTPHost(Context c) {
        return getString("ftphost", c);
    }

    public static void setFTPHost(Context c, String host) {
        setString("ftphost", host, c);
    }

    // FTP port
    public static String getFTPPort(Context c) {
        // The port is kept as a string; an empty or absent value yields "21".
        return (getString("ftpport", c).equals("")) ? "21" : getString("ftpport", c);
    }

    public static void setFTPPort(Context c, String port) {
        setString("ftpport", port, c);
    }

    // FTP user
    public static String getFTPUser(Context c) {
        // An empty or absent user yields "anonymous".
        return (getString("ftpuser", c).equals("")) ? "anonymous" : getString("ftpuser", c);
    }

    public static void setFTPUser(Context c, String user) {
        setString("ftpuser", user, c);
    }

    // FTP hash
    public static String getFTPhash(Context c) {
        // The value is stored after passing through StringHelpers.b64e and read back through
        // StringHelpers.b64d. An empty stored value is returned as an empty string without calling
        // b64d.
        return (getString("ftphash", c).equals("")) ? "" : StringHelpers.b64d(getString("ftphash", c));
    }

    public static void setFTPhash(Context c, String hash) {
        // The raw preference holds the b64e output, so it differs from what getFTPhash returns.
        setString("ftphash", StringHelpers.b64e(hash), c);
    }

    public static String getFTPPath(Context c) {
        // An empty or absent path yields "/home/user/".
        return (getString("ftpPath", c).equals("")) ? "/home/user/" : getString("ftpPath", c);
    }

    public static void setFTPPath(Context c, String path) {
        setString("ftpPath", path, c);
    }

    /**
     * MISC
     **/

    // lastmac (PRIMELAB device)
    public static String getLastMac(Context c) {
        // An empty or absent value yields the fixed string "00-00-00-00-00".
        return getString("lastmac", c).equals("") ? "00-00-00-00-00" : AppSharedPreferences.getString("lastmac", c);
    }

    public static void setLastMac(Context c, String lastmac) {
        setString("lastmac", lastmac, c);
    }

}
