/*
 * Drives the app under Robolectric against a PhotometerStandIn through DeviceHarness. Each test
 * starts the app with AppHarness, creates and attaches the device, and reaches S_SESSION by
 * clicking a discovered device, typing its address or calling DeviceHarness.connect. It then
 * checks the DeviceInfo screen, the main-menu status rows and the connection notification. Field p
 * holds the running test's device so tearDown can stop it; lostConnection reassigns p three times
 * and stops each earlier device itself before starting the next app. State changes are polled with
 * DeviceHarness.await and until under millisecond timeouts rather than reached through
 * AppHarness.idle alone.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.PhotometerStandIn;

/** Connecting to the photometer from the main menu, DeviceInfo, and a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectTest {
	/**
	 * Assigned by every test before it attaches a device; tearDown stops whichever device was
	 * assigned last, so one left over by a failing assertion is still stopped.
	 */
	PhotometerStandIn p;

	@After
	public void tearDown() {
		DeviceHarness.stop(p);
	}

	/**
	 * Notification service of the Robolectric application, read through shadowOf to find the
	 * connection notification under id 12500.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void connectFromDiscovery() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		// Two licences granted here make the DeviceInfo header read 2/5 licensed parameters.
		p.license(38);
		p.license(5);
		BluetoothDevice dev = DeviceHarness.attach(p);
		DeviceHarness.openDiscovery(a);
		DeviceHarness.found(dev);
		ViewGroup list = (ViewGroup) a.findViewById(R.id.lvdvs);
		// The list holds exactly one row, the found device, whose two texts are its name followed
		// by its address.
		assertEquals(1, list.getChildCount());
		assertEquals(List.of(DeviceHarness.NAME, DeviceHarness.MAC), AppHarness.texts(list));
		list.getChildAt(0).performClick();
		AppHarness.idle();
		// The connection completes asynchronously; await polls for the session state for up to
		// 15000 ms.
		assertTrue(DeviceHarness.await(PrimelabDevice.DeviceState.S_SESSION, 15000));
		assertEquals(List.of(DeviceHarness.NAME, "2/5 " + a.getString(R.string.fragment_deviceinfo_dvc_licensed_parameters)),
				AppHarness.texts(a.findViewById(R.id.devinfo_header)));
		List<String> info = AppHarness.texts(a.findViewById(R.id.devinfo_controls));
		assertEquals("80%", info.get(0));
		assertEquals("0/50", info.get(2));
		assertEquals(a.getString(R.string.fragment_deviceinfo_dvc_SN) + " -04711", info.get(4));
		assertEquals("1.10.0.102 / 1.10.2-14", info.get(5));
		// Back leaves DeviceInfo for the main menu, whose last two rows show the connected status
		// and the device name while the session lasts.
		a.onBackPressed();
		AppHarness.idle();
		List<String> menu = AppHarness.texts(a.findViewById(R.id.fragment_root_list_database_container));
		assertEquals(a.getString(R.string.fragment_root_rc_connected), menu.get(menu.size() - 2));
		assertEquals("Device: " + DeviceHarness.NAME, menu.get(menu.size() - 1));
		assertEquals(DeviceHarness.NAME, shadowOf(shadowOf(notifications()).getNotification(12500)).getContentText());
	}

	/** Bluetooth off: the app asks to turn it on; then the address typed in the dialog connects; Disconnect ends it. */
	@Test
	public void enableBluetoothTypeAddressAndDisconnect() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		DeviceHarness.attach(p);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter disabled, opening discovery starts the enable-request activity instead
		// of scanning.
		shadowOf(adapter).setEnabled(false);
		// refused: the app says Bluetooth must be on
		DeviceHarness.openDiscovery(a);
		// Returning RESULT_CANCELED for that request makes the app show its must-be-enabled
		// message.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		AppHarness.idle();
		assertTrue(AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.fragment_discoverymode_bluetooth_must_be_enabled)));
		a.onBackPressed();
		AppHarness.idle();
		DeviceHarness.openDiscovery(a);
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// The adapter is enabled and the result delivered between pause and resume, so the app
		// sees Bluetooth on when it resumes; discovery must then be running.
		AppHarness.controller.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		AppHarness.controller.resume();
		AppHarness.idle();
		assertTrue(adapter.isDiscovering());
		DeviceHarness.typeAddress(a, DeviceHarness.MAC);
		assertTrue(DeviceHarness.await(PrimelabDevice.DeviceState.S_SESSION, 15000));
		assertNotNull(shadowOf(notifications()).getNotification(12500));
		// Disconnect takes the device to S_OFFLINE, goes back to the discovery list and removes
		// the notification.
		a.findViewById(R.id.devinfo_btn_disconnect).performClick();
		AppHarness.idle();
		assertEquals(PrimelabDevice.DeviceState.S_OFFLINE, DeviceHarness.device().getState());
		assertNotNull(a.findViewById(R.id.lvdvs));
		assertNull(shadowOf(notifications()).getNotification(12500));
	}

	/**
	 * A device that stops answering while connecting, a link lost in a session, and a device that closes its end of
	 * the link end in the error or discovery screen.
	 */
	@Test
	public void lostConnection() throws Exception {
		AppRoot a = AppHarness.start();
		p = DeviceHarness.standIn();
		// A device that never answers makes the typed-address connect fail into S_ERROR within
		// 8000 ms, after which the critical-error screen appears.
		p.setAnswering(false);
		DeviceHarness.attach(p);
		DeviceHarness.openDiscovery(a);
		DeviceHarness.typeAddress(a, DeviceHarness.MAC);
		assertTrue(DeviceHarness.await(PrimelabDevice.DeviceState.S_ERROR, 8000));
		// Effectively final copy for the lambda, since a is reassigned below.
		final AppRoot first = a;
		assertTrue(DeviceHarness.until(() -> first.findViewById(R.id.critical_error_textView1) != null, 8000));
		assertTrue(AppHarness.texts(a.findViewById(R.id.critical_error_textView1)).size() > 0);
		assertTrue(AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.fragment_deviceinfo_dvc_dc)));
		DeviceHarness.stop(p);

		a = AppHarness.start();
		p = DeviceHarness.standIn();
		p.addAccount("Berger", "Anna", "Seeweg 3", "8001", "Zurich", "C-17");
		DeviceHarness.connect(a, p);
		// The link drops mid-session; answer(true) confirms the open dialog, and the app ends in
		// S_ERROR on the discovery list with the notification removed.
		p.dropLink();
		DeviceHarness.answer(true);
		assertTrue(DeviceHarness.await(PrimelabDevice.DeviceState.S_ERROR, 8000));
		assertNotNull(a.findViewById(R.id.lvdvs));
		assertNull(shadowOf(notifications()).getNotification(12500));
		DeviceHarness.stop(p);

		// a rename after the device closed its end: the request ends, and its reading thread with it
		a = AppHarness.start();
		p = DeviceHarness.standIn();
		DeviceHarness.connect(a, p);
		// Closing the input-stream feeder of the RFCOMM socket shadow ends the stream from the
		// device, so the rename request that follows reads end of stream.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceHarness.MAC).createRfcommSocketToServiceRecord(DeviceHarness.SPP)).getInputStreamFeeder().close();
		DeviceHarness.click(a.getWindow().getDecorView(), R.id.devinfo_btn_rename);
		DeviceHarness.enter("Garden pool");
		assertEquals(PrimelabDevice.DeviceState.S_ERROR, DeviceHarness.device().getState());
		// Passes only when no thread whose class name ends in H2ORequest$RequestThread is left,
		// polled for up to 2000 ms.
		assertTrue(DeviceHarness.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("H2ORequest$RequestThread")), 2000));
	}
}
