/*
 * Stand-in for the app's three servers, which can't be had here. One process serves the host names
 * rpc.example and app-server.example (port 8080) and upload.example (port 8999), which the hosts
 * file in stubs/hosts points at this machine:
 *   /iting/v4                JSON-RPC for the handles memberDao, filesDao and musicDao
 *   /iting/PicUploadWork     the avatar upload (parts upload, work, id)
 *   /iting/uploadfiles.php   an upload with picture and recording (parts uploadpic, uploadaudio, ...)
 *   /iting/uploadaudio.php   an upload of one recording (part uploadpic, ...)
 *   /iting/...               any other path: the seed's files and the uploaded ones, sent chunked
 * Members, uploads and poems live in memory, loaded from standin-seed.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	/* The tests read these lists while a server thread changes them. */
	public final List<JsonObject> members = new CopyOnWriteArrayList<>();
	public final List<JsonObject> files = new CopyOnWriteArrayList<>();
	public final List<JsonObject> poems = new CopyOnWriteArrayList<>();
	/** Paths of the files served, in order. */
	public final List<String> served = new CopyOnWriteArrayList<>();
	/** Uploaded files by path under /iting. */
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private int nextId = 1000;

	public static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				StandInServer.class.getResourceAsStream("/standin-seed.json"), StandardCharsets.UTF_8))
				.getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("members")) s.members.add(e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("files")) s.files.add(e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("poems")) s.poems.add(e.getAsJsonObject());
		for (int port : new int[] { 8080, 8999 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/iting/", s::handle);
			server.start();
			s.servers.add(server);
		}
		return s;
	}

	public void stop() {
		for (HttpServer server : servers) server.stop(0);
	}

	public synchronized JsonObject member(int id) {
		return find(members, id);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/iting".length());
			byte[] body = readAll(ex.getRequestBody());
			switch (path) {
			case "/v4":
				reply(ex, 200, rpc(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()).toString());
				break;
			case "/PicUploadWork": {
				Map<String, Part> parts = multipart(ex, body);
				JsonObject m = find(members, Integer.parseInt(parts.get("id").text()));
				if (m == null || !parts.containsKey("upload")) {
					reply(ex, 400, "no member or picture");
					break;
				}
				String pic = store(parts.get("upload"));
				m.addProperty(parts.get("work").text(), pic);
				reply(ex, 200, pic);
				break;
			}
			case "/uploadfiles.php":
			case "/uploadaudio.php": {
				Map<String, Part> parts = multipart(ex, body);
				JsonObject m = find(members, Integer.parseInt(parts.get("memberid").text()));
				if (m == null) {
					reply(ex, 400, "no member");
					break;
				}
				boolean audioOnly = path.equals("/uploadaudio.php");
				JsonObject f = new JsonObject();
				f.addProperty("id", nextId++);
				f.addProperty("memberid", m.get("id").getAsInt());
				f.addProperty("name", parts.get("name").text());
				f.addProperty("messages", parts.get("messages").text());
				f.addProperty("catalog", parts.get("catalog").text());
				f.add("membername", m.get("nickname"));
				f.add("minpicture", m.get("minpicture"));
				Part pic = audioOnly ? null : parts.get("uploadpic");
				Part audio = parts.get(audioOnly ? "uploadpic" : "uploadaudio");
				f.addProperty("picurl", pic == null ? "" : store(pic));
				f.addProperty("url", audio == null ? "" : store(audio));
				files.add(f);
				reply(ex, 200, f.get("id").getAsString());
				break;
			}
			default:
				serveFile(ex, path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e));
		}
	}

	private JsonObject rpc(JsonObject request) {
		String method = request.get("method").getAsString();
		JsonArray p = request.getAsJsonArray("params");
		JsonElement result;
		switch (method) {
		case "memberDao.pageByMemberTime":
			result = page(members, m -> true, Comparator.comparingInt((JsonObject m) -> id(m)).reversed(),
					p.get(0).getAsInt(), p.get(1).getAsInt());
			break;
		case "memberDao.updateKey": {
			JsonObject m = find(members, p.get(0).getAsInt());
			if (m != null) m.addProperty(p.get(1).getAsString(), p.get(2).getAsString());
			result = m == null ? JsonNull.INSTANCE : code(0);
			break;
		}
		case "memberDao.findById":
			result = orNull(find(members, p.get(0).getAsInt()));
			break;
		case "memberDao.buildId": {
			String device = p.get(0).isJsonNull() ? null : p.get(0).getAsString();
			JsonObject m = device == null ? null : members.stream()
					.filter(x -> x.has("deviceid") && device.equals(x.get("deviceid").getAsString())).findFirst().orElse(null);
			if (m == null) {
				m = new JsonObject();
				m.addProperty("id", nextId++);
				m.addProperty("deviceid", device);
				m.addProperty("nickname", "");
				m.addProperty("hit", 0);
				members.add(m);
			}
			result = new JsonObject();
			result.getAsJsonObject().addProperty("memberid", id(m));
			break;
		}
		case "filesDao.pageByUser": {
			int member = p.get(1).getAsInt();
			result = page(files, f -> f.get("memberid").getAsInt() == member,
					Comparator.comparingInt((JsonObject f) -> id(f)).reversed(), p.get(2).getAsInt(), p.get(3).getAsInt());
			break;
		}
		case "filesDao.deleteByid":
			result = code(files.removeIf(f -> id(f) == p.get(0).getAsInt()) ? 0 : 1);
			break;
		case "musicDao.pageBySpecialTop": {
			int special = p.get(0).getAsInt();
			result = page(poems, m -> m.get("special").getAsInt() == special, Comparator.comparingInt(StandInServer::id),
					p.get(2).getAsInt(), p.get(3).getAsInt());
			break;
		}
		case "musicDao.down": {
			JsonObject m = find(poems, p.get(0).getAsInt());
			if (m != null) m.addProperty("down", (m.has("down") ? m.get("down").getAsInt() : 0) + 1);
			result = code(m == null ? 1 : 0);
			break;
		}
		default:
			JsonObject error = new JsonObject();
			error.addProperty("message", "no method " + method);
			JsonObject answer = new JsonObject();
			answer.add("id", request.get("id"));
			answer.add("error", error);
			return answer;
		}
		JsonObject answer = new JsonObject();
		answer.add("id", request.get("id"));
		answer.add("result", result);
		return answer;
	}

	private static int id(JsonObject o) {
		return o.get("id").getAsInt();
	}

	private static JsonObject find(List<JsonObject> list, int id) {
		return list.stream().filter(o -> id(o) == id).findFirst().orElse(null);
	}

	private static JsonElement orNull(JsonObject o) {
		return o == null ? JsonNull.INSTANCE : o;
	}

	private static JsonObject code(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}

	/** {"datas": [...]} holding the page-th (from 0) pagesize entries that match, in order. */
	private static JsonObject page(List<JsonObject> list, Predicate<JsonObject> match, Comparator<JsonObject> order,
			int pagesize, int page) {
		JsonArray datas = new JsonArray();
		list.stream().filter(match).sorted(order).skip((long) page * pagesize).limit(pagesize).forEach(datas::add);
		JsonObject o = new JsonObject();
		o.add("datas", datas);
		return o;
	}

	private String store(Part part) {
		String name = part.filename == null ? "" : part.filename;
		String path = "/upload/" + (nextId++) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		uploads.put(path, part.data);
		return path;
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] data = uploads.get(path);
		if (data == null) {
			InputStream in = StandInServer.class.getResourceAsStream("/iting" + path);
			data = in == null ? null : readAll(in);
		}
		if (data == null) {
			reply(ex, 404, "not found: " + path);
			return;
		}
		served.add(path);
		ex.sendResponseHeaders(200, 0); // chunked: no Content-Length, as a script serving the files sends
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	static class Part {
		String filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
				.getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // past the delimiter and its CRLF
			int next = indexOf(data, delimiter, start);
			if (next < 0) break;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				Part part = new Part();
				Matcher filename = FILENAME.matcher(headers);
				part.filename = filename.find() ? filename.group(1) : null;
				part.data = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
				parts.put(name.group(1), part);
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
