/*
 * Stand-in for the Bluetooth photometer that the classes in devicectrl/ (device, service, YModem
 * sender) talk to over the RFCOMM serial socket. The real device is not available; this one
 * answers the app's own line protocol from its own state.
 *
 * Wiring under Robolectric: fromApp = shadowOf(socket).getOutputStreamSink() (what the app writes),
 * toApp = shadowOf(socket).getInputStreamFeeder() (what the app reads); call start(...) so that all
 * replies come from one long-lived thread, and never close the feeder.
 *
 * Commands are lines "<cmd>[ <arg>]\n" (empty lines are ignored); replies are "<code>[ <value>]\n" or a
 * header "<code> <n>\n" followed by exactly n lines "<tag> <fields>\n". 0x00005000 is OK, 0x00002101
 * answers the identity check (and h2omem in the bootloader), 0x00005001 is this stand-in's refusal.
 * "h2oymr <file>" is answered with the single byte 'C' and followed by a YModem batch (1K blocks,
 * CRC-16/XMODEM) that ends with two CR LF status lines.
 * h2osab and h2osob restart the device: no reply, the link drops (this thread ends) and the
 * setOnLinkLost hook runs, in which a test attaches the stand-in to the next socket.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhotometerStandIn
{
	static final String OK = "0x00005000";
	static final String ID = "0x00002101";
	static final String ERR = "0x00005001";
	private static final int REPORT_CAPACITY = 1000;
	// Counts of the seven channels through clear water, and absorbance per unit of sample
	private static final double[] BLANK = {38000, 42000, 51000, 49000, 46000, 41000, 36000};
	private static final double[] ABSORB = {0.05, 0.12, 0.30, 0.22, 0.10, 0.04, 0.02};

	private final String mAddress;
	private final String mFactoryName;
	private String mName;
	private final String mSerial;
	private final String mBlVersion;
	private String mFwVersion;
	private String mDbVersion;
	private final int mBattery;
	private final int mMaxUsers;

	private final TreeMap<Integer, int[]> mScenarios = new TreeMap<Integer, int[]>(); // id -> group, stages, licensed
	private final TreeMap<Integer, double[]> mParams = new TreeMap<Integer, double[]>(); // id -> scenario, enabled, low, high
	private final TreeMap<Integer, double[]> mFactoryParams = new TreeMap<Integer, double[]>();
	private final TreeMap<Integer, String[]> mAccounts = new TreeMap<Integer, String[]>(); // id -> 6 Base64 fields
	private final List<String> mReports = new ArrayList<String>(); // 13 ';'-separated fields
	private int mNextAccount = 1;

	private double mSample = 0;
	private String mMeasureError = null;
	private int mChannels = 7;
	private int mMode = 0;

	private boolean mBootloader = false;
	private boolean mRefuse = false;
	private boolean mFwReceived = false;
	private boolean mDbReceived = false;
	private String mNewFw = null;
	private String mNewDb = null;
	private final Map<String, byte[]> mImage = new LinkedHashMap<String, byte[]>(); // received in the bootloader
	private final Map<String, byte[]> mFlash = new LinkedHashMap<String, byte[]>(); // flash file system

	private boolean mAnswering = true;
	private boolean mRestart = false;
	private int mGen = 0;
	private Runnable mOnLinkLost = null;

	public PhotometerStandIn(String address, String name, String serial, String blVersion, String fwVersion,
			String dbVersion, int battery, int maxUsers)
	{
		mAddress = address;
		mFactoryName = name;
		mName = name;
		mSerial = serial;
		mBlVersion = blVersion;
		mFwVersion = fwVersion;
		mDbVersion = dbVersion;
		mBattery = battery;
		mMaxUsers = maxUsers;
	}

	/** A serial whose revision digit sits where the app reads it (charAt(length-9)). */
	public static String serial(int revision, int number) { return "SN-" + revision + String.format("%08d", number); }

	/* ---- test side ---- */

	public synchronized void addScenario(int group, int scenarioId, int stages)
	{
		mScenarios.put(scenarioId, new int[] {group, stages, 0});
	}

	public synchronized void license(int scenarioId) { mScenarios.get(scenarioId)[2] = 1; }

	public synchronized boolean isLicensed(int scenarioId) { return mScenarios.containsKey(scenarioId) && mScenarios.get(scenarioId)[2] == 1; }

	public synchronized void addParameter(int paramId, int scenarioId, double idealLow, double idealHigh)
	{
		mParams.put(paramId, new double[] {scenarioId, 1, idealLow, idealHigh});
		mFactoryParams.put(paramId, new double[] {scenarioId, 1, idealLow, idealHigh});
	}

	/** {low, high} as stored, or null. */
	public synchronized double[] getIdeal(int paramId)
	{
		double[] p = mParams.get(paramId);
		return p == null ? null : new double[] {p[2], p[3]};
	}

	public synchronized int addAccount(String surname, String forename, String street, String zip, String city,
			String customerId)
	{
		String[] f = {surname, forename, street, zip, city, customerId};
		for (int i = 0; i < f.length; i++)
			f[i] = b64(f[i]);
		mAccounts.put(mNextAccount, f);
		return mNextAccount++;
	}

	/** The account's six fields decoded, or null. */
	public synchronized String[] getAccount(int id)
	{
		String[] f = mAccounts.get(id);
		if (f == null)
			return null;
		String[] r = new String[f.length];
		for (int i = 0; i < f.length; i++)
			r[i] = unb64(f[i]);
		return r;
	}

	public synchronized List<Integer> getAccountIds() { return new ArrayList<Integer>(mAccounts.keySet()); }

	/** Stores a report as the device does after a measurement of the given value. */
	public synchronized void addReport(int time, int userId, int scenarioId, int paramId, double value,
			double idealLow, double idealHigh)
	{
		double[] r = readings(value);
		String line = time + ";" + userId + ";" + scenarioId + ";" + paramId + ";" + num(value) + ";"
				+ num(idealLow) + ";" + num(idealHigh);
		for (int i = 0; i < 6; i++)
			line += ";" + num(r[i]);
		mReports.add(line);
	}

	public synchronized int getReportCount() { return mReports.size(); }

	public synchronized void setSample(double sample) { mSample = sample; }

	/** A code such as 0x0000500a that h2omm and h2omea answer with until cleared with null. */
	public synchronized void setMeasureError(String code) { mMeasureError = code; }

	/** Channel values each h2omea reading carries (7; fewer: an incomplete reading). */
	public synchronized void setChannels(int channels) { mChannels = channels; }

	public synchronized void setBootloader(boolean bootloader) { mBootloader = bootloader; }

	public synchronized boolean isBootloader() { return mBootloader; }

	/** The versions the files sent by an update carry (firmware applies at h2osob, database at h2osoup). */
	public synchronized void setUpdateVersions(String fwVersion, String dbVersion)
	{
		mNewFw = fwVersion;
		mNewDb = dbVersion;
	}

	public synchronized void setRefuseTransfer(boolean refuse) { mRefuse = refuse; }

	/** The bytes received under this block-0 name, or null. */
	public synchronized byte[] getFile(String name) { return mFlash.containsKey(name) ? mFlash.get(name) : mImage.get(name); }

	public synchronized String getName() { return mName; }

	/** false: commands are still read but never answered. */
	public synchronized void setAnswering(boolean answering) { mAnswering = answering; }

	/** The link is lost: the serving thread ends, so the app's reads and writes fail. */
	public synchronized void dropLink() { mGen++; }

	/** Runs on the serving thread after a restart (h2osab, h2osob) has dropped the link. */
	public synchronized void setOnLinkLost(Runnable r) { mOnLinkLost = r; }

	/* ---- device side ---- */

	public Thread start(final InputStream fromApp, final OutputStream toApp)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				serve(fromApp, toApp);
			}
		}, "PhotometerStandIn");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Answers until the link is dropped or serve is called again for a new socket. */
	public void serve(InputStream fromApp, OutputStream toApp)
	{
		int gen;
		synchronized (this)
		{
			gen = ++mGen;
		}
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = readByte(fromApp, gen)) >= 0)
		{
			if (b == '\r')
				continue;
			if (b != '\n')
			{
				line.append((char) b);
				continue;
			}
			String cmd = line.toString().trim();
			line.setLength(0);
			if (cmd.length() == 0)
				continue;
			String c = cmd;
			String a = "";
			int sp = cmd.indexOf(' ');
			if (sp > 0)
			{
				c = cmd.substring(0, sp);
				a = cmd.substring(sp + 1).trim();
			}
			String reply;
			synchronized (this)
			{
				if (!mAnswering)
					continue;
			}
			if (c.equals("h2oymr"))
			{
				write(toApp, new byte[] {'C'}, gen);
				receive(fromApp, toApp, gen);
				continue;
			}
			synchronized (this)
			{
				reply = command(c, a);
			}
			if (reply != null)
				write(toApp, (reply + "\n").getBytes(StandardCharsets.ISO_8859_1), gen);
		}
		Runnable r = null;
		synchronized (this)
		{
			if (mRestart)
			{
				mRestart = false;
				r = mOnLinkLost;
			}
		}
		if (r != null)
			r.run();
	}

	private String command(String c, String a)
	{
		if (c.startsWith("h2oauth="))
			return ID;
		if (c.equals("h2omem"))
			return mBootloader ? ID : OK + " " + (mReports.size() * 100 / REPORT_CAPACITY);
		if (c.equals("h2osarc") || c.equals("h2osorc") || c.equals("h2osaup"))
			return OK;
		if (c.equals("h2ogetbta"))
			return OK + " " + mAddress;
		if (c.equals("h2ogds"))
			return OK + " " + mSerial;
		if (c.equals("h2ogbv"))
			return OK + " " + mBlVersion;
		if (c.equals("h2ogfv"))
			return OK + " " + mFwVersion;
		if (c.equals("h2ogdv"))
			return OK + " " + mDbVersion;
		if (c.equals("h2ogdn"))
			return OK + " " + b64(mName);
		if (c.equals("h2ogbs"))
			return OK + " " + mBattery;
		if (c.equals("h2ogt"))
			return OK + " " + (int) (System.currentTimeMillis() / 1000);
		if (c.equals("h2ogmu"))
			return OK + " " + mMaxUsers;
		if (c.equals("h2ogls"))
		{
			List<String> l = new ArrayList<String>();
			for (Map.Entry<Integer, int[]> e : mScenarios.entrySet())
				l.add("S " + e.getValue()[0] + ";" + e.getKey() + ";" + e.getValue()[2] + ";" + e.getValue()[1]);
			return list(l);
		}
		if (c.equals("h2ogpl"))
		{
			List<String> l = new ArrayList<String>();
			for (Map.Entry<Integer, double[]> e : mParams.entrySet())
			{
				double[] p = e.getValue();
				l.add("P " + e.getKey() + ";" + (int) p[0] + ";" + (int) p[1] + ";" + num(p[2]) + ";" + num(p[3]));
			}
			return list(l);
		}
		if (c.equals("h2ogau"))
		{
			List<String> l = new ArrayList<String>();
			for (Map.Entry<Integer, String[]> e : mAccounts.entrySet())
				l.add("U " + e.getKey() + ";" + String.join(";", e.getValue()));
			return list(l);
		}
		if (c.equals("h2ogmd") || c.equals("h2odmd"))
		{
			int user;
			try
			{
				user = Integer.parseInt(a);
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
			List<String> l = new ArrayList<String>();
			for (Iterator<String> it = mReports.iterator(); it.hasNext();)
			{
				String r = it.next();
				if (user != 0 && Integer.parseInt(r.split(";")[1]) != user)
					continue;
				if (c.equals("h2odmd"))
					it.remove();
				else
					l.add("M " + r);
			}
			return c.equals("h2odmd") ? OK : list(l);
		}
		if (c.equals("h2osdn"))
		{
			String n = unb64(a);
			if (n == null || n.length() == 0)
				return ERR;
			mName = n;
			return OK;
		}
		if (c.equals("h2ores"))
		{
			mName = mFactoryName;
			mAccounts.clear();
			mReports.clear();
			mParams.clear();
			for (Map.Entry<Integer, double[]> e : mFactoryParams.entrySet())
				mParams.put(e.getKey(), e.getValue().clone());
			return OK;
		}
		if (c.equals("h2olic"))
			return ERR;
		if (c.equals("h2osoup"))
		{
			if (mDbReceived && mNewDb != null)
				mDbVersion = mNewDb;
			mDbReceived = false;
			return OK;
		}
		if (c.equals("h2oau") || c.equals("h2ouu"))
		{
			String[] f = a.split(";", -1);
			boolean add = c.equals("h2oau");
			if (f.length != (add ? 6 : 7))
				return ERR;
			int id;
			try
			{
				id = add ? mNextAccount : Integer.parseInt(f[0]);
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
			if (add ? mAccounts.size() >= mMaxUsers : !mAccounts.containsKey(id))
				return ERR;
			for (int i = add ? 0 : 1; i < f.length; i++)
				if (unb64(f[i]) == null)
					return ERR;
			String[] v = new String[6];
			System.arraycopy(f, add ? 0 : 1, v, 0, 6);
			mAccounts.put(id, v);
			if (add)
				mNextAccount++;
			return OK;
		}
		if (c.equals("h2odu"))
		{
			try
			{
				return mAccounts.remove(Integer.parseInt(a)) != null ? OK : ERR;
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
		}
		if (c.equals("h2ospa"))
		{
			String[] f = a.split(" ");
			try
			{
				double[] p = mParams.get(Integer.parseInt(f[0]));
				if (f.length != 3 || p == null)
					return ERR;
				double low = Double.parseDouble(f[1]);
				double high = Double.parseDouble(f[2]);
				p[2] = low;
				p[3] = high;
				return OK;
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
		}
		if (c.equals("h2omm"))
		{
			if (mMeasureError != null)
				return mMeasureError;
			try
			{
				mMode = Integer.parseInt(a);
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
			return OK;
		}
		if (c.equals("h2omea"))
		{
			if (mMeasureError != null)
				return mMeasureError;
			double[] r = readings(mSample);
			// measure modes 1 and 2 (conductivity, temperature): the sensor's value in channel 0
			if (mMode != 0)
				r[0] = mSample;
			String s = "";
			for (int i = 0; i < Math.min(mChannels, r.length); i++)
				s += (i > 0 ? ";" : "") + num(r[i]);
			return OK + " " + s;
		}
		if (c.equals("h2ogcd"))
		{
			// dark, white, black 1, black 2, test tile, filter (then the coefficients): each
			// reading scaled between dark (0) and white (1)
			String[] f = a.split(" ");
			if (f.length < 6)
				return ERR;
			double[] v = new double[6];
			try
			{
				for (int i = 0; i < 6; i++)
					v[i] = Double.parseDouble(f[i]);
			}
			catch (NumberFormatException e)
			{
				return ERR;
			}
			if (v[1] == v[0])
				return ERR;
			String s = OK;
			for (int i = 0; i < 6; i++)
				s += " " + num((v[i] - v[0]) / (v[1] - v[0]));
			return s;
		}
		if (c.equals("h2ofor"))
		{
			mFlash.clear();
			return OK;
		}
		if (c.equals("h2osab") || c.equals("h2osob"))
		{
			boolean toBootloader = c.equals("h2osab");
			if (mBootloader == toBootloader)
				return OK;
			if (!toBootloader && mFwReceived && mNewFw != null)
				mFwVersion = mNewFw;
			mFwReceived = false;
			mBootloader = toBootloader;
			mRestart = true;
			mGen++;
			return null;
		}
		return ERR;
	}

	/** Transmitted light per channel: falls with the sample as BLANK * 10^(-ABSORB * sample). */
	private static double[] readings(double sample)
	{
		double[] r = new double[BLANK.length];
		for (int i = 0; i < r.length; i++)
			r[i] = Math.round(BLANK[i] * Math.pow(10, -ABSORB[i] * sample));
		return r;
	}

	/* ---- YModem receiver ---- */

	private void receive(InputStream in, OutputStream out, int gen)
	{
		final int SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15;
		String file = null;
		int size = 0;
		int expect = 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true)
		{
			int h = readByte(in, gen);
			if (h < 0)
				return;
			if (h == EOT)
			{
				write(out, new byte[] {ACK}, gen);
				continue;
			}
			int len = h == SOH ? 128 : h == STX ? 1024 : -1;
			if (len < 0)
				continue;
			byte[] blk = new byte[len + 4];
			for (int i = 0; i < blk.length; i++)
			{
				int b = readByte(in, gen);
				if (b < 0)
					return;
				blk[i] = (byte) b;
			}
			int n = blk[0] & 0xff;
			int crc = ((blk[len + 2] & 0xff) << 8) | (blk[len + 3] & 0xff);
			if ((n ^ (blk[1] & 0xff)) != 0xff || crc16(blk, 2, len) != crc)
			{
				write(out, new byte[] {NAK}, gen);
				continue;
			}
			if (n == 0 && blk[2] != 0)
			{
				// block 0: name, NUL, decimal size
				int e = 2;
				while (e < len + 2 && blk[e] != 0)
					e++;
				file = new String(blk, 2, e - 2, StandardCharsets.UTF_8);
				int s = ++e;
				while (e < len + 2 && blk[e] >= '0' && blk[e] <= '9')
					e++;
				size = e > s ? Integer.parseInt(new String(blk, s, e - s, StandardCharsets.US_ASCII)) : 0;
				data.reset();
				expect = 1;
				write(out, new byte[] {ACK, 'C'}, gen);
				continue;
			}
			if (n == 0)
			{
				// end of batch
				boolean ok;
				synchronized (this)
				{
					ok = !mRefuse && file != null && data.size() == size;
					if (ok && mBootloader)
					{
						mImage.put(file, data.toByteArray());
						mFwReceived = true;
					}
					else if (ok)
					{
						mFlash.put(file, data.toByteArray());
						mDbReceived = true;
					}
				}
				String msg = (ok ? "received " + file + " " + size : "refused " + file) + "\r\n"
						+ (ok ? OK : ERR) + "\r\n";
				byte[] m = msg.getBytes(StandardCharsets.ISO_8859_1);
				byte[] r = new byte[m.length + 1];
				r[0] = ACK;
				System.arraycopy(m, 0, r, 1, m.length);
				write(out, r, gen);
				return;
			}
			if (file != null && n == (expect & 0xff))
			{
				data.write(blk, 2, Math.max(0, Math.min(len, size - data.size())));
				expect++;
			}
			write(out, new byte[] {ACK}, gen);
		}
	}

	private static int crc16(byte[] b, int off, int len)
	{
		int crc = 0;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
		}
		return crc;
	}

	/* ---- pipes ---- */

	/**
	 * Polls so that a dead writer thread (the app writes each command from a new thread) does not
	 * end the link; -1 once this link is no longer served. A pipe's reader only wakes a writer
	 * waiting for space when it finds the pipe empty, so that is done here before sleeping.
	 */
	private int readByte(InputStream in, int gen)
	{
		while (true)
		{
			synchronized (this)
			{
				if (gen != mGen)
					return -1;
			}
			try
			{
				if (in.available() > 0)
					return in.read();
				synchronized (in)
				{
					in.notifyAll();
				}
			}
			catch (IOException e)
			{
				// the pipe stays usable
			}
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
				return -1;
			}
		}
	}

	/** Retries while the app's reading thread is not there yet (a dead last reader refuses writes). */
	private void write(OutputStream out, byte[] b, int gen)
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			synchronized (this)
			{
				if (gen != mGen)
					return;
			}
			try
			{
				out.write(b);
				out.flush();
				return;
			}
			catch (IOException e)
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}
	}

	private static String list(List<String> lines)
	{
		StringBuilder sb = new StringBuilder(OK + " " + lines.size());
		for (String l : lines)
			sb.append('\n').append(l);
		return sb.toString();
	}

	private static String num(double d)
	{
		if (Double.isNaN(d))
			return "nan";
		if (Double.isInfinite(d))
			return d > 0 ? "inf" : "-inf";
		return Double.toString(d);
	}

	private static String b64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String s)
	{
		try
		{
			return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
