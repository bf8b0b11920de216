package com.ralriza.PrimeLab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;

import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.PhotometerStandIn;

/** Firmware and database updates sent to the photometer by YModem from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTest {
	static final String FW = "1.10.2-14", DB = "1.10.0.102"; // the versions the app bundles (PrimelabDevice)
	PhotometerStandIn p;

	@After
	public void tearDown() {
		DeviceHarness.stop(p);
	}

	/** A device with older versions; it restarts (link lost) at h2osab and h2osob and is found on a new socket. */
	private PhotometerStandIn device(int revision, String fw, String db) {
		// Only the revision varies between the tests: 0 for a device that connects normally, 1 for
		// the one found in its bootloader.
		final PhotometerStandIn d = new PhotometerStandIn(DeviceHarness.MAC, DeviceHarness.NAME, PhotometerStandIn.serial(revision, 47110000), "1.0", fw, db, 80, 50);
		// After a transfer the device reports these versions, so reconnected() can check that the
		// app shows exactly the bundled ones.
		d.setUpdateVersions(FW, DB);
		// Without this hook the app's reconnect after the device restarts would find no socket to
		// open.
		d.setOnLinkLost(() -> relink(d));
		return d;
	}

	/** The device is back: a new socket that the app's next connect gets. */
	static void relink(PhotometerStandIn d) {
		try {
			// Reset first so that the socket created below is a new one, which the app's next
			// connect gets.
			ShadowBluetoothDevice.reset();
			BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceHarness.MAC);
			BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(DeviceHarness.SPP);
			d.start(shadowOf(sock).getOutputStreamSink(), shadowOf(sock).getInputStreamFeeder());
		} catch (Exception e) {
			// Checked exceptions are wrapped because relink also runs as the link-lost callback.
			throw new RuntimeException(e);
		}
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null while no dialog has been shown yet, so a polling condition can call this before any
		// dialog exists.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Waits for the update's end (st_FIN) while noting the texts DeviceUpdate shows. */
	private static Set<String> runUpdate(AppRoot a) throws Exception {
		Set<String> seen = new HashSet<>();
		assertTrue(DeviceHarness.until(() -> {
			View pg = a.findViewById(R.id.fragment_update_pg);
			// The texts change as the update runs, so they are collected on every poll. Only the
			// collected set can prove that a passing state such as a percentage was shown.
			if (pg != null) seen.addAll(AppHarness.texts((View) pg.getParent()));
			// The progress bar turning INVISIBLE marks st_FIN.
			return pg != null && pg.getVisibility() == View.INVISIBLE;
		}, 90000));
		return seen;
	}

	/** The files of an asset folder arrived whole under their block-0 names. */
	private void assertReceived(String folder) throws Exception {
		File[] files = new File("src/main/assets", folder).listFiles();
		// listFiles gives null for a missing folder, so a wrong folder name fails here rather than
		// passing with no files checked.
		assertTrue(files.length > 0);
		for (File f : files) assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), p.getFile(folder + "/" + f.getName()));
	}

	/** After st_FIN2 the app goes back to DeviceInfo and connects again; it shows the device's new versions. */
	private void reconnected(AppRoot a) throws Exception {
		// The device restarted at the end of the update and must be found on a new socket.
		relink(p);
		assertTrue(DeviceHarness.until(() -> DeviceHarness.device().getState() == PrimelabDevice.DeviceState.S_SESSION, 30000));
		AppHarness.idle();
		assertEquals(DB + " / " + FW, AppHarness.texts(a.findViewById(R.id.devinfo_controls)).get(5));
	}

	@Test
	public void offeredUpdate() throws Exception {
		AppRoot a = AppHarness.start();
		p = device(0, "1.10.1-9", "1.10.0.90");
		DeviceHarness.connect(a, p);
		assertEquals(a.getString(R.string.update_ask), message());
		DeviceHarness.answer(true);
		assertNotNull(a.findViewById(R.id.fragment_update_tv));
		// Back is ignored while the update runs: the update screen must still be there.
		a.onBackPressed();
		AppHarness.idle();
		assertNotNull(a.findViewById(R.id.fragment_update_tv));
		Set<String> seen = runUpdate(a);
		assertTrue(seen.toString(), seen.contains("2%")); // firmware: 5 of 246 packets
		assertTrue(seen.contains(a.getString(R.string.update_st_db)));
		// Once the update has ended, only the two finish texts remain under the progress bar.
		assertEquals(List.of(a.getString(R.string.update_st_fin), a.getString(R.string.update_st_fin2)),
				AppHarness.texts((View) a.findViewById(R.id.fragment_update_pg).getParent()));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/firmware.bin").toPath()), p.getFile("firmware.bin"));
		assertReceived("dbupdate");
		reconnected(a);
	}

	@Test
	public void updateFromBootloader() throws Exception {
		AppRoot a = AppHarness.start();
		p = device(1, "1.10.1-9", "1.10.0.90");
		// The device starts in its bootloader, so it is reached through discovery instead of
		// DeviceHarness.connect.
		p.setBootloader(true);
		BluetoothDevice dev = DeviceHarness.attach(p);
		DeviceHarness.openDiscovery(a);
		DeviceHarness.found(dev);
		((ViewGroup) a.findViewById(R.id.lvdvs)).getChildAt(0).performClick();
		AppHarness.idle();
		assertTrue(DeviceHarness.until(() -> a.getString(R.string.update_required).equals(message()), 15000));
		assertEquals(PrimelabDevice.DeviceState.S_BOOTLDR, DeviceHarness.device().getState());
		DeviceHarness.answer(true);
		runUpdate(a);
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/firmware.bin").toPath()), p.getFile("firmware.bin"));
		// The bootloader path sends the dbupdate2 folder, not dbupdate.
		assertReceived("dbupdate2");
		assertFalse(p.isBootloader());
		reconnected(a);
	}

	/** The firmware sent after the restart into the bootloader is refused: update failed, the device keeps its bootloader. */
	@Test
	public void refusedTransfer() throws Exception {
		AppRoot a = AppHarness.start();
		// The database is already current; only the firmware is older.
		p = device(0, "1.10.1-9", DB);
		p.setRefuseTransfer(true);
		DeviceHarness.connect(a, p);
		DeviceHarness.answer(true);
		assertTrue(DeviceHarness.until(() -> a.getString(R.string.update_error).equals(message()), 30000));
		// Confirming the error leads back to the root list, and the device is left offline.
		DeviceHarness.answer(true);
		assertNotNull(a.findViewById(R.id.fragment_root_list_database_container));
		assertNull(p.getFile("firmware.bin"));
		assertTrue(p.isBootloader());
		assertEquals(PrimelabDevice.DeviceState.S_OFFLINE, DeviceHarness.device().getState());
	}
}
