// Stand-in for Google's Geocoding API server (not the real product): a local HTTP server answering
// /maps/api/geocode/json?address=...&key=... in the API's JSON from a small gazetteer file (lines "address;lat;lng";
// the address matched without case, accents or punctuation). The geocoder reaches it through the setting
// "timimob.geocoder.url" (e.g. -Dtimimob.geocoder.url=http://127.0.0.1:8765).
//   java host.GeocodingServer [port [gazetteer file]]     port 0 or none: any free port; default file: host/gazetteer.txt
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeocodingServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
		System.out.println(url(server));
	}

	/** Starts the server on loopback (port 0: any free port) over the gazetteer file (null: host/gazetteer.txt). */
	public static HttpServer start(int port, File gazetteer) throws Exception {
		final Map<String, String[]> places = read(gazetteer);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String json;
			String[] place = params.get("address") == null ? null : places.get(normalize(params.get("address")));
			if (params.get("key") == null || params.get("key").isEmpty())
				json = "{\"results\":[],\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\"}";
			else if (place == null)
				json = "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
			else
				json = "{\"results\":[{\"formatted_address\":\"" + place[0].replace("\\", "\\\\").replace("\"", "\\\"") + "\","
						+ "\"geometry\":{\"location\":{\"lat\":" + place[1] + ",\"lng\":" + place[2] + "},\"location_type\":\"ROOFTOP\"},"
						+ "\"types\":[\"street_address\"]}],\"status\":\"OK\"}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The base URL of a started server, the value of the setting timimob.geocoder.url. */
	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static Map<String, String[]> read(File gazetteer) throws Exception {
		Map<String, String[]> places = new LinkedHashMap<String, String[]>();
		try (InputStream in = gazetteer != null ? Files.newInputStream(gazetteer.toPath())
				: GeocodingServer.class.getClassLoader().getResourceAsStream("host/gazetteer.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] f = line.split(";");
				if (line.trim().startsWith("#") || f.length != 3)
					continue;
				places.put(normalize(f[0]), new String[] { f[0].trim(), Double.valueOf(f[1].trim()).toString(), Double.valueOf(f[2].trim()).toString() });
			}
		}
		return places;
	}

	private static String normalize(String address) {
		return Normalizer.normalize(address, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
	}
}
