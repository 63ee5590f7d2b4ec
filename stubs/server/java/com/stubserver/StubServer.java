// Stand-in for the app's server (application settings, devices, favorites, feeds, clip stream and
// its poll, events, clip materialize, thumbs, external clips, impressions, images): an HTTP server
// on loopback that computes every answer from the request and the JSON files in stubs/server/data.
package com.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

public class StubServer {

	// Origin of every feed's rotation: the song playing at time t is found from (t - EPOCH) modulo
	// the rotation's total length.
	private static final long EPOCH = 0L;

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final String mBase;
	private final JSONObject mApplication;
	private final JSONArray mStations;
	private final JSONObject mClips;
	private final JSONObject mFeeds;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mThumbs = new ConcurrentHashMap<>();
	private volatile LongSupplier mClock = System::currentTimeMillis;

	private StubServer() throws IOException, JSONException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
		// URLs in the data name this server as {base}, known only once the port is bound.
		mApplication = new JSONObject(data("application.json"));
		mStations = new JSONArray(data("stations.json"));
		JSONObject clips = new JSONObject(data("clips.json"));
		mClips = clips.getJSONObject("clips");
		mFeeds = clips.getJSONObject("feeds");
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	public static StubServer start() {
		try {
			StubServer server = new StubServer();
			server.mServer.start();
			System.out.println("StubServer: listening at " + server.mBase);
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return mBase;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Path and query of every request seen, in arrival order. */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<>(mRequests);
		}
	}

	/** Events, thumbs and impressions as recorded (and printed) when they arrived. */
	public List<String> events() {
		synchronized (mEvents) {
			return new ArrayList<>(mEvents);
		}
	}

	/** Lets tests move time, and with it every feed's now playing. */
	public void setClock(LongSupplier clock) {
		mClock = clock;
	}

	private String data(String name) throws IOException {
		return Files.readString(Path.of(System.getProperty("stub.data", "stubs/server/data"), name)).replace("{base}", mBase);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		mRequests.add(query == null ? path : path + "?" + query);
		int code = 200;
		byte[] body;
		String type = "application/json";
		try {
			Object answer = answer(path, parse(query));
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/png";
			} else if (answer == null) {
				code = 404;
				body = "{}".getBytes(StandardCharsets.UTF_8);
			} else {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object answer(String path, Map<String, String> q) throws Exception {
		switch (path) {
			case "mams/application": return application(q);
			case "mams/devices/configure": return new JSONObject().put("server_url", mBase);
			case "mams/favorites": return stations(mApplication.getJSONArray("favorites"), q);
			case "mams/feeds/family": return family(q.getOrDefault("feed_codes", ""));
			case "content/stream": return stream(q);
			case "content/stream/poll": return poll(q);
			case "content/clips/materialize": return materialize(q);
			case "content/clips/external": return external(q);
			case "content/thumbs":
				mThumbs.put(q.getOrDefault("clip_id", ""), q.getOrDefault("thumb_state", ""));
				record("thumbs", q);
				return new JSONObject().put("clip_id", q.get("clip_id")).put("thumb_state", q.get("thumb_state"));
			case "content/impressions":
				record("impression", q);
				return new JSONObject().put("status", "ok");
		}
		if (path.startsWith("mams/events/")) {
			String event = path.substring("mams/events/".length());
			record("event " + event, q);
			return new JSONObject().put("status", "ok").put("event", event);
		}
		if (path.startsWith("images/") && path.endsWith(".png")) {
			return png(path.substring(7, path.length() - 4), q);
		}
		return null;
	}

	private JSONObject application(Map<String, String> q) throws JSONException {
		JSONObject app = new JSONObject(mApplication.toString());
		app.remove("favorites");
		app.put("findable_feeds", stations(mApplication.getJSONArray("findable_feeds"), q));
		app.put("supported_feeds", stations(mApplication.getJSONArray("supported_feeds"), q));
		return app;
	}

	// Station objects for the codes. With the caller's latitude and longitude, a station whose
	// market radius (miles) covers the caller is in the "NEAR ME" category.
	private JSONArray stations(JSONArray codes, Map<String, String> q) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < codes.length(); i++) {
			JSONObject station = station(codes.getString(i));
			JSONObject market = station.optJSONObject("market");
			if (q.containsKey("latitude") && q.containsKey("longitude") && market != null && market.has("radius")
					&& miles(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
							market.getDouble("latitude"), market.getDouble("longitude")) <= market.getDouble("radius")) {
				station.put("category", "NEAR ME");
			}
			result.put(station);
		}
		return result;
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	private JSONObject station(String code) throws JSONException {
		for (int i = 0; i < mStations.length(); i++) {
			if (mStations.getJSONObject(i).getString("feed_code").equals(code)) {
				JSONObject station = new JSONObject(mStations.getJSONObject(i).toString());
				station.put("tile_url", image(code, 200, 200));
				station.put("big_logo_url", image(code, 480, 480));
				station.put("small_logo_url", image(code, 64, 64));
				return station;
			}
		}
		return null;
	}

	// Each asked station, then its child stream feeds.
	private JSONArray family(String codes) throws JSONException {
		JSONArray result = new JSONArray();
		for (String code : codes.split(",")) {
			JSONObject station = station(code.trim());
			if (station == null) {
				continue;
			}
			result.put(station);
			for (String child : children(code.trim())) {
				result.put(station(child));
			}
		}
		return result;
	}

	private List<String> children(String code) throws JSONException {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < mStations.length(); i++) {
			if (code.equals(mStations.getJSONObject(i).optString("parent_feed"))) {
				result.add(mStations.getJSONObject(i).getString("feed_code"));
			}
		}
		return result;
	}

	// The songs a feed's now playing runs through: its own, else its first child stream's.
	private List<String> rotation(String code) throws JSONException {
		List<String> songs = new ArrayList<>();
		JSONArray ids = mFeeds.optJSONArray(code);
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if ("song".equals(mClips.getJSONObject(ids.getString(i)).optString("clip-type-text"))) {
				songs.add(ids.getString(i));
			}
		}
		List<String> children = children(code);
		return songs.isEmpty() && !children.isEmpty() ? rotation(children.get(0)) : songs;
	}

	/** {index in the rotation, end time in ms} of the song playing at t, or null without songs. */
	private long[] playing(List<String> songs, long t) throws JSONException {
		long total = 0;
		for (String id : songs) {
			total += mClips.getJSONObject(id).getLong("duration") * 1000;
		}
		if (total == 0) {
			return null;
		}
		long position = Math.floorMod(t - EPOCH, total), end = t - position;
		for (int i = 0; ; i++) {
			end += mClips.getJSONObject(songs.get(i)).getLong("duration") * 1000;
			if (t < end) {
				return new long[] {i, end};
			}
		}
	}

	private JSONObject stream(Map<String, String> q) throws JSONException {
		long t = mClock.getAsLong();
		String code = q.getOrDefault("feed_code", "");
		String second = q.getOrDefault("second_feed_code", "");
		// The second feed (the stream being listened to) gives the now playing when it has songs.
		String source = !second.isEmpty() && !rotation(second).isEmpty() ? second : code;
		boolean onlyNowPlaying = Boolean.parseBoolean(q.get("only_now_playing"));
		List<String> songs = rotation(source);
		long[] now = playing(songs, t);
		JSONArray chits = new JSONArray();
		if (now != null) {
			JSONObject song = clip(songs.get((int) now[0]), code);
			song.put("now_playing", "true").put("playlist_id", source);
			song.put("remaining", (now[1] - t + 999) / 1000).put("expires_at", now[1]);
			chits.put(song);
		}
		JSONArray ids = mFeeds.optJSONArray(code);
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject clip = clip(ids.getString(i), code);
			boolean current = clip.has("now_playing") || clip.has("default_now_playing");
			if (!"song".equals(clip.optString("clip-type-text")) && (current || !onlyNowPlaying)) {
				chits.put(clip);
			}
		}
		// Recently played, latest first.
		for (int k = 1; now != null && !onlyNowPlaying && k < songs.size(); k++) {
			String id = songs.get(Math.floorMod((int) now[0] - k, songs.size()));
			JSONObject song = clip(id, code).put("playlist_id", source);
			if (playingElsewhere(id, source, t)) {
				song.put("now-playing-somewhere", "true");
			}
			chits.put(song);
		}
		return new JSONObject().put("feed_code", code).put("chits", chits);
	}

	private boolean playingElsewhere(String id, String source, long t) throws JSONException {
		for (Iterator<String> it = mFeeds.keys(); it.hasNext(); ) {
			String feed = it.next();
			List<String> songs = rotation(feed);
			long[] now = playing(songs, t);
			if (!feed.equals(source) && now != null && songs.get((int) now[0]).equals(id)) {
				return true;
			}
		}
		return false;
	}

	// The since token is the time of the previous answer; a feed expired when the song playing
	// then has ended.
	private JSONObject poll(Map<String, String> q) throws JSONException {
		long t = mClock.getAsLong();
		String since = q.getOrDefault("since", "");
		JSONArray expired = new JSONArray();
		for (String code : q.getOrDefault("feed_codes", "").split(",")) {
			if (!since.isEmpty() && !code.isEmpty()) {
				long[] then = playing(rotation(code), Long.parseLong(since));
				if (then != null && then[1] <= t) {
					expired.put(code);
				}
			}
		}
		return new JSONObject().put("since", String.valueOf(t)).put("expired", expired);
	}

	private JSONArray materialize(Map<String, String> q) throws JSONException {
		JSONArray result = new JSONArray();
		String feed = q.getOrDefault("feed_code", "");
		String id = q.getOrDefault("clip_id", "");
		if (!mClips.has(id)) {
			return result;
		}
		result.put(clip(id, feed));
		String entourage = q.getOrDefault("entourage_ids", "");
		List<String> ids = new ArrayList<>();
		if (entourage.startsWith("[")) {
			JSONArray array = new JSONArray(entourage);
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getString(i));
			}
		} else {
			Collections.addAll(ids, entourage.split(","));
		}
		for (String entourageId : ids) {
			if (mClips.has(entourageId.trim())) {
				result.put(clip(entourageId.trim(), feed));
			}
		}
		return result;
	}

	// Clips of the asked provider whose properties hold the asked parameters, resolved into plain
	// feed rows with images of the asked size (WxH).
	private JSONArray external(Map<String, String> q) throws JSONException {
		String[] size = q.getOrDefault("size", "160x160").split("x");
		String parameters = q.getOrDefault("parameters", "");
		JSONObject asked = parameters.isEmpty() ? new JSONObject() : new JSONObject(parameters);
		JSONArray result = new JSONArray();
		for (Iterator<String> it = mClips.keys(); it.hasNext(); ) {
			String id = it.next();
			JSONObject params = mClips.getJSONObject(id).optJSONObject("external-behavior-params");
			JSONObject provider = params == null ? null : params.getJSONArray("provider_list").getJSONObject(0);
			if (provider == null || !provider.getString("name").equalsIgnoreCase(q.getOrDefault("provider", ""))) {
				continue;
			}
			JSONObject properties = provider.getJSONObject("properties");
			boolean matches = true;
			for (Iterator<String> keys = asked.keys(); keys.hasNext(); ) {
				String key = keys.next();
				matches &= asked.optString(key).equals(properties.optString(key));
			}
			if (matches) {
				String picture = image(properties.optString("zone", id), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
				result.put(new JSONObject().put("clip-id", id)
						.put("clip-title", properties.optString("title")).put("clip-subtitle", properties.optString("text"))
						.put("detail-image-url", picture).put("thumbnail-image", picture)
						.put("on-click-custom-url", "miravo://open-external-site?url=" + encode(properties.optString("click_url")) + "&browser=yes")
						.put("on-click-external-behavior", "true").put("skip-materialize", "true")
						.put("on-impression-call-urls", impressions(id)));
			}
		}
		return result;
	}

	// A clip as the feed serves it: the data plus its id, feed, station, images, thumb state and
	// impression call URLs.
	private JSONObject clip(String id, String feed) throws JSONException {
		JSONObject clip = new JSONObject(mClips.getJSONObject(id).toString());
		clip.put("clip-id", id).put("feed-code", feed);
		JSONObject station = station(feed);
		if (station != null && "song".equals(clip.optString("clip-type-text"))) {
			clip.put("radio-station", station.getString("name"));
		}
		if (!clip.has("detail-image-url")) {
			clip.put("detail-image-url", image(id, 320, 320)).put("thumbnail-image", image(id, 160, 160));
		}
		if (clip.has("featured")) {
			clip.put("featured_banner_image_url", image(id + "-banner", 640, 240));
		}
		if (mThumbs.containsKey(id)) {
			clip.put("thumb_state", mThumbs.get(id));
		}
		return clip.put("on-impression-call-urls", impressions(id));
	}

	private JSONArray impressions(String id) {
		return new JSONArray().put(mBase + "content/impressions?clip_id=" + encode(id));
	}

	private String image(String name, int w, int h) {
		return mBase + "images/" + encode(name) + ".png?w=" + w + "&h=" + h;
	}

	// A solid PNG whose colour comes from the name.
	private static byte[] png(String name, Map<String, String> q) throws IOException {
		BufferedImage image = new BufferedImage(Integer.parseInt(q.getOrDefault("w", "64")), Integer.parseInt(q.getOrDefault("h", "64")), BufferedImage.TYPE_INT_RGB);
		int rgb = 0x303030 | (name.hashCode() & 0xCFCFCF);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void record(String kind, Map<String, String> q) {
		StringBuilder line = new StringBuilder(kind);
		for (Map.Entry<String, String> e : q.entrySet()) {
			// The app key and device id ride on every request and say nothing about the event.
			if (!e.getKey().equals("app_key") && !e.getKey().equals("device_id")) {
				line.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		mEvents.add(line.toString());
		System.out.println("StubServer: " + line);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String pair : Objects.toString(query, "").split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
