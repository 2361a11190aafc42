// Stand-in for the hall's app service, the game/image hosts and the sign-in service (not rebuilt: it signs in one test account).
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer {
	static final String UID = "1000001";
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static final AtomicLong ids = new AtomicLong(3500000000L);
	static Map data;

	public static HttpServer start(int port) throws IOException {
		data = (Map) new Json(Files.readString(Path.of("stubs/server/data.json"))).val();
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		h.createContext("/", ex -> {
			try { handle(ex); } catch (Exception e) { e.printStackTrace(); } finally { ex.close(); }
		});
		h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		h.start();
		return h;
	}

	public static void main(String[] a) throws IOException {
		start(a.length > 0 ? Integer.parseInt(a[0]) : 18080);
	}

	static void handle(HttpExchange ex) throws IOException {
		URI u = ex.getRequestURI();
		String host = u.getHost(), path = u.getPath(), m = ex.getRequestMethod(), hp = host + path;
		Map<String, String> q = form(u.getRawQuery());
		Map r = new LinkedHashMap();
		if (hp.equals("api.example/appsvc/appsvc.php")) app(ex, q, r);
		else if (hp.equals("social.example/oauth2/authorize")) {
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.add(t);
			// The token is issued at once with no sign-in or consent page and no check of
			// client_id or redirect_uri, unlike a real OAuth 2 authorize endpoint.
			ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#access_token=" + t + "&uid=" + UID + "&expires_in=86400");
			ex.sendResponseHeaders(302, -1);
		} else if (hp.equals("social.example/2/statuses/update.json") && m.equals("POST")) {
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			String s = q.getOrDefault("status", "");
			if (!tokens.contains(q.get("access_token"))) err(r, 21332, "invalid_access_token");
			else if (s.isEmpty()) err(r, 10016, "miss required parameter (status)");
			else { r.put("id", ids.incrementAndGet()); r.put("text", s); }
			json(ex, r);
		} else if (host.equals("dl.example")) download(ex, "http://" + hp);
		else if (host.equals("img.example") && path.endsWith(".png")) {
			int[] px = new int[48 * 48];
			// Every image is a flat 48 by 48 square whose colour comes from the path's hash, not a
			// real picture.
			Arrays.fill(px, path.hashCode() | 0x404040);
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, 48, 48, px, 0, 48);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			send(ex, 200, "image/png", b.toByteArray());
		} else send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + u + "</h1></body></html>").getBytes(UTF_8));
	}

	static void app(HttpExchange ex, Map<String, String> q, Map r) throws IOException {
		Map hall = (Map) data.get("hall");
		String c = q.getOrDefault("cmd", "");
		if (c.equals("listinbiz")) r.put("data", ((Map) data.get("lists")).getOrDefault(q.get("lid"), List.of()));
		else if (c.equals("checkversion") && cmp((String) hall.get("version"), q.getOrDefault("version", "")) > 0) {
			r.put("version", hall.get("version"));
			r.put("url", hall.get("downloadurl"));
		} else if (c.equals("listupdate")) {
			Map<String, Long> sent = new HashMap<>();
			for (String a : q.getOrDefault("apps", "").split(",")) {
				int i = a.lastIndexOf(':');
				if (i > 0) sent.put(a.substring(0, i), num(a.substring(i + 1)));
			}
			Map out = new LinkedHashMap();
			for (Map g : games()) {
				Long v = sent.get(g.get("appidentity"));
				if (v != null && num((String) g.get("versionCode")) > v) out.putIfAbsent(g.get("appidentity"), g);
			}
			r.put("data", new ArrayList(out.values()));
		} else if (c.equals("stat")) System.out.println("[stat] " + q.get("action") + " " + q);
		json(ex, r);
	}

	static void download(HttpExchange ex, String url) throws IOException {
		Map g = null;
		for (Map x : games()) if (url.equals(x.get("downloadurl"))) g = x;
		if (g == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
		long size = num((String) g.get("size")), from = 0, to = size - 1;
		Matcher mr = Pattern.compile("bytes=(\\d+)-").matcher(ex.getRequestHeaders().getFirst("Range") + "");
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", "application/vnd.android.package-archive");
		int code = 200;
		if (mr.matches()) {
			from = Long.parseLong(mr.group(1));
			if (from > to) { h.set("Content-Range", "bytes */" + size); ex.sendResponseHeaders(416, -1); return; }
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
			code = 206;
		}
		long len = to - from + 1;
		ex.sendResponseHeaders(code, len > 0 ? len : -1);
		OutputStream o = ex.getResponseBody();
		byte[] b = new byte[8192];
		for (long p = from; p <= to; p += b.length) {
			int n = (int) Math.min(b.length, to - p + 1);
			// The body is bytes computed from the offset and URL, not a real package, so it will
			// not install, though a resumed download still matches the part fetched before.
			for (int i = 0; i < n; i++) b[i] = (byte) ((p + i) * 31 + url.length());
			o.write(b, 0, n);
		}
	}

	static List<Map> games() {
		List<Map> all = new ArrayList<>();
		for (Object l : ((Map) data.get("lists")).values()) all.addAll((List) l);
		all.add((Map) data.get("hall"));
		return all;
	}

	static int cmp(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0, c; i < Math.max(x.length, y.length); i++)
			if ((c = Long.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0)) != 0) return c;
		return 0;
	}

	static long num(String s) {
		try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return -1; }
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null) for (String p : s.split("&")) {
			String[] kv = p.split("=", 2);
			m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return m;
	}

	static void err(Map r, int code, String e) { r.put("error_code", code); r.put("error", e); }

	static void json(HttpExchange ex, Object v) throws IOException {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static void write(StringBuilder sb, Object v) {
		if (v instanceof Map m) {
			String sep = "{";
			for (Object k : m.keySet()) { sb.append(sep); sep = ","; write(sb, k + ""); sb.append(':'); write(sb, m.get(k)); }
			sb.append(m.isEmpty() ? "{}" : "}");
		} else if (v instanceof List l) {
			String sep = "[";
			for (Object o : l) { sb.append(sep); sep = ","; write(sb, o); }
			sb.append(l.isEmpty() ? "[]" : "]");
		} else if (v instanceof String s) {
			sb.append('"');
			for (char c : s.toCharArray()) sb.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : c + "");
			sb.append('"');
		} else sb.append(v);
	}

	static class Json {
		final String s;
		int i;
		Json(String s) { this.s = s; }

		Object val() {
			char c = skip();
			if (c == '{') {
				Map m = new LinkedHashMap();
				for (i++; skip() != '}'; ) if (s.charAt(i) == ',') i++; else { String k = str(); skip(); i++; m.put(k, val()); }
				i++;
				return m;
			}
			if (c == '[') {
				List l = new ArrayList();
				for (i++; skip() != ']'; ) if (s.charAt(i) == ',') i++; else l.add(val());
				i++;
				return l;
			}
			if (c == '"') return str();
			int j = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			return s.substring(j, i);
		}

		char skip() {
			while (Character.isWhitespace(s.charAt(i))) i++;
			return s.charAt(i);
		}

		String str() {
			StringBuilder b = new StringBuilder();
			for (i++; s.charAt(i) != '"'; i++) {
				char c = s.charAt(i);
				int k = c == '\\' ? "bfnrtu".indexOf(c = s.charAt(++i)) : -1;
				if (k == 5) { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
				else if (k >= 0) c = "\b\f\n\r\t".charAt(k);
				b.append(c);
			}
			i++;
			return b.toString();
		}
	}
}
