/*
 * Drives the app's cloud screens end to end against stubs.CloudServer on a loopback port, and
 * checks both the phone's database and what the server holds. The app's side is read through
 * dialogs, toasts and view texts. The server's side is read through other, a second raw protocol
 * connection that logs in as the same user. Cloud work in the app finishes on other threads, so
 * awaitDialog polls the main looper until the expected dialog appears. Each test starts its own
 * server and app, and tearDown stops both.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.cloudservice.CloudTicker;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CloudServer;

/**
 * The cloud jobs against the stand-in server (stubs.CloudServer) on the port of the app's
 * resources (cloud_server_port, 5037), driven through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Each test starts this. connectionRefused stops it early and sets it to null, so tearDown
	 * does not stop it twice.
	 */
	private CloudServer server;

	@After
	public void tearDown() {
		AppHarness.stop();
		if (server != null) server.stop();
	}

	// ---- helpers -------------------------------------------------------------------------------

	static AlertDialog dlg() {
		// This is the most recent dialog the app showed, which may already be dismissed, or null
		// before any dialog appeared; the cast assumes an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dlgText() {
		return shadowOf(dlg()).getMessage().toString();
	}

	static void press(int which) {
		// Idling afterwards runs whatever the button click posted to the main looper before the
		// caller asserts.
		dlg().getButton(which).performClick();
		AppHarness.idle();
	}

	static void click(AppRoot a, int id) {
		a.findViewById(id).performClick();
		AppHarness.idle();
	}

	/** Clicks the row of a list whose texts contain the text. */
	static void clickRow(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matching uses the joined texts of each row, so the first row that contains the text
			// as a substring wins; no match fails and lists every text.
			if (AppHarness.texts(list.getChildAt(i)).toString().contains(text)) {
				list.getChildAt(i).performClick();
				AppHarness.idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + AppHarness.texts(list));
	}

	static void menu(AppRoot a, int res) {
		clickRow((ViewGroup) a.findViewById(R.id.fragment_root_list_database_container), a.getString(res));
	}

	static List<String> menuTexts(AppRoot a) {
		return AppHarness.texts(a.findViewById(R.id.fragment_root_list_database_container));
	}

	static <T extends View> T find(View v, Class<T> c) {
		// Searches depth-first and may return v itself; returns null when no view of the class is
		// below v.
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Setup: the login or register dialog, filled in and confirmed. */
	static void cloudDialog(AppRoot a, int button, String user, String pw, boolean keep) {
		click(a, button);
		AlertDialog d = dlg();
		((EditText) d.findViewById(R.id.app_edtv)).setText(user);
		((EditText) d.findViewById(R.id.app_edtvb)).setText(pw);
		// The first CheckBox in the dialog is taken as the keep-data option.
		find(d.getWindow().getDecorView(), CheckBox.class).setChecked(keep);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Waits (running the main looper) until the latest dialog shows the text. */
	static void awaitDialog(AppRoot a, int res) throws InterruptedException {
		String want = a.getString(res);
		// Polls up to 200 rounds of 25 ms, about five seconds, because the app's cloud jobs run on
		// background threads and only post their result to the main looper.
		for (int i = 0; i < 200; i++) {
			AppHarness.idle();
			// Checking isShowing too means a dismissed earlier dialog with the same text does not
			// count.
			if (dlg() != null && dlg().isShowing() && dlgText().equals(want)) return;
			Thread.sleep(25);
		}
		throw new AssertionError("no dialog " + want + ", last: " + (dlg() == null ? null : dlgText()));
	}

	/** From the main menu: Setup, register (or log in) and wait for the first sync. */
	static void joinCloud(AppRoot a, boolean register, String user, String pw, boolean keep) throws InterruptedException {
		menu(a, R.string.fragment_root_setup);
		cloudDialog(a, register ? R.id.fragment_config_cloud_btn_register : R.id.fragment_config_cloud_btn_login, user, pw, keep);
		awaitDialog(a, R.string.fragment_config_cloud_setup_ok);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Another connection to the stand-in: logs in as user and sends the lines; the answer lines. */
	static List<String> other(String user, String pw, String... lines) throws Exception {
		List<String> out = new ArrayList<>();
		try (Socket s = new Socket("127.0.0.1", CloudServer.DEFAULT_PORT)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// With autoflush, println sends each request at once; the loop reads one answer line
			// per request before sending the next.
			PrintWriter w = new PrintWriter(s.getOutputStream(), true);
			// Mirrors the app's handshake: protocol version 1, then LOGIN with the Base64 user,
			// the Base64 of the password's SHA-256, and an empty source field for the user's own
			// data.
			List<String> all = new ArrayList<>(Arrays.asList("HELLO|1",
					"LOGIN|" + StringHelpers.b64e(user) + "|" + StringHelpers.b64e(StringHelpers.SHA256(pw)) + "|"));
			all.addAll(Arrays.asList(lines));
			for (String l : all) {
				w.println(l);
				String r = in.readLine();
				out.add(r);
				// List answers carry extra record lines. For "OK|2", substring(3) gives 2 and two
				// more lines are read; an error answer has none.
				if ((l.equals("ACCOUNTS") || l.equals("REPORTS")) && r.startsWith("OK|")) {
					for (int n = Integer.parseInt(r.substring(3)); n > 0; n--) out.add(in.readLine());
				} else if (l.equals("SHARES")) {
					// SHARES is followed by two lines, granted and received shares, even when both
					// are empty.
					out.add(in.readLine());
					out.add(in.readLine());
				}
			}
		}
		// Drops the HELLO and LOGIN answers, so index 0 is the answer to the caller's first line.
		return out.subList(2, out.size());
	}

	static String acc(String surname, String city) {
		StringBuilder b = new StringBuilder("ADDACC");
		// Sixteen Base64 fields follow the verb. On the server's account line the city lands at
		// index 5, and the last field, "0/0", lands at index 16, after the server id.
		for (String f : new String[] {surname, "Eva", "Pool Road 1", "1000", city, "", "", "", "", "", "", "", "", "50", "", "0/0"})
			b.append('|').append(StringHelpers.b64e(f));
		return b.toString();
	}

	static String rep(int owner, int time, double value) {
		// The fields follow the order CloudConnection.reportString writes: owner, time, serial,
		// scenario, parameter, value, ideal low and high, edited flag, operator, comment.
		return "ADDREP|" + owner + "|" + time + "|" + StringHelpers.b64e("SN1") + "|38|1|" + value + "|7.0|7.4|0|"
				+ StringHelpers.b64e("Op") + "|" + StringHelpers.b64e("");
	}

	static AccountData local(String surname) {
		// The id comes first and stays plain; the loop from index 1 Base64-encodes only the
		// sixteen text fields.
		ArrayList<String> f = new ArrayList<>(Arrays.asList("0", surname, "Ann", "Shore 2", "2000", "Bern", "", "", "", "", "", "", "", "", "", "", "0/0"));
		for (int i = 1; i < f.size(); i++) f.set(i, StringHelpers.b64e(f.get(i)));
		return new AccountData(f);
	}

	static List<String> surnames(AppRoot a) throws Throwable {
		List<String> out = new ArrayList<>();
		// Reads the phone's database directly, bypassing the screens.
		for (AccountData d : new DatabaseHandler(a).getAllAccounts()) out.add(d.getSurname());
		return out;
	}

	// ---- jobs ----------------------------------------------------------------------------------

	/** Setup: register (activation first), duplicate user, wrong password, login keeping the phone's data. */
	@Test
	public void registerAndLoginKeepingPhoneData() throws Throwable {
		// Started with one argument, the server holds new users back until activate is called; the
		// other tests pass true and get setup_ok right after registering.
		server = CloudServer.start(CloudServer.DEFAULT_PORT);
		AppRoot a = AppHarness.start();
		DatabaseHandler db = new DatabaseHandler(a);
		db.addAccount(local("Lake"));
		// This is the id the phone's database gave Lake, used as the reading's owner.
		int owner = db.getAllAccounts().get(0).getDBID();
		// The leading "1" is the reading's own id, followed by owner, time, Base64 serial,
		// scenario, parameter, value, ideal range, edited flag, and Base64 operator and comment.
		MeasurementData m = new MeasurementData(new ArrayList<>(Arrays.asList("1", "" + owner, "1700000000", StringHelpers.b64e("SN1"),
				"38", "1", "7.2", "7.0", "7.4", "0", StringHelpers.b64e("Op"), StringHelpers.b64e(""))));
		ArrayList<MeasurementData> ml = new ArrayList<>();
		ml.add(m);
		db.addMeasurementList(ml);

		menu(a, R.string.fragment_root_setup);
		cloudDialog(a, R.id.fragment_config_cloud_btn_register, "ann@pool.test", "secret", true);
		// Registering answers with an activation request, so setup is not done yet.
		awaitDialog(a, R.string.cloud_activation_required);
		press(AlertDialog.BUTTON_POSITIVE);
		cloudDialog(a, R.id.fragment_config_cloud_btn_register, "ann@pool.test", "other", true);
		// A second registration of the same name is refused, even with another password.
		awaitDialog(a, R.string.cloud_user_already_exists);
		press(AlertDialog.BUTTON_POSITIVE);
		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "ann@pool.test", "secret", true);
		awaitDialog(a, R.string.cloud_activation_required);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(server.activate("ann@pool.test"));
		// After activation, a wrong password leaves the cloud not set up.
		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "ann@pool.test", "wrong", true);
		awaitDialog(a, R.string.cloud_error_login);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_config_cloud_not_setup).getVisibility());

		// With keep-data checked, the phone's Lake account and its reading must reach the server.
		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "ann@pool.test", "secret", true);
		awaitDialog(a, R.string.fragment_config_cloud_setup_ok);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_config_cloud_setup).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_config_cloud_layout).getVisibility());
		assertEquals("ann@pool.test", ((android.widget.TextView) a.findViewById(R.id.fragment_config_cloud_username)).getText().toString());
		List<String> srv = other("ann@pool.test", "secret", "ACCOUNTS", "REPORTS");
		assertEquals("OK|1", srv.get(0));
		assertTrue(srv.get(1).startsWith("1|" + StringHelpers.b64e("Lake") + "|"));
		assertEquals("OK|1", srv.get(2));
		// The server holds report 1, owned by server account 1, with the reading's time; on the
		// phone, the sync leaves the reading under owner 1.
		assertTrue(srv.get(3).startsWith("1|1|1700000000|"));
		assertEquals(Arrays.asList("Lake"), surnames(a));
		assertEquals(1, new DatabaseHandler(a).getUserMeasurements(1).size());
	}

	/** Setup: login without "keep my data": the phone's data is replaced by the cloud's. */
	@Test
	public void loginSyncsDown() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		menu(a, R.string.fragment_root_setup);
		cloudDialog(a, R.id.fragment_config_cloud_btn_register, "bo@pool.test", "pw", false);
		awaitDialog(a, R.string.fragment_config_cloud_setup_ok);
		press(AlertDialog.BUTTON_POSITIVE);
		// ADDACC answers OK, the new server id 1, the change mark before the write (1) and after
		// it (2), the same order in which CloudConnection.addUser reads r[1] to r[3].
		assertEquals("OK|1|1|2", other("bo@pool.test", "pw", acc("Reed", "Basel")).get(0));
		// Local is written to the phone only and never sent, so the later login without keep-data
		// must drop it.
		new DatabaseHandler(a).addAccount(local("Local"));
		click(a, R.id.fragment_config_cloud_btn_cloudinfo);
		click(a, R.id.fragment_cloud_disable);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_config_cloud_not_setup).getVisibility());
		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "bo@pool.test", "pw", false);
		awaitDialog(a, R.string.fragment_config_cloud_setup_ok);
		// Only the cloud's account is left; Local was replaced.
		assertEquals(Arrays.asList("Reed"), surnames(a));
	}

	static void type(AppRoot a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The accounts on the server, each line split at '|' (server id first). */
	static List<String[]> serverAccounts(String user, String pw) throws Exception {
		List<String[]> out = new ArrayList<>();
		List<String> r = other(user, pw, "ACCOUNTS");
		for (String l : r.subList(1, r.size())) out.add(l.split("\\|", -1));
		return out;
	}

	/** With the cloud active: new account, its pool position on the map, edit, delete. */
	@Test
	public void accountJobsReachServer() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		joinCloud(a, true, "cy@pool.test", "pw", false);
		// Goes back from Setup to the main menu.
		a.onBackPressed();
		AppHarness.idle();
		menu(a, R.string.fragment_root_accounts);
		click(a, R.id.fragment_accounts_toolbar1_add);
		type(a, R.id.new_account_surname, "Hill");
		type(a, R.id.new_account_forename, "Tom");
		type(a, R.id.new_account_street, "Dam 3");
		type(a, R.id.new_account_zipcode, "3000");
		type(a, R.id.new_account_city, "Thun");
		click(a, R.id.new_account_create);
		List<String[]> srv = serverAccounts("cy@pool.test", "pw");
		assertEquals(1, srv.size());
		// Index 5 of a server account line is the city, with the server id at index 0.
		assertEquals("Thun", StringHelpers.b64d(srv.get(0)[5]));
		ViewGroup list = (ViewGroup) a.findViewById(R.id.fragment_accounts_accountlist);
		// A row shows surname, forename and the account's report count.
		assertEquals("[Hill, Tom, 0]", AppHarness.texts(list).toString());

		list.getChildAt(0).findViewById(R.id.fragment_accounts_accountlist_gotodetails).performClick();
		AppHarness.idle();
		click(a, R.id.fragment_accdet_map);
		// Robolectric only records the started activity, so the test builds the map activity from
		// that intent and later hands its result back by hand.
		android.content.Intent toMap = shadowOf(a).getNextStartedActivityForResult().intent;
		Map map = org.robolectric.Robolectric.buildActivity(Map.class, toMap).setup().get();
		((com.google.android.gms.maps.MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap()
				.longClick(new com.google.android.gms.maps.model.LatLng(46.75, 7.625));
		map.findViewById(R.id.activity_map_btnSet).performClick();
		AppHarness.idle();
		assertTrue(map.isFinishing());
		shadowOf(a).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		AppHarness.idle();
		// The picked point is kept as "lat/lon", both on the server at index 16 and on the phone.
		assertEquals("46.75/7.625", StringHelpers.b64d(serverAccounts("cy@pool.test", "pw").get(0)[16]));
		assertEquals("46.75/7.625", new DatabaseHandler(a).getAccount(1).getGeo());
		assertEquals(a.getString(R.string.global_operation_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		click(a, R.id.fragment_accdet_toolbar_edit);
		type(a, R.id.edit_account_city, "Spiez");
		click(a, R.id.edit_account_create);
		srv = serverAccounts("cy@pool.test", "pw");
		assertEquals("Spiez", StringHelpers.b64d(srv.get(0)[5]));
		// Editing the city leaves the stored position as it was.
		assertEquals("46.75/7.625", StringHelpers.b64d(srv.get(0)[16]));
		assertEquals("Spiez", new DatabaseHandler(a).getAccount(1).getCity());

		list = (ViewGroup) a.findViewById(R.id.fragment_accounts_accountlist);
		list.getChildAt(0).findViewById(R.id.fragment_accounts_accountlist_gotodetails).performClick();
		AppHarness.idle();
		click(a, R.id.fragment_accdet_toolbar_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// The delete reaches the server as well as the phone's list.
		assertEquals(0, serverAccounts("cy@pool.test", "pw").size());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.fragment_accounts_accountlist)).getChildCount());
	}

	static void back(AppRoot a) {
		a.onBackPressed();
		AppHarness.idle();
	}

	/** Types into the latest dialog's text field and confirms it. */
	static void answer(String text) {
		find(dlg().getWindow().getDecorView(), EditText.class).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void tick(AppRoot a) {
		// Runs the ticker's onReceive directly, one tick at a time, instead of waiting for a
		// broadcast.
		new CloudTicker().onReceive(a, new Intent(a, CloudTicker.class));
	}

	/** Main menu "Synchronize" after another connection's change; the sync; then report edit, delete, delete all. */
	@Test
	public void synchronizeThenReportJobs() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		joinCloud(a, true, "di@pool.test", "pw", false);
		// Each answer gives an id and two marks: account 1 moves the mark from 1 to 2, then
		// reports 1 and 2 move it from 2 to 3 and from 3 to 4, leaving the server's mark at 4.
		assertEquals(Arrays.asList("OK|1|1|2", "OK|1|2|3", "OK|2|3|4"),
				other("di@pool.test", "pw", acc("Moss", "Chur"), rep(1, 1700000000, 7.1), rep(1, 1700000100, 7.3)));
		// The tick sees the server's changed mark and sets the cloud-data flag, which makes
		// Synchronize appear in the main menu.
		tick(a);
		back(a);
		assertTrue(menuTexts(a).contains(a.getString(R.string.fragment_root_synchronize)));
		menu(a, R.string.fragment_root_synchronize);
		assertEquals(a.getString(R.string.cloud_update_sync_now), dlgText());
		press(AlertDialog.BUTTON_POSITIVE);
		awaitDialog(a, R.string.cloud_sync_complete);
		press(AlertDialog.BUTTON_POSITIVE);
		back(a);
		// After the sync the flag is cleared and the menu entry is gone.
		assertFalse(menuTexts(a).contains(a.getString(R.string.fragment_root_synchronize)));

		menu(a, R.string.fragment_root_accounts);
		assertEquals("[Moss, Eva, 2]", AppHarness.texts(a.findViewById(R.id.fragment_accounts_accountlist)).toString());
		a.findViewById(R.id.fragment_accounts_accountlist_gotodetails).performClick();
		AppHarness.idle();
		ViewGroup reports = (ViewGroup) a.findViewById(R.id.fragment_accdet_measlist);
		// Each report row carries its MeasurementData as its tag, which gives the server id used
		// below.
		int id = ((MeasurementData) reports.getChildAt(0).getTag()).getDBID();
		reports.getChildAt(0).findViewById(R.id.fragment_accdet_right).performClick();
		AppHarness.idle();
		click(a, R.id.fragment_report_details_toolbar_comment);
		answer("retest");
		List<String> srv = other("di@pool.test", "pw", "REPORTS");
		assertTrue(srv.get(id).endsWith("|" + StringHelpers.b64e("retest")));
		// On the phone, only the edited reading carries the comment.
		for (MeasurementData d : new DatabaseHandler(a).getUserMeasurements(1)) assertEquals(d.getDBID() == id, d.getComment().equals("retest"));
		click(a, R.id.fragment_report_details_toolbar_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// One report remains on the server and in the details list.
		assertEquals("OK|1", other("di@pool.test", "pw", "REPORTS").get(0));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.fragment_accdet_measlist)).getChildCount());

		back(a);
		// Checks the account row, then deletes its reports: the server keeps the account but no
		// reports, and the row's count drops to 0.
		click(a, R.id.fragment_accounts_accountlist_check);
		click(a, R.id.fragment_accounts_toolbar1_deletereports);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("OK|0", "OK|1"), Arrays.asList(other("di@pool.test", "pw", "REPORTS").get(0),
				other("di@pool.test", "pw", "ACCOUNTS").get(0)));
		assertEquals("[Moss, Eva, 0]", AppHarness.texts(a.findViewById(R.id.fragment_accounts_accountlist)).toString());
	}

	private static String text(AppRoot a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** Another connection's change not synchronized yet: a report's comment and value edits are not sent, and not shown as saved. */
	@Test
	public void reportEditsWaitForSync() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		DatabaseHandler db = new DatabaseHandler(a);
		db.addAccount(local("Lake"));
		// The reading's own id is 1 and its owner is 1, the Lake account this test adds first.
		db.addMeasurementList(new ArrayList<>(Arrays.asList(new MeasurementData(new ArrayList<>(Arrays.asList("1", "1", "1700000000",
				StringHelpers.b64e("SN1"), "38", "103", "7.2", "7.0", "7.4", "0", StringHelpers.b64e("Op"), StringHelpers.b64e("")))))));
		joinCloud(a, true, "jo@pool.test", "pw", true);
		// Another connection's ADDACC moves the server's mark, so from here on the phone's copy is
		// out of date.
		other("jo@pool.test", "pw", acc("Moss", "Chur"));
		back(a);
		menu(a, R.string.fragment_root_accounts);
		click(a, R.id.fragment_accounts_accountlist_gotodetails);
		click(a, R.id.fragment_accdet_right);
		click(a, R.id.fragment_report_details_toolbar_comment);
		answer("retest");
		// The comment edit is refused with a sync-first toast, and the comment label stays empty.
		assertEquals(a.getString(R.string.cloud_error_sync_first), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.fragment_report_details_comment));
		click(a, R.id.fragment_report_details_editbtn);
		type(a, R.id.fragment_report_details_value_edit, "7.6");
		click(a, R.id.fragment_report_details_editbtn);
		// The value edit is dropped too: the old result still shows and the modified marker stays
		// hidden.
		assertEquals("7.2 pH", text(a, R.id.fragment_report_details_result));
		assertEquals(View.GONE, a.findViewById(R.id.fragment_report_details_modified).getVisibility());
		// The server still holds the original value, 7.2.
		assertTrue(other("jo@pool.test", "pw", "REPORTS").get(1).contains("|7.2|"));
	}

	/** CloudDetail: server and user, share, its level, removal; the other user switches to the source; read-only refusal; disable. */
	@Test
	public void cloudDetailShares() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		// Registers gus over a raw connection. The LOGIN that other sends first comes before the
		// user exists, and its answer is dropped anyway.
		other("gus@pool.test", "pw2", "REGISTER|" + StringHelpers.b64e("gus@pool.test") + "|" + StringHelpers.b64e(StringHelpers.SHA256("pw2")));
		AppRoot a = AppHarness.start();
		joinCloud(a, true, "fay@pool.test", "pw", false);
		other("fay@pool.test", "pw", acc("Moor", "Zug"));
		click(a, R.id.fragment_config_cloud_btn_cloudinfo);
		// The address is shown as ip:port, with the port taken from the app's resources.
		assertEquals("127.0.0.1:5037", ((android.widget.TextView) a.findViewById(R.id.fragment_cloud_tvaddress)).getText().toString());
		assertEquals("fay@pool.test", ((android.widget.TextView) a.findViewById(R.id.fragment_cloud_tvusername)).getText().toString());
		click(a, R.id.fragment_cloud_setsu);
		answer("nobody@pool.test");
		// An unknown name gives a toast with %n replaced by that name.
		assertEquals(a.getString(R.string.set_supervisor_not_found).replace("%n", "nobody@pool.test"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(a, R.id.fragment_cloud_setsu);
		answer("gus@pool.test");
		ViewGroup shares = (ViewGroup) a.findViewById(R.id.fragment_cloud_shared_my_shares);
		// A new share starts read-only; the item's first button raises it to tester, and the
		// second removes it.
		assertEquals(Arrays.asList("gus@pool.test", a.getString(R.string.cloud_ar_readonly)), AppHarness.texts(shares));
		click(a, R.id.fragment_cloud_item_btn);
		assertEquals(Arrays.asList("gus@pool.test", a.getString(R.string.cloud_ar_tester)), AppHarness.texts(shares));
		click(a, R.id.fragment_cloud_item_btn2);
		assertEquals(0, shares.getChildCount());
		// gus has granted nothing and been granted nothing, so both SHARES lines are empty.
		assertEquals(Arrays.asList("OK", "", ""), other("gus@pool.test", "pw2", "SHARES"));
		click(a, R.id.fragment_cloud_setsu);
		answer("gus@pool.test");
		// fay shares again, then leaves the cloud on this phone so gus can log in.
		click(a, R.id.fragment_cloud_disable);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_config_cloud_not_setup).getVisibility());

		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "gus@pool.test", "pw2", false);
		awaitDialog(a, R.string.fragment_config_cloud_setup_ok);
		press(AlertDialog.BUTTON_POSITIVE);
		click(a, R.id.fragment_config_cloud_btn_cloudinfo);
		ViewGroup sources = (ViewGroup) a.findViewById(R.id.fragment_cloud_shared_data_container);
		assertEquals(Arrays.asList("fay@pool.test", a.getString(R.string.cloud_ar_readonly)), AppHarness.texts(sources));
		// Choosing fay's data as the source syncs it down, so the phone now holds only fay's Moor.
		sources.getChildAt(0).performClick();
		AppHarness.idle();
		assertEquals(a.getString(R.string.fragment_config_cloud_sync_done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Moor"), surnames(a));
		// The source list then offers gus's own data with full access, ahead of fay's read-only
		// share.
		assertEquals("[gus@pool.test, " + a.getString(R.string.cloud_ar_full) + ", fay@pool.test, " + a.getString(R.string.cloud_ar_readonly) + "]",
				AppHarness.texts(sources).toString());

		back(a);
		back(a);
		menu(a, R.string.fragment_root_accounts);
		a.findViewById(R.id.fragment_accounts_accountlist_gotodetails).performClick();
		AppHarness.idle();
		click(a, R.id.fragment_accdet_toolbar_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// Read-only access refuses the delete with a dialog, and fay's account stays on the
		// server.
		assertEquals(a.getString(R.string.cloud_op_denied), dlgText());
		assertEquals("OK|1", other("fay@pool.test", "pw", "ACCOUNTS").get(0));
	}

	/** CloudTicker's tick: uploads the readings waiting in CloudService (a refused one stays), then flags another connection's change. */
	@Test
	public void tickUploadsPendingAndChecks() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		new DatabaseHandler(a).addAccount(local("Lake"));
		joinCloud(a, true, "hal@pool.test", "pw", true);
		MeasurementData m = new MeasurementData(new ArrayList<>(Arrays.asList("0", "1", "1700000500", StringHelpers.b64e("SN1"),
				"38", "1", "7.5", "7.0", "7.4", "0", StringHelpers.b64e("Op"), StringHelpers.b64e(""))));
		// The server refuses this one: its owner is not on the server. It stays pending.
		MeasurementData refused = new MeasurementData(new ArrayList<>(Arrays.asList("0", "99", "1700000550", StringHelpers.b64e("SN1"),
				"38", "1", "7.1", "7.0", "7.4", "0", StringHelpers.b64e("Op"), StringHelpers.b64e(""))));
		// Both readings are queued in CloudService, and the tick below uploads from that queue.
		CloudService.getCloudService().addReport(m);
		CloudService.getCloudService().addReport(refused);
		tick(a);
		List<String> srv = other("hal@pool.test", "pw", "REPORTS");
		assertEquals("OK|1", srv.get(0));
		// The accepted reading becomes server report 1 under owner 1, which is Lake's server id
		// from joining with keep-data.
		assertTrue(srv.get(1).startsWith("1|1|1700000500|"));
		assertEquals(1, new DatabaseHandler(a).getUserMeasurements(1).size());
		assertEquals(Arrays.asList(refused), CloudService.getCloudService().getPendingReports());
		// Nothing foreign changed, so the tick leaves the cloud-data flag off.
		assertFalse(AppSharedPreferences.getCloudDataAvailable(a));
		// A report from another connection moves the server's mark, and the next tick flags that
		// change.
		other("hal@pool.test", "pw", rep(1, 1700000600, 7.0));
		tick(a);
		assertTrue(AppSharedPreferences.getCloudDataAvailable(a));
	}

	/** Error path: no server: Setup's login shows the connection error; with the cloud active, CloudDetail does. */
	@Test
	public void connectionRefused() throws Throwable {
		server = CloudServer.start(CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		joinCloud(a, true, "ida@pool.test", "pw", false);
		// With the server stopped, every later connect fails; setting it to null keeps tearDown
		// from stopping it again.
		server.stop();
		server = null;
		click(a, R.id.fragment_config_cloud_btn_cloudinfo);
		// Opening CloudDetail with the cloud active reports the I/O error as a toast.
		assertEquals(a.getString(R.string.cloud_error_io), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(a, R.id.fragment_cloud_disable);
		press(AlertDialog.BUTTON_POSITIVE);
		cloudDialog(a, R.id.fragment_config_cloud_btn_login, "ida@pool.test", "pw", false);
		// Setup's login now ends in the I/O error dialog rather than an activation or login error.
		awaitDialog(a, R.string.cloud_error_io);
	}
}
