/*
 * Stand-in for the app's servers (www.cycle-net.example, www.mapupdate.example, tiles.example,
 * www.cycle-portal.example), which cannot be reached here. One small HTTP server on 127.0.0.1 that
 * the app reaches through the JVM's http.proxyHost / http.proxyPort settings; it answers by host and
 * path and computes each answer from the request and the small data set in stubs/server/data.
 * It also answers at the manifest's targetUrl (127.0.0.1:8089), where the ticket library sends its
 * portal requests with Apache HttpClient, which ignores the proxy settings.
 */
package com.ixvatro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StandInServer {

	/** A route handler: answers one request or returns null when the path is not its own. */
	public interface Route {
		Answer answer(String host, String path, Map<String, String> query, byte[] body) throws IOException;
	}

	public static class Answer {
		final int code;
		final String type;
		final byte[] body;

		public Answer(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		public static Answer text(String type, String text) {
			return new Answer(200, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static final File DATA = new File("stubs/server/data");
	/** Headers of the request being answered, for routes that need them (Authorization). */
	static final ThreadLocal<com.sun.net.httpserver.Headers> HEADERS = new ThreadLocal<>();

	/** The port of the manifest's targetUrl, the ticket library's portal. */
	public static final int PORTAL_PORT = 8089;

	private final HttpServer server;
	private HttpServer portal;
	private final List<Route> routes = new CopyOnWriteArrayList<>();
	/** Every request seen, as host + path + "?" + query, for tests. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	/** Changelog state: version -> changeset; the cycle-path data set is version 1. */
	private final TreeMap<Integer, String> changesets = new TreeMap<>();
	private final Map<String, String> changedPaths = Collections.synchronizedMap(new LinkedHashMap<>());
	private volatile String requiredAppVersion = "1";

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		changesets.put(1, "{\"v\":\"1\",\"nc\":[" + String.join(",", quoted(pathIds())) + "]}");
		routes.add(new StandInTimetable());
		routes.add(new StandInCommunity());
		routes.add(new StandInEfa());
		routes.add(new StandInOffline());
		routes.add(new StandInShortener());
		routes.add(new StandInGpxMaps());
		routes.add(new StandInPortal());
		routes.add(new StandInSales());
		routes.add(this::cyclePaths);
		routes.add(this::mapConfig);
		routes.add(this::tiles);
		routes.add(this::files);
	}

	/** Starts a server on a free port and points the JVM's HTTP proxy settings at it. */
	public static StandInServer startAsProxy() throws IOException {
		StandInServer s = new StandInServer(0);
		s.server.start();
		s.servePortal();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		System.setProperty("http.nonProxyHosts", "");
		return s;
	}

	/**
	 * Serves the portal port as well. One run of the stand-in at a time can hold it: a start waits
	 * (up to ten minutes) until another run, such as the other test fork's, has stopped.
	 */
	private void servePortal() throws IOException {
		for (long until = System.currentTimeMillis() + 600000; portal == null;)
			try {
				portal = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTAL_PORT), 0);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > until)
					throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException i) {
					throw new IOException(i);
				}
			}
		portal.createContext("/", this::handle);
		portal.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (portal != null)
			portal.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public void addRoute(Route route) {
		routes.add(0, route);
	}

	/** Publishes a new data version in which the given path changed (with a new title) and another was removed. */
	public synchronized void publishChange(String changedId, String newTitle, String removedId) {
		int v = changesets.lastKey() + 1;
		changedPaths.put(changedId, newTitle);
		changesets.put(v, "{\"v\":\"" + v + "\",\"c\":[\"" + changedId + "\"]"
				+ (removedId != null ? ",\"d\":[\"" + removedId + "\"]" : "") + "}");
	}

	public void setRequiredAppVersion(String version) {
		requiredAppVersion = version;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (host != null && host.contains(":"))
				host = host.substring(0, host.indexOf(':'));
			String path = uri.getRawPath();
			Map<String, String> query = parseQuery(uri.getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			HEADERS.set(ex.getRequestHeaders());
			if ("POST".equals(ex.getRequestMethod()) && body.length > 0 && uri.getRawQuery() == null)
				query.putAll(parseQuery(new String(body, StandardCharsets.ISO_8859_1)));
			requests.add(host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
			Answer a = null;
			for (Route r : routes) {
				a = r.answer(host, path, query, body);
				if (a != null)
					break;
			}
			if (a == null)
				a = new Answer(404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", a.type);
			if (a.code / 100 == 3) // a redirect's body is its target
				ex.getResponseHeaders().set("Location", new String(a.body, StandardCharsets.UTF_8));
			ex.sendResponseHeaders(a.code, a.body.length == 0 ? -1 : a.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(a.body);
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException closed) {
				// the client is gone (an aborted request)
			}
			ex.close();
		}
	}

	static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		if (q == null)
			return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	static List<String> pathIds() {
		List<String> ids = new ArrayList<>();
		for (File f : new File(DATA, "cyclepaths").listFiles())
			ids.add(f.getName().replace(".json", ""));
		Collections.sort(ids);
		return ids;
	}

	static String pathJson(String id) {
		try {
			return new String(Files.readAllBytes(new File(DATA, "cyclepaths/" + id + ".json").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	static List<String> quoted(List<String> ids) {
		List<String> q = new ArrayList<>();
		for (String id : ids)
			q.add("\"" + id + "\"");
		return q;
	}

	/** News, changelog and the cycle paths of the data set. */
	private Answer cyclePaths(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (path.equals("/radlapp/news.json")) {
			long ts = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
			return Answer.text("application/json", "[{\"ts\":" + ts + ",\"d\":\"\\\\|\",\"t\":\""
					+ "Willkommen im Bayernnetz für Radler|Neue Radwege im Altmühltal\",\"c\":[\"#000000\",\"#2E7D32\"]}]");
		}
		if (path.equals("/radlapp/cyclepaths2/changelog2.json")) {
			synchronized (this) {
				return Answer.text("application/json", "{\"av\":\"" + requiredAppVersion + "\",\"cs\":["
						+ String.join(",", changesets.values()) + "]}");
			}
		}
		if (path.startsWith("/radlapp/cyclepaths2/") && path.endsWith(".json")) {
			String id = path.substring("/radlapp/cyclepaths2/".length(), path.length() - 5);
			File f = new File(DATA, "cyclepaths/" + id + ".json");
			if (!f.isFile())
				return null;
			String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			String title = changedPaths.get(id);
			if (title != null)
				json = json.replaceFirst("\"n\"\\s*:\\s*\"[^\"]*\"", "\"n\":\"" + title + "\"");
			return Answer.text("application/json", json);
		}
		if (path.startsWith("/radlapp/images/")) {
			// Thumbnails thumbs/<id>.jpg of the data set's paths, and the images their "imgs" name.
			String file = path.substring("/radlapp/images/".length()).replaceFirst("^/+", "");
			boolean known = file.startsWith("thumbs/") ? pathIds().contains(file.substring(7).replace(".jpg", ""))
					: !file.contains("/") && pathIds().stream().anyMatch(id -> pathJson(id).contains("\"s\": \"" + file + "\""));
			return known ? image("jpg", new Color(0x90, 0xA4, 0xAE), 64) : null;
		}
		if (path.equals("/radlapp/profile/scale.png"))
			return image("png", new Color(0x90, 0xA4, 0xAE), 64);
		return null;
	}

	/**
	 * Map configurations (map, satellite, hybrid) for the NAV4 area of Bavaria: ten zoom levels, each
	 * twice the scale of the one before, with 256 pixel tiles.
	 */
	private Answer mapConfig(String host, String path, Map<String, String> q, byte[] body) {
		if (!path.matches("/radlapp/conf/bfr(Map|Sat|Hybrid)Config\\.xml"))
			return null;
		StringBuilder xml = new StringBuilder("<mapConfig mapName=\"NAV4\" tileWidth=\"256\" tileHeight=\"256\" yDown=\"true\""
				+ " minX=\"4200000\" minY=\"500000\" maxX=\"4700000\" maxY=\"950000\">");
		double factor = 0.0005;
		for (int level = 0; level < 10; level++, factor *= 2)
			xml.append("<zoomlevel level=\"" + level + "\" originX=\"4200000\" originY=\"500000\" factorX=\"" + factor
					+ "\" factorY=\"" + factor + "\"/>");
		return Answer.text("text/xml", xml.append("</mapConfig>").toString());
	}

	/** Plain one-colour tiles: map, satellite and hybrid each in their own colour. */
	private Answer tiles(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (!path.startsWith("/maps7/") && !"tiles.example".equals(host))
			return null;
		Color c = path.contains("app_sat") ? new Color(0x2E, 0x5E, 0x2E)
				: path.contains("app_hybrid") ? new Color(0x6D, 0x6D, 0x5A) : new Color(0xF2, 0xEF, 0xE6);
		if ("tiles.example".equals(host) && !path.matches(".*\\.(png|jpg)$"))
			return null;
		return image(path.endsWith(".jpg") ? "jpg" : "png", c, 256);
	}

	static Answer image(String format, Color c, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("jpg") ? "jpeg" : "png", out);
		return new Answer(200, format.equals("jpg") ? "image/jpeg" : "image/png", out.toByteArray());
	}

	/** Files of the data set under data/<host>/<path>, for configuration files and pages. */
	private Answer files(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		File f = new File(DATA, host + path);
		if (!f.isFile())
			return null;
		String name = f.getName();
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".json") ? "application/json"
				: name.endsWith(".html") ? "text/html" : "text/plain";
		return new Answer(200, type, Files.readAllBytes(f.toPath()));
	}

	/** Runs the server on the given port (default 8089) until killed. */
	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : PORTAL_PORT);
		s.server.start();
		if (s.port() != PORTAL_PORT)
			s.servePortal();
		System.out.println("stand-in server on 127.0.0.1:" + s.port());
	}
}
