/*
 * Checks how the device's data appears in the app and how edits go back to it. Each test fills a
 * PhotometerStandIn with licences, accounts or reports, connects it through DeviceHarness, moves
 * through screens by menu index and view id, and asserts both the shown text and the device's own
 * state read back from p. The helpers groups, openGroup, newAccount, rows and text read or fill
 * views by id, and message reads the prompt of the latest AlertDialog. DeviceHarness.answer
 * confirms or declines whichever dialog is open, so its calls must follow the order in which the
 * app asks.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.PhotometerStandIn;

/** The device's data through the app: parameters and licences, Setup's device block, accounts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
	PhotometerStandIn p;
	stubs.CloudServer server;

	@After
	public void tearDown() {
		DeviceHarness.stop(p);
		// Only importIntoCloud starts a server, hence the null check.
		if (server != null) server.stop();
	}

	/**
	 * Collects the title of each group row in the parameters list in display order; openGroup uses
	 * a title's position here as the child index.
	 */
	private static List<String> groups(AppRoot a) {
		ViewGroup ct = (ViewGroup) a.findViewById(R.id.fragment_parameters_list_container);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ct.getChildCount(); i++) out.add(((TextView) ct.getChildAt(i).findViewById(R.id.fragment_parameters_item_textView1)).getText().toString());
		return out;
	}

	/**
	 * Clicking a group row expands it, and after idle its sublist is returned. A name not in the
	 * list gives index -1, getChildAt returns null and performClick throws.
	 */
	private static ViewGroup openGroup(AppRoot a, String name) {
		ViewGroup ct = (ViewGroup) a.findViewById(R.id.fragment_parameters_list_container);
		ViewGroup g = (ViewGroup) ct.getChildAt(groups(a).indexOf(name));
		g.performClick();
		AppHarness.idle();
		return (ViewGroup) g.findViewById(R.id.fragment_parameters_sublist);
	}

	@Test
	public void parametersDeviceTabAndRefusedLicence() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		// Two licences on the device give the two groups listed on the device tab.
		p.license(5);
		p.license(38);
		DeviceHarness.connect(a, p);
		DeviceHarness.menu(a, 1);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_parameters_tabs_primelab);
		assertEquals(List.of("Alkalinity & hardness", "pH value"), groups(a));
		ViewGroup sub = openGroup(a, "Alkalinity & hardness");
		assertEquals(1, sub.getChildCount());
		assertEquals("05-Alkalinit-M-tab", ((TextView) sub.getChildAt(0).findViewById(R.id.fragment_parameters_sub_textView1)).getText().toString());

		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_parameters_tabs_android);
		// On the phone tab, the Sensors group's first row is not licensed, so its status reads as
		// the activate prompt.
		sub = openGroup(a, "Sensors");
		View tds = sub.getChildAt(0);
		assertEquals(a.getString(R.string.fragment_parameters_activate), ((TextView) tds.findViewById(R.id.fragment_parameters_sub_textView_status)).getText().toString());
		tds.performClick();
		AppHarness.idle();
		// The device refuses this code: a failure toast appears, and neither the device nor the
		// session's device info marks scenario 302 active.
		DeviceHarness.enter("ABCD-1234");
		assertEquals(a.getString(R.string.fragment_config_dlg_activate_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isLicensed(302));
		assertFalse(DeviceHarness.device().getInfo().isScenarioActive(new com.ralriza.PrimeLab.zalmetix.dataobjects.Szenario(302, "")));
	}

	@Test
	public void setupDeviceBlock() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		p.license(38);
		p.addAccount("Berger", "Anna", "Seeweg 3", "8001", "Zurich", "C-17");
		DeviceHarness.connect(a, p);
		// connect raises an account-import prompt when the device holds accounts; answer(false)
		// declines it.
		DeviceHarness.answer(false);
		DeviceHarness.menu(a, 4);
		assertEquals("Name: " + DeviceHarness.NAME, text(a, R.id.fragment_config_device_name));
		assertEquals("S/N: -04711", text(a, R.id.fragment_config_device_sn));
		// One licence granted out of five.
		assertEquals("Licensed parameters: 1/5", text(a, R.id.fragment_config_device_parm));

		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_config_device_rename);
		DeviceHarness.enter("Garden pool");
		assertEquals("Garden pool", p.getName());
		assertEquals("Name: Garden pool", text(a, R.id.fragment_config_device_name));
		// an empty name is refused by the device and changes nothing
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_config_device_rename);
		DeviceHarness.enter("");
		assertEquals("Garden pool", p.getName());
		assertEquals("Name: Garden pool", text(a, R.id.fragment_config_device_name));

		// A confirmed factory reset restores the default name and removes every account on the
		// device.
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_config_device_facreset);
		DeviceHarness.answer(true);
		assertEquals(DeviceHarness.NAME, p.getName());
		assertTrue(p.getAccountIds().isEmpty());
	}

	private static String text(AppRoot a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the new-account form, fills surname, forename, street, zip code and city from f in
	 * that order, sets the two storage checkboxes and creates; f needs at least five entries or
	 * the loop throws.
	 */
	private static void newAccount(AppRoot a, boolean local, boolean device, String... f) {
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_toolbar1_add);
		int[] ids = {R.id.new_account_surname, R.id.new_account_forename, R.id.new_account_street, R.id.new_account_zipcode, R.id.new_account_city};
		for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(f[i]);
		((android.widget.CheckBox) a.findViewById(R.id.new_account_local)).setChecked(local);
		((android.widget.CheckBox) a.findViewById(R.id.new_account_device)).setChecked(device);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.new_account_create);
	}

	private static ViewGroup rows(AppRoot a) {
		return (ViewGroup) a.findViewById(R.id.fragment_accounts_accountlist);
	}

	/** Start with Berger on the device, connected, the import declined: the Accounts screen. */
	private AppRoot accountsWithBerger(PhotometerStandIn device) throws Exception {
		AppRoot a = AppHarness.start();
		// Stored in p so tearDown stops this device.
		p = device;
		p.addAccount("Berger", "Anna", "Seeweg 3", "8001", "Zurich", "C-17");
		DeviceHarness.connect(a, p);
		DeviceHarness.answer(false);
		DeviceHarness.menu(a, 0);
		return a;
	}

	@Test
	public void accountsWithDevice() throws Exception {
		AppRoot a = accountsWithBerger(DeviceHarness.standIn());
		// A phone-only account leaves the device tab with its one original row, whose two texts
		// are the name and 0.
		newAccount(a, true, false, "Keller", "Tom", "Ring 1", "3000", "Bern");
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_primelab);
		assertEquals(List.of("Berger, Anna", "0"), AppHarness.texts(rows(a)));

		// A device-only account is appended after the existing one, so it is second in the
		// device's id list.
		newAccount(a, false, true, "Meier", "Eva", "Bahnhofstr. 5", "4000", "Basel");
		assertEquals(2, p.getAccountIds().size());
		assertEquals("Meier", p.getAccount(p.getAccountIds().get(1))[0]);

		// copy the ticked phone account to the device
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_android);
		// Row 0 on the phone tab is the phone account just created; ticking it and writing it to
		// the device, then confirming, adds a third device account.
		DeviceHarness.click(rows(a).getChildAt(0), R.id.fragment_accounts_accountlist_check);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_toolbar1_writetoprimelab);
		DeviceHarness.answer(true);
		assertEquals(3, p.getAccountIds().size());
		assertEquals("Keller", p.getAccount(p.getAccountIds().get(2))[0]);

		// edit the first device account
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_primelab);
		DeviceHarness.click(rows(a).getChildAt(0), R.id.fragment_accounts_accountlist_gotodetails);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accdet_toolbar_edit);
		((EditText) a.findViewById(R.id.edit_account_street)).setText("Seeweg 9");
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.edit_account_create);
		// Device account id 1 is the one added first; element 2 of getAccount is the street.
		assertEquals("Seeweg 9", p.getAccount(1)[2]);

		// delete it
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_primelab);
		DeviceHarness.click(rows(a).getChildAt(0), R.id.fragment_accounts_accountlist_check);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_toolbar1_delete);
		DeviceHarness.answer(true);
		assertFalse(p.getAccountIds().contains(1));
		// Deleting id 1 of three leaves two rows on the device tab.
		assertEquals(2, rows(a).getChildCount());
	}

	/** A full device refuses a new account; a device account deleted after the session ended stays. */
	@Test
	public void fullDeviceAndEndedSession() throws Exception {
		// This device is built from explicit constructor arguments instead of standIn; holding one
		// account, it refuses another, so the failure toast shows, the form stays open and the
		// count stays at one.
		AppRoot a = accountsWithBerger(new PhotometerStandIn(DeviceHarness.MAC, DeviceHarness.NAME, PhotometerStandIn.serial(0, 47110000),
				"1.0", "1.10.2-14", "1.10.0.102", 80, 1));
		newAccount(a, false, true, "Meier", "Eva", "Bahnhofstr. 5", "4000", "Basel");
		assertEquals(a.getString(R.string.fragment_new_account_fail_primelab) + "\n", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.new_account_create) != null);
		assertEquals(1, p.getAccountIds().size());

		a.onBackPressed();
		AppHarness.idle();
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_primelab);
		DeviceHarness.click(rows(a).getChildAt(0), R.id.fragment_accounts_accountlist_gotodetails);
		// The session ends while the account details are open; the confirmed delete then leaves
		// both the details screen and the device's account, and saving an edit shows the error
		// toast.
		DeviceHarness.device().disconnect();
		AppHarness.idle();
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accdet_toolbar_delete);
		DeviceHarness.answer(true);
		assertEquals("Berger", text(a, R.id.fragment_accdet_surname));
		assertEquals(1, p.getAccountIds().size());
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accdet_toolbar_edit);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.edit_account_create);
		assertEquals(a.getString(R.string.fragment_edit_account_error1), ShadowToast.getTextOfLatestToast());
	}

	/** The session ends while the device tab is shown: a confirmed copy or delete then changes nothing. */
	@Test
	public void deviceTabAfterTheSessionEnded() throws Exception {
		AppRoot a = accountsWithBerger(DeviceHarness.standIn());
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_tabs_primelab);
		DeviceHarness.click(rows(a).getChildAt(0), R.id.fragment_accounts_accountlist_check);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_toolbar1_writetoprimelab);
		// The disconnect falls between the copy request and its confirmation, so the confirmed
		// copy and the later delete both run without a session and the device keeps its single
		// account.
		DeviceHarness.device().disconnect();
		AppHarness.idle();
		DeviceHarness.answer(true);
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.fragment_accounts_toolbar1_delete);
		DeviceHarness.answer(true);
		assertEquals(1, p.getAccountIds().size());
	}

	/** DeviceInfo imports the device's accounts and reports into the phone and deletes the reports on the device; rename; factory reset. */
	@Test
	public void importDeleteRenameReset() throws Throwable {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		int id = p.addAccount("Berger", "Anna", "Seeweg 3", "8001", "Zurich", "C-17");
		// Two reports for the same account that differ in time and first value; the second one's
		// 7.7 is later read back as the second stored measurement.
		p.addReport(1700000000, id, 38, 103, 7.4, 7.2, 7.6);
		p.addReport(1700086400, id, 38, 103, 7.7, 7.2, 7.6);
		DeviceHarness.connect(a, p);
		// connect raises three prompts in order: account import, report import, then deleting the
		// imported reports; each answer(true) leads to the next.
		assertEquals("Accounts to import from the PrimeLab: 1. Import them?", message());
		DeviceHarness.answer(true);
		assertEquals("Reports to import from the PrimeLab: 2. Import them?", message());
		DeviceHarness.answer(true);
		assertEquals("2 report(s) imported. Delete them from the PrimeLab?", message());
		DeviceHarness.answer(true);
		assertEquals(0, p.getReportCount());
		// A separate DatabaseHandler on the same context reads what the import stored and is
		// closed before the UI steps go on.
		com.ralriza.PrimeLab.data.DatabaseHandler db = new com.ralriza.PrimeLab.data.DatabaseHandler(a);
		assertEquals("Berger", db.getAllAccounts().get(0).getSurname());
		assertEquals(2, db.getUserMeasurements(db.getAllAccounts().get(0).getDBID()).size());
		assertEquals(7.7, db.getAllMeasurements().get(1).getValue(), 1e-9);
		db.close();

		DeviceHarness.click(a.getWindow().getDecorView(), R.id.devinfo_btn_rename);
		DeviceHarness.enter("Garden pool");
		assertEquals("Garden pool", p.getName());
		assertEquals("Garden pool", text(a, R.id.devinfo_dev_name));
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.devinfo_btn_facreset);
		DeviceHarness.answer(true);
		assertEquals(DeviceHarness.NAME, p.getName());
		assertTrue(p.getAccountIds().isEmpty());
	}

	/** With the cloud active: DeviceInfo imports the device's account and reports into the cloud (and the phone's mirror of it). */
	@Test
	public void importIntoCloud() throws Throwable {
		// Started before the app so that joinCloud can reach the server.
		server = stubs.CloudServer.start(stubs.CloudServer.DEFAULT_PORT, true);
		AppRoot a = AppHarness.start();
		CloudTest.joinCloud(a, true, "kim@pool.test", "pw", false);
		a.onBackPressed();
		AppHarness.idle();
		p = DeviceHarness.standIn();
		int id = p.addAccount("Berger", "Anna", "Seeweg 3", "8001", "Zurich", "C-17");
		p.addReport(1700000000, id, 38, 103, 7.4, 7.2, 7.6);
		DeviceHarness.connect(a, p);
		// Accepts the account import, which leads to the prompt for the one report.
		DeviceHarness.answer(true);
		assertEquals("Reports to import from the PrimeLab: 1. Import them?", message());
		DeviceHarness.answer(true);
		assertEquals("1 report(s) imported. Delete them from the PrimeLab?", message());
		// Reads the ACCOUNTS and REPORTS lists from the server as the same user: each list's first
		// line is OK|1, the account line starts with id 1 and the surname passed through b64e, and
		// the report line with 1|1 and the report time.
		List<String> srv = CloudTest.other("kim@pool.test", "pw", "ACCOUNTS", "REPORTS");
		assertEquals("OK|1", srv.get(0));
		assertTrue(srv.get(1).startsWith("1|" + com.ralriza.PrimeLab.ui.helpers.StringHelpers.b64e("Berger") + "|"));
		assertEquals("OK|1", srv.get(2));
		assertTrue(srv.get(3).startsWith("1|1|1700000000|"));
		com.ralriza.PrimeLab.data.DatabaseHandler db = new com.ralriza.PrimeLab.data.DatabaseHandler(a);
		// The phone's copy holds only the imported account, under database id 1, with the report
		// value 7.4.
		assertEquals(1, db.getAllAccounts().size());
		assertEquals(1, db.getAllAccounts().get(0).getDBID());
		assertEquals(7.4, db.getUserMeasurements(1).get(0).getValue(), 1e-9);
		db.close();
	}

	/**
	 * Message text of the latest dialog; the cast throws if that dialog is not an AlertDialog.
	 */
	private static String message() {
		return org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString();
	}
}
