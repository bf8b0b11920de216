package com.ralriza.PrimeLab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
import com.ralriza.PrimeLab.ui.fragments.CriticalError;
import com.ralriza.PrimeLab.ui.fragments.ManualMeasurement;
import com.ralriza.PrimeLab.ui.fragments.Measurement;
import com.ralriza.PrimeLab.ui.fragments.RemoteControl;
import com.ralriza.PrimeLab.ui.fragments.ReportDetails;
import com.ralriza.PrimeLab.zalmetix.Statemachine;
import com.ralriza.PrimeLab.zalmetix.dataobjects.ColorMeasurement;
import com.ralriza.PrimeLab.zalmetix.dataobjects.OneTimeZeroClassification;
import com.ralriza.PrimeLab.zalmetix.dataobjects.SzenarioState;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Unit;
import com.ralriza.PrimeLab.zalmetix.dataobjects.WaterParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import stubs.PhotometerStandIn;

/** Tests run on the photometer: RemoteControl, Measurement with its Statemachine, ManualMeasurement. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMeasurementTest {
	PhotometerStandIn p;
	AppRoot a;
	stubs.CloudServer server;

	@After
	public void tearDown() {
		DeviceHarness.stop(p);
		if (server != null) server.stop();
	}

	private Fragment screen() {
		return a.getSupportFragmentManager().findFragmentById(R.id.frame_root_main);
	}

	private void click(View v) {
		v.performClick();
		AppHarness.idle();
	}

	private void click(int id) {
		click(a.findViewById(id));
	}

	/** The child of a container whose texts contain the text. */
	private View row(int container, String text) {
		ViewGroup g = a.findViewById(container);
		for (int i = 0; i < g.getChildCount(); i++)
			if (AppHarness.texts(g.getChildAt(i)).contains(text)) return g.getChildAt(i);
		throw new AssertionError(text + " not in " + AppHarness.texts(g));
	}

	/** The start, with a local account. */
	private void startWithAccount() {
		a = AppHarness.start();
		AccountData acc = new AccountData(DataOrigin.ORIGIN_LOCAL, -1);
		acc.setSurname("Berger");
		acc.setForename("Anna");
		acc.setStreet("Seeweg 3");
		acc.setZipcode("8001");
		acc.setCity("Zurich");
		new DatabaseHandler(a).addAccount(acc);
	}

	/** A local account, the stand-in with scenario 5 licensed, connected; back at the main menu. */
	private void connect() throws Exception {
		startWithAccount();
		p = DeviceHarness.standIn();
		p.license(5);
		DeviceHarness.connect(a, p);
		a.onBackPressed();
		AppHarness.idle();
	}

	/** Main menu -> Parameters -> the licensed alkalinity test -> RemoteControl -> the account -> Start. */
	private void start() {
		click(row(R.id.fragment_root_list_database_container, a.getString(R.string.fragment_root_parameters)));
		click(row(R.id.fragment_parameters_list_container, "Alkalinity & hardness"));
		click(row(R.id.fragment_parameters_sublist, "05-Alkalinit-M-tab"));
		assertTrue(screen() instanceof RemoteControl);
		click(R.id.fragment_remote_control_account_container);
		click(row(R.id.fragment_remote_control_accounts, "Anna Berger"));
		click(R.id.fragment_remote_control_start);
		assertTrue(screen() instanceof Measurement);
	}

	private String next() {
		return ((TextView) a.findViewById(R.id.fragment_measurement_btnNext)).getText().toString();
	}

	private List<String> shown() {
		return AppHarness.texts(a.findViewById(R.id.fragment_measurement_textbox));
	}

	/** Zero at one sample, Test at another, Next after the wait: the steps of scenario 5. */
	private void measure(double zero, double test) {
		assertEquals("Zero", next());
		p.setSample(zero);
		click(R.id.fragment_measurement_btnNext);
		assertEquals("Test", next());
		assertTrue(shown().get(1).startsWith("Add one Alkalinity-M tablet"));
		p.setSample(test);
		click(R.id.fragment_measurement_btnNext);
		assertEquals("Wait until the tablet has dissolved completely, then press Next.", shown().get(2));
		click(R.id.fragment_measurement_btnNext);
	}

	private List<MeasurementData> reports() {
		return new DatabaseHandler(a).getUserMeasurements(1);
	}

	@Test
	public void remoteControlSetsIdealRangeAndStarts() throws Exception {
		connect();
		click(row(R.id.fragment_root_list_database_container, a.getString(R.string.fragment_root_parameters)));
		click(row(R.id.fragment_parameters_list_container, "Alkalinity & hardness"));
		click(row(R.id.fragment_parameters_sublist, "05-Alkalinit-M-tab"));
		assertEquals("05-Alkalinit-M-tab", ((TextView) a.findViewById(R.id.fragment_remote_control_textSz)).getText().toString());
		click(R.id.fragment_remote_control_account_container);
		click(row(R.id.fragment_remote_control_accounts, "Anna Berger"));
		assertEquals("Anna Berger", ((TextView) a.findViewById(R.id.fragment_remote_control_textAccount)).getText().toString());
		EditText min = a.findViewById(R.id.fragment_remote_control_idmin_edit);
		assertEquals("80.0", min.getText().toString());
		min.setText("90");
		((EditText) a.findViewById(R.id.fragment_remote_control_idmax_edit)).setText("110");
		click(R.id.fragment_remote_control_setminmax);
		assertEquals(a.getString(R.string.global_operation_success), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new double[] {90, 110}, p.getIdeal(101), 0);
		click(R.id.fragment_remote_control_start);
		assertTrue(screen() instanceof Measurement);
		assertEquals("05-Alkalinit-M-tab", ((TextView) a.findViewById(R.id.fragment_measurement_textHead)).getText().toString());
		assertEquals(Arrays.asList("Fill the cuvette with 10 ml sample water, close it, insert it and press Zero."), shown());
	}

	/** Two runs, Zero at sample 0 and Test at 1 and 2: 200 - 200 T of channel 4; saved, then opened. */
	@Test
	public void measurementSavesAndOpensResult() throws Exception {
		connect();
		start();
		measure(0, 1);
		assertEquals(Arrays.asList(a.getString(R.string.fragment_measurement_result) + "\n\t41.13 mg/l CaCO3"), shown());
		assertEquals("Save", next());
		click(R.id.fragment_measurement_btnNext);
		click(R.id.fragment_measurement_btnCancel);
		assertTrue(screen() instanceof RemoteControl);
		click(R.id.fragment_remote_control_start);
		measure(0, 2);
		View result = ((ViewGroup) a.findViewById(R.id.fragment_measurement_textbox)).getChildAt(0);
		click(result);
		click(((ViewGroup) a.findViewById(R.id.fragment_measurement_textbox)).getChildAt(0));
		assertTrue(screen() instanceof ReportDetails);
		assertTrue(((TextView) a.findViewById(R.id.fragment_report_details_result)).getText().toString().startsWith("73.81"));
		List<MeasurementData> r = reports();
		assertEquals(2, r.size());
		r.sort((x, y) -> Double.compare(x.getValue(), y.getValue()));
		assertEquals(41.13, r.get(0).getValue(), 0.01);
		assertEquals(73.81, r.get(1).getValue(), 0.01);
		assertEquals(5, r.get(1).getScenarioID());
		assertEquals(101, r.get(1).getParamID());
		assertEquals(80, r.get(1).getIdealLow(), 0);
		assertEquals(120, r.get(1).getIdealHigh(), 0);
	}

	/**
	 * Cancel goes back to RemoteControl; an incomplete reading aborts, and OK runs the same test for the
	 * same account again; a device error code ends in the error screen; nothing is saved on the way.
	 */
	@Test
	public void cancelAbortAndDeviceError() throws Exception {
		connect();
		start();
		click(R.id.fragment_measurement_btnNext);
		click(R.id.fragment_measurement_btnCancel);
		assertTrue(screen() instanceof RemoteControl);
		click(R.id.fragment_remote_control_start);
		p.setChannels(6);
		click(R.id.fragment_measurement_btnNext);
		assertEquals(Arrays.asList(a.getString(R.string.statemachine_aborted)), shown());
		p.setChannels(7);
		click(R.id.fragment_measurement_btnCancel);
		assertTrue(screen() instanceof Measurement);
		assertEquals("05-Alkalinit-M-tab", ((TextView) a.findViewById(R.id.fragment_measurement_textHead)).getText().toString());
		measure(0, 1);
		click(((ViewGroup) a.findViewById(R.id.fragment_measurement_textbox)).getChildAt(0));
		assertEquals(41.13, reports().get(0).getValue(), 0.01);
		click(R.id.fragment_measurement_btnCancel);
		click(R.id.fragment_remote_control_start);
		p.setMeasureError("0x00005009");
		click(R.id.fragment_measurement_btnNext);
		assertTrue(screen() instanceof CriticalError);
		assertTrue(AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.calibrate_message)));
		assertEquals(1, reports().size());
	}

	/** Zero at a darker sample than Test: under range, shown and saved as such; with the cloud on but not reachable the result waits in CloudService. */
	@Test
	public void underRangeAndCloudUnreachable() throws Exception {
		connect();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		AppSharedPreferences.setCloudIP(a, "127.0.0.1");
		AppSharedPreferences.setCloudPort(a, port);
		AppSharedPreferences.setCloudActive(a, true);
		start();
		measure(1, 0);
		assertEquals(Arrays.asList(a.getString(R.string.fragment_measurement_result) + "\n\t"
				+ a.getString(R.string.fragment_accountdetails_underrange) + "!"), shown());
		click(R.id.fragment_measurement_btnNext);
		ArrayList<MeasurementData> pending = CloudService.getCloudService().getPendingReports();
		assertEquals(1, pending.size());
		assertEquals(Double.NEGATIVE_INFINITY, pending.get(0).getValue(), 0);
		assertEquals(0, reports().size());
	}

	/** With the cloud active and reachable (Setup's register keeping the phone's account): the result goes to the server. */
	@Test
	public void measurementSavedToCloud() throws Throwable {
		server = stubs.CloudServer.start(stubs.CloudServer.DEFAULT_PORT, true);
		connect();
		CloudTest.joinCloud(a, true, "eve@pool.test", "pw", true);
		a.onBackPressed();
		AppHarness.idle();
		start();
		measure(0, 1);
		click(R.id.fragment_measurement_btnNext);
		List<String> srv = CloudTest.other("eve@pool.test", "pw", "REPORTS");
		assertEquals("OK|1", srv.get(0));
		String[] f = srv.get(1).split("\\|");
		assertEquals(Arrays.asList("1", "5", "101"), Arrays.asList(f[1], f[4], f[5]));
		assertEquals(41.13, Double.parseDouble(f[6]), 0.01);
		assertEquals(1, reports().size());
		assertTrue(CloudService.getCloudService().getPendingReports().isEmpty());
	}

	/**
	 * The cloud refuses the result (its account is not on the server): it waits in CloudService. With another
	 * connection's change pending and CloudService not running, the error screen shows.
	 */
	@Test
	public void measurementCloudRefusedOrSyncFirst() throws Throwable {
		server = stubs.CloudServer.start(stubs.CloudServer.DEFAULT_PORT, true);
		connect();
		AccountData berger = new DatabaseHandler(a).getAccount(1);
		CloudTest.joinCloud(a, true, "uma@pool.test", "pw", false);
		new DatabaseHandler(a).addAccount(berger);
		a.onBackPressed();
		AppHarness.idle();
		start();
		measure(0, 1);
		click(R.id.fragment_measurement_btnNext);
		assertEquals(1, CloudService.getCloudService().getPendingReports().size());
		click(R.id.fragment_measurement_btnCancel);
		click(R.id.fragment_remote_control_start);
		measure(0, 2);
		CloudTest.other("uma@pool.test", "pw", CloudTest.acc("Reed", "Basel"));
		CloudService.getCloudService().onDestroy();
		click(R.id.fragment_measurement_btnNext);
		assertTrue(screen() instanceof CriticalError);
	}

	/** Main menu -> Accounts -> the account -> New: ManualMeasurement. */
	private void openManual() {
		click(row(R.id.fragment_root_list_database_container, a.getString(R.string.fragment_root_accounts)));
		click(row(R.id.fragment_accounts_accountlist, "Berger, Anna").findViewById(R.id.fragment_accounts_accountlist_gotodetails));
		click(R.id.fragment_accdet_toolbar2_new);
		assertTrue(screen() instanceof ManualMeasurement);
	}

	@Test
	public void manualMeasurementStoresReport() throws Exception {
		connect();
		openManual();
		click(row(R.id.fragment_manual_szbox, "05-Alkalinit-M-tab"));
		assertEquals(Arrays.asList("Total alkalinity (mg/l CaCO3)"), AppHarness.texts(a.findViewById(R.id.fragment_manual_szbox)));
		click(row(R.id.fragment_manual_szbox, "Total alkalinity (mg/l CaCO3)"));
		assertEquals(a.getString(R.string.fragment_manual_success), ShadowToast.getTextOfLatestToast());
		List<MeasurementData> r = reports();
		assertEquals(1, r.size());
		assertEquals(5, r.get(0).getScenarioID());
		assertEquals(101, r.get(0).getParamID());
		assertEquals(0.0, r.get(0).getValue(), 0);
	}

	/** With no device connected since the start, the states are read for revision 0. */
	@Test
	public void manualMeasurementWithoutDevice() throws Exception {
		startWithAccount();
		openManual();
		click(row(R.id.fragment_manual_szbox, "pH (phenol red)"));
		click(row(R.id.fragment_manual_szbox, "pH value (pH)"));
		assertEquals(a.getString(R.string.fragment_manual_success), ShadowToast.getTextOfLatestToast());
		List<MeasurementData> r = reports();
		assertEquals(1, r.size());
		assertEquals(38, r.get(0).getScenarioID());
		assertEquals(0.0, r.get(0).getValue(), 0);
	}

	private static SzenarioState state(int function, String output, double[] coefficients, double... addresses) {
		SzenarioState s = new SzenarioState(function, "", output, null);
		s.setCoefficient(new LinkedList<Double>());
		s.setAddress(new LinkedList<Double>());
		for (double c : coefficients) s.getCoefficient().add(c);
		for (double d : addresses) s.getAddress().add(d);
		WaterParam wp = new WaterParam(101, true, "TA", "Total alkalinity", new Unit("mg/l CaCO3", 1));
		wp.setLimitMax(200);
		s.setWassergüteParameter(wp);
		return s;
	}

	private final List<Integer> messages = new ArrayList<>();

	/** A Statemachine on the states, started; its device holds a zero measurement from an earlier run. */
	private Statemachine run(SzenarioState... states) {
		return run(new PrimelabDevice("00:00:00:00:00:01"), states);
	}

	private Statemachine run(PrimelabDevice d, SzenarioState... states) {
		d.sessionSetOTZC(new OneTimeZeroClassification(1, new ColorMeasurement(new double[] {1, 1, 1, 1, 1, 1, 1})));
		Statemachine st = new Statemachine(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		}, new LinkedList<>(Arrays.asList(states)), d);
		messages.clear();
		st.StateMachineExecuteState(null);
		AppHarness.idle();
		return st;
	}

	private static final double[] NONE = {};

	/** A calibration step the device refuses (dark equals white) with a bare code: no thread crashes, the run goes on. */
	@Test
	public void refusedCalibrationStep() throws Exception {
		connect();
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Statemachine st = run(DeviceHarness.device(), state(33, "", new double[] {5}),
					state(41, "", new double[] {1}, 2048, 2048, 2048, 2048, 2048, 2048), state(26, "", NONE));
			assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
			assertEquals(5, st.getResult().get(0).getUnit().get_value(), 0);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(h);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/** Jump (the user picks line k of the text: address k), JumpIf, a failing step and Cancel, out of range. */
	@Test
	public void statemachineBranches() {
		SzenarioState[] jumps = {
				state(36, "Pick\nlow\nhigh", NONE, 2, 5),
				state(33, "", new double[] {10}), state(33, "", new double[] {3}),
				state(39, "", NONE, 2048, 2049, 7),	// 3 <= 10: to line 7
				state(33, "", new double[] {20}), state(33, "", new double[] {30}),
				state(26, "", NONE)};
		for (int pick = 1; pick <= 2; pick++) {
			Statemachine st = run(jumps);
			assertEquals(Arrays.asList(Statemachine.UI_JUMP), messages);
			messages.clear();
			st.setJumpIndex(pick);
			st.continueExecution();
			AppHarness.idle();
			assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
			// low (line 2): 10, 3, and JumpIf (3 <= 10) skips to the result; high (line 5): 20, 30, the result
			assertEquals(pick == 1 ? 3 : 30, st.getResult().get(0).getUnit().get_value(), 0);
		}
		// a step that fails (Polynom reads a measurement that was never made) cancels; after that nothing runs
		Statemachine st = run(state(1, "Insert", NONE), state(11, "", new double[] {1, 0, 1}, 32), state(26, "", NONE));
		messages.clear();
		st.continueExecution();
		st.continueExecution();
		AppHarness.idle();
		assertEquals(Arrays.asList(Statemachine.UI_CANCEL), messages);
		// Cancel at a prompt
		st = run(state(1, "Insert", NONE), state(33, "", new double[] {1}), state(26, "", NONE));
		st.cancelSzenario(null);
		st.continueExecution();
		AppHarness.idle();
		assertEquals(Arrays.asList(Statemachine.UI_PRINT, Statemachine.UI_CANCEL), messages);
		// over range (limit 200) at a partial result: the run ends there, the value shown as +infinity
		st = run(state(33, "", new double[] {250}), state(5, "", NONE), state(33, "", new double[] {1}), state(26, "", NONE));
		assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
		assertEquals(1, st.getResult().size());
		assertEquals(Double.POSITIVE_INFINITY, st.getResult().get(0).getUnit().get_value(), 0);
		// over range at a result that goes on (25): the run ends there as well
		st = run(state(33, "", new double[] {250}), state(25, "", NONE), state(33, "", new double[] {1}), state(26, "", NONE));
		assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
		assertEquals(Double.POSITIVE_INFINITY, st.getResult().get(0).getUnit().get_value(), 0);
	}
}
