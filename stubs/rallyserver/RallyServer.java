/* Stand-in for the Rallye Weiz servers (results, teams, ticker, news, media, car tracker,
 * messaging server interface and location database), which can't be had here. It serves a
 * data folder given on the command line and computes its answers to the app's POST requests
 * from the files in that folder:
 *   GET  /<path>          the file <data>/<path>, with ETag and Last-Modified; 304 when unchanged
 *   GET  /register?ui=U   {"mi","tr"}: one id per ui, kept in registrations.json
 *   POST /ticker          {"id","lang"} -> {"liveticker":[entries of ticker.json with a higher id, newest first]}
 *   POST /team            {"team_id"} -> {"team":[the drivers of drivers.json in that team]}
 *   POST /tracker         {"team"} -> {"tracker":[that team's latest point of tracker.json]}
 *   POST /replay          {"team","starttime","endtime"} -> {"tracker":[that team's points of tracker.json in the range]}
 *   POST /interface       a message batch: stores sent messages (sent_messages.json) and profiles
 *                         (profiles.json), answers {"msgs":[messages.json entries to that id above the index asked]}
 *   POST /location        a location upload, kept in locations.json
 * Run: java -cp ~/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar stubs/rallyserver/RallyServer.java 8765 DATA_FOLDER */
package rallyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RallyServer {
	private final File data;
	private final HttpServer server;

	public RallyServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new RallyServer(Integer.parseInt(args[0]), new File(args[1]));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		if (ex.getRequestMethod().equals("POST")) {
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.replaceAll(".*charset=([^;]*).*", "$1") : "UTF-8";
			JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), charset)).getAsJsonObject();
			send(ex, 200, answer(path, req).toString());
		} else if (path.equals("register")) {
			send(ex, 200, register(ex.getRequestURI().getQuery().replaceAll(".*ui=([^&]*).*", "$1")).toString());
		} else {
			serveFile(ex, new File(data, path));
		}
	}

	private JsonObject answer(String path, JsonObject req) throws IOException {
		JsonObject out = new JsonObject();
		JsonArray result = new JsonArray();
		switch (path) {
		case "ticker":
			for (JsonElement e : read("ticker.json"))
				if (e.getAsJsonObject().get("id").getAsInt() > req.get("id").getAsInt()) result.add(e);
			sortById(result, "id");
			out.add("liveticker", result);
			break;
		case "team":
			for (JsonElement e : read("drivers.json"))
				if (e.getAsJsonObject().get("team_id").getAsInt() == req.get("team_id").getAsInt()) result.add(e);
			out.add("team", result);
			break;
		case "tracker":
			JsonObject latest = null;
			for (JsonElement e : read("tracker.json")) {
				JsonObject p = e.getAsJsonObject();
				if (p.get("team_id").getAsInt() == req.get("team").getAsInt()
						&& (latest == null || p.get("time").getAsLong() > latest.get("time").getAsLong())) latest = p;
			}
			if (latest != null) result.add(latest);
			out.add("tracker", result);
			break;
		case "replay":
			for (JsonElement e : read("tracker.json")) {
				JsonObject p = e.getAsJsonObject();
				long t = p.get("time").getAsLong();
				if (p.get("team_id").getAsInt() == req.get("team").getAsInt()
						&& t >= req.get("starttime").getAsLong() && t <= req.get("endtime").getAsLong()) result.add(p);
			}
			out.add("tracker", result);
			break;
		case "interface":
			return batch(req);
		case "location":
			append("locations.json", req);
			break;
		}
		return out;
	}

	/** Stores what a message batch sends, answers the messages to its sender above the index asked. */
	private JsonObject batch(JsonObject req) throws IOException {
		int mi = req.get("mi").getAsInt();
		int midx = Integer.MAX_VALUE;
		for (JsonElement e : req.getAsJsonArray("requests")) {
			JsonObject r = e.getAsJsonObject();
			switch (r.get("s").getAsInt()) {
			case 3:
				midx = r.get("midx").getAsInt();
				break;
			case 4:
				r.addProperty("from", mi);
				append("sent_messages.json", r);
				break;
			case 5:
				JsonObject profiles = readObject("profiles.json");
				profiles.add(Integer.toString(mi), r.get("profile"));
				write("profiles.json", profiles);
				break;
			}
		}
		JsonArray msgs = new JsonArray();
		for (JsonElement e : read("messages.json")) {
			JsonObject m = e.getAsJsonObject();
			if ((!m.has("to") || m.get("to").getAsInt() == mi) && m.get("idx").getAsInt() > midx) msgs.add(m);
		}
		JsonObject out = new JsonObject();
		out.add("msgs", msgs);
		return out;
	}

	private JsonObject register(String ui) throws IOException {
		JsonObject ids = readObject("registrations.json");
		if (!ids.has(ui)) {
			ids.addProperty(ui, ids.size() + 1);
			write("registrations.json", ids);
		}
		JsonObject out = new JsonObject();
		out.addProperty("mi", ids.get(ui).getAsInt());
		out.addProperty("tr", 0.0);
		return out;
	}

	private void serveFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "");
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		long modified = f.lastModified() / 1000 * 1000;
		String etag = "\"" + Long.toHexString(modified) + "-" + Long.toHexString(f.length()) + "\"";
		ex.getResponseHeaders().add("ETag", etag);
		ex.getResponseHeaders().add("Last-Modified", http.format(new Date(modified)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		boolean unchanged = etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"));
		try {
			unchanged |= since != null && !ex.getRequestHeaders().containsKey("If-None-Match") && http.parse(since).getTime() >= modified;
		} catch (java.text.ParseException e) {
			// a date that can't be read changes nothing
		}
		if (unchanged) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
		} else {
			send(ex, 200, Files.readAllBytes(f.toPath()));
		}
	}

	private static void sortById(JsonArray a, String key) {
		java.util.List<JsonElement> l = new java.util.ArrayList<>();
		a.forEach(l::add);
		l.sort((x, y) -> y.getAsJsonObject().get(key).getAsInt() - x.getAsJsonObject().get(key).getAsInt());
		while (a.size() > 0) a.remove(0);
		l.forEach(a::add);
	}

	private JsonArray read(String name) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonArray() : new JsonArray();
	}

	private JsonObject readObject(String name) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject() : new JsonObject();
	}

	private void append(String name, JsonObject entry) throws IOException {
		JsonArray a = read(name);
		a.add(entry);
		write(name, a);
	}

	private void write(String name, JsonElement e) throws IOException {
		Files.writeString(new File(data, name).toPath(), e.toString());
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
