/*
 * Keeps a working copy of the bundled pool.sqlite asset in the app's files directory and opens it
 * read-write. Each constructor compares the installed versionCode with the version stored in
 * AppSharedPreferences. When the installed one is higher, it deletes the previously recorded file,
 * copies the asset anew and records the new path and version. Only the three-argument constructor
 * opens the connection that close() needs, and getSzMin and getSzMax derive an ID range from
 * pldVersion.
 */
package com.ralriza.PrimeLab.zalmetix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralriza.PrimeLab.data.AppSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Database {
    private int pldVersion = 0;
    private SQLiteDatabase mSQLO;

    public Database(Context context, int pldV) {
        PackageInfo pkgInfo = null;

        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int appver = (pkgInfo != null) ? pkgInfo.versionCode : 0;

        // For example, installed versionCode 12 against a stored 11 triggers a fresh copy that
        // replaces the existing file, while 12 against 12 keeps the existing file.
        if (appver > AppSharedPreferences.getAppVersion(context)) {
            Log.d("MZDB", "copying new database!");
            // A failed delete is only logged; the copy still proceeds and overwrites pool.sqlite
            // by name.
            deleteOld(context);
            String new_db = copyToDisk(context, LoadFromAssets(context));
            if (new_db != null) {
                AppSharedPreferences.setDbLocation(context, new_db);
                AppSharedPreferences.setAppVersion(appver, context);
            }
        }
        pldVersion = pldV;
    }

    public Database(Context context, int pldV, boolean stat) {
        PackageInfo pkgInfo = null;

        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int appver = (pkgInfo != null) ? pkgInfo.versionCode : 0;

        if (appver > AppSharedPreferences.getAppVersion(context)) {
            Log.d("MZDB", "copying new database!");
            deleteOld(context);
            String new_db = copyToDisk(context, LoadFromAssets(context));
            if (new_db != null) {
                AppSharedPreferences.setDbLocation(context, new_db);
                AppSharedPreferences.setAppVersion(appver, context);
            }
        }
        pldVersion = pldV;
        // Opens whatever path is recorded in preferences; SQLiteDatabase.openDatabase throws
        // SQLiteException if that file cannot be opened.
        mSQLO = getSQLiteObject(context);
    }

    private void deleteOld(Context context) {
        File f = new File(AppSharedPreferences.getString("db_location", context));
        if (!f.delete()) {
            Log.e("MZDB", "COULD NOT DELETE OLD MZDB!");
        }
    }

    /**
     * Returns the target path, or null if the copy failed or the input stream was null; the
     * callers then store neither location nor version, so the next start copies again.
     */
    private String copyToDisk(Context c, InputStream is) {
        String path = c.getFilesDir().getAbsolutePath() + File.separator + "pool.sqlite";
        try {
            OutputStream localDbStream = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop; each write is at most the
            // 1024-byte buffer.
            while ((bytesRead = is.read(buffer)) > 0) {
                localDbStream.write(buffer, 0, bytesRead);
            }
            localDbStream.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Returns null when the asset cannot be opened. copyToDisk then fails on the null stream and
     * reports null.
     */
    private InputStream LoadFromAssets(Context c) {
        try {
            return c.getResources().getAssets().open("pool.sqlite");
        } catch (IOException e) {
            Log.e("SQL", "Asset not found");
        }
        return null;
    }

    public void close() {
        mSQLO.close();
    }

    public SQLiteDatabase getSQLiteObject(Context c) {
        return SQLiteDatabase.openDatabase(AppSharedPreferences.getString("db_location", c), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Each pldVersion owns a block of 10000 IDs: for pldVersion 3, getSzMin gives 30000 and
     * getSzMax gives 39999.
     */
    public int getSzMin() {
        return pldVersion * 10000;
    }

    public int getSzMax() {
        return (pldVersion + 1) * 10000 - 1;
    }
}
