package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.PhotometerStandIn;

/** Connecting to the photometer from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectTest {
	PhotometerStandIn p;

	@After
	public void tearDown() {
		DeviceHarness.stop(p);
	}

	@Test
	public void connectFromDiscovery() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		p.license(38);
		DeviceHarness.connect(a, p);
		List<String> info = AppHarness.texts(a.findViewById(R.id.devinfo_header));
		System.out.println(info + " " + AppHarness.texts(a.findViewById(R.id.devinfo_controls)));
		assertEquals(DeviceHarness.NAME, info.get(0));
	}
}
