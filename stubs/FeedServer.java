// Stand-in for the feed site that FeedParser.getFeedURL names, which this machine can't reach.
// The app reaches it through Java's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
//
// Run: java stubs/FeedServer.java PORT DATAFILE
// DATAFILE has a line per feed path of R.array.cities_url: the path, gas price, gas change, diesel
// price and diesel change, apart by spaces; '#' starts a comment. It is read at each request.
// GET /PATH answers an RSS 2.0 channel of one item: its title carries tomorrow's date and its
// description the prices, as StringExtractor reads them. An unknown path answers 404.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class FeedServer {
	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			String item = null;
			for (String line : Files.readAllLines(data)) {
				String[] fields = line.split("#")[0].trim().split("\\s+");
				if (fields.length == 5 && fields[0].equals(path)) item = item(fields);
			}
			if (item == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + path
						+ "</title>" + item + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("FeedServer: 127.0.0.1:" + args[0] + ", prices from " + data);
	}

	/** One item from a data line: path, gas price, gas change, diesel price, diesel change. */
	static String item(String[] fields) {
		String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH));
		return "<item><title>Prices for " + tomorrow + "</title><description>Gas:" + fields[1] + " Cents/Litre:Change:"
				+ fields[2] + " Cents/Litre||Diesel:" + fields[3] + " Cents/Litre:Change:" + fields[4]
				+ " Cents/Litre</description></item>";
	}
}
