/*
 * Drives the app under Robolectric from its start screen to the account and Setup screens, then
 * checks the files each export leaves in Downloads. Before opening the app, a test seeds one local
 * account with four reports, and for PDF jobs it also starts a ReportServer on port 5038. Helpers
 * find views by their text, tick report rows, press dialog buttons and poll with waitFor until an
 * asynchronous result shows. The file is read back with a PDF text extractor or the jxl workbook
 * reader, and the chooser intent must name that same file. FTP tests run an in-process FtpServer
 * on a free loopback port, and tearDown stops whichever servers a test started.
 */
package com.ralriza.PrimeLab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DataOrigin;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.zalmetix.dataobjects.Wasserpflegemittel;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;
import stubs.ReportServer;

/**
 * Reports and exports (issue 7): PDF through the report server (stubs.ReportServer on the app's
 * cfg_cloud_pdf_port), XLS, dosage recommendation, Setup's export and its FTP upload to an
 * Apache FtpServer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * Used to write the database and preferences before any activity exists.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ReportServer server;
	private FtpServer ftp;
	/**
	 * Set by openAccount or export; the helpers that use it only work after one of those has run.
	 */
	private AppRoot a;

	@Before
	public void storage() {
		// Runs before every test, because both the exports and download() work in the public
		// Downloads folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		// The null checks are needed because only some tests start the report server or the FTP
		// server.
		if (server != null) server.stop();
		if (ftp != null) ftp.stop();
	}

	// An account with a pool of 50 m³ and, in the phone's database: pH 7.0 (ideal 7.2-7.6, low),
	// alkalinity 100 (80-120, ok), calcium hardness 400 (200-300, high), temperature 27 (no range).
	private void account() {
		DatabaseHandler db = new DatabaseHandler(app);
		AccountData acc = new AccountData(DataOrigin.ORIGIN_LOCAL, 0);
		acc.setSurname("Keller");
		acc.setForename("Anna");
		acc.setPool_volume("50");
		db.addAccount(acc);
		// The account is read back as index 1 to learn its DB id, which assumes the database held
		// no account before.
		int id = db.getAccount(1).getDBID();
		// Seconds since the epoch; the four reports are 100 s apart, so the temperature report is
		// the newest.
		long now = System.currentTimeMillis() / 1000;
		report(db, id, now - 300, 38, 103, 7.0, 7.2, 7.6);
		report(db, id, now - 200, 5, 101, 100, 80, 120);
		report(db, id, now - 100, 56, 102, 400, 200, 300);
		// Infinite bounds give the temperature report no ideal range.
		report(db, id, now, 300, 105, 27, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		db.close();
	}

	/**
	 * The device serial, operator "Tom" and empty comment are the same for every report; operator
	 * "Tom" shows up in the expected PDF rows.
	 */
	private static void report(DatabaseHandler db, int owner, long ts, int sz, int param, double v, double lo, double hi) {
		MeasurementData md = new MeasurementData(0, owner);
		md.setTimeStamp((int) ts);
		md.setDevSerial("PL0000123456A001");
		md.setScenarioID(sz);
		md.setParamID(param);
		md.setValue(v);
		md.setIdealLow(lo);
		md.setIdealHigh(hi);
		md.setOperator("Tom");
		md.setComment("");
		db.addMeasurement(md, owner);
	}

	/**
	 * Polls up to 200 times with a 50 ms sleep and an idle between checks, about 10 s in all. The
	 * last call asserts, so a timeout fails with "timed out" instead of passing silently.
	 */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		assertTrue("timed out", c.call());
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals text, or null if
	 * there is none.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = withText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	// Clicks the entry showing text, like the user tapping it.
	private void tap(String text) {
		// The text must be on screen. The loop climbs from the label to the first ancestor with a
		// click listener, since rows often handle the click rather than the label.
		View v = withText(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		AppHarness.idle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		AppHarness.idle();
	}

	// From the start to the account's details.
	private void openAccount() {
		a = AppHarness.start();
		toAccount();
	}

	private void toAccount() {
		tap(a.getString(R.string.fragment_root_accounts));
		click(R.id.fragment_accounts_accountlist_gotodetails);
	}

	// Ticks every report but the temperature one; returns the export's format dialog.
	private AlertDialog tickAndExport() {
		// Each row's tag is its MeasurementData. Scenario 300 is the temperature report, so it is
		// left unticked; clicking a checkbox toggles it.
		LinearLayout list = (LinearLayout) a.findViewById(R.id.fragment_accdet_measlist);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((MeasurementData) list.getChildAt(i).getTag()).getScenarioID() != 300)
				list.getChildAt(i).findViewById(R.id.fragment_accdet_checkbox).performClick();
		click(R.id.fragment_accdet_toolbar2_export);
		// The negative button of this dialog makes a PDF and the positive one an XLS, as the tests
		// use it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppHarness.idle();
	}

	// Waits for the Open/Send dialog of an export.
	private AlertDialog offered() throws Exception {
		// Matches only a showing dialog whose message is dlg_action. In it, positive opens the
		// file (ACTION_VIEW) and negative sends it (ACTION_SEND), as chosen() checks.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& a.getString(R.string.dlg_action).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// The newest such file in Downloads, or null.
	private static File download(String prefix, String suffix) {
		// listFiles returns null when the folder is missing, hence the empty-array fallback. The
		// >= lets a later-listed file win a tie in lastModified.
		File[] fs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
		File last = null;
		for (File f : fs == null ? new File[0] : fs) if (last == null || f.lastModified() >= last.lastModified()) last = f;
		return last;
	}

	// The PDF's text without white space (table cells wrap their lines).
	private static String pdfText(File f) throws Exception {
		// PDF pages are numbered from 1. After white space is stripped, "pH (phenol red)" reads
		// "pH(phenolred)", so expected strings are compared in that form.
		PdfReader r = new PdfReader(f.getPath());
		StringBuilder s = new StringBuilder();
		for (int p = 1; p <= r.getNumberOfPages(); p++) s.append(new PdfTextExtractor(r).getTextFromPage(p)).append('\n');
		r.close();
		return s.toString().replaceAll("\\s", "");
	}

	/**
	 * Strips string resources the same way pdfText strips the PDF, so the two can be compared.
	 */
	private static String flat(String s) {
		return s.replaceAll("\\s", "");
	}

	// The chooser's intent, checked for action and file.
	private Intent chosen(String action, File f) {
		// The started activity must be a chooser that wraps the real intent. For VIEW the file is
		// the data Uri; for SEND it is EXTRA_STREAM.
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent i = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, i.getAction());
		Uri u = action.equals(Intent.ACTION_VIEW) ? i.getData() : (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(f.getAbsolutePath(), u.getPath());
		return i;
	}

	@Test
	public void pdfReportHoldsTickedReports() throws Exception {
		server = ReportServer.start(5038);
		account();
		openAccount();
		// Negative picks PDF; positive in the next dialog opens the file in a viewer.
		press(tickAndExport(), AlertDialog.BUTTON_NEGATIVE);
		press(offered(), AlertDialog.BUTTON_POSITIVE);
		File f = download("report_", ".pdf");
		assertEquals("application/pdf", chosen(Intent.ACTION_VIEW, f).getType());
		String t = pdfText(f);
		assertTrue(t, t.contains(flat(a.getString(R.string.pdf1_head))) && t.contains("AnnaKeller"));
		// Each row reads scenario, value, unit, operator and state. The value 7.0 prints as "7",
		// and 7.0 is under 7.2, so the state is pdf1_low.
		assertTrue(t, t.contains("pH(phenolred)7pHTom" + flat(a.getString(R.string.pdf1_low))));
		assertTrue(t, t.contains("05-Alkalinit-M-tab100mg/lCaCO3Tom" + flat(a.getString(R.string.pdf1_ok))));
		assertTrue(t, t.contains("Calciumhardness(tablet)400mg/lCaCO3Tom" + flat(a.getString(R.string.pdf1_high))));
		// The temperature report was not ticked, so it must not appear.
		assertFalse(t, t.contains("Temperature"));

		// back from the viewer (the activity resumes), the same reports are exported and sent
		AppHarness.resume();
		press(tickAndExport(), AlertDialog.BUTTON_NEGATIVE);
		press(offered(), AlertDialog.BUTTON_NEGATIVE);
		chosen(Intent.ACTION_SEND, download("report_", ".pdf"));
	}

	@Test
	public void xlsReportHasOneRowPerTickedReport() throws Exception {
		account();
		openAccount();
		// Positive picks XLS; negative in the next dialog sends the file.
		press(tickAndExport(), AlertDialog.BUTTON_POSITIVE);
		press(offered(), AlertDialog.BUTTON_NEGATIVE);
		File f = download("report_", ".xls");
		chosen(Intent.ACTION_SEND, f);
		Sheet s = Workbook.getWorkbook(f).getSheet(0);
		// jxl's getCell takes (column, row), so this cell is column 1 of row 4.
		assertEquals("Anna Keller", s.getCell(1, 4).getContents());
		// Rows 0 to 6 come before the data, followed by one row per ticked report: 7 + 3.
		assertEquals(7 + 3, s.getRows());
		List<String> rows = new ArrayList<>();
		// Columns 3, 4 and 7 hold scenario, value and state. The rows are sorted so the check does
		// not depend on their order.
		for (int r = 7; r < s.getRows(); r++)
			rows.add(s.getCell(3, r).getContents() + "|" + s.getCell(4, r).getContents() + "|" + s.getCell(7, r).getContents());
		Collections.sort(rows);
		assertEquals("[05-Alkalinit-M-tab|100|" + a.getString(R.string.pdf1_ok) + ", Calcium hardness (tablet)|400|" + a.getString(R.string.pdf1_high)
				+ ", pH (phenol red)|7|" + a.getString(R.string.pdf1_low) + "]", rows.toString());
	}

	// ReportDetails of the pH report -> dosage with a pH-plus product of the pH group (4).
	private void dosage() {
		product();
		account();
		openAccount();
		toDosage();
	}

	private void product() {
		// These numbers feed the 150.00 g the dosage test expects.
		Wasserpflegemittel w = new Wasserpflegemittel("pH-Plus", "g");
		w.szgroup = 4;
		w.effect = true;
		w.amount = 1000;
		w.change = 0.1;
		new DatabaseHandler(app).addWasserpflegemittel(w);
	}

	private void toDosage() {
		// Clicking the right arrow of the pH row (scenario 38) opens its ReportDetails.
		LinearLayout list = (LinearLayout) a.findViewById(R.id.fragment_accdet_measlist);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((MeasurementData) list.getChildAt(i).getTag()).getScenarioID() == 38)
				list.getChildAt(i).findViewById(R.id.fragment_accdet_right).performClick();
		AppHarness.idle();
		click(R.id.fragment_report_details_toolbar_dosage);
		// The expected target 7.3 lies midway between the two values entered here, 7.2 and 7.4.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.app_edtv)).setText("7.2");
		((EditText) d.findViewById(R.id.app_edtvb)).setText("7.4");
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void dosageRecommendationPdfIsSavedAndOffered() throws Exception {
		server = ReportServer.start(5038);
		dosage();
		// Negative sends the saved PDF instead of opening it.
		press(offered(), AlertDialog.BUTTON_NEGATIVE);
		File f = download("dosagerec_", ".pdf");
		chosen(Intent.ACTION_SEND, f);
		String t = pdfText(f);
		// "50m³" comes from the pool volume set in account().
		assertTrue(t, t.contains("AnnaKeller") && t.contains("50m³") && t.contains("pH(phenolred)7pHTom" + flat(a.getString(R.string.pdf1_low))));
		// (7.3 - 7.0) / 0.1 per 1000 g/m³, 50 m³: 150 g
		assertTrue(t, t.contains("pH-Plus7.3pH150.00g"));
	}

	@Test
	public void pdfJobsWithServerDownShowError() throws Exception {
		// No ReportServer is started, so both PDF jobs have nothing to connect to. The product is
		// added so that the dosage path can still be reached.
		product();
		account();
		openAccount();
		press(tickAndExport(), AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.pdf_err)));
		assertTrue(AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.pdf_err_sock1)));
		// Neither failed job may leave a file behind.
		assertEquals(null, download("report_", ".pdf"));

		// Goes back to the start screen, since toAccount begins from the main menu.
		a.onBackPressed();
		AppHarness.idle();
		toAccount();
		toDosage();
		waitFor(() -> AppHarness.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.pdf_err)));
		assertEquals(null, download("dosagerec_", ".pdf"));
	}

	// From the start to Setup, then one of its export buttons.
	private void export(int button) {
		// The account is seeded before the app starts, so the export has data to write.
		account();
		a = AppHarness.start();
		tap(a.getString(R.string.fragment_root_setup));
		click(button);
	}

	@Test
	public void setupExportWritesAndSharesWorkbook() throws Exception {
		export(R.id.fragment_config_db_btn_export_file);
		// The chooser being started shows that the export has finished.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		File f = download("export", ".xls");
		chosen(Intent.ACTION_SEND, f);
		Workbook wb = Workbook.getWorkbook(f);
		assertArrayEquals(new String[] {"Accounts", "Measurements", "Scenarios", "Parameters"}, wb.getSheetNames());
		// Row 0 of the Accounts sheet already holds data, not a header.
		assertEquals("Keller", wb.getSheet(0).getCell(2, 0).getContents());
		// One row for each of the four reports in account().
		assertEquals(4, wb.getSheet(1).getRows());
		// The first Scenarios row starts with 5 and the first Parameters row with 101, both ids
		// used in account().
		assertEquals("5", wb.getSheet(2).getCell(0, 0).getContents());
		assertEquals("101", wb.getSheet(3).getCell(0, 0).getContents());
	}

	// The FTP server with user "pool" and its home folder; returns the port it listens on.
	private int ftpServer(File home) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		// Binding to loopback on port 0 lets the system pick a free port, which is read back after
		// start().
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("pool");
		u.setPassword("chlorine");
		u.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the user could not store the upload.
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(u);
		ftp = sf.createServer();
		ftp.start();
		return ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	@Test
	public void ftpUploadSendsExport() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		int port = ftpServer(home);
		// All FTP settings are written before export() starts the app.
		AppSharedPreferences.setFTPHost(app, "127.0.0.1");
		AppSharedPreferences.setFTPPort(app, "" + port);
		AppSharedPreferences.setFTPUser(app, "pool");
		AppSharedPreferences.setFTPhash(app, "chlorine");
		AppSharedPreferences.setFTPPath(app, "/");
		export(R.id.fragment_config_db_btn_export_ftp);
		// The export shows a dialog first, and its positive button starts the upload.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> a.getString(R.string.ftp_upload_done).equals(ShadowToast.getTextOfLatestToast()));
		File[] up = home.listFiles((d, n) -> n.startsWith("export_") && n.endsWith(".xls"));
		assertEquals(1, up.length);
		// The uploaded file must match the export in Downloads byte for byte.
		assertArrayEquals(Files.readAllBytes(download("export", ".xls").toPath()), Files.readAllBytes(up[0].toPath()));
	}

	@Test
	public void ftpUploadWithEmptyHostShowsMessage() throws Exception {
		export(R.id.fragment_config_db_btn_export_ftp);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// No FTP settings were stored, so the host field starts empty.
		assertEquals("", ((EditText) d.findViewById(R.id.app_edtv)).getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		// Checked right after the press with no wait, so the message must appear at once.
		assertEquals(a.getString(R.string.ftp_upload_fail_no_data), ShadowToast.getTextOfLatestToast());
	}
}
