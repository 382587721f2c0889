package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside servers the app talks to: the podcast feeds, the remote audio files and the live
 * stream with its SHOUTcast v1 status page. It listens on localhost only and serves
 * <ul>
 * <li>the files of a folder (stubs/media), with "${base}" in an .xml feed replaced by this server's address;</li>
 * <li>{@code /stream}: the stream file's bytes in a loop until the client goes;</li>
 * <li>{@code /7.html}: current,status,peak,max,unique,bitrate,title of that stream.</li>
 * </ul>
 * Settings (system properties, or the arguments: port, folder): stubs.port (default 8765, the port the sample
 * playlists name), stubs.media, stubs.stream (the file streamed), stubs.maxListeners, stubs.bitrate.
 */
public final class MediaServer {
	public static final int DEFAULT_PORT = 8765;

	private static MediaServer shared;

	private final HttpServer server;
	private final File folder;
	private final File streamFile;
	private final int maxListeners = Integer.getInteger("stubs.maxListeners", 32);
	private final int bitrate = Integer.getInteger("stubs.bitrate", 64);
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

	public MediaServer(int port, File folder) throws IOException {
		this.folder = folder;
		this.streamFile = new File(folder, System.getProperty("stubs.stream", "radio_loop.wav"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "media-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The server at the default settings that the tests and the start example share; started once.
	 */
	public static synchronized MediaServer shared() throws IOException {
		if (shared == null) {
			shared = new MediaServer(Integer.getInteger("stubs.port", DEFAULT_PORT),
					new File(System.getProperty("stubs.media", "stubs/media")));
		}
		return shared;
	}

	/**
	 * Stops the shared server; the next shared() starts it again.
	 */
	public static synchronized void stopShared() {
		if (shared != null) {
			shared.stop();
			shared = null;
		}
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				// The second field, the stream status, is always 1 here, and the song title is the
				// stream file's name. A SHOUTcast v1 server gives 0 while no source feeds it and
				// names the song now playing.
				String page = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + maxListeners
						+ "," + uniqueListeners.size() + "," + bitrate + "," + title(streamFile) + "</body></html>";
				send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, path);
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".xml")) {
					body = new String(body, StandardCharsets.UTF_8).replace("${base}", url(""))
							.getBytes(StandardCharsets.UTF_8);
				}
				send(exchange, 200, contentType(file.getName()), body);
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(streamFile.toPath());
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		exchange.getResponseHeaders().set("Content-Type", contentType(streamFile.getName()));
		exchange.getResponseHeaders().set("icy-name", title(streamFile));
		// No icy-metaint header is ever sent, whatever the client asks. A SHOUTcast server that
		// gets Icy-MetaData: 1 sends one and puts title blocks into the audio, so in-stream titles
		// never arrive from this server.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// paced at the stated bitrate: a tenth of a second's worth of bytes every tenth of a second
			byte[] block = new byte[Math.max(bitrate * 1000 / 8 / 10, 1)];
			for (long sent = 0; ; ) {
				for (int i = 0; i < block.length; i++, sent++) {
					block[i] = audio[(int) (sent % audio.length)];
				}
				out.write(block);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// the client went
		} finally {
			listeners.decrementAndGet();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String title(File file) {
		String name = file.getName();
		return name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length()).replace('_', ' ');
	}

	private static String contentType(String name) {
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".xml")) return "application/rss+xml";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
		File folder = new File(args.length > 1 ? args[1] : System.getProperty("stubs.media", "stubs/media"));
		MediaServer server = new MediaServer(port, folder);
		System.out.println("Media server on " + server.url("/") + " serving " + folder.getAbsolutePath()
				+ " (feed " + server.url("/feed.xml") + ", stream " + server.url("/stream") + ", status "
				+ server.url("/7.html") + "); Ctrl-C stops it");
		Thread.currentThread().join();
	}
}
