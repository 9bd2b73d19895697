/*
 * Stand-in for the image-search service that DownloadArt asks (there is no internet here): an HTTP
 * server on 127.0.0.1 at a free port. GET /search?p=<words> looks through a folder for the files
 * whose names hold every word of the query and answers a page of links in the shape
 * DownloadArt.startsearch reads: href='/view?imgurl=<url-encoded image address>&w=W&h=H', W and H
 * the image's size (0 when the file is no image). GET /img/<name> serves that file.
 * DownloadArt finds it through the system property searchurl, set to searchUrl().
 */
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

public class ImageSearchStub {
	final HttpServer server;
	final File folder;

	public ImageSearchStub(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/search", this::search);
		server.createContext("/img/", this::image);
		server.start();
	}

	String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String searchUrl() {
		return base() + "/search";
	}

	public void stop() {
		server.stop(0);
	}

	void search(HttpExchange exchange) throws IOException {
		String words = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("p=")) {
				words = URLDecoder.decode(pair.substring(2), "UTF-8").toLowerCase(Locale.ROOT).trim();
			}
		}
		StringBuilder page = new StringBuilder("<html><body>\n");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			boolean match = !words.isEmpty();
			for (String word : words.split("\\s+")) {
				match &= file.getName().toLowerCase(Locale.ROOT).contains(word);
			}
			if (!match) {
				continue;
			}
			BufferedImage image = ImageIO.read(file);
			String address = base() + "/img/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
			page.append("<a href='/view?imgurl=").append(URLEncoder.encode(address, "UTF-8"))
					.append("&w=").append(image == null ? 0 : image.getWidth())
					.append("&h=").append(image == null ? 0 : image.getHeight())
					.append("'>").append(file.getName()).append("</a>\n");
		}
		send(exchange, 200, page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	void image(HttpExchange exchange) throws IOException {
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
