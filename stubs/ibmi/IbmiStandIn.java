/*
 * A STAND-IN for the IBM i host servers. This is not a real IBM i: it is a small loopback server that
 * speaks the datastreams JT400 uses (port mapper, as-signon, as-rmtcmd, as-netprt) over an in-memory
 * store of users, output queues, WSCST objects and spooled files read from a seed file. It exists to
 * run and test the plug-in here.
 *
 *   java stubs/ibmi/IbmiStandIn.java [seedFile]      (default: stubs/ibmi/seed.txt)
 *   IbmiStandIn host = IbmiStandIn.start(seed); ... host.stop();
 */
package ibmi;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class IbmiStandIn {

	static final Charset EBCDIC = Charset.forName("IBM037");
	static final int CCSID = 37, VRM = 0x00070500;
	static final String SYSTEM = "STANDIN";
	/** Status names by the number OSPL0300 uses for them. */
	static final List<String> STATUS = List.of("", "*READY", "*OPEN", "*CLOSED", "*SAVED", "*WRITING",
			"*HELD", "*MESSAGE", "*PENDING", "*PRINTER", "*FINISHED", "*SENDING", "*DEFERRED");
	// NP attribute ids
	static final int A_SPOOLFILE = 0x68, A_SPLFNUM = 0x69, A_JOBNAME = 0x3B, A_JOBUSER = 0x3E, A_JOBNUMBER = 0x3C,
			A_JOBSYSTEM = 0xFB, A_DATE = 0x22, A_TIME = 0x6E, A_STATUS = 0x6A, A_OUTQ = 0x4A, A_OUTQLIB = 0x49,
			A_USERDATA = 0x74, A_FORMTYPE = 0x30, A_PAGES = 0x6F, A_NUMBYTES = 0x7D, A_WSCST = 0x95,
			A_WSCSTLIB = 0x96, A_MSGID = 0x93, A_MSGTEXT = 0x80, A_MSGHELP = 0x81, A_MSGSEV = 0x9F, A_MSGTYPE = 0x8E;

	/** A spooled file of the store. */
	static final class Splf implements Cloneable {
		String name, jobName, jobUser, jobNumber, status, outqLib, outq, userData, formType, text;
		int number, pages;
		LocalDateTime created;

		Splf copy() {
			try {
				return (Splf) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** The text as a WSCST transform would give it: Latin-1 with CRLF line ends. */
		byte[] bytes() {
			// The WSCST named on open has no effect on this text, which is always Latin-1 with
			// CRLF line ends; a real host print transform converts the spooled data through the
			// chosen WSCST.
			return (text.replace("\n", "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	/** An IBM i error message, sent back as a CPF message reply. */
	static final class Cpf extends Exception {
		private static final long serialVersionUID = 1L;
		final String id;

		Cpf(String id, String text) {
			super(text);
			this.id = id;
		}
	}

	private final Map<String, String> users = new HashMap<>();       // profile -> password
	private final Set<String> objects = new HashSet<>();             // "LIB/NAME/*TYPE"
	private final List<Splf> files = new ArrayList<>();
	private final Map<String, Integer> ports = new LinkedHashMap<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private volatile String lastWscst;

	private IbmiStandIn() {
	}

	/** Loads the seed and starts all servers on 127.0.0.1 (port mapper on 449); returns once they listen. */
	public static IbmiStandIn start(Path seed) throws IOException {
		IbmiStandIn host = new IbmiStandIn();
		host.load(seed);
		try {
			// IBM's default ports: JT400 keeps the ports the port mapper gave it for the JVM's lifetime,
			// so a restarted stand-in must come back on the same ones.
			host.ports.put("as-signon", host.listen(8476, s -> host.new Conn(s, 0xE009).run()));
			host.ports.put("as-rmtcmd", host.listen(8475, s -> host.new Conn(s, 0xE008).run()));
			host.ports.put("as-netprt", host.listen(8474, s -> host.new Conn(s, 0xE003).run()));
			host.listen(449, host::portMapper);
		} catch (IOException e) {
			host.stop();
			throw e;
		}
		return host;
	}

	/** Closes every listening and connected socket. */
	public void stop() {
		for (ServerSocket ss : listeners) {
			close(ss);
		}
		for (Socket s : sockets) {
			close(s);
		}
		// a listener is only really closed once its accept() returns: wait, so a restart can bind again
		for (Thread t : acceptors) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** "LIB/OBJECT" of the WSCST used by the most recent transformed open, or null. */
	public String lastWscst() {
		return lastWscst;
	}

	public static void main(String[] args) throws Exception {
		Path seed = args.length > 0 ? Path.of(args[0]) : Path.of("stubs/ibmi/seed.txt");
		String source = System.getProperty("jdk.launcher.sourcefile");
		if (args.length == 0 && !Files.exists(seed) && source != null) {
			seed = Path.of(source).resolveSibling("seed.txt");
		}
		IbmiStandIn host = start(seed);
		System.out.println("IBM i stand-in (not a real IBM i) on 127.0.0.1: port mapper 449, "
				+ host.ports + ", seed " + seed.toAbsolutePath());
		Thread.currentThread().join();
	}

	// ---- seed ----

	private void load(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", 11);
			switch (f[0]) {
				case "USER" -> users.put(f[1].toUpperCase(), f[2]);
				case "OUTQ", "WSCST" -> objects.add(f[1] + "/" + f[2] + "/*" + f[0]);
				case "SPLF" -> {
					Splf s = new Splf();
					String[] job = f[3].split("/"), q = f[5].split("/");
					s.name = f[1];
					s.number = Integer.parseInt(f[2]);
					s.jobNumber = job[0];
					s.jobUser = job[1];
					s.jobName = job[2];
					s.status = f[4];
					s.outqLib = q[0];
					s.outq = q[1];
					s.userData = f[6];
					s.formType = f[7];
					s.pages = Integer.parseInt(f[8]);
					s.created = age(f[9]);
					s.text = f[10].replace("\\n", "\n");
					files.add(s);
				}
				default -> throw new IOException("Bad seed line: " + line);
			}
		}
	}

	/** "-2d", "-3h", "-30m": that long before now. */
	static LocalDateTime age(String a) {
		long n = Long.parseLong(a.substring(0, a.length() - 1));
		LocalDateTime now = LocalDateTime.now().withNano(0);
		return switch (a.charAt(a.length() - 1)) {
			case 'd' -> now.plusDays(n);
			case 'h' -> now.plusHours(n);
			case 'm' -> now.plusMinutes(n);
			default -> throw new IllegalArgumentException("Bad age: " + a);
		};
	}

	// ---- sockets ----

	interface Service {
		void serve(Socket s) throws Exception;
	}

	private int listen(int port, Service service) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		listeners.add(ss);
		acceptors.add(daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					sockets.add(s);
					daemon(() -> {
						try (s) {
							service.serve(s);
						} catch (Exception e) {
							// the connection ended
						} finally {
							sockets.remove(s);
						}
					});
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}));
		return ss.getLocalPort();
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "ibmi-stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void close(AutoCloseable c) {
		try {
			c.close();
		} catch (Exception e) {
			// already closed
		}
	}

	/** Port mapper: the service name in ASCII, answered with '+' and the port. */
	private void portMapper(Socket s) throws IOException {
		byte[] b = new byte[64];
		int n = s.getInputStream().read(b);
		Integer port = n > 0 ? ports.get(new String(b, 0, n, StandardCharsets.ISO_8859_1)) : null;
		Out o = new Out().i1(port == null ? '-' : '+').i4(port == null ? 0 : port);
		s.getOutputStream().write(o.bytes());
	}

	// ---- store ----

	/** The library holding LIB/NAME of that type (a '*' or blank library searches all), or null. */
	private synchronized String find(String lib, String name, String type) {
		for (String o : objects) {
			String[] p = o.split("/");
			// Here any library starting with '*' matches every library, whereas IBM i resolves
			// *LIBL through the job's library list and *CURLIB to the current library.
			boolean anyLib = lib.isEmpty() || lib.startsWith("*");
			if ((anyLib || p[0].equalsIgnoreCase(lib)) && p[1].equalsIgnoreCase(name) && p[2].equalsIgnoreCase(type)) {
				return p[0];
			}
		}
		return null;
	}

	private Splf lookup(Map<Integer, Object> id) throws Cpf {
		for (Splf s : files) {
			if (s.name.equalsIgnoreCase(str(id, A_SPOOLFILE)) && Integer.valueOf(s.number).equals(id.get(A_SPLFNUM))
					&& s.jobName.equalsIgnoreCase(str(id, A_JOBNAME)) && s.jobUser.equalsIgnoreCase(str(id, A_JOBUSER))
					&& s.jobNumber.equalsIgnoreCase(str(id, A_JOBNUMBER))) {
				return s;
			}
		}
		throw new Cpf("CPF3303", "File " + str(id, A_SPOOLFILE) + " number " + id.get(A_SPLFNUM) + " not found in job "
				+ str(id, A_JOBNUMBER) + "/" + str(id, A_JOBUSER) + "/" + str(id, A_JOBNAME) + ".");
	}

	/** Target output queue of a MOVE or COPY: {library, name}. */
	private String[] queue(byte[] cp) throws Cpf {
		Map<Integer, Object> a = parseAttrs(cp);
		String lib = str(a, A_OUTQLIB), name = str(a, A_OUTQ), found = find(lib, name, "*OUTQ");
		if (found == null) {
			throw new Cpf("CPF3357", "Output queue " + name + " in library " + lib + " not found.");
		}
		return new String[] {found, name};
	}

	private static Map<Integer, Object> idAttrs(Splf s) {
		Map<Integer, Object> m = new LinkedHashMap<>();
		m.put(A_SPOOLFILE, s.name);
		m.put(A_SPLFNUM, s.number);
		m.put(A_JOBNAME, s.jobName);
		m.put(A_JOBUSER, s.jobUser);
		m.put(A_JOBNUMBER, s.jobNumber);
		m.put(A_JOBSYSTEM, SYSTEM);
		m.put(A_DATE, date7(s.created));
		m.put(A_TIME, time6(s.created));
		return m;
	}

	private static Map<Integer, Object> knownAttrs(Splf s) {
		Map<Integer, Object> m = idAttrs(s);
		m.put(A_STATUS, s.status);
		m.put(A_OUTQ, s.outq);
		m.put(A_OUTQLIB, s.outqLib);
		m.put(A_USERDATA, s.userData);
		m.put(A_FORMTYPE, s.formType);
		m.put(A_PAGES, s.pages);
		return m;
	}

	// ---- one connection to as-signon, as-rmtcmd or as-netprt ----

	private final class Conn {
		final DataInputStream in;
		final OutputStream out;
		final int serverId;
		String user = "";
		byte[] clientSeed = new byte[8];
		final byte[] serverSeed = new byte[8];
		final Map<Integer, List<byte[]>> lists = new HashMap<>();    // open list handle -> records
		final Map<Integer, ByteBuffer> streams = new HashMap<>();     // spooled file handle -> text
		int nextHandle = 1;

		Conn(Socket s, int serverId) throws IOException {
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			this.serverId = serverId;
			random.nextBytes(serverSeed);
		}

		void run() throws IOException {
			for (byte[] r = read(); r != null; r = read()) {
				int id = u16(r, 18);
				switch (id) {
					case 0x7001 -> exchangeSeeds(r);
					case 0x7002 -> {
						if (!startServer(r)) {
							return;
						}
					}
					case 0x7003 -> signonAttributes(r);
					case 0x7004 -> signonInfo(r);
					case 0x1001 -> send(reply(r, 0x8001, 16).i2(0).i4(CCSID).ebc("2924", 4).i4(VRM).i2(7));
					case 0x1003 -> callProgram(r);
					default -> {
						if (serverId == 0xE003 && id < 0x100) {
							netPrint(r);
						} // else 1004, 7006: end of job, no reply
					}
				}
			}
		}

		byte[] read() throws IOException {
			int len;
			try {
				len = in.readInt();
			} catch (EOFException e) {
				return null;
			}
			if (len < 20) {
				throw new IOException("Bad datastream length " + len);
			}
			byte[] r = new byte[len];
			ByteBuffer.wrap(r).putInt(len);
			in.readFully(r, 4, len - 4);
			return r;
		}

		/** Starts a reply: the 20-byte header echoing the request's server id and correlation. */
		Out reply(byte[] req, int replyId, int templateLen) {
			return new Out().i4(0).i2(0).i2(u16(req, 6)).i4(0).i4(i32(req, 12)).i2(templateLen).i2(replyId);
		}

		void send(Out o) throws IOException {
			o.set4(0, o.n);
			out.write(o.b, 0, o.n);
			out.flush();
		}

		// ---- sign-on and server start ----

		/** Password level 2: SHA-1 substitute of the profile's password, user and both seeds. */
		boolean passwordOk(byte[] substitute) {
			String password = users.get(user);
			if (password == null || substitute == null) {
				return false;
			}
			try {
				byte[] user16 = String.format("%-10s", user).getBytes(StandardCharsets.UTF_16BE);
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				sha.update(user16);
				byte[] token = sha.digest(password.getBytes(StandardCharsets.UTF_16BE));
				sha.update(token);
				sha.update(serverSeed);
				sha.update(clientSeed);
				sha.update(user16);
				// Only the SHA-1 substitute is accepted; a real system at password level 0 or 1
				// expects a DES-based substitute instead.
				return MessageDigest.isEqual(sha.digest(new byte[] {0, 0, 0, 0, 0, 0, 0, 1}), substitute);
			} catch (Exception e) {
				return false;
			}
		}

		/** rc of a sign-on: 0, user unknown or password incorrect. */
		int authenticate(Map<Integer, byte[]> cps) {
			byte[] u = cps.get(0x1104);
			user = u == null ? "" : ebc(u, 0, u.length).toUpperCase();
			// Only the profile's existence and the password are checked; a real sign-on also
			// refuses disabled profiles and expired passwords.
			return !users.containsKey(user) ? 0x00020001 : passwordOk(cps.get(0x1105)) ? 0 : 0x0003000B;
		}

		Out jobName(Out o) {
			// Each server reports the same fixed job for every connection, whereas a real system
			// names the actual job that serves it.
			String job = switch (serverId) {
				case 0xE008 -> "100001/QUSER/QZRCSRVS";
				case 0xE003 -> "100002/QUSER/QNPSERVS";
				default -> "100000/QUSER/QZSOSIGN";
			};
			return o.cp(0x111F, new Out().i4(CCSID).put(job.getBytes(EBCDIC)).bytes());
		}

		void exchangeSeeds(byte[] r) throws IOException {
			clientSeed = Arrays.copyOfRange(r, 20, 28);
			send(reply(r, 0xF001, 0).i4(0).put(serverSeed));
		}

		boolean startServer(byte[] r) throws IOException {
			int rc = authenticate(codePoints(r, 20 + u16(r, 16)));
			send(rc == 0 ? jobName(reply(r, 0xF002, 0).i4(0)) : reply(r, 0xF002, 0).i4(rc));
			return rc == 0;
		}

		void signonAttributes(byte[] r) throws IOException {
			byte[] seed = codePoints(r, 20 + u16(r, 16)).get(0x1103);
			clientSeed = seed == null ? new byte[8] : seed;
			Out o = reply(r, 0xF003, 0).i4(0).i4(10).i2(0x1101).i4(VRM).i4(8).i2(0x1102).i2(10);
			send(jobName(o.cp(0x1103, serverSeed).cp(0x1119, new byte[] {2})));
		}

		void signonInfo(byte[] r) throws IOException {
			int rc = authenticate(codePoints(r, 20 + u16(r, 16)));
			Out o = reply(r, 0xF004, 0).i4(rc);
			send(rc == 0 ? o.cp(0x1114, new Out().i4(CCSID).bytes()) : o);
		}

		// ---- remote command server: program calls ----

		void callProgram(byte[] r) throws IOException {
			String pgm = ebc(r, 20, 10), lib = ebc(r, 30, 10);
			int count = u16(r, 41);
			byte[][] p = new byte[count][];
			int[] usage = new int[count];
			for (int i = 0, o = 43; i < count; i++) {
				int ll = i32(r, o);
				// input data comes with trailing zeros stripped: pad back to the maximum length
				p[i] = Arrays.copyOf(Arrays.copyOfRange(r, o + 12, o + ll), Math.max(i32(r, o + 6), ll - 12));
				usage[i] = u16(r, o + 10) % 10; // 1 input, 2 output, 3 inout
				o += ll;
			}
			try {
				switch (pgm) {
					case "QGYOLSPL" -> openList(p);
					case "QGYGTLE" -> getListEntries(p);
					case "QGYCLST" -> lists.remove(i32(p[0], 0));
					case "QUSROBJD" -> objectDescription(p);
					// Only these four APIs are served; any other program gives CPF9811 here, even
					// one that a real system has and would run.
					default -> throw new Cpf("CPF9811", "Program " + pgm + " in library " + lib + " not found.");
				}
			} catch (Cpf e) {
				programReply(r, 0x0501, e);
				return;
			} catch (RuntimeException e) {
				programReply(r, 0x0501, new Cpf("CPF3C90", "Parameters not valid: " + e));
				return;
			}
			// one entry per output or inout parameter, in order
			Out entries = new Out();
			int n = 0;
			for (int i = 0; i < count; i++) {
				if (usage[i] >= 2 && p[i].length > 0) {
					entries.i4(12 + p[i].length).i2(0x1103).i4(p[i].length).i2(usage[i]).put(p[i]);
					n++;
				}
			}
			send(reply(r, 0x8003, 4).i2(0).i2(n).put(entries.bytes()));
		}

		/** A failed program call: rc and one message. */
		void programReply(byte[] r, int rc, Cpf error) throws IOException {
			Out m = new Out().i4(CCSID).i4(CCSID).i2(40);
			for (String s : new String[] {"15", error.id, "QCPFMSG", "QSYS", error.getMessage(), "", ""}) {
				byte[] b = s.getBytes(EBCDIC);
				m.i4(b.length).put(b);
			}
			send(reply(r, 0x8003, 4).i2(rc).i2(1).cp(0x1106, m.bytes()));
		}

		/** QGYOLSPL, format OSPL0300, filter OSPF0100 or OSPF0200. */
		void openList(byte[][] p) throws Cpf {
			String format = ebc(p[7], 0, 8);
			// Only format OSPL0300 is accepted; the real QGYOLSPL also offers OSPL0100 and
			// OSPL0200.
			if (!format.equals("OSPL0300")) {
				throw new Cpf("CPF3C21", "Format name " + format + " is not valid.");
			}
			Predicate<Splf> filter = filter(p[5], p.length > 9 && ebc(p[9], 0, 8).equals("OSPF0200"));
			List<String> jobName = List.of(ebc(p[6], 0, 10)), jobUser = List.of(ebc(p[6], 10, 10)),
					jobNumber = List.of(ebc(p[6], 20, 6));
			List<byte[]> records = new ArrayList<>();
			synchronized (IbmiStandIn.this) {
				for (Splf s : files) {
					if (filter.test(s) && matches(jobName, s.jobName) && matches(jobUser, s.jobUser)
							&& matches(jobNumber, s.jobNumber)) {
						records.add(record(s));
					}
				}
			}
			int handle = nextHandle++;
			lists.put(handle, records);
			// The whole list is built before this returns and is always reported complete, whereas
			// the real open list APIs may still be building it when they return.
			listInfo(p[2], records.size(), 0, handle);
		}

		Predicate<Splf> filter(byte[] f, boolean ospf0200) {
			List<String> users, queues, statuses;
			String form, data;
			LocalDateTime from = null, to = null;
			if (ospf0200) {
				users = entries(f, i32(f, 4), i32(f, 8), 10, 10);
				queues = entries(f, i32(f, 16), i32(f, 20), 20, 20);
				statuses = entries(f, i32(f, 28), i32(f, 32), 10, 10);
				form = ebc(f, 52, 10);
				data = ebc(f, 62, 10);
				from = cyyDate(ebc(f, 80, 13));
				to = cyyDate(ebc(f, 93, 13));
			} else {
				int o = 0, n = i32(f, o);
				users = entries(f, o + 4, n, 12, 10);
				o += 4 + 12 * n;
				n = i32(f, o);
				queues = entries(f, o + 4, n, 20, 20);
				o += 4 + 20 * n;
				form = ebc(f, o, 10);
				data = ebc(f, o + 10, 10);
				o += 20;
				statuses = entries(f, o + 4, i32(f, o), 12, 10);
			}
			users.replaceAll(u -> u.equals("*CURRENT") ? user : u);
			LocalDateTime start = from, end = to;
			return s -> matches(users, s.jobUser) && matches(queues, String.format("%-10s%s", s.outq, s.outqLib))
					&& matches(statuses, s.status) && matches(List.of(form), s.formType)
					&& matches(List.of(data), s.userData)
					&& (start == null || !s.created.isBefore(start)) && (end == null || !s.created.isAfter(end));
		}

		/** QGYGTLE: exactly n records (as many as fit) from the 1-based first one. */
		void getListEntries(byte[][] p) throws Cpf {
			int handle = i32(p[2], 0);
			List<byte[]> records = lists.get(handle);
			if (records == null) {
				throw new Cpf("GUI0006", "Request handle " + handle + " not valid.");
			}
			int first = i32(p[5], 0) - 1;
			int n = Math.max(0, Math.min(i32(p[4], 0), Math.min(records.size() - first, p[0].length / 136)));
			for (int i = 0; i < n; i++) {
				System.arraycopy(records.get(first + i), 0, p[0], i * 136, 136);
			}
			listInfo(p[3], records.size(), n, handle);
		}

		/** QUSROBJD, format OBJD0100. */
		void objectDescription(byte[][] p) throws Cpf {
			String name = ebc(p[3], 0, 10), lib = ebc(p[3], 10, 10), type = ebc(p[4], 0, 10);
			String found = find(lib, name, type);
			if (found == null) {
				throw new Cpf("CPF9801", "Object " + name + " in library " + lib + " type " + type + " not found.");
			}
			// The dates are always 30 days before now, unlike QUSROBJD on IBM i, which returns the
			// object's own dates.
			String date = date7(LocalDateTime.now().minusDays(30)) + "000000";
			Out o = new Out().i4(90).i4(90).ebc(name, 10).ebc(found, 10).ebc(type, 10).ebc(found, 10).i4(1)
					.ebc("QSYS", 10).ebc("*S", 2).ebc(date, 13).ebc(date, 13);
			System.arraycopy(o.b, 0, p[0], 0, Math.min(o.n, p[0].length));
		}

		// ---- network print server ----

		void netPrint(byte[] r) throws IOException {
			int object = u16(r, 18), action = u16(r, 20), rc;
			Map<Integer, byte[]> cps = codePoints(r, 32);
			Out body = new Out();
			try {
				rc = object == 8 ? npServer(action, cps, body) : object == 1 ? spooledFile(action, cps, body) : 4;
			} catch (Cpf e) {
				Map<Integer, Object> m = new LinkedHashMap<>();
				m.put(A_MSGID, e.id);
				m.put(A_MSGTEXT, e.getMessage());
				m.put(A_MSGHELP, "");
				m.put(A_MSGSEV, 40);
				m.put(A_MSGTYPE, "15");
				body = new Out().cp(8, attrValues(m));
				rc = 9;
			}
			send(reply(r, object | 0x8000, 12).i2(action).i4(0).i2(rc).i4(0).put(body.bytes()));
		}

		/** Object 8: the attribute exchange at the start of each conversation. */
		int npServer(int action, Map<Integer, byte[]> cps, Out body) {
			if (action == 0x0F) {
				// A fixed release and a fixed server job are reported, where a real network print
				// server gives its own.
				Map<Integer, Object> m = Map.of(0x8A, CCSID, 0x8D, "V7R5M0", A_JOBNAME, "QNPSERVS",
						A_JOBUSER, "QUSER", A_JOBNUMBER, "100002");
				body.cp(8, attrValues(pick(m, cps.get(7))));
			}
			return action == 0x0F || action == 0x0E ? 0 : 4;
		}

		/** Object 1: spooled file actions. */
		int spooledFile(int action, Map<Integer, byte[]> cps, Out body) throws Cpf {
			if (action == 0x18 || action == 0x03 || action == 0x05) {
				return stream(action, cps, body);
			}
			synchronized (IbmiStandIn.this) {
				Splf s = lookup(parseAttrs(cps.get(1)));
				switch (action) {
					case 0x0F -> body.cp(8, attrValues(pick(knownAttrs(s), cps.get(7))));
					case 0x06 -> s.status = "*HELD";
					case 0x07 -> s.status = "*READY";
					case 0x0A -> files.remove(s);
					case 0x0B -> {
						if (cps.containsKey(3)) { // without CP 03 it is a move within the queue: nothing to do
							String[] q = queue(cps.get(3));
							s.outqLib = q[0];
							s.outq = q[1];
						}
					}
					case 0x1B -> {
						String[] q = queue(cps.get(3));
						Splf c = s.copy();
						c.number = files.stream().filter(f -> f.jobNumber.equals(s.jobNumber))
								.mapToInt(f -> f.number).max().orElse(0) + 1;
						c.outqLib = q[0];
						c.outq = q[1];
						c.created = LocalDateTime.now().withNano(0);
						files.add(c);
						body.cp(1, attrValues(idAttrs(c)));
					}
					case 0x1A -> openTransformed(s, parseAttrs(cps.get(6)), body);
					default -> {
						return 4;
					}
				}
			}
			return 0;
		}

		void openTransformed(Splf s, Map<Integer, Object> selection, Out body) throws Cpf {
			if (selection.containsKey(A_WSCST)) {
				String name = str(selection, A_WSCST), lib = str(selection, A_WSCSTLIB), found = find(lib, name, "*WSCST");
				if (found == null) {
					throw new Cpf("CPF9801", "Object " + name + " in library " + lib + " type *WSCST not found.");
				}
				lastWscst = found + "/" + name.toUpperCase();
			}
			int handle = nextHandle++;
			streams.put(handle, ByteBuffer.wrap(s.bytes()));
			body.cp(0x0C, new Out().i4(handle).bytes());
		}

		/** TELL, READ and CLOSE on an open spooled file handle. */
		int stream(int action, Map<Integer, byte[]> cps, Out body) {
			byte[] h = cps.get(0x0C);
			ByteBuffer text = h == null || h.length < 4 ? null : streams.get(i32(h, 0));
			if (text == null) {
				return 0x0A; // handle not valid
			}
			if (action == 0x18) {
				body.cp(8, attrValues(Map.of(A_NUMBYTES, text.capacity())));
			} else if (action == 0x05) {
				streams.remove(i32(h, 0));
			} else if (!text.hasRemaining()) {
				return 0x13; // end of file
			} else {
				Object asked = parseAttrs(cps.get(8)).get(A_NUMBYTES);
				byte[] d = new byte[Math.min(text.remaining(), asked instanceof Integer i ? i : text.remaining())];
				text.get(d);
				body.cp(9, d);
			}
			return 0;
		}
	}

	// ---- list records and filters ----

	/** OSPL0300 record, 136 bytes. */
	static byte[] record(Splf s) {
		return new Out().ebc(s.jobName, 10).ebc(s.jobUser, 10).ebc(s.jobNumber, 6).ebc(s.name, 10).i4(s.number)
				.i4(STATUS.indexOf(s.status)).ebc(date7(s.created), 7).ebc(time6(s.created), 6).ebc("2", 1)
				.ebc(SYSTEM, 10).ebc(s.userData, 10).ebc(s.formType, 10).ebc(s.outq, 10).ebc(s.outqLib, 10)
				.i4(1).i4(s.bytes().length).i4(1).i4(s.pages).i4(1).ebc("5", 1).ebc("", 3).i4(s.number).bytes();
	}

	/** The 80-byte list information; status '2' = list complete. */
	static void listInfo(byte[] info, int total, int returned, int handle) {
		LocalDateTime now = LocalDateTime.now();
		Out o = new Out().i4(total).i4(returned).i4(handle).i4(136).ebc("C", 1)
				.ebc(date7(now) + time6(now), 13).ebc("2", 1).i1(0).i4(1);
		System.arraycopy(o.b, 0, info, 0, Math.min(o.n, info.length));
	}

	static List<String> entries(byte[] f, int offset, int count, int stride, int len) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			l.add(ebc(f, offset + i * stride, len));
		}
		return l;
	}

	/** Filter values: none, blank or *ALL match anything. */
	static boolean matches(List<String> filter, String value) {
		return filter.isEmpty()
				|| filter.stream().anyMatch(f -> f.isEmpty() || f.startsWith("*ALL") || f.equalsIgnoreCase(value));
	}

	/** CYYMMDDHHMMSS (local time) or null for *ALL, *FIRST, *LAST or blank. */
	static LocalDateTime cyyDate(String s) {
		if (s.isEmpty() || s.startsWith("*")) {
			return null;
		}
		s = (s + "000000").substring(0, 13);
		return LocalDateTime.of(1900 + 100 * (s.charAt(0) - '0') + num(s, 1), num(s, 3), num(s, 5), num(s, 7),
				num(s, 9), num(s, 11));
	}

	static int num(String s, int at) {
		return Integer.parseInt(s.substring(at, at + 2));
	}

	static String date7(LocalDateTime t) {
		return (t.getYear() / 100 - 19) + String.format("%02d%02d%02d", t.getYear() % 100, t.getMonthValue(),
				t.getDayOfMonth());
	}

	static String time6(LocalDateTime t) {
		return String.format("%02d%02d%02d", t.getHour(), t.getMinute(), t.getSecond());
	}

	// ---- datastream helpers ----

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
	}

	static int i32(byte[] b, int at) {
		return ByteBuffer.wrap(b, at, 4).getInt();
	}

	/** EBCDIC text, trimmed (NULs included). */
	static String ebc(byte[] b, int at, int len) {
		return new String(b, at, Math.max(0, Math.min(len, b.length - at)), EBCDIC).trim();
	}

	static String str(Map<Integer, Object> m, int id) {
		Object v = m.get(id);
		return v == null ? "" : v.toString();
	}

	/** LL/CP elements from an offset: CP id -> data. */
	static Map<Integer, byte[]> codePoints(byte[] r, int at) {
		Map<Integer, byte[]> m = new HashMap<>();
		while (at + 6 <= r.length) {
			int ll = i32(r, at);
			if (ll < 6 || at + ll > r.length) {
				break;
			}
			m.put(u16(r, at + 4), Arrays.copyOfRange(r, at + 6, at + ll));
			at += ll;
		}
		return m;
	}

	/** NP attribute-value code point: count, entry size, entries (id, type, length, offset), values. */
	static Map<Integer, Object> parseAttrs(byte[] cp) {
		Map<Integer, Object> m = new HashMap<>();
		if (cp == null || cp.length < 4) {
			return m;
		}
		for (int i = 0, n = u16(cp, 0), size = u16(cp, 2), o = 4; i < n; i++, o += size) {
			int type = u16(cp, o + 2), len = i32(cp, o + 4), at = i32(cp, o + 8) - 6;
			m.put(u16(cp, o), type == 3 || type == 4 ? (Object) i32(cp, at) : ebc(cp, at, len));
		}
		return m;
	}

	static byte[] attrValues(Map<Integer, Object> m) {
		Out head = new Out().i2(m.size()).i2(12), values = new Out();
		int base = 6 + 4 + 12 * m.size();
		for (Map.Entry<Integer, Object> e : m.entrySet()) {
			boolean isInt = e.getValue() instanceof Integer;
			byte[] v = isInt ? new Out().i4((Integer) e.getValue()).bytes() : (e.getValue() + "\0").getBytes(EBCDIC);
			head.i2(e.getKey()).i2(isInt ? 3 : 5).i4(v.length).i4(base + values.n);
			values.put(v);
		}
		return head.put(values.bytes()).bytes();
	}

	/** The attributes an attribute-id list (CP 07) asks for; all when there is no list. */
	static Map<Integer, Object> pick(Map<Integer, Object> known, byte[] idList) {
		if (idList == null) {
			return known;
		}
		Map<Integer, Object> m = new LinkedHashMap<>();
		for (int i = 0, n = u16(idList, 0); i < n; i++) {
			int id = u16(idList, 4 + 2 * i);
			if (known.containsKey(id)) {
				m.put(id, known.get(id));
			}
		}
		return m;
	}

	/** Growable big-endian buffer for building replies. */
	static final class Out {
		byte[] b = new byte[256];
		int n;

		Out put(byte[] x) {
			if (n + x.length > b.length) {
				b = Arrays.copyOf(b, Math.max(2 * b.length, n + x.length));
			}
			System.arraycopy(x, 0, b, n, x.length);
			n += x.length;
			return this;
		}

		Out i1(int v) {
			return put(new byte[] {(byte) v});
		}

		Out i2(int v) {
			return put(new byte[] {(byte) (v >> 8), (byte) v});
		}

		Out i4(int v) {
			return put(ByteBuffer.allocate(4).putInt(v).array());
		}

		/** EBCDIC, blank-padded or cut to len. */
		Out ebc(String s, int len) {
			return put(String.format("%-" + len + "." + len + "s", s).getBytes(EBCDIC));
		}

		/** A code point: LL, CP, data. */
		Out cp(int id, byte[] data) {
			return i4(6 + data.length).i2(id).put(data);
		}

		void set4(int at, int v) {
			ByteBuffer.wrap(b, at, 4).putInt(v);
		}

		byte[] bytes() {
			return Arrays.copyOf(b, n);
		}
	}
}
