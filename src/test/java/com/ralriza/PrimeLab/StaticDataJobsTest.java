/*
 * Starts the app under Robolectric and walks its menus to check the screens filled from
 * pool.sqlite. The Parameters group list is checked, along with how Setup's language choice
 * changes its texts. Other tests add, edit and delete a water-care product, and cycle a report
 * value through units on ReportDetails. Each test gets a fresh activity from AppHarness.start into
 * a, clicks views by id or child index, and reads the shown texts with AppHarness.texts. Accounts
 * and reports are written straight through DatabaseHandler, and tearDown stops the harness.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.MzStaticDB;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs that read pool.sqlite (src/main/sql/pool.sql): Parameters, the state-text language in
 * Setup, the water-care products (Wpm, WpmDetail) and the unit cycle of ReportDetails.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticDataJobsTest {
	/**
	 * Null until a test calls AppHarness.start; every helper here reads views from it.
	 */
	private AppRoot a;

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	/**
	 * Each click is followed by an idle, so the screen the click leads to is shown before the next
	 * step.
	 */
	private void click(View v) {
		v.performClick();
		AppHarness.idle();
	}

	private void click(int id) {
		click(a.findViewById(id));
	}

	/** Opens an entry of the main menu: 0 Accounts, 1 Parameters, 4 Setup. */
	private void menu(int i) {
		click(((ViewGroup) a.findViewById(R.id.fragment_root_list_database_container)).getChildAt(i));
	}

	private ViewGroup child(int id, int i) {
		return (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(i);
	}

	/** The group list of Parameters with group gi expanded: group names, then the group's texts. */
	private List<String> parameters(int gi) {
		// Expands group gi by clicking its row. The returned list holds every group name, with the
		// expanded group's entries after it.
		ViewGroup g = child(R.id.fragment_parameters_list_container, gi);
		click(g);
		return AppHarness.texts(a.findViewById(R.id.fragment_parameters_list_container));
	}

	@Test
	public void parametersListGroupsAndExpandIntoScenarios() {
		a = AppHarness.start();
		menu(1);
		// Collapsed, the list holds only the three group names.
		assertEquals(Arrays.asList("Alkalinity & hardness", "pH value", "Sensors"),
				AppHarness.texts(a.findViewById(R.id.fragment_parameters_list_container)));
		// Each scenario is followed by its range line and then its parameter names.
		assertEquals(Arrays.asList("Alkalinity & hardness",
				"05-Alkalinit-M-tab", "Range:  0.0 - 200.0", "Alkalinity-M",
				"Calcium hardness (tablet)", "Range:  0.0 - 500.0",
				"Calcium H No.1", "Calcium H No.2",
				"pH value", "Sensors"), parameters(0));
	}

	/** A first copy of pool.sqlite that fails (a folder holds its place) is made again at the next use. */
	@Test
	public void failedStaticDbCopyIsRetried() {
		// A folder at the database's path makes the copy fail.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pool.sqlite");
		assertTrue(f.mkdirs());
		a = AppHarness.start();
		// This constructor tries the copy while the folder is still in the way.
		new MzStaticDB(a);
		// delete only succeeds on an empty folder, so this also shows that nothing was written
		// into it. Opening Parameters afterwards must copy the database again.
		assertTrue(f.delete());
		menu(1);
		assertEquals(Arrays.asList("Alkalinity & hardness", "pH value", "Sensors"),
				AppHarness.texts(a.findViewById(R.id.fragment_parameters_list_container)));
	}

	@Test
	public void setupLanguageChangesScenarioTexts() {
		a = AppHarness.start();
		menu(4);
		// After picking the second language, the test returns to the menu and reopens Parameters.
		click(R.id.radio_lang_2);
		a.onBackPressed();
		AppHarness.idle();
		menu(1);
		List<String> t = parameters(0);
		// The group name changes, while the scenario name and range line stay as they were.
		assertEquals(Arrays.asList("Alkalinität & Härte", "05-Alkalinit-M-tab", "Range:  0.0 - 200.0"), t.subList(0, 3));
		assertTrue(t.toString(), t.containsAll(Arrays.asList("Calciumhärte (Tablette)", "Calcium H Nr.1", "Calcium H Nr.2", "pH-Wert", "Sensoren")));
	}

	@Test
	public void wpmAddEditDeleteProduct() {
		a = AppHarness.start();
		menu(4);
		click(R.id.fragment_config_db_btn_wpm);
		click(R.id.fragment_wpm_new);
		((EditText) a.findViewById(R.id.fragment_wpmd_name_edt)).setText("pH minus");
		click(R.id.fragment_wpmd_szgrp);
		click(child(R.id.fragment_wpmd_szgrp_list, 1));	// "pH value"
		// Picking the group fills in its unit.
		assertEquals("pH", ((TextView) a.findViewById(R.id.fragment_wpmd_unit_final)).getText().toString());
		((EditText) a.findViewById(R.id.fragment_wpmd_amount)).setText("15");
		((EditText) a.findViewById(R.id.fragment_wpmd_change)).setText("0.1");
		click(R.id.fragment_wpmd_save);
		// The product list shows the group name first, then its products.
		assertEquals(Arrays.asList("pH value", "pH minus"), AppHarness.texts(a.findViewById(R.id.fragment_wpm_list)));

		// Index 1 is the product row; index 0 is the group name.
		click(child(R.id.fragment_wpm_list, 1));
		((EditText) a.findViewById(R.id.fragment_wpmd_name_edt)).setText("pH plus");
		click(R.id.fragment_wpmd_effect_rg_inc);
		click(R.id.fragment_wpmd_save);
		assertEquals(Arrays.asList("pH value", "pH plus"), AppHarness.texts(a.findViewById(R.id.fragment_wpm_list)));
		Wasserpflegemittel w = products().get(0);
		// Group 4 is "pH value", and effect is true after the increase radio. Amount and change
		// are parsed from 15 and 0.1.
		assertEquals(Arrays.asList(4, true, 15.0, 0.1), Arrays.asList(w.szgroup, w.effect, w.amount, w.change));

		click(child(R.id.fragment_wpm_list, 1));
		click(R.id.fragment_wpmd_delete);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.wpm_delete_dlg), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(0, products().size());
		// Once its last product is deleted, the group name is gone from the list as well.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.fragment_wpm_list)).getChildCount());
	}

	/** A new product saved without picking a group stays in group 4 and is listed there. */
	@Test
	public void wpmNewProductWithoutGroupIsListed() {
		a = AppHarness.start();
		menu(4);
		click(R.id.fragment_config_db_btn_wpm);
		click(R.id.fragment_wpm_new);
		((EditText) a.findViewById(R.id.fragment_wpmd_name_edt)).setText("Buffer");
		click(R.id.fragment_wpmd_save);
		// With no group picked, the product keeps group 4.
		assertEquals(4, products().get(0).szgroup);
		assertEquals(Arrays.asList("pH value", "Buffer"), AppHarness.texts(a.findViewById(R.id.fragment_wpm_list)));
		click(child(R.id.fragment_wpm_list, 1));
		assertEquals("Buffer", ((EditText) a.findViewById(R.id.fragment_wpmd_name_edt)).getText().toString());
	}

	/** Back from another app (pause, resume): the product list and the group picker hold each row once. */
	@Test
	public void wpmListsKeptOnResume() {
		a = AppHarness.start();
		// Written straight to the database before the product list is opened.
		Wasserpflegemittel w = new Wasserpflegemittel("pH minus", "g");
		w.szgroup = 4;
		new DatabaseHandler(a).addWasserpflegemittel(w);
		menu(4);
		click(R.id.fragment_config_db_btn_wpm);
		// Resumes once on the list and once on the detail, and after each the screen's rows must
		// not be repeated.
		AppHarness.resume();
		assertEquals(Arrays.asList("pH value", "pH minus"), AppHarness.texts(a.findViewById(R.id.fragment_wpm_list)));
		click(child(R.id.fragment_wpm_list, 1));
		AppHarness.resume();
		assertEquals(Arrays.asList("Alkalinity & hardness", "pH value", "Sensors"), AppHarness.texts(a.findViewById(R.id.fragment_wpmd_szgrp_list)));
	}

	private ArrayList<Wasserpflegemittel> products() {
		// Any Throwable, checked ones included, becomes an AssertionError, so tests need not
		// declare exceptions.
		try {
			return new DatabaseHandler(a).getAllWasserpflegemittel();
		} catch (Throwable t) {
			throw new AssertionError(t);
		}
	}

	/** The n-th local account, with one report of scenario szid, parameter pid and value v. */
	private void report(int n, int szid, int pid, double v) {
		DatabaseHandler db = new DatabaseHandler(a);
		AccountData acc = new AccountData(DataOrigin.ORIGIN_LOCAL, -1);
		acc.setSurname("Meier");
		acc.setForename("Eva");
		acc.setStreet("Weg 1");
		acc.setZipcode("12345");
		acc.setCity("Ort");
		db.addAccount(acc);
		// Owner n assumes accounts get ids 1, 2, … in the order they were added, so the nth call's
		// account has id n.
		MeasurementData md = new MeasurementData(-1, n);
		md.setTimeStamp(1700000000);
		md.setScenarioID(szid);
		md.setParamID(pid);
		md.setValue(v);
		md.setIdealLow(Double.NEGATIVE_INFINITY);
		md.setIdealHigh(Double.POSITIVE_INFINITY);
		db.addMeasurement(md, n);
	}

	/** Accounts -> AccountDetails -> the report row -> ReportDetails; returns the result's text after each of n taps. */
	private List<String> openReportAndTap(int account, int n) {
		menu(0);
		// account is a 0-based row in the list, while report(n) takes a 1-based id.
		click(child(R.id.fragment_accounts_accountlist, account).findViewById(R.id.fragment_accounts_accountlist_gotodetails));
		click(child(R.id.fragment_accdet_measlist, 0).findViewById(R.id.fragment_accdet_value_container));
		TextView res = (TextView) a.findViewById(R.id.fragment_report_details_result);
		List<String> out = new ArrayList<>();
		// The first entry is the value before any tap.
		out.add(res.getText().toString());
		for (int i = 0; i < n; i++) {
			click(R.id.fragment_report_details_result_container);
			out.add(res.getText().toString());
		}
		return out;
	}

	@Test
	public void reportDetailsTapCyclesUnits() {
		a = AppHarness.start();
		report(1, 5, 101, 120);
		// The expected values are 120 × 0.056, 120 / 10 and 120 / 100, and the fourth tap returns
		// to the first unit.
		assertEquals(Arrays.asList("120 mg/l CaCO3", "6.72 °dH", "12 °f", "1.2 mmol/l", "120 mg/l CaCO3"), openReportAndTap(0, 4));
	}

	@Test
	public void reportDetailsOneOrNoAlternateUnit() {
		a = AppHarness.start();
		report(1, 300, 105, 25);	// °C has one conversion (°F)
		report(2, 38, 103, 7.2);	// pH has none
		// 25 × 9 / 5 + 32 = 77, and the second tap goes back to °C.
		assertEquals(Arrays.asList("25 °C", "77 °F", "25 °C"), openReportAndTap(0, 2));
		// The tap hint shows only when there is a unit to switch to; for pH it is GONE.
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_report_details_tap).getVisibility());
		// Three backs lead from ReportDetails through AccountDetails and Accounts to the main
		// menu.
		for (int i = 0; i < 3; i++) a.onBackPressed();
		AppHarness.idle();
		assertEquals(Arrays.asList("7.2 pH", "7.2 pH"), openReportAndTap(1, 1));
		assertEquals(View.GONE, a.findViewById(R.id.fragment_report_details_tap).getVisibility());
	}

	/** Back from another app after a tap to °F: the value shows in its own unit again. */
	@Test
	public void reportDetailsResumeShowsBaseUnit() {
		a = AppHarness.start();
		report(1, 300, 105, 25);
		assertEquals(Arrays.asList("25 °C", "77 °F"), openReportAndTap(0, 1));
		AppHarness.resume();
		// After a resume, the tapped °F is not kept.
		assertEquals("25 °C", ((TextView) a.findViewById(R.id.fragment_report_details_result)).getText().toString());
	}
}
