// Stands in for the search web service the search screen calls (SOAP getAdPayloadByKeyword, ARL and
// VRL) and for the content its tabs load. Keyword search looks terms up in keywords.txt beside this
// file; a picture is recognised once Logodrive has its drive id registered, else it gets that drive
// id for registering it; voice is not recognised: a recording gets the code's failure answer.
package com.selteria.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SearchServer {
	private static final File DIR = new File("stubs/server/com/selteria/server");
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The properties of the last SOAP call, with its operation under "operation". */
	public static volatile Map<String, String> lastCall;

	/** Starts the service on 127.0.0.1 and points the app's SERGE settings at it; returns its base URL. */
	public static String start(Context context) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/SearchWebServices/SearchService", exchange -> {
			try {
				answerSoap(exchange, base);
			} catch (Exception e) {
				send(exchange, exchange.getRequestURI().getPath(), 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Server"
						+ "</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>"));
			}
		});
		server.createContext("/content/", exchange -> answerContent(exchange, base));
		server.start();
		context.getSharedPreferences("SERGE", 0).edit().putString("SEARCH_URL", base + "/SearchWebServices/SearchService")
				.putString("CONTENT_URL", base + "/content/").commit();
		return base;
	}

	private static void answerSoap(HttpExchange exchange, String base) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
				.getElementsByTagNameNS(ENV, "Body").item(0);
		Element request = firstElement(body.getFirstChild());
		Map<String, String> call = new LinkedHashMap<String, String>();
		call.put("operation", request.getLocalName());
		for (Element e = firstElement(request.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
			call.put(e.getLocalName(), e.getTextContent());
		}
		lastCall = call;
		long started = System.currentTimeMillis();
		String answer;
		if (call.get("operation").equals("getAdPayloadByKeyword")) {
			answer = searchKeyword(call.get("keyword"), base, started);
		} else if (call.get("operation").equals("getAdPayloadByARL")) {
			answer = searchPicture(call.get("dataHandler"), base, started);
		} else if (call.get("operation").equals("getAdPayloadByVRL")) {
			answer = failure();
		} else {
			throw new IllegalArgumentException("no operation " + call.get("operation"));
		}
		String name = request.getLocalName() + "Response";
		send(exchange, request.getLocalName(), 200, "text/xml; charset=utf-8", envelope("<ns2:" + name + " xmlns:ns2=\""
				+ request.getNamespaceURI() + "\"><return>" + escape(answer) + "</return></ns2:" + name + ">"));
	}

	/** The table entry whose keyword is the term or a whole-word part of it; the most words matched wins. */
	private static String searchKeyword(String term, String base, long started) throws IOException {
		String words = " " + (term == null ? "" : term.toLowerCase().trim().replaceAll("\\s+", " ")) + " ";
		String[] best = null;
		int bestLength = 0;
		for (String line : Files.readAllLines(new File(DIR, "keywords.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] entry = line.split("\\|");
			for (String keyword : entry[0].split(",")) {
				if (words.contains(" " + keyword.trim() + " ") && keyword.trim().length() > bestLength) {
					best = entry;
					bestLength = keyword.trim().length();
				}
			}
		}
		if (best == null) {
			return failure();
		}
		StringBuilder items = new StringBuilder();
		for (String link : best[3].split(";")) {
			String[] labelUrl = link.split("=", 2);
			items.append(webItem(labelUrl[0], labelUrl[1]));
		}
		return payload(best[1], best[0].split(",")[0], best[2], items.toString(), (float) bestLength / (words.trim().length()),
				base, started);
	}

	/** A found answer: the ad's name, the keyword it is found under, its banner's label, and its links as webItems. */
	private static String payload(String adName, String keyword, String label, String items, float score, String base,
			long started) {
		StringBuilder xml = new StringBuilder(head("SUCCESS"));
		xml.append("<adName>").append(escape(adName)).append("</adName>\n");
		xml.append("<keyword>").append(escape(keyword)).append("</keyword>\n");
		xml.append("<score>").append(score).append("</score>\n");
		xml.append("<queryTime>").append(System.currentTimeMillis() - started).append("</queryTime>\n");
		xml.append("<banner bgimage=\"").append(base).append("/content/background.png\" label=\"").append(escape(label))
				.append("\">").append(base).append("/content/banner.png</banner>\n<item>\n");
		return xml.append(items).append("</item>\n</response>\n").toString();
	}

	private static String webItem(String name, String url) {
		return "<webItem name=\"" + escape(name) + "\" value=\"" + escape(url) + "\"/>\n";
	}

	/**
	 * A picture gets a drive id (the same one for the same picture): one that Logodrive has registered is
	 * answered with its title and URL, an unknown one gets the id to register it under.
	 */
	private static String searchPicture(String dataHandler, String base, long started) throws Exception {
		byte[] picture = Base64.getDecoder().decode(dataHandler == null ? "" : dataHandler);
		if (picture.length == 0) {
			return failure();
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(picture);
		StringBuilder driveId = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			driveId.append(String.format("%02x", digest[i]));
		}
		JSONObject drive = LogodriveServer.drive(driveId.toString());
		if (drive != null) {
			String title = drive.getString("title"), url = drive.getString("url");
			return payload(title, title, title, webItem(title, url), 1f, base, started);
		}
		return head("UNRECOGNIZED") + "<driveId>" + driveId + "</driveId>\n</response>\n";
	}

	private static String head(String status) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<status>" + status + "</status>\n";
	}

	private static String failure() {
		return head("failure") + "</response>\n";
	}

	private static void answerContent(HttpExchange exchange, String base) throws IOException {
		String path = exchange.getRequestURI().getPath(), name = path.substring("/content/".length());
		if (name.equals("feed.rss")) {
			String feed = new String(Files.readAllBytes(new File(DIR, "feed.rss").toPath()), StandardCharsets.UTF_8);
			send(exchange, path, 200, "application/rss+xml", feed.replace("BASE", base));
		} else if (name.equals("site.html")) {
			send(exchange, path, 200, "text/html", "<html><body><h1>Stand-in site</h1></body></html>");
		} else if (name.endsWith(".png")) {
			Color color = name.equals("banner.png") ? new Color(0x1565C0) : name.equals("background.png")
					? new Color(0x37474F) : new Color(0x2E7D32);
			BufferedImage image = new BufferedImage(name.equals("banner.png") ? 480 : 96, 96, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, path, 200, "image/png", png.toByteArray());
		} else {
			send(exchange, path, 404, "text/plain", "not found");
		}
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, String call, int code, String type, String text) throws IOException {
		send(exchange, call, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers a SOAP call (by its operation) or a path. */
	private static void send(HttpExchange exchange, String call, int code, String type, byte[] bytes) throws IOException {
		// what reached the service, for whoever runs the start command
		System.out.println("== server " + exchange.getRequestMethod() + " " + call + " " + code);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
