/*
 * Drives the app's screens over its own database with Robolectric the way a user would, and checks
 * both the shown screen and the stored rows. Each test gets a fresh activity from AppHarness and
 * seeds accounts and reports straight through DatabaseHandler, before the screen that lists them
 * is opened. It then moves only by clicks, dialog buttons, back presses and menu entries. Every
 * click helper waits on AppHarness.idle, so assertions see the state after the click's effects.
 * The helpers share the activity field and the per-test time base; screen() reads which fragment
 * currently fills the main frame.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.ui.fragments.AccountDetails;
import com.ralriza.PrimeLab.ui.fragments.Accounts;
import com.ralriza.PrimeLab.ui.fragments.Config;
import com.ralriza.PrimeLab.ui.fragments.CriticalError;
import com.ralriza.PrimeLab.ui.fragments.EditAccount;
import com.ralriza.PrimeLab.ui.fragments.Lexicon;
import com.ralriza.PrimeLab.ui.fragments.NewAccount;
import com.ralriza.PrimeLab.ui.fragments.ReportDetails;
import com.ralriza.PrimeLab.ui.fragments.RootListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The screens on the phone's own database (issue 5), driven from the main menu like a user:
 * accounts, account details with filter, index wizard and map, report details, setup,
 * information, the critical error screen and the phone's back navigation. The cloud stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDatabaseScreensTest {
	/**
	 * Seconds in a day, because now and every report timestamp are in epoch seconds; for example
	 * now - 5 * DAY / 2 lies 216000 seconds, two and a half days, back.
	 */
	private static final long DAY = 86400;
	private AppRoot a;
	/**
	 * JUnit builds a new instance for each test method, so each test takes its own now once and
	 * all its report times and date picks are offsets from that single value.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() {
		// A fresh app for every test; the fields and helpers below all act on this activity.
		a = AppHarness.start();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	// ---- helpers ----

	private Fragment screen() {
		// The fragment in the main frame is the current screen, and tests check its type with
		// instanceof to know where navigation has led.
		return a.getSupportFragmentManager().findFragmentById(R.id.frame_root_main);
	}

	private void click(View v) {
		// performClick runs the listener directly, and AppHarness.idle follows so that every
		// caller asserts on the state after the click has been handled.
		v.performClick();
		AppHarness.idle();
	}

	private void click(int id) {
		click(a.findViewById(id));
	}

	private String text(int id) {
		// Throws if the id is missing from the current screen, so a wrong screen fails here rather
		// than matching a stale text.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void type(int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private void menu(int entry) {
		// Works only while the root list is shown, since the container is looked up in the current
		// screen.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.fragment_root_list_database_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Entries are matched by their shown text, so their order in the list does not matter
			// and the first entry containing the string is clicked.
			if (AppHarness.texts(list.getChildAt(i)).contains(a.getString(entry))) {
				click(list.getChildAt(i));
				return;
			}
		}
		// Fails the test with the missing entry's text instead of a bare null.
		throw new AssertionError("no menu entry " + a.getString(entry));
	}

	private AlertDialog dialog() {
		// The most recent dialog the app showed; answer and typeInDialog throw if none has been
		// shown yet.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(int button) {
		dialog().getButton(button).performClick();
		AppHarness.idle();
	}

	/** Types into the latest edit dialog of SimpleDialogs and presses OK. */
	private void typeInDialog(String s) {
		((EditText) dialog().findViewById(R.id.app_edtv)).setText(s);
		// Relies on the latest dialog holding the app_edtv field; OK is then pressed through
		// answer, which also idles.
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private List<View> visibleRows(int container) {
		List<View> out = new ArrayList<>();
		ViewGroup g = (ViewGroup) a.findViewById(container);
		for (int i = 0; i < g.getChildCount(); i++) {
			// Only VISIBLE children count, so rows a filter has set to GONE or INVISIBLE are left
			// out whether or not they stay in the container; size checks after filtering depend on
			// this.
			if (g.getChildAt(i).getVisibility() == View.VISIBLE) out.add(g.getChildAt(i));
		}
		return out;
	}

	private View row(int container, String needle) {
		for (View v : visibleRows(container)) {
			// Substring match on any text in the row, so "pH" finds the "pH (phenol red)" row and
			// "Miller" finds "Miller, Anna"; the first visible match wins, and hidden rows are
			// never returned.
			for (String t : AppHarness.texts(v)) if (t.contains(needle)) return v;
		}
		// Reaching here means no visible row matched, which also makes a bare row(...) call an
		// assertion that the row is shown.
		throw new AssertionError("no row " + needle);
	}

	private DatabaseHandler db() {
		// A new handler on each call; the seeding and reading helpers close theirs when done.
		return new DatabaseHandler(a);
	}

	private int account(String surname, String forename) throws Throwable {
		AccountData ad = new AccountData();
		ad.setSurname(surname);
		ad.setForename(forename);
		ad.setStreet("Main St 1");
		ad.setZipcode("76131");
		ad.setCity("Karlsruhe");
		DatabaseHandler db = db();
		db.addAccount(ad);
		int id = -1;
		// The id is found again by surname, so surnames must differ within a test; the last match
		// wins and -1 stays when none is found.
		for (AccountData x : db.getAllAccounts()) if (x.getSurname().equals(surname)) id = x.getDBID();
		db.close();
		return id;
	}

	private void report(int owner, int scenario, int param, double value, long ts) {
		MeasurementData md = new MeasurementData(-1, owner);
		// Timestamps are stored as int seconds, so the long from now is cast here.
		md.setTimeStamp((int) ts);
		md.setScenarioID(scenario);
		md.setParamID(param);
		md.setValue(value);
		md.setIdealLow(Double.NEGATIVE_INFINITY);
		md.setIdealHigh(Double.NEGATIVE_INFINITY);
		md.setDevSerial("");
		md.setOperator("Tester");
		md.setComment("");
		DatabaseHandler db = db();
		// Written straight to the database with the owner's id, so the report is already there
		// when the account's screens open.
		db.addMeasurement(md, owner);
		db.close();
	}

	private List<MeasurementData> reports(int owner) {
		DatabaseHandler db = db();
		// Reads the stored reports directly, which lets tests check deletes and edits apart from
		// what the list shows.
		List<MeasurementData> l = db.getUserMeasurements(owner);
		db.close();
		return l;
	}

	private AccountData stored(int id) {
		DatabaseHandler db = db();
		AccountData ad = db.getAccount(id);
		db.close();
		return ad;
	}

	private void openAccount(String surname) {
		// From the root list it first opens Accounts; from any other screen it assumes the
		// Accounts list is already shown, as it is after saving or copying an account.
		if (screen() instanceof RootListFragment) menu(R.string.fragment_root_accounts);
		click(row(R.id.fragment_accounts_accountlist, surname).findViewById(R.id.fragment_accounts_accountlist_gotodetails));
		assertTrue(screen() instanceof AccountDetails);
	}

	private void pickDate(int field, String tag, long when) {
		click(field);
		// The click opens a DialogFragment under the given tag, and its DatePickerDialog is taken
		// from it to set the date.
		DatePickerDialog dp = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		Calendar c = Calendar.getInstance();
		// Seconds are turned to milliseconds and split into year, month and day in the default
		// time zone; for now - 5 * DAY this picks the calendar day five days back.
		c.setTimeInMillis(when * 1000);
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Pressing OK is what hands the picked day to the filter field.
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	private void back() {
		a.onBackPressed();
		AppHarness.idle();
	}

	// ---- jobs ----

	@Test
	public void accountsListSearchShareAndOpen() throws Throwable {
		// Miller gets two reports and Smith none, which the count column must show as "2" and "0".
		int miller = account("Miller", "Anna");
		account("Smith", "Bob");
		report(miller, 38, 103, 7.2, now - DAY);
		report(miller, 5, 101, 120, now - DAY);
		menu(R.string.fragment_root_accounts);
		assertTrue(screen() instanceof Accounts);
		View m = row(R.id.fragment_accounts_accountlist, "Miller");
		assertEquals("Miller, Anna", ((TextView) m.findViewById(R.id.fragment_accounts_text)).getText().toString());
		assertEquals("2", ((TextView) m.findViewById(R.id.fragment_accounts_count)).getText().toString());
		assertEquals("0", ((TextView) row(R.id.fragment_accounts_accountlist, "Smith").findViewById(R.id.fragment_accounts_count)).getText().toString());

		click(R.id.fragment_accounts_toolbar1_filter);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_accounts_search).getVisibility());
		// A lowercase fragment matches "Smith", leaving exactly one visible row.
		type(R.id.fragment_accounts_search_key, "smi");
		assertEquals(1, visibleRows(R.id.fragment_accounts_accountlist).size());
		row(R.id.fragment_accounts_accountlist, "Smith");
		type(R.id.fragment_accounts_search_key, "");
		// With the key cleared, the search button closes the panel.
		click(R.id.fragment_accounts_search_button);
		assertEquals(View.GONE, a.findViewById(R.id.fragment_accounts_search).getVisibility());

		// Only the ticked account is exported, so the file must hold Miller and not Smith.
		click(row(R.id.fragment_accounts_accountlist, "Miller").findViewById(R.id.fragment_accounts_accountlist_check));
		click(R.id.fragment_accounts_toolbar1_exportcsv);
		// Sharing goes through a chooser wrapping ACTION_SEND, whose stream URI path is the
		// written file.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("export.csv", f.getName());
		String csv = new String(Files.readAllBytes(f.toPath()));
		// The CSV starts with a header of field names separated by semicolons.
		assertTrue(csv, csv.startsWith("surname;forename;") && csv.contains("Miller") && !csv.contains("Smith"));

		click(row(R.id.fragment_accounts_accountlist, "Miller").findViewById(R.id.fragment_accounts_accountlist_gotodetails));
		assertTrue(screen() instanceof AccountDetails);
		assertEquals("Anna", text(R.id.fragment_accdet_forname));
		assertEquals("Miller", text(R.id.fragment_accdet_surname));
	}

	@Test
	public void accountsDeleteTickedReportsAndAccounts() throws Throwable {
		int miller = account("Miller", "Anna");
		int smith = account("Smith", "Bob");
		report(miller, 38, 103, 7.2, now - DAY);
		report(smith, 38, 103, 7.0, now - DAY);
		menu(R.string.fragment_root_accounts);

		// Ticking Miller and deleting reports must remove Miller's report only; Smith's stays.
		click(row(R.id.fragment_accounts_accountlist, "Miller").findViewById(R.id.fragment_accounts_accountlist_check));
		click(R.id.fragment_accounts_toolbar1_deletereports);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, reports(miller).size());
		assertEquals(1, reports(smith).size());
		assertEquals("0", ((TextView) row(R.id.fragment_accounts_accountlist, "Miller").findViewById(R.id.fragment_accounts_count)).getText().toString());

		// Miller stays stored after this account delete, so the tick from the report delete no
		// longer selects it.
		click(row(R.id.fragment_accounts_accountlist, "Smith").findViewById(R.id.fragment_accounts_accountlist_check));
		click(R.id.fragment_accounts_toolbar1_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(smith));
		assertNotNull(stored(miller));
		assertEquals(1, visibleRows(R.id.fragment_accounts_accountlist).size());
		row(R.id.fragment_accounts_accountlist, "Miller");
		// The next account takes Smith's freed id and none of Smith's reports.
		int jones = account("Jones", "Cid");
		assertEquals(smith, jones);
		// Smith's report must have gone with Smith's account, or it would show up here under the
		// reused id.
		assertEquals(0, reports(jones).size());
	}

	@Test
	public void newAccountCreatedOnPhoneAndRequiredFieldsRefused() throws Throwable {
		menu(R.string.fragment_root_accounts);
		click(R.id.fragment_accounts_toolbar1_add);
		assertTrue(screen() instanceof NewAccount);

		// Untouched form: the required fields still hold their placeholders.
		click(R.id.new_account_create);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.fragment_new_account_error2)));
		assertTrue(screen() instanceof NewAccount);
		assertEquals(0, db().getAllAccounts().size());

		type(R.id.new_account_surname, "Doe");
		type(R.id.new_account_forename, "Jane");
		type(R.id.new_account_street, "Lake Rd 2");
		type(R.id.new_account_zipcode, "8000");
		// The city still holds its placeholder, so the form is refused again.
		click(R.id.new_account_create);
		assertTrue(screen() instanceof NewAccount);
		assertEquals(0, db().getAllAccounts().size());
		// Focus clears the placeholder; left empty, the field is refused too.
		a.findViewById(R.id.new_account_city).requestFocus();
		assertEquals("", text(R.id.new_account_city));
		click(R.id.new_account_create);
		assertTrue(screen() instanceof NewAccount);
		assertEquals(0, db().getAllAccounts().size());

		type(R.id.new_account_city, "Zurich");
		click(R.id.new_account_create);
		// Success is shown as a toast ending in a newline and leads back to the Accounts list with
		// the new row.
		assertEquals(a.getString(R.string.fragment_new_account_created_android) + "\n", ShadowToast.getTextOfLatestToast());
		assertTrue(screen() instanceof Accounts);
		row(R.id.fragment_accounts_accountlist, "Doe, Jane");
		ArrayList<AccountData> all = db().getAllAccounts();
		assertEquals(1, all.size());
		assertEquals("Zurich", all.get(0).getCity());
		// An email never typed is stored as an empty string.
		assertEquals("", all.get(0).getEmail());
	}

	@Test
	public void editAccountSavesAndCopies() throws Throwable {
		int miller = account("Miller", "Anna");
		openAccount("Miller");
		click(R.id.fragment_accdet_toolbar_edit);
		assertTrue(screen() instanceof EditAccount);
		assertEquals("Miller", text(R.id.edit_account_surname));

		type(R.id.edit_account_surname, "");
		// Saving with an empty surname shows error2 and leaves the stored surname unchanged.
		click(R.id.edit_account_create);
		assertEquals(a.getString(R.string.fragment_edit_account_error2), ShadowToast.getTextOfLatestToast());
		assertEquals("Miller", stored(miller).getSurname());

		type(R.id.edit_account_surname, "Miller");
		type(R.id.edit_account_city, "Bern");
		type(R.id.edit_account_email, "anna@example.org");
		// Saving writes the changed city and email to the stored account.
		click(R.id.edit_account_create);
		assertEquals("Bern", stored(miller).getCity());
		assertEquals("anna@example.org", stored(miller).getEmail());

		openAccount("Miller");
		assertEquals("Bern", text(R.id.fragment_accdet_city));
		click(R.id.fragment_accdet_toolbar_edit);
		type(R.id.edit_account_forename, "Anne");
		// Copy, once confirmed, stores a second account with the edited forename, while the
		// original keeps "Anna".
		click(R.id.edit_account_copy);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen() instanceof Accounts);
		ArrayList<AccountData> all = db().getAllAccounts();
		assertEquals(2, all.size());
		assertEquals("Anna", stored(miller).getForename());
		row(R.id.fragment_accounts_accountlist, "Miller, Anne");
	}

	@Test
	public void accountDetailsDataReportsFilterAndDeletes() throws Throwable {
		int miller = account("Miller", "Anna");
		// Three reports at ten, two and a half and one day back, so that the date filter below
		// keeps exactly one.
		report(miller, 5, 101, 120, now - 10 * DAY);
		report(miller, 56, 102, 240, now - 5 * DAY / 2);
		report(miller, 38, 103, 7.25, now - DAY);
		openAccount("Miller");

		// The more button toggles the mandatory-data panel and swaps its own label between more
		// and less.
		click(R.id.fragment_accdet_more);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_accdet_mandatory).getVisibility());
		assertEquals(a.getString(R.string.fragment_accdet_less), text(R.id.fragment_accdet_more));
		click(R.id.fragment_accdet_more);
		assertEquals(View.GONE, a.findViewById(R.id.fragment_accdet_mandatory).getVisibility());

		assertEquals(3, visibleRows(R.id.fragment_accdet_measlist).size());
		assertEquals("7.25 pH", ((TextView) row(R.id.fragment_accdet_measlist, "pH (phenol red)").findViewById(R.id.fragment_accdet_value)).getText().toString());

		// Filter panel: untick pH; the other two scenarios stay (the last one of the list included).
		click(R.id.fragment_accdet_toolbar2_filter);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_accdet_filter).getVisibility());
		// Clicking a scenario's row in the filter list unticks it; the filter applies only when OK
		// is pressed.
		click(row(R.id.fragment_accdet_filter_list, "pH (phenol red)"));
		click(R.id.fragment_accdet_filter_ok);
		assertEquals(View.GONE, a.findViewById(R.id.fragment_accdet_filter).getVisibility());
		assertEquals(2, visibleRows(R.id.fragment_accdet_measlist).size());
		row(R.id.fragment_accdet_measlist, "05-Alkalinit-M-tab");

		// Date range from five to two days ago, each day picked in DatePickerDlg.
		click(R.id.fragment_accdet_toolbar2_filter);
		// From five days back to two days back keeps only the report at two and a half days, the
		// calcium hardness one; the reports at ten days and at one day fall outside.
		pickDate(R.id.fragment_accdet_filter_dfrom_ll, "dpick1", now - 5 * DAY);
		pickDate(R.id.fragment_accdet_filter_dto_ll, "dpick2", now - 2 * DAY);
		// The chosen day is shown as dd.MM.yyyy in the default locale and time zone.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date((now - 2 * DAY) * 1000)), text(R.id.fragment_accdet_filter_dto));
		click(R.id.fragment_accdet_filter_ok);
		assertEquals(1, visibleRows(R.id.fragment_accdet_measlist).size());
		row(R.id.fragment_accdet_measlist, "Calcium hardness (tablet)");

		// Select all, delete the ticked (shown) reports.
		click(R.id.fragment_accdet_toolbar2_sall);
		assertEquals(a.getString(R.string.fragment_accdet_toolbar2_deselect_all), text(R.id.fragment_accdet_toolbar2_sall_text));
		click(R.id.fragment_accdet_toolbar2_delete);
		// The message's %n becomes 1, so select-all ticked only the one report the filters leave
		// shown.
		assertEquals(a.getString(R.string.fragment_accdet_delete_report_dlg).replace("%n", "1"), shadowOf(dialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, reports(miller).size());
		// Scenario 56 is the calcium hardness report, the one that was shown and deleted.
		for (MeasurementData md : reports(miller)) assertFalse(md.getScenarioID() == 56);

		// Delete the account with its reports.
		click(R.id.fragment_accdet_toolbar_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen() instanceof Accounts);
		assertNull(stored(miller));
		// Deleting an account removes its reports as well.
		assertEquals(0, reports(miller).size());
	}

	@Test
	public void accountGoneWhileInBackgroundReturnsToList() throws Throwable {
		int miller = account("Miller", "Anna");
		openAccount("Miller");
		// Meanwhile the account leaves the phone's database (as a cloud sync removes it).
		DatabaseHandler db = db();
		db.deleteAccount(stored(miller));
		db.close();
		// On resume the details screen finds its account gone and falls back to the Accounts list.
		AppHarness.resume();
		assertTrue(screen() instanceof Accounts);
	}

	@Test
	public void filterTickedBeforeOkKeepsListWorking() throws Throwable {
		int miller = account("Miller", "Anna");
		report(miller, 38, 103, 7.2, now - DAY);
		report(miller, 5, 101, 120, now - DAY);
		openAccount("Miller");
		// The filter button ticks the filter before any OK; a rebuild of the list must still work.
		click(R.id.fragment_accdet_toolbar2_filter);
		// Ticks the pH report while the filter panel is still open, then deletes it; exactly one
		// report is left in storage and on screen.
		click(row(R.id.fragment_accdet_measlist, "pH").findViewById(R.id.fragment_accdet_checkbox));
		click(R.id.fragment_accdet_toolbar2_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, reports(miller).size());
		assertEquals(1, visibleRows(R.id.fragment_accdet_measlist).size());
	}

	@Test
	public void indexWizardOverFiveReports() throws Throwable {
		int pool = account("Pool", "Club");
		// Five reports one day apart, each of a different scenario, feed the wizard one value per
		// step.
		report(pool, 56, 102, 240, now - 5 * DAY);
		report(pool, 5, 101, 120, now - 4 * DAY);
		report(pool, 302, 104, 400, now - 3 * DAY);
		report(pool, 300, 105, 25, now - 2 * DAY);
		report(pool, 38, 103, 7.5, now - DAY);
		openAccount("Pool");
		click(R.id.fragment_accdet_toolbar_index);
		String[] steps = {"Calcium hardness (tablet)", "05-Alkalinit-M-tab", "TDS (conductivity)", "Temperature", "pH (phenol red)"};
		// Each step shows just one row, the report for that step, and clicking its value container
		// takes it and moves on.
		for (String s : steps) {
			List<View> rows = visibleRows(R.id.fragment_accdet_measlist);
			assertEquals(s, 1, rows.size());
			assertTrue(AppHarness.texts(rows.get(0)).contains(s));
			click(rows.get(0).findViewById(R.id.fragment_accdet_value_container));
		}
		// The result dialog fills the body's %n and %x with the two computed values; afterwards
		// all five reports are listed again.
		String body = a.getString(R.string.langelier_result_body).replace("%n", "0.01").replace("%x", "7.47");
		assertEquals(body, shadowOf(dialog()).getMessage().toString());
		assertEquals(5, visibleRows(R.id.fragment_accdet_measlist).size());
		assertTrue(screen() instanceof AccountDetails);
	}

	@Test
	public void mapLongClickSetsPoolPosition() throws Throwable {
		int miller = account("Miller", "Anna");
		openAccount("Miller");
		assertEquals(a.getString(R.string.fragment_accdet_geo_not_set), text(R.id.fragment_accdet_map));
		click(R.id.fragment_accdet_map);
		// The map is started for a result, so the details screen waits for what the Map activity
		// returns.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Map.class.getName(), started.intent.getComponent().getClassName());
		// Pausing and stopping the main activity matches what happens when the map comes to the
		// front.
		AppHarness.controller.pause().stop();

		Map map = Robolectric.buildActivity(Map.class, started.intent).setup().get();
		// The set button stays hidden until a position has been chosen.
		assertFalse(map.findViewById(R.id.activity_map_btnSet).getVisibility() == View.VISIBLE);
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().longClick(new LatLng(47.5, 8.25));
		assertEquals(View.VISIBLE, map.findViewById(R.id.activity_map_btnSet).getVisibility());
		map.findViewById(R.id.activity_map_btnSet).performClick();
		assertTrue(map.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(map).getResultCode());

		// The map's result is handed back by hand, and the restart and resume let the details
		// screen store it; geo is kept as latitude/longitude joined by a slash.
		shadowOf(a).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		AppHarness.controller.restart().resume();
		AppHarness.idle();
		assertEquals("47.5/8.25", stored(miller).getGeo());
		assertTrue(screen() instanceof AccountDetails);
		assertEquals(a.getString(R.string.fragment_accdet_geo_set), text(R.id.fragment_accdet_map));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("47.5/8.25"));

		// A cancelled map brings no data and changes nothing.
		click(R.id.fragment_accdet_map);
		// A result of RESULT_CANCELED with null data must leave the stored geo as it was.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("47.5/8.25", stored(miller).getGeo());
	}

	@Test
	public void reportDetailsEditValueCommentAndDelete() throws Throwable {
		int miller = account("Miller", "Anna");
		report(miller, 38, 103, 7.2, now - DAY);
		openAccount("Miller");
		click(row(R.id.fragment_accdet_measlist, "pH").findViewById(R.id.fragment_accdet_right));
		assertTrue(screen() instanceof ReportDetails);
		// The owner is shown forename first, and the result's first word is the value.
		assertEquals("Anna Miller", text(R.id.fragment_report_details_owner));
		assertEquals("7.2", text(R.id.fragment_report_details_result).trim().split(" ")[0]);

		// The first press opens the value editor; the second press saves it, sets the edited time
		// and shows the modified marker.
		click(R.id.fragment_report_details_editbtn);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_report_details_value_edit).getVisibility());
		type(R.id.fragment_report_details_value_edit, "7.6");
		click(R.id.fragment_report_details_editbtn);
		MeasurementData md = reports(miller).get(0);
		assertEquals(7.6, md.getValue(), 1e-9);
		assertTrue(md.getEdited() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_report_details_modified).getVisibility());

		click(R.id.fragment_report_details_toolbar_comment);
		// The comment is typed into the app's edit dialog and written to the report and the
		// screen.
		typeInDialog("after rain");
		assertEquals("after rain", reports(miller).get(0).getComment());
		assertEquals("after rain", text(R.id.fragment_report_details_comment));

		click(R.id.fragment_report_details_toolbar_delete);
		// Deleting the report returns to the account, whose list is then empty.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, reports(miller).size());
		assertTrue(screen() instanceof AccountDetails);
		assertEquals(0, visibleRows(R.id.fragment_accdet_measlist).size());
	}

	@Test
	public void setupOperatorNameAndDatabaseReset() throws Throwable {
		int miller = account("Miller", "Anna");
		report(miller, 38, 103, 7.2, now - DAY);
		menu(R.string.fragment_root_setup);
		assertTrue(screen() instanceof Config);
		click(R.id.fragment_config_set_op);
		typeInDialog("Jane Doe");
		// The operator name is kept in the shared preferences and shown on the setup screen.
		assertEquals("Jane Doe", AppSharedPreferences.getOperator(a));
		assertEquals("Jane Doe", text(R.id.fragment_config_op_edt));

		click(R.id.fragment_config_db_btn_reset);
		// A confirmed reset removes every account and report and shows the reset toast.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.fragment_config_database_reset_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db().getAllAccounts().size());
		assertEquals(0, db().getAllMeasurements().size());
	}

	@Test
	public void informationLinksOpenTheirPages() {
		menu(R.string.fragment_root_information);
		assertTrue(screen() instanceof Lexicon);
		int[] links = {R.id.lex_homepage, R.id.lex_parameterinfo, R.id.lex_manual, R.id.lex_cloud};
		int[] urls = {R.string.url_lexicon1, R.string.url_lexicon2, R.string.url_lexicon3, R.string.url_cloud};
		for (int i = 0; i < links.length; i++) {
			click(links[i]);
			// Each click starts one ACTION_VIEW, and getNextStartedActivity takes one intent per
			// call, so links and URL strings pair up by index.
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(a.getString(urls[i]), view.getDataString());
		}
	}

	@Test
	public void criticalErrorShownWhenExportCannotWrite() throws Throwable {
		int miller = account("Miller", "Anna");
		report(miller, 38, 103, 7.2, now - DAY);
		openAccount("Miller");
		// A read-only external storage makes the report export fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		click(R.id.fragment_accdet_toolbar2_export);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The failure replaces the screen with CriticalError and its three texts.
		assertTrue(screen() instanceof CriticalError);
		assertEquals(a.getString(R.string.error_creating_document), text(R.id.critical_error_textView2));
		assertEquals(a.getString(R.string.error_disk_full1), text(R.id.critical_error_textView1));
		assertEquals(a.getString(R.string.error_disk_full2), text(R.id.critical_error_textView3));
	}

	@Test
	public void backReturnsToLogicalParents() throws Throwable {
		report(account("Miller", "Anna"), 38, 103, 7.2, now - DAY);
		openAccount("Miller");
		click(R.id.fragment_accdet_toolbar_edit);
		assertTrue(screen() instanceof EditAccount);
		// Home in the edit screen leads back to the same account's details, not to the list.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppHarness.idle();
		assertTrue(screen() instanceof AccountDetails);
		assertEquals("Miller", text(R.id.fragment_accdet_surname));
		click(row(R.id.fragment_accdet_measlist, "pH").findViewById(R.id.fragment_accdet_right));
		assertTrue(screen() instanceof ReportDetails);
		back();
		assertTrue(screen() instanceof AccountDetails);
		assertEquals("Miller", text(R.id.fragment_accdet_surname));
		// Back climbs one level each time: report, account, account list, root list.
		back();
		assertTrue(screen() instanceof Accounts);
		click(R.id.fragment_accounts_toolbar1_add);
		// Back from a new account form returns to the Accounts list.
		back();
		assertTrue(screen() instanceof Accounts);
		back();
		assertTrue(screen() instanceof RootListFragment);
		menu(R.string.fragment_root_setup);
		back();
		menu(R.string.fragment_root_information);
		back();
		assertTrue(screen() instanceof RootListFragment);
		assertFalse(a.isFinishing());
		// Back on the root list finishes the activity; before that it was still running.
		back();
		assertTrue(a.isFinishing());
	}
}
