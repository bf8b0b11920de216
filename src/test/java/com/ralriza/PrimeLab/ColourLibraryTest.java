package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The colour library (stubs/jencolorlib) as the app calls it: the Accounts screen, ColorMeasurement,
 * and the calibration and check steps of Statemachine.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourLibraryTest {
	// D65 white, CIE 1931 2 degree observer
	private static final double XN = 95.047, YN = 100, ZN = 108.883;
	/**
	 * Filled by the handler in run with each message's what. It is cleared before each step, so
	 * the asserts see only the messages from that step.
	 */
	private final List<Integer> messages = new ArrayList<>();

	@After
	public void tearDown() {
		// Ends the app begun by AppHarness.start so each test starts fresh.
		AppHarness.stop();
	}

	@Test
	public void accountsOpenFromMainMenu() {
		AppRoot a = AppHarness.start();
		ViewGroup menu = a.findViewById(R.id.fragment_root_list_database_container);
		// If the Accounts label is not in the menu, indexOf gives -1 and getChildAt(-1) gives
		// null, so the click throws.
		View row = menu.getChildAt(AppHarness.texts(menu).indexOf(a.getString(R.string.fragment_root_accounts)));
		row.performClick();
		AppHarness.idle();
		assertNotNull(a.findViewById(R.id.fragment_accounts_tabs_android));
		// The first line logged under the tag "JNI VERSION" is the version string the library
		// reports when it loads.
		assertEquals("jencolorlib stand-in 1.0", ShadowLog.getLogsForTag("JNI VERSION").get(0).msg);
	}

	/**
	 * This is the CIE Lab f. It takes the cube root above (6/29)^3 = 216/24389 ≈ 0.008856. Below
	 * that it uses the linear part (kappa t + 16) / 116, with kappa = 24389/27 ≈ 903.3. Both
	 * branches give 6/29 at the joint, so f is continuous.
	 */
	private static double f(double t) {
		return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
	}

	@Test
	public void colourMeasurementHoldsCieValues() {
		// a flat 50 % spectrum: Y = 50, as a perfect white reflector gives Y = 100
		assertEquals(50, new ColorMeasurement(new double[] {.5, .5, .5, .5, .5, .5, .5}).getXyzBig()[1], 1e-9);
		// light in the 545 nm sample only (the 4th of 7 over 420..670 nm): X:Y:Z = xbar:ybar:zbar(545) = 0.3597:0.9803:0.0134
		double[] g = new ColorMeasurement(new double[] {0, 0, 0, 1, 0, 0, 0}).getXyzBig();
		// Y = 100 S(545) ybar(545) / sum of S ybar over the 7 samples (420, 461.7, 503.3, 545, 586.7, 628.3, 670 nm,
		// D65 S and ybar read linearly between the 5 nm table rows) = 100 * 102.172 / (0.374 + 7.583 + 41.271
		// + 102.172 + 72.527 + 23.835 + 2.633) = 40.80
		assertEquals(40.80, g[1], 0.01);
		// Ratios cancel the normalising sum, so they match the colour-matching ratios at 545 nm
		// exactly.
		assertEquals(0.3597 / 0.9803, g[0] / g[1], 1e-9);
		assertEquals(0.0134 / 0.9803, g[2] / g[1], 1e-9);
		// xyY, Lab and Luv from the XYZ held, for a coloured sample, the flat one and a dark one (linear part of Lab)
		for (double[] s : new double[][] {{.2, .3, .5, .7, .8, .85, .9}, {.5, .5, .5, .5, .5, .5, .5}, {.002, .003, .004, .005, .006, .007, .008}}) {
			ColorMeasurement cm = new ColorMeasurement(s, 0);
			double[] xyz = cm.getXyzBig();
			// d and dn are the u'v' denominators X + 15Y + 3Z, for the sample and for the white.
			double x = xyz[0], y = xyz[1], z = xyz[2], sum = x + y + z, d = x + 15 * y + 3 * z, dn = XN + 15 * YN + 3 * ZN;
			double l = 116 * f(y / YN) - 16;
			// A positive Y keeps sum and d above zero for the divisions below.
			assertTrue(y > 0);
			assertArrayEquals(new double[] {x / sum, y / sum, y}, cm.getxyY());
			assertArrayEquals(new double[] {l, 500 * (f(x / XN) - f(y / YN)), 200 * (f(y / YN) - f(z / ZN))}, cm.getLab());
			assertArrayEquals(new double[] {l, 13 * l * (4 * x / d - 4 * XN / dn), 13 * l * (9 * y / d - 9 * YN / dn)}, cm.getLuv());
		}
	}

	/**
	 * JUnit's double array compare treats NaN as equal to NaN, so an expected NaN passes.
	 */
	private static void assertArrayEquals(double[] expected, double[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual, 1e-9);
	}

	/** A state as MzStaticDB makes it from the scenario data: function id, coefficients, addresses. */
	private static SzenarioState state(int function, double[] coefficients, double... addresses) {
		SzenarioState s = new SzenarioState(function, "", "", null);
		s.setCoefficient(list(coefficients));
		s.setAddress(list(addresses));
		// Result states get a water parameter. Its limits -1000..1000 enclose every value expected
		// below; the largest is 80.
		if (function == 25 || function == 26) {
			WaterParam wp = new WaterParam(1, true, "p", "p", new Unit("mg/l", 5));
			wp.setLimitMin(-1000);
			wp.setLimitMax(1000);
			s.setWassergüteParameter(wp);
		}
		return s;
	}

	private static LinkedList<Double> list(double[] values) {
		LinkedList<Double> l = new LinkedList<>();
		for (double v : values) l.add(v);
		return l;
	}

	private static final double[] NONE = {};

	/** A Result that records the value and goes on (25), or the final one (26). */
	private static SzenarioState result(boolean last) {
		return state(last ? 26 : 25, NONE);
	}

	/**
	 * Runs states after a reused zero measurement: the session holds the zero measurement of the
	 * spectrum (class 1) from an earlier run, the user reuses it, and the states read its channels
	 * (address 32 + channel). Returns the values of the results reported.
	 */
	private double[] run(double[] spectrum, SzenarioState... states) {
		LinkedList<SzenarioState> list = new LinkedList<>();
		// These two states run before the states under test. The first names class 1, the class of
		// the zero measurement put in the session below, so the machine offers its reuse.
		list.add(state(20, NONE, 1));
		list.add(state(21, NONE));
		list.addAll(Arrays.asList(states));
		PrimelabDevice device = new PrimelabDevice("00:00:00:00:00:01");
		// Channel i of this spectrum is what the states read at address 32 + i.
		device.sessionSetOTZC(new OneTimeZeroClassification(1, new ColorMeasurement(spectrum)));
		Statemachine st = new Statemachine(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		}, list, device);
		messages.clear();
		st.StateMachineExecuteState(null);
		AppHarness.idle();
		// Only UI_OTZC is sent; the machine stops there until the user answers.
		assertEquals(Arrays.asList(Statemachine.UI_OTZC), messages);
		messages.clear();
		st.askReuseOTZCResult(true);
		AppHarness.idle();
		double[] values = new double[st.getResult().size()];
		// One value per reported result, in report order.
		for (int i = 0; i < values.length; i++) values[i] = st.getResult().get(i).getUnit().get_value();
		return values;
	}

	// channel 0 is the measured value v = 4; channels 1, 2 and 4 are 1, 9 and 30
	private static final double[] SAMPLE = {4, 1, 9, 0, 30, 0, 0};

	@Test
	public void polynomialRationalAndInterpolation() {
		// Leading coefficients give the order: 11 with 2 is degree 2; 18 with three or five values
		// is the first or second order rational; 17 with 1 or 2 is linear or quadratic through the
		// pairs after it.
		double[] r = run(SAMPLE,
				state(11, new double[] {2, 1, -3, .5}, 32), result(false),
				state(18, new double[] {2, 3, .5}, 32), result(false),
				state(18, new double[] {1, 2, 3, .5, .25}, 32), result(false),
				state(17, new double[] {1, 0, 0, 5, 10, 10, 30}, 32), result(false),
				state(17, new double[] {2, 0, 0, 5, 10, 10, 30}, 32), result(true));
		// Worked: 1 - 12 + 8 = -3; 14 / 3 = 4.667; 57 / 7 = 8.143; 4 * 10 / 5 = 8; 3.2 + 4 = 7.2.
		assertArrayEquals(new double[] {
				1 - 3 * 4 + .5 * 16,				// degree 2: c0 + c1 v + c2 v^2
				(2 + 3 * 4) / (1 + .5 * 4),			// (a0 + a1 v) / (1 + b1 v)
				(1 + 2 * 4 + 3 * 16) / (1 + .5 * 4 + .25 * 16),	// (a0 + a1 v + a2 v^2) / (1 + b1 v + b2 v^2)
				8.0,						// linear between (0,0) and (5,10)
				.2 * 16 + 4},					// y = 0.2 x^2 + x, the parabola through (0,0), (5,10), (10,30)
				r);
		// Results with function 25 send no message; only the final one (26) sends UI_FINAL_RESULT.
		assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
	}

	@Test
	public void logarithmExponentialPowerAndRoot() {
		double[] r = run(SAMPLE,
				state(14, new double[] {1, 2}, 32), result(false),
				state(16, new double[] {3, .5}, 32), result(false),
				state(12, new double[] {2, 1.5}, 32), result(false),
				state(19, new double[] {1, 3}, 32), result(true));
		// Worked: 1 + 2 ln 4 = 3.773; 3 e^2 = 22.17; 2 * 8 = 16; 1 + 3 * 2 = 7.
		assertArrayEquals(new double[] {1 + 2 * Math.log(4), 3 * Math.exp(.5 * 4), 2 * Math.pow(4, 1.5), 1 + 3 * Math.sqrt(4)}, r);
	}

	@Test
	public void interLimits() {
		double[] r = run(SAMPLE,
				// limit points (measured, result): (0,0), (2,10), (6,20)
				state(13, new double[] {0, 0, 2, 10, 6, 20}, 32), result(false),
				state(13, new double[] {0, 0, 2, 10, 6, 20}, 36), result(false),
				// the sample (channel 0) between two limits measured in the same run (channels 1, 2), given results 0 and 100
				state(38, new double[] {0, 100}, 32, 33, 34), result(true));
		// v = 4 lies between points 2 and 6, giving 10 + 2 * 10 / 4 = 15. Channel 4 (30) lies past
		// the last point and follows the last segment: 20 + 24 * 10 / 4 = 80. For 38, (4 - 1) / (9
		// - 1) * 100 = 37.5.
		assertArrayEquals(new double[] {10 + (4 - 2) * 10 / 4.0, 20 + (30 - 6) * 10 / 4.0, (4 - 1) * 100 / 8.0}, r);
	}

	@Test
	public void checkValueGivesValueOrFailure() {
		// Functions 34 and 35 must behave alike on both outcomes.
		for (int f : new int[] {34, 35}) {
			// 10 and 10.4 agree within 5 % of their mean: the mean is the value
			assertArrayEquals(new double[] {10.2}, run(SAMPLE, state(33, new double[] {10, 10.4}),
					state(f, new double[] {5}, 2048, 2049), result(true)));
			assertEquals(Arrays.asList(Statemachine.UI_FINAL_RESULT), messages);
			// 10 and 12 do not: NaN, and the run stops at that result instead of going on
			assertArrayEquals(new double[] {Double.NaN}, run(SAMPLE, state(33, new double[] {10, 12}),
					state(f, new double[] {5}, 2048, 2049), result(false), state(33, new double[] {1}), result(true)));
			assertEquals(Arrays.asList(Statemachine.UI_PARTIAL_RESULT), messages);
		}
	}
}
