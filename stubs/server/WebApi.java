// Stands in for the taxi service's server: its HTTP paths (account, recharge, upload, files, admin).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP side:
 * <ul>
 * <li>POST /YdAccount/do and /YdRecharge/do: form field params = JSON request; JSON reply.</li>
 * <li>POST /upload: multipart/form-data with the file in field "file" (or the raw body, name from
 * ?name=); reply {"error":0,"errormsg":"","url":...,"datas":{"url":...}}.</li>
 * <li>GET /files/&lt;name&gt;: a stored file. GET /honors.html: the drivers ranked by completed
 * bookings.</li>
 * <li>/admin/&lt;op&gt;: parameters from the query string, a form body or a JSON body (storeFile
 * and setWelcome take the raw body as the file); JSON reply {"error":0,...}.</li>
 * </ul>
 */
class WebApi {

	static void register(HttpServer http, final TaxiService service) {
		http.createContext("/YdAccount/do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				json(ex, service.account(params(form(read(ex)))));
			}
		});
		http.createContext("/YdRecharge/do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				json(ex, service.recharge(params(form(read(ex)))));
			}
		});
		http.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = read(ex);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String fileName = TaxiService.getString(query(ex), "name");
				if (type != null && type.startsWith("multipart/form-data")) {
					String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
					String all = new String(body, StandardCharsets.ISO_8859_1);
					body = null;
					for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
						int split = part.indexOf("\r\n\r\n");
						if (split > 0 && part.substring(0, split).contains("name=\"file\"")) {
							String head = part.substring(0, split);
							if (head.contains("filename=\"")) {
								fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
							}
							String content = part.substring(split + 4);
							content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
							body = content.getBytes(StandardCharsets.ISO_8859_1);
						}
					}
				}
				if (body == null || body.length == 0) {
					json(ex, TaxiService.error(1, "没有文件"));
					return;
				}
				String url = base(ex) + "/files/" + service.storeUpload(fileName, body);
				JsonObject r = TaxiService.ok(), datas = new JsonObject();
				r.addProperty("url", url);
				datas.addProperty("url", url);
				r.add("datas", datas);
				json(ex, r);
			}
		});
		http.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] file = service.file(URLDecoder.decode(ex.getRequestURI().getPath().substring(7), "UTF-8"));
				send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			}
		});
		http.createContext("/honors.html", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "text/html; charset=utf-8", service.honours().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/admin/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String op = ex.getRequestURI().getPath().substring(7);
				byte[] body = read(ex);
				JsonObject q = query(ex);
				if (!op.equals("storeFile") && !op.equals("setWelcome")) {
					merge(q, form(body));
					body = new byte[0];
				}
				try {
					json(ex, service.admin(op, q, body));
				} catch (Exception e) {
					json(ex, TaxiService.error(99, "请求错误: " + e));
				}
			}
		});
	}

	/** The JSON request in form field "params". */
	private static JsonObject params(JsonObject form) {
		String p = TaxiService.getString(form, "params");
		return p == null ? form : JsonParser.parseString(p).getAsJsonObject();
	}

	/** A JSON body as it is, or a form body as strings. */
	private static JsonObject form(byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			return JsonParser.parseString(text).getAsJsonObject();
		}
		return decode(text);
	}

	private static JsonObject query(HttpExchange ex) throws IOException {
		return decode(ex.getRequestURI().getRawQuery());
	}

	private static JsonObject decode(String text) throws IOException {
		JsonObject o = new JsonObject();
		if (text != null && text.length() > 0) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				o.addProperty(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return o;
	}

	private static void merge(JsonObject to, JsonObject from) {
		for (Map.Entry<String, JsonElement> e : from.entrySet()) {
			to.add(e.getKey(), e.getValue());
		}
	}

	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? "http://" + host : "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":"
				+ ex.getLocalAddress().getPort();
	}

	private static byte[] read(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, JsonObject reply) throws IOException {
		TaxiService.log("http " + ex.getRequestURI() + " -> " + reply);
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
