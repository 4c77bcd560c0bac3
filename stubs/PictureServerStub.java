// Stand-in for the profile-picture HTTP server that the app's ims/ProfilePicUploader talks to, for
// tests and local runs. It takes multipart POSTs with "requesttype":
//   getNonce (username [, hash])  -> result=110 (no hash sent), 111 (hash matches the user's stored
//                                    picture) or 112 (it does not), with a fresh nonce for the user
//   uploadImage (username, password, nonce, hash [, imageFile]) -> result=0 and the picture and its
//                                    hash stored, or an error code
//   downloadImage (username, password, nonce, targetUsername) -> the target user's picture, or
//                                    result=CODE
// password is MD5(nonce + username + password) in lower-case hex; every nonce serves one request.
// Codes: 101 internal error, 106 invalid nonce, 108 invalid password, 109 invalid user,
// 113 insufficient parameters, 115 picture not yet set.
// Pictures are stored as DIR/<username>.jpg.
// Usage: java stubs/PictureServerStub.java PORT DIR USER:PASSWORD...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class PictureServerStub {
	static final Map<String, String> passwords = new HashMap<>();
	static final Map<String, String> nonces = new HashMap<>();
	static final Map<String, String> hashes = new HashMap<>();
	static Path dir;

	public static void main(String[] args) throws Exception {
		dir = Files.createDirectories(Path.of(args[1]));
		for (int i = 2; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			passwords.put(user[0], user[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", PictureServerStub::handle);
		server.start();
		System.out.println("listening on " + server.getAddress());
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] reply;
		try {
			reply = answer(parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			reply = "result=101".getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static synchronized byte[] answer(Map<String, byte[]> parts) throws Exception {
		String type = text(parts, "requesttype");
		String user = text(parts, "username");
		if (user == null || type == null) {
			return result(113);
		}
		if (type.equals("getNonce")) {
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String nonce = HexFormat.of().formatHex(random);
			nonces.put(user, nonce);
			String hash = text(parts, "hash");
			int code = hash == null ? 110 : hash.equals(hashes.get(user)) ? 111 : 112;
			return ("result=" + code + ",nonce=" + nonce).getBytes(StandardCharsets.ISO_8859_1);
		}
		String nonce = text(parts, "nonce");
		String password = text(parts, "password");
		if (nonce == null || password == null) {
			return result(113);
		}
		if (!nonce.equals(nonces.remove(user))) {
			return result(106);
		}
		if (!passwords.containsKey(user)) {
			return result(109);
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest((nonce + user + passwords.get(user)).getBytes(StandardCharsets.UTF_8));
		if (!HexFormat.of().formatHex(md5).equals(password)) {
			return result(108);
		}
		if (type.equals("uploadImage")) {
			String hash = text(parts, "hash");
			byte[] image = parts.get("imageFile");
			if (hash == null || (image == null && !hash.equals(hashes.get(user)))) {
				return result(113);
			}
			if (image != null) {
				Files.write(dir.resolve(user + ".jpg"), image);
			}
			hashes.put(user, hash);
			return result(0);
		}
		if (type.equals("downloadImage")) {
			String target = text(parts, "targetUsername");
			if (target == null) {
				return result(113);
			}
			Path picture = dir.resolve(target + ".jpg");
			if (!Files.exists(picture)) {
				return result(115);
			}
			return Files.readAllBytes(picture);
		}
		return result(114);
	}

	static byte[] result(int code) {
		return ("result=" + code).getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** Splits a multipart/form-data body into its parts by name (bytes kept as they are). */
	static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : all.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
				continue; // preamble or closing "--"
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headerEnd + 4, part.length() - 2); // without the CRLF before the next boundary
			parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
