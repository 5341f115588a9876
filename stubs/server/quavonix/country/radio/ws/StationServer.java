// A stand-in for the stations' streaming server, which can't be had: a live MP3 stream, its playlists and its stats page.
package quavonix.country.radio.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves GET /stream, /listen.pls, /listen.m3u, /files/&lt;name&gt;, /7.html and /page.html.
 * Run: java stubs/server/quavonix/country/radio/ws/StationServer.java [port]
 */
public class StationServer {
	static final int DEFAULT_PORT = 8765;
	static final String NAME = "Country Stand-in";
	static final Path FILES = Paths.get("stubs", "server", "files");
	static final String SONG = "song.mp3";

	private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final HttpServer server;
	private final ExecutorService executor;
	private final byte[] song;
	private final int bitrate;
	private final String songTitle;
	private final int maxListeners = Integer.getInteger("station.maxListeners", 32);
	private final Set<String> uniqueAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean running = true;

	private StationServer(int port) throws IOException {
		song = Files.readAllBytes(FILES.resolve(SONG));
		bitrate = readBitrate(song);
		songTitle = readTitle(song, SONG);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StationServer start(int port) throws IOException {
		return new StationServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/listen.pls")) {
				String url = streamUrl(exchange);
				send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + NAME
						+ "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/listen.m3u")) {
				String url = streamUrl(exchange);
				send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + NAME + "\n" + url + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/")) {
				file(exchange, path.substring("/files/".length()));
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><body>" + stats() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/page.html")) {
				send(exchange, 200, "text/html", ("<html><head><title>" + NAME + "</title></head><body><p>" + NAME
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				notFound(exchange);
			}
		} finally {
			exchange.close();
		}
	}

	/** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE */
	synchronized String stats() {
		// STATUS is fixed at 1 in this stub, so the stream always reads as up, while a real
		// server's stats page can report 0 for a stream that is down.
		return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueAddresses.size() + ","
				+ bitrate + "," + songTitle;
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueAddresses.add(address);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.getResponseHeaders().set("icy-name", NAME);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int bytesPerSecond = bitrate * 1000 / 8;
			int chunk = Math.max(1, bytesPerSecond / 10);
			long started = System.nanoTime();
			long sent = 0;
			int offset = 0;
			while (running) {
				int length = Math.min(chunk, song.length - offset);
				out.write(song, offset, length);
				out.flush();
				sent += length;
				offset = (offset + length) % song.length;
				long due = started + sent * 1_000_000_000L / bytesPerSecond;
				long wait = (due - System.nanoTime()) / 1_000_000L;
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private void file(HttpExchange exchange, String name) throws IOException {
		Path file = FILES.resolve(name).normalize();
		if (name.isEmpty() || !FILES.equals(file.getParent()) || !Files.isRegularFile(file)) {
			notFound(exchange);
			return;
		}
		send(exchange, 200, name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", Files.readAllBytes(file));
	}

	private String streamUrl(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + port()) + "/stream";
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The bitrate in kbps of the first MPEG layer III frame, after any ID3v2 tag. */
	static int readBitrate(byte[] mp3) {
		int i = 0;
		if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
			i = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
		}
		for (; i + 2 < mp3.length; i++) {
			int version = (mp3[i + 1] >> 3) & 3;
			int layer = (mp3[i + 1] >> 1) & 3;
			int index = (mp3[i + 2] >> 4) & 15;
			if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0 && version != 1 && layer == 1 && index != 0 && index != 15) {
				return version == 3 ? MPEG1_LAYER3_KBPS[index] : MPEG2_LAYER3_KBPS[index];
			}
		}
		throw new IllegalArgumentException("no MPEG layer III frame");
	}

	/** The title in the ID3v1 tag, else the file's name without its extension. */
	static String readTitle(byte[] mp3, String fileName) {
		if (mp3.length >= 128 && mp3[mp3.length - 128] == 'T' && mp3[mp3.length - 127] == 'A' && mp3[mp3.length - 126] == 'G') {
			String title = new String(mp3, mp3.length - 125, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
			if (!title.isEmpty()) {
				return title;
			}
		}
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", DEFAULT_PORT);
		StationServer server = start(port);
		System.out.println("Station stand-in on http://localhost:" + server.port() + "/ (stream, listen.pls, listen.m3u, files/, 7.html)");
	}
}
