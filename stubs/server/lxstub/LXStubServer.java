package lxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the LX feed server and the web services the app talks to (it is not the real
 * server). A small HTTP server on 127.0.0.1, on the port of the lx.server setting in
 * src/main/assets/lx.properties, answering from the data files in stubs/data:
 * /images/NAME serves stubs/data/images/NAME, /feeds/NAME serves stubs/data/feeds/NAME_LN.xml for
 * the request's language (ln), or NAME.xml, /pages/NAME likewise stubs/data/pages/NAME_LN.html or
 * NAME.html (the client's web pages that the In-app browser tab opens), and each area registers its
 * computed answers with {@link #route}. In served XML and pages, {{base}} stands for this server's
 * address.
 *
 * Start it alone with: java -cp target/test-classes lxstub.LXStubServer
 */
public class LXStubServer {

	public static final File DATA = new File("stubs/data");

	private static LXStubServer running;

	/** The system property under which the server holding the port leaves its stop action. */
	private static final String RUNNING = "lxstub.running";

	private final HttpServer server;
	private final String base;
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final Runnable stopper = () -> stop();

	/** A computed answer for the requests whose path starts with a registered prefix. */
	public interface Route {
		Answer answer(Request request) throws Exception;
	}

	public static class Request {
		public final String path;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(URI uri) {
			path = uri.getPath();
			String query = uri.getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.put(decode(key), decode(value));
				}
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		/** the request's language, "en" when it names none */
		public String language() {
			String ln = params.get("ln");
			return ln == null || ln.length() == 0 ? "en" : ln;
		}
	}

	public static class Answer {
		public final int status;
		public final String type;
		public final byte[] body;

		public Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Answer xml(String text) {
			return new Answer(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Answer text(int status, String type, String text) {
			return new Answer(status, type, text.getBytes(StandardCharsets.UTF_8));
		}

		public static Answer json(int status, String text) {
			return text(status, "application/json; charset=utf-8", text);
		}

		public static Answer notFound() {
			return text(404, "text/plain", "not found");
		}
	}

	public LXStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this::handle);
		route("/images/", request -> file(new File(DATA, "images/" + name(request.path))));
		route("/feeds/", request -> feed("feeds/" + name(request.path), ".xml", "text/xml; charset=utf-8", request));
		route("/pages/", request -> feed("pages/" + name(request.path), ".html", "text/html; charset=utf-8", request));
		// Each area's computed answers are registered here.
		YouTubeRoutes.register(this);
		MapDataRoutes.register(this);
		TravelBeeRoutes.register(this);
		ConfigRoutes.register(this);
	}

	/** Registers an answer for the paths that start with the prefix; the longest matching prefix wins. */
	public void route(String prefix, Route route) {
		routes.put(prefix, route);
	}

	public String base() {
		return base;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		System.getProperties().remove(RUNNING, stopper);
		synchronized (LXStubServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	/**
	 * The server on the port the app's settings name, started once per process. A server that
	 * another class loader of this process started (a test sandbox of its own) gives the port up.
	 */
	public static synchronized LXStubServer startDefault() throws IOException {
		Object holder = System.getProperties().get(RUNNING);
		if (running == null || holder != running.stopper) {
			if (holder instanceof Runnable) {
				((Runnable) holder).run();
			}
			running = new LXStubServer(URI.create(setting("lx.server").replace("%s", "")).getPort());
			running.start();
			System.getProperties().put(RUNNING, running.stopper);
		}
		return running;
	}

	/** A value of the app's settings file. */
	private static String setting(String key) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("src/main/assets/lx.properties")) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	/** The data file of {@link #inLanguage}, answered with the content type. */
	private Answer feed(String path, String extension, String type, Request request) throws IOException {
		File chosen = inLanguage(path, extension, request);
		if (chosen == null) {
			return Answer.notFound();
		}
		return Answer.text(200, type, read(chosen));
	}

	/**
	 * The data file PATH_LN.EXT under stubs/data for the request's language (ln), or PATH.EXT;
	 * null when there is neither.
	 */
	private static File inLanguage(String path, String extension, Request request) {
		File localized = new File(DATA, path + "_" + request.language() + extension);
		File plain = new File(DATA, path + extension);
		File chosen = localized.isFile() ? localized : plain;
		return chosen.isFile() ? chosen : null;
	}

	/** The text of a data file, with {{base}} standing for this server's address. */
	public String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", base);
	}

	/** The root element of an XML data file, read as {@link #read} does. */
	Element parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(read(file).getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	/** the elements of the tag name under the parent, at any depth, in document order */
	static List<Element> elements(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			found.add((Element) nodes.item(i));
		}
		return found;
	}

	private static Answer file(File file) throws IOException {
		if (!file.isFile()) {
			return Answer.notFound();
		}
		String type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
		return new Answer(200, type, Files.readAllBytes(file.toPath()));
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** the attribute as XML: a space, name="value" */
	static String attr(String name, String value) {
		return " " + name + "=\"" + escape(value) + "\"";
	}

	/** the text as XML character data */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** the text as a JSON string, or null */
	static String quote(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** an image of one colour (0xRRGGBB) in the ImageIO format (png, jpg) */
	static byte[] solidImage(int width, int height, int rgb, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestURI());
		Answer answer = Answer.notFound();
		String longest = null;
		for (String prefix : routes.keySet()) {
			if (request.path.startsWith(prefix) && (longest == null || prefix.length() > longest.length())) {
				longest = prefix;
			}
		}
		try {
			if (longest != null) {
				answer = routes.get(longest).answer(request);
			}
		} catch (Exception e) {
			answer = Answer.text(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	public static void main(String[] args) throws IOException {
		LXStubServer server = startDefault();
		System.out.println("LX stand-in server on " + server.base());
	}
}
