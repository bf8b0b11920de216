package com.ralriza.PrimeLab.cloudservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One session with the cloud server: a line protocol over TCP to the configured address. Every
 * request is "VERB|arg|..." and every answer starts with "OK[|values]" or "ERR|CODE"; lists answer
 * "OK|n" followed by n record lines. The phone's database mirrors the cloud data set; after each
 * own write the change mark (CloudConfig.mLU) moves on when no foreign change came in between.
 */
public class CloudConnection {
	// Message.what codes posted to the handler
	public static final int CB_ERROR_REGISTER_UAE = 0xC1001;
	public static final int CB_ERROR_VERSION = 0xC1002;
	public static final int CB_ACTIVATION_REQUIRED = 0xC1003;
	public static final int CB_ERROR_LOGIN = 0xC1004;
	public static final int CB_ERROR_CONNECTION = 0xC1005;
	public static final int CB_SYNC_COMPLETE = 0xC1006;
	
	/**
	 * Sent in HELLO; any answer other than OK to it is reported as CB_ERROR_VERSION, and a missing
	 * answer as a connection error.
	 */
	static final int PROTOCOL_VERSION = 1;
	
	private Handler mHandler;
	private CloudConfig mCfg;
	private Context mCtx;
	/**
	 * All three are null between sessions; request() then returns null at once instead of touching
	 * a closed stream.
	 */
	private Socket mSocket = null;
	private BufferedReader mIn = null;
	private PrintWriter mOut = null;
	
	public CloudConnection(Handler h, CloudConfig cfg, Context ctx)
	{
		mHandler = h;
		mCfg = cfg;
		mCtx = ctx;
	}
	
	private void post(int what)
	{
		if (mHandler != null) mHandler.sendMessage(mHandler.obtainMessage(what));
	}
	
	/**
	 * Sends one request line and returns the answer split at '|', or null on an I/O error (the
	 * connection is closed then).
	 */
	private String[] request(String line)
	{
		if (mOut == null) return null;
		try {
			// An explicit "\n" rather than println, so the line end never follows the platform's
			// line separator.
			mOut.print(line + "\n");
			mOut.flush();
			// PrintWriter swallows I/O exceptions, so checkError() is the only sign of a failed
			// write.
			if (mOut.checkError()) throw new IOException("write failed");
			String r = mIn.readLine();
			if (r == null) throw new IOException("connection closed");
			// The -1 limit keeps trailing empty fields: "OK||" splits into three entries, so later
			// indexes stay fixed.
			return r.split("\\|", -1);
		} catch (Exception e) {
			Log.w("CLOUD", "request failed: " + e);
			close();
			return null;
		}
	}
	
	private static boolean ok(String[] r)
	{
		// r[0] always exists: splitting a line from readLine, even an empty one, gives at least
		// one entry.
		return r != null && r[0].equals("OK");
	}
	
	/**
	 * Posts the callback code that matches a failed answer.
	 */
	private void postError(String[] r)
	{
		// Null means an I/O failure; an ERR code not listed here falls back to the login error.
		if (r == null) post(CB_ERROR_CONNECTION);
		else if (r.length > 1 && r[1].equals("VERSION")) post(CB_ERROR_VERSION);
		else if (r.length > 1 && r[1].equals("ACTIVATE")) post(CB_ACTIVATION_REQUIRED);
		else if (r.length > 1 && r[1].equals("EXISTS")) post(CB_ERROR_REGISTER_UAE);
		else post(CB_ERROR_LOGIN);
	}
	
	/**
	 * Reads a list answer: "OK|n" and n record lines, each split at '|'. Null on failure.
	 */
	private ArrayList<ArrayList<String>> requestList(String verb)
	{
		String[] r = request(verb);
		// An OK without a count counts as a failure, but unlike an I/O error it leaves the
		// connection open.
		if (!ok(r) || r.length < 2) return null;
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		try {
			// An unparsable count becomes -1 from num(), so no lines are read and the list is
			// empty.
			int n = (int) num(r[1]);
			for (int i = 0; i < n; i++) {
				String l = mIn.readLine();
				if (l == null) throw new IOException("connection closed");
				result.add(new ArrayList<String>(Arrays.asList(l.split("\\|", -1))));
			}
		} catch (Exception e) {
			Log.w("CLOUD", "list failed: " + e);
			// A broken list drops everything read so far and closes the socket, so no stray record
			// lines are left to be read as the next answer.
			close();
			return null;
		}
		return result;
	}
	
	/**
	 * Moves the last-update mark to the server's new mark if it was current before the write.
	 */
	private void advance(String prev, String next)
	{
		// Example: mLU 7, answer prev 7 next 8 gives mLU 8. With prev 6 another connection wrote
		// in between, so mLU stays 7 and hasUpdates() later sees the difference. A next of 0 or -1
		// never moves the mark.
		if (num(prev) == mCfg.mLU && num(next) > 0) {
			mCfg.mLU = num(next);
			mCfg.saveConfig(mCtx);
		}
	}
	
	private static long num(String s)
	{
		try {
			// Null, blank or non-numeric text all give -1, which callers treat as no value.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}
	
	private static String b64(String s)
	{
		// Null becomes an empty field rather than the encoded text "null".
		return s == null ? "" : StringHelpers.b64e(s);
	}
	
	/**
	 * The 11 report fields; unlike MeasurementData.getNetString it copes with an unset operator,
	 * comment or serial.
	 */
	private static String reportString(MeasurementData m, int owner)
	{
		// Order: owner, time, serial, scenario, parameter, value, ideal low, ideal high, edited,
		// operator, comment; only the three text fields pass through b64.
		return owner + "|" + m.getTimeStamp() + "|" + b64(m.getDevSerial()) + "|" + m.getScenarioID()
				+ "|" + m.getParamID() + "|" + m.getValue() + "|" + m.getIdealLow() + "|" + m.getIdealHigh()
				+ "|" + m.getEdited() + "|" + b64(m.getOperator()) + "|" + b64(m.getComment());
	}
	
	private static AccountData parseAccount(ArrayList<String> l)
	{
		AccountData a = new AccountData(l);
		a.setOrigin(DataOrigin.ORIGIN_LOCAL);
		return a;
	}
	
	private static ArrayList<String> fields(String line)
	{
		// The -1 limit keeps empty trailing fields so the field count stays fixed.
		return new ArrayList<String>(Arrays.asList(line.split("\\|", -1)));
	}
	
	public boolean connect()
	{
		// A repeated connect drops the earlier socket first.
		close();
		try {
			mSocket = new Socket();
			// 5 s to connect, then 15 s for each read; a silent server makes readLine throw, and
			// the request fails.
			mSocket.connect(new InetSocketAddress(mCfg.mIP, mCfg.mPort), 5000);
			mSocket.setSoTimeout(15000);
			// Both directions are UTF-8 whatever the platform default is.
			mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
			mOut = new PrintWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8"));
		} catch (Exception e) {
			Log.w("CLOUD", "connect failed: " + e);
			close();
			post(CB_ERROR_CONNECTION);
			return false;
		}
		String[] r = request("HELLO|" + PROTOCOL_VERSION);
		if (!ok(r)) {
			if (r == null) post(CB_ERROR_CONNECTION);
			else post(CB_ERROR_VERSION);
			close();
			return false;
		}
		return true;
	}
	
	public boolean login()
	{
		return login(false);
	}
	
	/**
	 * own = true logs in to the user's own data set, ignoring a selected shared source.
	 */
	public boolean login(boolean own)
	{
		String slave = mCfg.mSlave;
		// The text "null" counts as unset, just like a real null; an empty source means the user's
		// own data.
		if (own || slave == null || slave.equals("null")) slave = "";
		String[] r = request("LOGIN|" + mCfg.mUser + "|" + mCfg.mPw + "|" + b64(slave));
		// A successful login must carry at least two values after OK.
		if (!ok(r) || r.length < 3) {
			postError(r);
			return false;
		}
		// mAc is taken from the answer only for a shared source; a login to own data leaves it as
		// it was.
		if (!slave.equals("")) mCfg.mAc = (int) num(r[1]);
		mCfg.mActive = true;
		mCfg.saveConfig(mCtx);
		return true;
	}
	
	public boolean register()
	{
		String[] r = request("REGISTER|" + mCfg.mUser + "|" + mCfg.mPw);
		if (!ok(r)) {
			postError(r);
			return false;
		}
		mCfg.mActive = true;
		mCfg.saveConfig(mCtx);
		return true;
	}
	
	private void close()
	{
		try {
			if (mSocket != null) mSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSocket = null;
		mIn = null;
		mOut = null;
	}
	
	public void disconnect()
	{
		// BYE goes out only on a live connection, and no answer is awaited because the socket
		// closes right after.
		if (mOut != null) {
			mOut.print("BYE\n");
			mOut.flush();
		}
		close();
	}
	
	/**
	 * True when the server's data set changed since the last sync (or LU is 0/unset). The result
	 * is kept as the "cloud data available" flag; an I/O error leaves the flag alone.
	 */
	public boolean hasUpdates()
	{
		String[] r = request("REV");
		if (!ok(r) || r.length < 2) return false;
		// Example: mLU 5 and REV 5 give false; REV 6 gives true; mLU 0 gives true whatever the
		// server says.
		boolean result = mCfg.mLU <= 0 || num(r[1]) != mCfg.mLU;
		AppSharedPreferences.setCloudDataAvailable(mCtx, result);
		return result;
	}
	
	/**
	 * Replaces the phone's accounts and measurements with the cloud data set.
	 */
	public boolean fullsync()
	{
		// REV is read before the lists, so the stored mark is never newer than the data. A write
		// from elsewhere in between only makes the next check report a change again.
		String[] r = request("REV");
		if (!ok(r) || r.length < 2) return false;
		ArrayList<ArrayList<String>> acc = requestList("ACCOUNTS");
		if (acc == null) return false;
		ArrayList<ArrayList<String>> rep = requestList("REPORTS");
		if (rep == null) return false;
		ArrayList<AccountData> accounts = new ArrayList<AccountData>();
		for (ArrayList<String> l : acc) accounts.add(parseAccount(l));
		ArrayList<MeasurementData> reports = new ArrayList<MeasurementData>();
		for (ArrayList<String> l : rep) reports.add(new MeasurementData(l));
		DatabaseHandler db = new DatabaseHandler(mCtx);
		// The reset comes only after both lists were read in full, so a broken connection leaves
		// the old data in place.
		db.reset();
		db.addAccountList(accounts);
		db.addMeasurementList(reports);
		mCfg.mLU = num(r[1]);
		mCfg.saveConfig(mCtx);
		AppSharedPreferences.setCloudDataAvailable(mCtx, false);
		return true;
	}
	
	private void finishAsync(boolean done)
	{
		// The socket is closed before the handler hears of the result.
		disconnect();
		post(done ? CB_SYNC_COMPLETE : CB_ERROR_CONNECTION);
	}
	
	public void fullsyncAsync()
	{
		// Network I/O may not run on Android's main thread; results reach the UI only through the
		// handler.
		new Thread(new Runnable() {
			public void run() {
				finishAsync(fullsync());
			}
		}).start();
	}
	
	/**
	 * Uploads the phone's accounts (unless the same account exists) and reports (owners mapped
	 * to the server ids; the server skips known readings), then runs a full sync.
	 */
	public void mergedbupAsync()
	{
		new Thread(new Runnable() {
			public void run() {
				// && skips the full sync when the upload fails, leaving the phone's data as it
				// was.
				finishAsync(mergedbup() && fullsync());
			}
		}).start();
	}
	
	private boolean mergedbup()
	{
		try {
			DatabaseHandler db = new DatabaseHandler(mCtx);
			ArrayList<AccountData> local = db.getAllAccounts();
			ArrayList<MeasurementData> reports = db.getAllMeasurements();
			ArrayList<ArrayList<String>> acc = requestList("ACCOUNTS");
			if (acc == null) return false;
			ArrayList<AccountData> remote = new ArrayList<AccountData>();
			for (ArrayList<String> l : acc) remote.add(parseAccount(l));
			HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
			for (AccountData a : local) {
				// A matching account keeps the server's id; any other is added, and r[1] of the
				// answer is its new id.
				AccountData same = a.isInList(remote);
				if (same != null) {
					ids.put(a.getDBID(), same.getDBID());
				} else {
					String[] r = request("ADDACC|" + a.getNetString());
					if (!ok(r)) return false;
					ids.put(a.getDBID(), (int) num(r[1]));
				}
			}
			for (MeasurementData m : reports) {
				Integer owner = ids.get(m.getOwnerID());
				// Only readings of an account on the phone are uploaded, under the owner id mapped
				// to the server's.
				if (owner == null) continue;
				// The first refused report ends the upload; the ones sent before it stay on the
				// server.
				if (!ok(request("ADDREP|" + reportString(m, owner)))) return false;
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	public boolean addUser(AccountData a)
	{
		String net = a.getNetString();
		String[] r = request("ADDACC|" + net);
		if (!ok(r) || r.length < 4) return false;
		ArrayList<AccountData> copy = new ArrayList<AccountData>();
		// Answer "OK|id|prev|next", e.g. "OK|1|1|2". The server id goes in front of the sent
		// fields, so the local copy carries that id.
		copy.add(parseAccount(fields(r[1] + "|" + net)));
		new DatabaseHandler(mCtx).addAccountList(copy);
		advance(r[2], r[3]);
		return true;
	}
	
	public boolean editUser(AccountData a)
	{
		String net = a.getNetString();
		String[] r = request("EDITACC|" + a.getDBID() + "|" + net);
		if (!ok(r) || r.length < 3) return false;
		new DatabaseHandler(mCtx).updateAccount(parseAccount(fields(a.getDBID() + "|" + net)));
		advance(r[1], r[2]);
		return true;
	}
	
	/**
	 * The server deletes the account's reports with it.
	 */
	public boolean deleteUser(AccountData a)
	{
		String[] r = request("DELACC|" + a.getDBID());
		if (!ok(r) || r.length < 3) return false;
		DatabaseHandler db = new DatabaseHandler(mCtx);
		// The reports go before the account, the same way the server drops them with it.
		db.deleteUserMeasurements(a.getDBID());
		db.deleteAccount(a.getDBID());
		advance(r[1], r[2]);
		return true;
	}
	
	/**
	 * Returns the server id of the report, or -1. A reading the server already holds (same owner,
	 * time, scenario and parameter) returns its existing id.
	 */
	public int addReport(MeasurementData m)
	{
		String net = reportString(m, m.getOwnerID());
		String[] r = request("ADDREP|" + net);
		// The answer is "OK|id|prev|next"; anything shorter returns -1 without a local copy.
		if (!ok(r) || r.length < 4) return -1;
		ArrayList<MeasurementData> copy = new ArrayList<MeasurementData>();
		copy.add(new MeasurementData(fields(r[1] + "|" + net)));
		new DatabaseHandler(mCtx).addMeasurementList(copy);
		advance(r[2], r[3]);
		return (int) num(r[1]);
	}
	
	public boolean editReport(MeasurementData m)
	{
		String net = reportString(m, m.getOwnerID());
		String[] r = request("EDITREP|" + m.getDBID() + "|" + net);
		if (!ok(r) || r.length < 3) return false;
		new DatabaseHandler(mCtx).updateMeasurement(new MeasurementData(fields(m.getDBID() + "|" + net)));
		advance(r[1], r[2]);
		return true;
	}
	
	public boolean deleteReport(MeasurementData m)
	{
		String[] r = request("DELREP|" + m.getDBID());
		if (!ok(r) || r.length < 3) return false;
		new DatabaseHandler(mCtx).deleteMeasurement(m.getDBID());
		advance(r[1], r[2]);
		return true;
	}
	
	/**
	 * [0] = shares I granted, [1] = shares granted to me, each entry "b64user_level". Null on
	 * failure.
	 */
	public ArrayList<ArrayList<String>> getShares()
	{
		if (!ok(request("SHARES"))) return null;
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		try {
			for (int i = 0; i < 2; i++) {
				String l = mIn.readLine();
				if (l == null) throw new IOException("connection closed");
				ArrayList<String> list = new ArrayList<String>();
				// An empty line splits into one empty entry, which is dropped, so no shares gives
				// an empty list.
				for (String s : l.split(",")) {
					if (!s.equals("")) list.add(s);
				}
				result.add(list);
			}
		} catch (Exception e) {
			Log.w("CLOUD", "shares failed: " + e);
			close();
			return null;
		}
		return result;
	}
	
	/**
	 * Grants the plain-named user access to my data; level 0 removes the share.
	 */
	public boolean setShare(String user, int accessLevel)
	{
		return ok(request("SETSHARE|" + b64(user) + "|" + accessLevel));
	}
	
	/**
	 * Selects the data source for the next login (no I/O); own data for null, "", "null" or the
	 * user's own name. Forces a full sync by zeroing the last-update mark.
	 */
	public void changeSlave(String user, int accessLevel)
	{
		if (user == null || user.equals("") || user.equals("null") || user.equals(mCfg.getusrname())) {
			mCfg.setSlave("");
			// Own data always gets level 3.
			mCfg.setSlaveAR(3);
		} else {
			mCfg.setSlave(user);
			mCfg.setSlaveAR(accessLevel);
		}
		// A mark of 0 makes hasUpdates() report true, so the next check syncs from the new source.
		mCfg.mLU = 0;
		mCfg.saveConfig(mCtx);
	}
}
