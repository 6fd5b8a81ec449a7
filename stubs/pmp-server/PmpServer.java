/*
 * Stand-in for the PMP portal server (https://www.pmp-portal.example), which can't be had here.
 * It serves the endpoints the app calls, from the plain files in data/ beside it:
 *   POST /pmp/appLogin.ht                                   users.txt, sets a session cookie
 *   GET  /pmp/app/AppManage/AppManage/getAppVersionInfo.ht   version.properties
 *   GET  /pmp/app/AppManage/AppManage/downloadApp.ht         pmp.apk
 *   POST /pmp/app/AppManage/AppBanner/getAppBannerJson.ht    the images in banner/ (session)
 *   GET  /pmp/banner/NAME                                    one of those images
 *   POST /pmp/app/comm/sendBackEquip.ht, sendBackError.ht    appended to gen/reports.log (session)
 *   POST /MyServer/servlet/testServlet (plain http)          stores the multipart "img" part in gen/uploads
 * HTTPS listens on 127.0.0.1:443 with a certificate for www.pmp-portal.example signed by a CA
 * that keytool makes at first start (gen/, not committed); gen/truststore.jks holds that CA.
 * What it records (reports.log, uploads/) also goes to gen/.
 * The upload endpoint listens on 127.0.0.1:8080.
 * Start from the project root: java stubs/pmp-server/PmpServer.java
 */
package pmpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PmpServer {
	public static final String HOST = "https://www.pmp-portal.example";
	private static final String PASSWORD = "changeit";

	private final Path data;
	private final Path gen;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpsServer https;
	private HttpServer upload;

	public PmpServer(Path data, Path gen) {
		this.data = data;
		this.gen = gen;
	}

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get("stubs/pmp-server");
		new PmpServer(dir.resolve("data"), dir.resolve("gen")).start();
		System.out.println("PMP stand-in listening on https://127.0.0.1:443 and http://127.0.0.1:8080");
	}

	public void start() throws Exception {
		makeCertificates(gen);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(gen.resolve("server.jks"))));
		https.createContext("/pmp/appLogin.ht", this::login);
		https.createContext("/pmp/app/AppManage/AppManage/getAppVersionInfo.ht", this::version);
		https.createContext("/pmp/app/AppManage/AppManage/downloadApp.ht",
				ex -> send(ex, 200, "application/vnd.android.package-archive",
						Files.readAllBytes(data.resolve("pmp.apk"))));
		https.createContext("/pmp/app/AppManage/AppBanner/getAppBannerJson.ht", this::banners);
		https.createContext("/pmp/banner/", this::bannerImage);
		https.createContext("/pmp/app/comm/sendBackEquip.ht", this::report);
		https.createContext("/pmp/app/comm/sendBackError.ht", this::report);
		https.start();

		upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		upload.createContext("/MyServer/servlet/testServlet", this::upload);
		upload.start();
	}

	public void stop() {
		https.stop(0);
		upload.stop(0);
	}

	/** CA and server certificate with the names the app pins, made once with keytool. */
	private static void makeCertificates(Path gen) throws Exception {
		if (Files.exists(gen.resolve("truststore.jks"))) {
			return;
		}
		Files.createDirectories(gen);
		String ca = gen.resolve("ca.jks").toString();
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=Symantec Class 3 EV SSL CA - G3, O=Symantec Corporation",
				"-ext", "bc:c", "-keystore", ca);
		keytool("-exportcert", "-alias", "ca", "-keystore", ca, "-file", gen.resolve("ca.cer").toString());
		makeServerKeys(gen, gen.resolve("server.jks"), "CN=www.pmp-portal.example, O=Harbor Parcel Group");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", gen.resolve("truststore.jks").toString(),
				"-file", gen.resolve("ca.cer").toString());
	}

	/** Makes a key store with a server key named dname, certified by the CA in gen. */
	public static void makeServerKeys(Path gen, Path store, String dname) throws Exception {
		String keys = store.toString();
		String request = keys + ".csr";
		String certificate = keys + ".cer";
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", dname, "-keystore", keys);
		keytool("-certreq", "-alias", "server", "-keystore", keys, "-file", request);
		keytool("-gencert", "-alias", "ca", "-keystore", gen.resolve("ca.jks").toString(), "-infile", request,
				"-outfile", certificate, "-validity", "3650", "-ext", "san=dns:www.pmp-portal.example");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", keys, "-file", gen.resolve("ca.cer").toString());
		keytool("-importcert", "-noprompt", "-alias", "server", "-keystore", keys, "-file", certificate);
	}

	public static SSLContext sslContext(Path store) throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storepass", PASSWORD, "-keypass", PASSWORD, "-storetype", "JKS"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		for (String line : Files.readAllLines(data.resolve("users.txt"), StandardCharsets.UTF_8)) {
			String[] user = line.split("\t");
			if (user.length == 5 && user[0].equals(form.get("username")) && user[1].equals(form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				json(ex, "{\"Flag\":\"1\",\"Result\":{\"lifnr\":" + quote(user[2]) + ",\"supplierName\":"
						+ quote(user[3]) + ",\"allowance\":" + quote(user[4]) + "}}");
				return;
			}
		}
		json(ex, "{\"Flag\":\"0\",\"Result\":{\"errmsg\":\"Wrong account or password\"}}");
	}

	private void version(HttpExchange ex) throws IOException {
		Properties version = new Properties();
		try (InputStream in = Files.newInputStream(data.resolve("version.properties"))) {
			version.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		List<String> features = new ArrayList<>();
		for (String feature : version.getProperty("features", "").split("\\|")) {
			if (!feature.isEmpty()) {
				features.add(quote(feature));
			}
		}
		json(ex, "{\"version\":" + quote(version.getProperty("version")) + ",\"url\":"
				+ quote(HOST + "/pmp/app/AppManage/AppManage/downloadApp.ht?appType=2") + ",\"updateMarks\":"
				+ quote(version.getProperty("updateMarks")) + ",\"features\":[" + String.join(",", features) + "]}");
	}

	private void banners(HttpExchange ex) throws IOException {
		if (!hasSession(ex)) {
			return;
		}
		File[] images = data.resolve("banner").toFile().listFiles();
		List<String> list = new ArrayList<>();
		if (images != null) {
			Arrays.sort(images);
			for (File image : images) {
				list.add("{\"name\":" + quote(image.getName()) + ",\"url\":" + quote(HOST + "/pmp/banner/" + image.getName()) + "}");
			}
		}
		json(ex, "{\"Flag\":1,\"Result\":[" + String.join(",", list) + "]}");
	}

	private void bannerImage(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/pmp/banner/".length());
		Path image = data.resolve("banner").resolve(name).normalize();
		if (name.contains("/") || !Files.isRegularFile(image)) {
			send(ex, 404, "text/plain", new byte[0]);
		} else {
			send(ex, 200, "image/png", Files.readAllBytes(image));
		}
	}

	private void report(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		if (!hasSession(ex)) {
			return;
		}
		Files.createDirectories(gen);
		Files.write(gen.resolve("reports.log"),
				(ex.getRequestURI().getPath() + " " + form + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		json(ex, "{\"Flag\":1,\"Result\":{}}");
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		byte[] boundary = ("--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"img\"");
		if (part < 0) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		int nameAt = text.indexOf("filename=\"", part) + "filename=\"".length();
		String fileName = new File(text.substring(nameAt, text.indexOf('"', nameAt))).getName();
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
		Path uploads = gen.resolve("uploads");
		Files.createDirectories(uploads);
		Files.write(uploads.resolve(fileName), Arrays.copyOfRange(body, start, end));
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** Answers Flag 0 and returns false when the request carries no session cookie of a login. */
	private boolean hasSession(HttpExchange ex) throws IOException {
		String cookies = String.valueOf(ex.getRequestHeaders().get("Cookie"));
		for (String session : sessions) {
			if (cookies.contains("JSESSIONID=" + session)) {
				return true;
			}
		}
		json(ex, "{\"Flag\":0,\"Result\":{\"errmsg\":\"Session expired, please log in again\"}}");
		return false;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\');
			}
			out.append(c);
		}
		return out.append('"').toString();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
