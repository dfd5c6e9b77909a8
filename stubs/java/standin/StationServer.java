/*
 * Stand-in for the servers that the app talks to, on one local port: the station's Icecast stream
 * (GET /stream), the Last.fm web API's track.getInfo (GET /2.0/) and the station's web page, from
 * the files in stubs/station.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StationServer {
	private static final File FILES = new File("stubs/station");
	/** kbit/s of stubs/station/stream.aac, the pace at which it is sent. */
	private static final int BITRATE = 32;
	private static final int METAINT = 4000;
	private static final long TITLE_MS = 8000;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/stream", StationServer::stream);
		server.createContext("/2.0/", StationServer::trackGetInfo);
		server.createContext("/", StationServer::file);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "StationServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	/**
	 * The audio file looped at the bitrate's pace; when asked for, a metadata block after every
	 * METAINT bytes, which names the title of titles.txt for the time since connecting, once.
	 */
	private static void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(FILES, "stream.aac").toPath());
		List<String> titles = Files.readAllLines(new File(FILES, "titles.txt").toPath(), UTF_8);
		boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		Headers headers = exchange.getResponseHeaders();
		headers.add("Content-Type", "audio/aac");
		headers.add("icy-name", "TK Bonanza");
		headers.add("icy-genre", "Variado");
		headers.add("icy-br", String.valueOf(BITRATE));
		if (metadata) {
			headers.add("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		long start = System.currentTimeMillis();
		String sentTitle = null;
		try (OutputStream out = exchange.getResponseBody()) {
			for (long sent = 0, quarter = 1; ; quarter++) {
				for (; sent < quarter * BITRATE * 1000 / 8 / 4; sent++) {
					out.write(audio[(int) (sent % audio.length)]);
					if (metadata && (sent + 1) % METAINT == 0) {
						String title = titles.get((int) ((System.currentTimeMillis() - start) / TITLE_MS % titles.size()));
						byte[] text = title.equals(sentTitle) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(UTF_8);
						sentTitle = title;
						out.write((text.length + 15) / 16);
						out.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
					}
				}
				out.flush();
				Thread.sleep(Math.max(0, start + quarter * 250 - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Looks artist and track up in tracks.tsv, ignoring case; answers as Last.fm does. */
	private static void trackGetInfo(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		try {
			JSONObject answer = new JSONObject().put("error", 6).put("message", "Track not found");
			// Only the presence of an api_key parameter is checked here, whatever its value,
			// whereas Last.fm answers error 10 for a key it does not know.
			if (!query.containsKey("api_key")) {
				answer.put("error", 10).put("message", "Invalid API key - You must be granted a valid key by last.fm");
			} else if (!"track.getInfo".equalsIgnoreCase(query.get("method"))) {
				answer.put("error", 3).put("message", "Invalid Method - No method with that name in this package");
			} else {
				for (String line : Files.readAllLines(new File(FILES, "tracks.tsv").toPath(), UTF_8)) {
					String[] track = line.split("\t"); // artist, track, album, image file
					if (track[0].equalsIgnoreCase(query.get("artist")) && track[1].equalsIgnoreCase(query.get("track"))) {
						JSONArray images = new JSONArray();
						// All four sizes point at the same cover file in this stub, whereas
						// Last.fm gives a separate picture for each size.
						for (String size : new String[] { "small", "medium", "large", "extralarge" }) {
							images.put(new JSONObject().put("size", size)
									.put("#text", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/covers/" + track[3]));
						}
						answer = new JSONObject().put("track", new JSONObject().put("name", track[1])
								.put("artist", new JSONObject().put("name", track[0]))
								.put("album", new JSONObject().put("artist", track[0]).put("title", track[2]).put("image", images)));
					}
				}
			}
			// The answer is always JSON here, even without a format=json parameter, whereas
			// Last.fm answers in XML unless asked for JSON.
			send(exchange, 200, "application/json", answer.toString().getBytes(UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The web pages and the covers. */
	private static void file(HttpExchange exchange) throws IOException {
		File file = new File(FILES, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
		} else {
			send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
