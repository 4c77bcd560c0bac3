/*
 * Stand-in for the VoIP switch, for tests and local runs only; not the real server. Written from
 * the app's own callers (SIPProvider, SmsSender, the transport managers): it registers users,
 * answers SMS with 0x0401/0x0402 and the party, acks subscriptions by sequence and reports the
 * presence of registered users, forwards chat and group messages to registered users with a
 * delivery report, answers calls and rate requests.
 *
 * Wire layout of every message: 2-byte type, 2-byte length, attributes (2-byte code, 2-byte
 * length, text value). Transports, all on 127.0.0.1:
 *   UDP  PORT        one message per datagram
 *   TCP  PORT+1 and PORT+22: frames (HEADER bytes, 2-byte length, body; a body starting with 0x78
 *        is zlib), or pseudo-TLS records (0x17 0x03 0x03, 2-byte length, message)
 *   TLS  TLSPORT     frames as on TCP, self-signed certificate for 127.0.0.1 and localhost made
 *        with keytool into the PKCS12 store STORE (password switchstub), which a client takes as
 *        its trust store
 *
 * java stubs/SwitchStub.java [--port PORT|0] [--tls-port PORT|0] [--header N]
 *     [--user NAME:PASSWORD:BALANCE:CURRENCY]... [--rate PREFIX=RATE]... [--website URL]...
 * Port 0 picks free ports. Prints "ready PORT TLSPORT STORE" once listening.
 */

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.*;

public class SwitchStub {

	interface Path {
		void send(byte[] message) throws IOException;
	}

	static final Map<String, String[]> users = new ConcurrentHashMap<>(); // name -> password, balance, currency
	static final Map<String, Path> bindings = new ConcurrentHashMap<>();
	static final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
	static final Map<String, String> rates = new TreeMap<>();
	static final List<String> websites = new ArrayList<>();
	static int header;
	static DatagramSocket udp;

	public static void main(String[] args) throws Exception {
		int port = 5060, tlsPort = 443;
		for (int i = 0; i < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--port": port = Integer.parseInt(v); break;
			case "--tls-port": tlsPort = Integer.parseInt(v); break;
			case "--header": header = Integer.parseInt(v); break;
			case "--user": String[] u = v.split(":"); users.put(u[0], Arrays.copyOfRange(u, 1, 4)); break;
			case "--rate": rates.put(v.split("=")[0], v.split("=")[1]); break;
			case "--website": websites.add(v); break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		ServerSocket tcp1 = null, tcp22 = null;
		Random random = new Random();
		while (tcp22 == null) {
			int base = port != 0 ? port : 20000 + random.nextInt(40000);
			try {
				udp = new DatagramSocket(base, lo);
				tcp1 = new ServerSocket(base + 1, 50, lo);
				tcp22 = new ServerSocket(base + 22, 50, lo);
				port = base;
			} catch (IOException e) {
				if (port != 0) throw e;
				for (Closeable c : new Closeable[] { udp, tcp1 }) if (c != null) c.close();
				udp = null; tcp1 = null;
			}
		}
		String store = Files.createTempDirectory("switchstub").resolve("switch.p12").toString();
		SSLServerSocket tls = (SSLServerSocket) tlsContext(store).getServerSocketFactory().createServerSocket(tlsPort, 50, lo);
		new Thread(SwitchStub::receiveUdp).start();
		for (ServerSocket s : new ServerSocket[] { tcp1, tcp22, tls })
			new Thread(() -> accept(s)).start();
		System.out.println("ready " + port + " " + tls.getLocalPort() + " " + store);
		System.out.flush();
	}

	static SSLContext tlsContext(String store) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "switch",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-validity", "2", "-storetype", "PKCS12",
				"-keystore", store, "-storepass", "switchstub", "-keypass", "switchstub").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		p.waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, "switchstub".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "switchstub".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static void receiveUdp() {
		byte[] buffer = new byte[65535];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				SocketAddress from = p.getSocketAddress();
				handle(Arrays.copyOf(p.getData(), p.getLength()), m -> udp.send(new DatagramPacket(m, m.length, from)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void accept(ServerSocket server) {
		while (true) {
			try {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static void serve(Socket s) {
		try {
			PushbackInputStream push = new PushbackInputStream(s.getInputStream(), 3);
			DataInputStream in = new DataInputStream(push);
			OutputStream out = s.getOutputStream();
			byte[] first = new byte[3];
			in.readFully(first);
			push.unread(first);
			boolean records = first[0] == 0x17 && first[1] == 3 && first[2] == 3;
			Path path = m -> {
				synchronized (out) {
					if (records) out.write(new byte[] { 0x17, 3, 3 });
					else out.write(new byte[header]);
					out.write(new byte[] { (byte) (m.length >> 8), (byte) m.length });
					out.write(m);
					out.flush();
				}
			};
			while (true) {
				in.readFully(new byte[records ? 3 : header]);
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				if (!records && body.length > 0 && body[0] == 0x78)
					body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
				handle(body, path);
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static byte[] build(int type, Object... attributes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < attributes.length; i += 2) {
			int code = (Integer) attributes[i];
			byte[] value = String.valueOf(attributes[i + 1]).getBytes();
			out.write(code >> 8); out.write(code);
			out.write(value.length >> 8); out.write(value.length);
			out.write(value, 0, value.length);
		}
		byte[] body = out.toByteArray();
		byte[] m = new byte[body.length + 4];
		m[0] = (byte) (type >> 8); m[1] = (byte) type;
		m[2] = (byte) (body.length >> 8); m[3] = (byte) body.length;
		System.arraycopy(body, 0, m, 4, body.length);
		return m;
	}

	static void forward(String user, byte[] message) throws IOException {
		Path path = bindings.get(user);
		if (path != null) path.send(message);
	}

	static synchronized void handle(byte[] m, Path from) throws IOException {
		if (m.length < 4) return;
		int type = (m[0] & 0xFF) << 8 | (m[1] & 0xFF);
		Map<Integer, String> a = new HashMap<>();
		for (int i = 4; i + 4 <= m.length;) {
			int code = (m[i] & 0xFF) << 8 | (m[i + 1] & 0xFF), len = (m[i + 2] & 0xFF) << 8 | (m[i + 3] & 0xFF);
			i += 4;
			if (len > m.length - i) break;
			a.put(code, new String(m, i, len));
			i += len;
		}
		String user = a.get(0x0105), party = a.get(0x0102);
		String[] account = user == null ? null : users.get(user);
		System.out.println("received " + Integer.toHexString(type) + " from " + user);
		switch (type) {
		case 0x0101: // SMS
			boolean sent = account != null && (a.get(0x0107) == null || account[0].equals(a.get(0x0107)))
					&& party != null && party.matches("\\d+");
			from.send(build(sent ? 0x0401 : 0x0402, 0x0102, party));
			break;
		case 0x0201: // registration
			if (account != null && account[0].equals(a.get(0x0107))) {
				bindings.put(user, from);
				from.send(websites.isEmpty() ? build(0x0202, 0x0108, account[1], 0x0109, account[2])
						: build(0x0202, 0x0108, account[1], 0x0109, account[2], 0x0114, String.join(";", websites)));
			} else {
				from.send(build(0x0203));
			}
			break;
		case 0x0301: // subscription: ack, then the presence of the registered among the numbers
			from.send(build(0x0302, 0x010B, a.get(0x010B)));
			if ("0".equals(a.get(0x010A))) {
				Matcher number = Pattern.compile("\"([^\"]*)\"").matcher(a.get(0x0103));
				while (number.find()) {
					String digits = number.group(1).replaceAll("\\D", "");
					if (bindings.containsKey(digits))
						from.send(build(0x0303, 0x0102, digits, 0x010C, 1, 0x0113, ""));
				}
			}
			break;
		case 0x0501: // chat message to a number or a group
			String group = a.get(0x010E);
			Set<String> to = group == null ? Set.of(party) : groups.getOrDefault(group, Set.of());
			byte[] in = group == null ? build(0x0503, 0x0106, user, 0x0103, a.get(0x0103))
					: build(0x0503, 0x0106, user, 0x010E, group, 0x0103, a.get(0x0103));
			int delivered = 0;
			for (String member : to) {
				if ((group == null || !member.equals(user)) && bindings.containsKey(member)) {
					forward(member, in);
					delivered++;
				}
			}
			from.send(build(0x0502, 0x010D, a.get(0x010D), 0x010C, delivered > 0 ? 200 : 404));
			break;
		case 0x0601: // group made or changed: old and new members hear of it
			Set<String> members = new LinkedHashSet<>(Arrays.asList(a.get(0x0110).split(";")));
			Set<String> told = new LinkedHashSet<>(groups.getOrDefault(a.get(0x010E), Set.of()));
			told.addAll(members);
			told.remove(user);
			groups.put(a.get(0x010E), members);
			for (String member : told)
				forward(member, m);
			break;
		case 0x0701: // call: answered when the party is registered
			from.send(build(0x0702, 0x0102, party, 0x010C, bindings.containsKey(party) ? 200 : 404));
			break;
		case 0x0801: // rate of the longest matching prefix
			String rate = "undefined";
			for (Map.Entry<String, String> e : rates.entrySet())
				if (party.startsWith(e.getKey())) rate = e.getValue();
			from.send(build(0x0802, 0x0102, party, 0x0112, rate));
			break;
		}
	}
}
