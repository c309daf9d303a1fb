/*
 * Stands in for the inventory web service that the app talks to, which can't be had here. It loads
 * users, warehouses, audits and products from inventory.tsv beside it, answers the app's requests
 * from that data, keeps what it receives in memory and prints one line for each request.
 * Run it alone from the project folder: java stubs/InventoryServer.java [port] [data file]
 */
package com.lanvelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InventoryServer {

	final List<String[]> users = new ArrayList<>();
	final List<String[]> warehouses = new ArrayList<>();
	final List<String[]> audits = new ArrayList<>();
	final List<String[]> products = new ArrayList<>();
	/** Each request as its path and body, in the order received. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	/** Each count that submit_transaction2 accepted, as the XML the app sent. */
	public final List<String> counts = Collections.synchronizedList(new ArrayList<>());
	HttpServer http;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8180,
				args.length > 1 ? args[1] : "stubs/inventory.tsv");
	}

	public static InventoryServer start(int port, String dataFile) throws Exception {
		InventoryServer s = new InventoryServer();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			String[] fields = java.util.Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
				case "user": s.users.add(fields); break;
				case "warehouse": s.warehouses.add(fields); break;
				case "audit": s.audits.add(fields); break;
				case "product": s.products.add(fields); break;
				default: throw new IllegalArgumentException("unknown record: " + line);
			}
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		System.out.println("inventory server stand-in listening on 127.0.0.1:" + port);
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) {
		int status = 200;
		String reply;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String line = ex.getRequestURI().getPath() + " " + body.replaceAll("\\s*\n\\s*", " ");
			System.out.println(line);
			received.add(line);
			reply = answer(ex.getRequestURI().getPath(), body);
		} catch (Exception e) {
			status = 500;
			reply = "<root><error>" + esc(String.valueOf(e.getMessage())) + "</error></root>";
		}
		try {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml" : "text/plain");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			System.out.println("could not answer: " + e);
		}
	}

	synchronized String answer(String path, String body) throws Exception {
		switch (path) {
			case "/QRAuditWeb/applogin": {
				Map<String, String> f = form(body);
				String[] u = user(f.get("login"));
				if (u == null || !u[1].equals(f.get("password"))) return error("Wrong login or password");
				return "<root><program_version>" + esc(u[2]) + "</program_version></root>";
			}
			case "/QRAuditWeb/get_form_update2": {
				if (user(form(body).get("a")) == null) return error("Unknown login");
				StringBuilder r = new StringBuilder("<root>");
				for (String[] a : audits) {
					r.append(record("what", "audit", "ID", a[0], "name", a[1], "date_started", a[2],
							"location_id", a[3], "location", a[4], "audit_groups", a[5], "uses_tags", a[6]));
				}
				for (String[] w : warehouses) {
					r.append(record("what", "warehouse", "ID", w[0], "location", w[1], "group", w[2]));
				}
				return r + "</root>";
			}
			case "/QRAuditWeb/get_product_info": {
				Map<String, String> f = form(body);
				if (user(f.get("login")) == null) return error("Unknown login");
				int column = "UPC".equals(f.get("what")) ? 1 : "product_id".equals(f.get("what")) ? 0 : -1;
				if (column < 0) return error("Unknown search field " + f.get("what"));
				for (String[] p : products) {
					if (p[column].equals(f.get("ID"))) {
						return "<root><ID>" + esc(p[0]) + "</ID><name>" + esc(p[2]) + "</name><group>" + esc(p[3])
								+ "</group><type>" + esc(p[4]) + "</type><default_qty>" + esc(p[5])
								+ "</default_qty><uom>" + esc(p[6]) + "</uom></root>";
					}
				}
				return error("Cannot find product " + f.get("ID"));
			}
			case "/QRAuditWeb/search_products": {
				if (user(form(body).get("login")) == null) return error("Unknown login");
				StringBuilder r = new StringBuilder("<root>");
				for (String[] p : products) r.append(record("productID", p[0], "productName", p[2]));
				return r + "</root>";
			}
			case "/QRAuditWeb/FillArrays": {
				if (user(form(body).get("login")) == null) return error("Unknown login");
				LinkedHashSet<String> names = new LinkedHashSet<>();
				LinkedHashSet<String> groups = new LinkedHashSet<>();
				for (String[] p : products) {
					names.add(p[2]);
					if (!p[3].isEmpty()) groups.add(p[3]);
				}
				return "<root>" + record("names", String.join(":*:", names), "groups", String.join(":*:", groups)) + "</root>";
			}
			case "/QRAuditWeb/SubmitProduct": {
				Document d = xml(body);
				if (user(text(d, "login")) == null) return "ERROR:Unknown login";
				String id = text(d, "ID");
				if (id.isEmpty()) return "ERROR:No product ID";
				for (String[] p : products) {
					if (p[0].equals(id) || p[1].equals(id)) return "ERROR:Product " + id + " already exists";
				}
				products.add(new String[] { id, id, text(d, "product_name"), text(d, "group_name"),
						text(d, "product_type"), text(d, "default_qty"), text(d, "uom") });
				return "OK";
			}
			case "/QRAuditWeb/submit_transaction2": {
				Document d = xml(body);
				if (user(text(d, "login")) == null) return "ERROR:Unknown login";
				if (text(d, "type").equals("Planned")) {
					boolean known = false;
					for (String[] a : audits) known |= a[0].equals(text(d, "audit_id"));
					if (!known) return "ERROR:Unknown audit " + text(d, "audit_id");
				}
				counts.add(body);
				return "OK";
			}
			case "/QRInventoryWebv2/check_code":
				// the vendor's check of the server URL and its code, a licence check: always refused
				return "NO";
			default:
				throw new IllegalArgumentException("Unknown request " + path);
		}
	}

	String[] user(String login) {
		for (String[] u : users) {
			if (u[0].equals(login)) return u;
		}
		return null;
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	static Document xml(String body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	static String text(Document d, String tag) {
		Node n = d.getElementsByTagName(tag).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	static String record(String... namesAndValues) {
		StringBuilder r = new StringBuilder("<record>");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String name = namesAndValues[i];
			r.append('<').append(name).append('>').append(esc(namesAndValues[i + 1])).append("</").append(name).append('>');
		}
		return r + "</record>";
	}

	static String error(String message) {
		return "<root><error>" + esc(message) + "</error></root>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
