/*
 * Starts the app through AppHarness under Robolectric and checks the fresh state: both services
 * exist, the root menu lists exactly six entries in a fixed order, and a large screen makes
 * AppRoot run in tablet mode and ask for landscape. Each test ends with AppHarness.stop, so the
 * next test builds a new activity and services.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start (the README's start command): AppRoot with its services, showing the main menu;
 * saves a picture of the screen as target/start.png and prints the menu entries.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@After
	public void tearDown() {
		AppHarness.stop();
	}

	@Test
	public void startShowsMainMenu() throws Exception {
		AppRoot a = AppHarness.start();
		assertNotNull(PrimelabService.getPrimelabService());
		assertNotNull(CloudService.getCloudService());
		// Only visible, non-empty TextView texts below the container are collected, in layout
		// order, so hidden menu rows do not count.
		List<String> entries = AppHarness.texts(a.findViewById(R.id.fragment_root_list_database_container));
		System.out.println("Main menu: " + entries + "  (picture: " + AppHarness.picture(a, "start.png") + ")");
		assertEquals(Arrays.asList(a.getString(R.string.fragment_root_accounts), a.getString(R.string.fragment_root_parameters),
				a.getString(R.string.fragment_root_information), a.getString(R.string.fragment_root_remote_control),
				a.getString(R.string.fragment_root_setup), a.getString(R.string.fragment_root_rc_connect)), entries);
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletStartsInLandscape() {
		// The large-screen qualifier on this test is enough for the start to pick tablet mode and
		// landscape.
		AppRoot a = AppHarness.start();
		assertTrue(a.getViewModeTablet());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}
}
