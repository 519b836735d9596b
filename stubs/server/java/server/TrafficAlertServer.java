/*
 * Stand-in for the app's server, a Java web application with four servlets that can't be had.
 * It serves them under /ArendTrafficAlertEse-war/ on 127.0.0.1, reads the POST form that the app
 * sends and does the work on the data it holds, first read from stubs/server/seed.json: each
 * answer is a JSON object whose "action" echoes the request's, or the bare body NOTOK for an
 * unknown action or bad input.
 * Start it alone with: mvn -q test-compile exec:java
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrafficAlertServer {

	public static final String SEED_FILE = "stubs/server/seed.json";
	static final String CONTEXT = "/ArendTrafficAlertEse-war/";
	// a new mobile flash closer than this to another one already exists
	static final double SAME_PLACE_IN_M = 50;
	static final double EARTH_RADIUS_IN_M = 6371008.8;

	private final HttpServer httpServer;
	private JsonObject data;
	private final Map<String, Set<String>> submitters = new HashMap<String, Set<String>>();
	private int lastOid;

	public TrafficAlertServer(int port) throws IOException {
		reset();
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext(CONTEXT, this::handle);
		httpServer.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		new TrafficAlertServer(port);
		System.out.println("Server stand-in on http://127.0.0.1:" + port + CONTEXT);
	}

	public void stop() {
		httpServer.stop(0);
	}

	/** forgets every change and reads the seed data again */
	public synchronized void reset() throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED_FILE)),
				StandardCharsets.UTF_8)).getAsJsonObject();
		submitters.clear();
		for (JsonElement poi : data.getAsJsonArray("POI4MobileFlashServ")) {
			submittersOf(poi.getAsJsonObject()).add(string(poi.getAsJsonObject(), "androidID"));
		}
		lastOid = 0;
	}

	/** the data that the server holds: the centre and the list of each servlet */
	public synchronized JsonObject getData() {
		return data.deepCopy();
	}

	private void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String servlet = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		String reply;
		try {
			JsonObject answer = answer(servlet, form.get("action"), form);
			reply = answer == null ? "NOTOK" : answer.toString();
		} catch (RuntimeException e) {
			reply = "NOTOK";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	synchronized JsonObject answer(String servlet, String action, Map<String, String> form) {
		if (!data.has(servlet) || servlet.equals("centre") || action == null) {
			return null;
		}
		JsonArray list = data.getAsJsonArray(servlet);
		JsonObject answer;
		if (servlet.startsWith("POI4") && action.equals(inCircleAction(servlet))) {
			answer = new JsonObject();
			answer.add("data", inCircle(list, Double.parseDouble(form.get("radiusInM")),
					Double.parseDouble(form.get("latitudeCenter")),
					Double.parseDouble(form.get("longitudeCenter"))));
		} else if (servlet.equals("POI4MobileFlashServ") && action.equals("addPOI4MobileFlashFromMobile")) {
			answer = add(list, JsonParser.parseString(form.get("data")).getAsJsonObject());
		} else if (servlet.equals("POI4MobileFlashServ")
				&& (action.equals("confirmPOI4MobileFlash") || action.equals("denyPOI4MobileFlash"))) {
			answer = vote(find(list, form.get("oid")), form.get("androidID"), action.equals("confirmPOI4MobileFlash"));
		} else if (servlet.equals("AdvertismentServ") && action.equals("getAllAdvertisementsForMobile")) {
			answer = new JsonObject();
			answer.add("data", list.deepCopy());
		} else if (servlet.equals("AdvertismentServ") && action.equals("incrementAdvertisementNbrOfClicks")) {
			JsonObject ad = find(list, form.get("oid"));
			ad.addProperty("nbrOfClicks", ad.has("nbrOfClicks") ? ad.get("nbrOfClicks").getAsInt() + 1 : 1);
			answer = ad.deepCopy();
		} else {
			return null;
		}
		answer.addProperty("action", action);
		return answer;
	}

	private static String inCircleAction(String servlet) {
		// POI4FixFlashServ answers getAllPOI4FixFlashsInCircle, and so on
		return "getAll" + servlet.replace("Serv", "s") + "InCircle";
	}

	private static JsonArray inCircle(JsonArray list, double radiusInM, double latitude, double longitude) {
		JsonArray found = new JsonArray();
		for (JsonElement element : list) {
			JsonObject poi = element.getAsJsonObject();
			if (!"DELETED".equals(string(poi, "poiStatus"))
					&& distanceInM(poi, latitude, longitude) <= radiusInM) {
				found.add(poi.deepCopy());
			}
		}
		return found;
	}

	private JsonObject add(JsonArray list, JsonObject poi) {
		double latitude = poi.get("latitude").getAsDouble();
		double longitude = poi.get("longitude").getAsDouble();
		for (JsonElement element : list) {
			JsonObject other = element.getAsJsonObject();
			if (!"DELETED".equals(string(other, "poiStatus"))
					&& distanceInM(other, latitude, longitude) < SAME_PLACE_IN_M) {
				JsonObject answer = other.deepCopy();
				answer.addProperty("errorReason", "POI_ALREADY_EXISTS");
				return answer;
			}
		}
		poi.addProperty("oid", "N" + (++lastOid));
		poi.addProperty("creationDateTimeInMS", System.currentTimeMillis());
		list.add(poi);
		submittersOf(poi).add(string(poi, "androidID"));
		return poi.deepCopy();
	}

	private JsonObject vote(JsonObject poi, String androidID, boolean confirm) {
		JsonObject answer;
		if (!submittersOf(poi).add(androidID)) {
			answer = poi.deepCopy();
			answer.addProperty("errorReason", "SUBMITTER_ALREADY_EXISTS");
			return answer;
		}
		String status = string(poi, "poiStatus");
		if (!confirm) {
			status = "DELETED";
		} else if (status.equals("NOT_VALIDATED")) {
			status = "BEING_VALIDATED";
		} else if (status.equals("BEING_VALIDATED")) {
			status = "VALIDATED";
		}
		poi.addProperty("poiStatus", status);
		return poi.deepCopy();
	}

	private Set<String> submittersOf(JsonObject poi) {
		Set<String> set = submitters.get(string(poi, "oid"));
		if (set == null) {
			set = new HashSet<String>();
			submitters.put(string(poi, "oid"), set);
		}
		return set;
	}

	/** the element of the list with that oid; bad input when there is none */
	private static JsonObject find(JsonArray list, String oid) {
		for (JsonElement element : list) {
			if (string(element.getAsJsonObject(), "oid").equals(oid)) {
				return element.getAsJsonObject();
			}
		}
		throw new IllegalArgumentException("no oid " + oid);
	}

	private static String string(JsonObject object, String name) {
		return object.has(name) ? object.get(name).getAsString() : "";
	}

	/** great-circle (haversine) distance from the POI to the point */
	static double distanceInM(JsonObject poi, double latitude, double longitude) {
		double lat1 = Math.toRadians(poi.get("latitude").getAsDouble());
		double lat2 = Math.toRadians(latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(longitude - poi.get("longitude").getAsDouble());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_IN_M * Math.asin(Math.sqrt(a));
	}
}
