/*
 * Stand-in for the app's cloud server (the peer of cloudservice.CloudConnection). It speaks the
 * same line protocol over plain TCP on 127.0.0.1 and keeps everything in memory only.
 *
 * Requests are one line "VERB|arg|...", answers start with "OK[|values]" or "ERR|CODE"; list
 * answers are "OK|n" followed by n record lines. Names and password hashes arrive Base64-encoded
 * and are compared as sent. Each user owns one data set (accounts, reports, change counter "rev"
 * starting at 1 and moving on with every change); writes answer the counter before and after.
 * Shares give another user access level 1 (read), 2 (read, add reports) or 3 (full) to one's data.
 * New users stay not activated until activate(user) runs (or the server was started with
 * --auto-activate).
 *
 * Usage: java stubs.CloudServer [port] [--auto-activate]; on stdin "activate <user>" activates.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class CloudServer {
	public static final int DEFAULT_PORT = 5037;
	static final String PROTOCOL_VERSION = "1";
	static final int ACCOUNT_FIELDS = 16;
	static final int REPORT_FIELDS = 11;

	/** One user's data set. */
	static class DataSet {
		long rev = 1;
		int nextAccount = 1;
		int nextReport = 1;
		final TreeMap<Integer, String[]> accounts = new TreeMap<Integer, String[]>();
		final TreeMap<Integer, String[]> reports = new TreeMap<Integer, String[]>();
	}

	static class User {
		final String name; // Base64 as the app sends it
		final String pw; // Base64 of the hex SHA-256, as the app sends it
		boolean active;
		final DataSet data = new DataSet();
		final LinkedHashMap<String, Integer> granted = new LinkedHashMap<String, Integer>(); // grantee -> level
		User(String name, String pw, boolean active) {
			this.name = name;
			this.pw = pw;
			this.active = active;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final ArrayList<Socket> clients = new ArrayList<Socket>();
	private final boolean autoActivate;
	private ServerSocket server;
	private Thread acceptor;

	public CloudServer(boolean autoActivate) {
		this.autoActivate = autoActivate;
	}

	public static CloudServer start(int port) throws java.io.IOException {
		return start(port, false);
	}

	public static CloudServer start(int port, boolean autoActivate) throws java.io.IOException {
		final CloudServer s = new CloudServer(autoActivate);
		s.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		s.acceptor = new Thread(new Runnable() {
			public void run() {
				s.acceptLoop();
			}
		}, "cloud-accept");
		s.acceptor.setDaemon(true);
		s.acceptor.start();
		return s;
	}

	/** The port actually listened on (useful when started with port 0). */
	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (Exception e) {
			// already closed
		}
		try {
			// the socket listens until the blocked accept has returned
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (clients) {
			for (Socket c : clients) {
				try {
					c.close();
				} catch (Exception e) {
					// already closed
				}
			}
			clients.clear();
		}
	}

	/** The admin step: activates the account of the plain-named user. False if there is none. */
	public synchronized boolean activate(String user) {
		User u = users.get(b64(user));
		if (u == null) return false;
		u.active = true;
		return true;
	}

	static String b64(String plain) {
		return Base64.getEncoder().encodeToString(plain.getBytes());
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket c = server.accept();
				if (server.isClosed()) {
					c.close();
					break;
				}
				synchronized (clients) {
					clients.add(c);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(c);
					}
				}, "cloud-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	/** Per-connection state. */
	class Session {
		User me;
		User owner; // whose data set this session works on
		boolean bye;

		int level() {
			if (me == null || owner == null) return 0;
			if (owner == me) return 3;
			Integer l = owner.granted.get(me.name);
			return l == null ? 0 : l;
		}
	}

	private void serve(Socket c) {
		Session s = new Session();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(c.getOutputStream(), "UTF-8"));
			String line;
			while (!s.bye && (line = in.readLine()) != null) {
				String reply;
				synchronized (this) {
					reply = handle(s, line.trim());
				}
				out.print(reply);
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				c.close();
			} catch (Exception e) {
				// already closed
			}
			synchronized (clients) {
				clients.remove(c);
			}
		}
	}

	/** Answers one request; the result holds all reply lines, each ending in '\n'. */
	String handle(Session s, String line) {
		String[] a = line.split("\\|", -1);
		String verb = a[0];
		try {
			if (verb.equals("HELLO")) {
				return a.length == 2 && a[1].equals(PROTOCOL_VERSION) ? "OK\n" : "ERR|VERSION\n";
			} else if (verb.equals("BYE")) {
				s.bye = true;
				return "OK\n";
			} else if (verb.equals("REGISTER")) {
				if (a.length != 3 || a[1].isEmpty() || a[2].isEmpty()) return "ERR|BADREQ\n";
				if (users.containsKey(a[1])) return "ERR|EXISTS\n";
				User u = new User(a[1], a[2], autoActivate);
				users.put(u.name, u);
				if (!u.active) return "ERR|ACTIVATE\n";
				s.me = u;
				s.owner = u;
				return "OK|" + u.data.rev + "\n";
			} else if (verb.equals("LOGIN")) {
				if (a.length != 4) return "ERR|BADREQ\n";
				s.me = null;
				s.owner = null;
				User u = users.get(a[1]);
				if (u == null || !u.pw.equals(a[2])) return "ERR|AUTH\n";
				if (!u.active) return "ERR|ACTIVATE\n";
				User o = a[3].isEmpty() ? u : users.get(a[3]);
				if (o == null || (o != u && !o.granted.containsKey(u.name))) return "ERR|NOSHARE\n";
				s.me = u;
				s.owner = o;
				return "OK|" + s.level() + "|" + o.data.rev + "\n";
			}
			if (s.me == null) return "ERR|NOAUTH\n";
			if (verb.equals("SHARES")) {
				StringBuilder mine = new StringBuilder();
				for (Map.Entry<String, Integer> e : s.me.granted.entrySet()) {
					if (mine.length() > 0) mine.append(',');
					mine.append(e.getKey()).append('_').append(e.getValue());
				}
				StringBuilder toMe = new StringBuilder();
				for (User u : users.values()) {
					Integer l = u.granted.get(s.me.name);
					if (l == null) continue;
					if (toMe.length() > 0) toMe.append(',');
					toMe.append(u.name).append('_').append(l);
				}
				return "OK\n" + mine + "\n" + toMe + "\n";
			} else if (verb.equals("SETSHARE")) {
				if (a.length != 3) return "ERR|BADREQ\n";
				int level = Integer.parseInt(a[2]);
				if (level < 0 || level > 3) return "ERR|BADREQ\n";
				User g = users.get(a[1]);
				if (g == null || g == s.me) return "ERR|NOUSER\n";
				if (level == 0) s.me.granted.remove(g.name);
				else s.me.granted.put(g.name, level);
				return "OK\n";
			}
			int level = s.level();
			if (level < 1) return "ERR|DENIED\n";
			DataSet d = s.owner.data;
			if (verb.equals("REV")) {
				return "OK|" + d.rev + "\n";
			} else if (verb.equals("ACCOUNTS")) {
				return list(d.accounts);
			} else if (verb.equals("REPORTS")) {
				return list(d.reports);
			} else if (verb.equals("ADDREP")) {
				if (level < 2) return "ERR|DENIED\n";
				String[] f = fields(a, 1, REPORT_FIELDS);
				if (f == null || !validReport(d, f)) return "ERR|BADREQ\n";
				for (Map.Entry<Integer, String[]> e : d.reports.entrySet()) {
					String[] o = e.getValue();
					if (o[0].equals(f[0]) && o[1].equals(f[1]) && o[3].equals(f[3]) && o[4].equals(f[4]))
						return "OK|" + e.getKey() + "|" + d.rev + "|" + d.rev + "\n";
				}
				int id = d.nextReport++;
				d.reports.put(id, f);
				return "OK|" + id + "|" + bump(d);
			}
			if (level < 3) return "ERR|DENIED\n";
			if (verb.equals("ADDACC")) {
				String[] f = fields(a, 1, ACCOUNT_FIELDS);
				if (f == null) return "ERR|BADREQ\n";
				int id = d.nextAccount++;
				d.accounts.put(id, f);
				return "OK|" + id + "|" + bump(d);
			} else if (verb.equals("EDITACC")) {
				String[] f = fields(a, 2, ACCOUNT_FIELDS);
				if (f == null) return "ERR|BADREQ\n";
				int id = Integer.parseInt(a[1]);
				if (!d.accounts.containsKey(id)) return "ERR|NOTFOUND\n";
				d.accounts.put(id, f);
				return "OK|" + bump(d);
			} else if (verb.equals("DELACC")) {
				if (a.length != 2) return "ERR|BADREQ\n";
				int id = Integer.parseInt(a[1]);
				if (d.accounts.remove(id) == null) return "ERR|NOTFOUND\n";
				String owner = String.valueOf(id);
				for (java.util.Iterator<String[]> i = d.reports.values().iterator(); i.hasNext();) {
					if (i.next()[0].equals(owner)) i.remove();
				}
				return "OK|" + bump(d);
			} else if (verb.equals("EDITREP")) {
				String[] f = fields(a, 2, REPORT_FIELDS);
				if (f == null || !validReport(d, f)) return "ERR|BADREQ\n";
				int id = Integer.parseInt(a[1]);
				if (!d.reports.containsKey(id)) return "ERR|NOTFOUND\n";
				d.reports.put(id, f);
				return "OK|" + bump(d);
			} else if (verb.equals("DELREP")) {
				if (a.length != 2) return "ERR|BADREQ\n";
				if (d.reports.remove(Integer.parseInt(a[1])) == null) return "ERR|NOTFOUND\n";
				return "OK|" + bump(d);
			}
		} catch (NumberFormatException e) {
			return "ERR|BADREQ\n";
		}
		return "ERR|BADREQ\n";
	}

	/** The n fields after the first 'from' entries, or null if the count is wrong. */
	private static String[] fields(String[] a, int from, int n) {
		if (a.length != from + n) return null;
		String[] f = new String[n];
		System.arraycopy(a, from, f, 0, n);
		return f;
	}

	/** owner must be an account of the data set; the numeric fields must parse. */
	private static boolean validReport(DataSet d, String[] f) {
		if (!d.accounts.containsKey(Integer.parseInt(f[0]))) return false;
		Integer.parseInt(f[1]);
		Integer.parseInt(f[3]);
		Integer.parseInt(f[4]);
		Double.parseDouble(f[5]);
		Double.parseDouble(f[6]);
		Double.parseDouble(f[7]);
		Integer.parseInt(f[8]);
		return true;
	}

	/** Moves the change counter on; answers "prev|new". */
	private static String bump(DataSet d) {
		long prev = d.rev++;
		return prev + "|" + d.rev + "\n";
	}

	private static String list(TreeMap<Integer, String[]> m) {
		StringBuilder b = new StringBuilder("OK|" + m.size() + "\n");
		for (Map.Entry<Integer, String[]> e : m.entrySet()) {
			b.append(e.getKey());
			for (String f : e.getValue()) b.append('|').append(f);
			b.append('\n');
		}
		return b.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		boolean auto = false;
		for (String a : args) {
			if (a.equals("--auto-activate")) auto = true;
			else port = Integer.parseInt(a);
		}
		CloudServer s = start(port, auto);
		System.out.println("cloud stand-in listening on 127.0.0.1:" + s.getPort() + (auto ? " (auto-activate)" : ""));
		BufferedReader con = new BufferedReader(new InputStreamReader(System.in));
		String l;
		while ((l = con.readLine()) != null) {
			String[] c = l.trim().split("\\s+", 2);
			if (c.length == 2 && c[0].equals("activate")) System.out.println(s.activate(c[1]) ? "activated" : "no such user");
		}
		// stdin closed (e.g. started in the background): keep serving
		Thread.currentThread().join();
	}
}
