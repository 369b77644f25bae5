/*
 * Stand-in for the IUCLID 6 server. It serves in memory only the routes of the IUCLID 6 REST API
 * that the builder's IuclidClient calls: about, health, the connection test, literature documents,
 * the literature query and attachments. Nothing is kept after the process ends. Its one user is
 * given at start; raw/ and query/ requests must sign in as that user with HTTP Basic.
 *
 * Start: java -jar stubs/iuclid/target/iuclid-stub.jar [port] [user:password]
 *        (port defaults to 8280, the user to SuperUser:root)
 */
package eu.quasarel.esub.stub.iuclid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IuclidStub {

	private static final String EXT = "/iuclid6-ext/api/ext/v1/";
	private static final String SYS = "/iuclid6-ext/api/sys/";
	private static final String DOCUMENT_TYPE = "application/vnd.iuclid6.ext+json;type=iuclid6.Document";
	private static final String JSON_TYPE = "application/json";
	// GeneralInfo fields of a literature document that its secured representation carries
	private static final String[] REPRESENTED_FIELDS = {"Author", "ReferenceYear", "Source", "TestLab", "ReportNo",
			"CompanyOwner", "CompanyOwnerStudyNo", "ReportDate", "LiteratureType"};
	private static final int DEFAULT_LIMIT = 10;

	private final ObjectMapper mapper = new ObjectMapper();
	private final String authorization;
	private final Map<UUID, Document> documents = new LinkedHashMap<>();
	private final Map<UUID, byte[]> attachments = new HashMap<>();

	/* a stored document: its header, its body and when it was written */
	private static class Document {
		private ObjectNode header;
		private JsonNode body;
		private String createdOn;
		private String modifiedOn;
	}

	/* thrown to answer a request with an error status */
	private static class StatusException extends Exception {
		private final int status;

		StatusException(int status) {
			this.status = status;
		}
	}

	private IuclidStub(String credentials) {
		authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8280;
		IuclidStub stub = new IuclidStub(args.length > 1 ? args[1] : "SuperUser:root");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// the default executor handles one exchange at a time, so the maps need no locking
		server.createContext("/iuclid6-ext/api/", stub::handle);
		server.start();
		System.out.println("IUCLID 6 stand-in listening on http://localhost:" + port + EXT);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			route(ex, ex.getRequestURI().getPath(), ex.getRequestMethod());
		} catch (StatusException e) {
			ex.sendResponseHeaders(e.status, -1);
		} catch (JsonProcessingException | IllegalArgumentException e) {
			ex.sendResponseHeaders(400, -1);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, String method) throws Exception {
		if (path.equals(SYS + "health")) {
			expect(method, "GET");
			ObjectNode health = mapper.createObjectNode().put("status", "UP")
					.put("documents", documents.size()).put("attachments", attachments.size());
			send(ex, 200, JSON_TYPE, health);
			return;
		}
		if (path.equals(EXT)) {
			expect(method, "GET");
			String version = IuclidStub.class.getPackage().getImplementationVersion();
			send(ex, 200, JSON_TYPE, mapper.createObjectNode().put("name", "IUCLID 6 stand-in")
					.put("version", version != null ? version : "dev"));
			return;
		}
		if (!path.startsWith(EXT + "raw/") && !path.startsWith(EXT + "query/")) {
			throw new StatusException(404);
		}
		if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			throw new StatusException(401);
		}
		String[] parts = path.substring(EXT.length()).split("/");
		String resource = parts[0] + "/" + (parts.length > 1 ? parts[1] : "");
		String id = parts.length > 2 ? parts[2] : null;
		if (parts.length > 3) {
			throw new StatusException(404);
		}
		switch (resource) {
			case "raw/LEGAL_ENTITY":
				// the connection test; this server holds no legal entities
				expect(method, "GET");
				send(ex, 200, JSON_TYPE, mapper.createObjectNode().set("results", mapper.createArrayNode()));
				break;
			case "raw/LITERATURE":
				literature(ex, method, id);
				break;
			case "raw/attachment":
				attachment(ex, method, id);
				break;
			case "query/iuclid6":
				expect(method, "GET");
				if (!"byLiterature".equals(id)) {
					throw new StatusException(404);
				}
				send(ex, 200, JSON_TYPE, queryLiterature(queryParameters(ex.getRequestURI().getRawQuery())));
				break;
			default:
				throw new StatusException(404);
		}
	}

	private void literature(HttpExchange ex, String method, String id) throws Exception {
		if (id == null) {
			// create a document from the posted [header, body]
			expect(method, "POST");
			JsonNode[] posted = readDocument(ex);
			UUID newId = UUID.randomUUID();
			Document doc = new Document();
			doc.header = (ObjectNode) posted[0];
			doc.header.put("key", newId + "/0");
			if (!doc.header.hasNonNull("definition")) {
				doc.header.put("definition", "LITERATURE");
			}
			doc.body = posted[1];
			doc.createdOn = Instant.now().toString();
			doc.modifiedOn = doc.createdOn;
			documents.put(newId, doc);
			send(ex, 201, JSON_TYPE, mapper.createObjectNode().put("id", newId.toString()).put("key", newId + "/0"));
			return;
		}
		UUID docId = parseId(id);
		Document doc = documents.get(docId);
		if (doc == null) {
			throw new StatusException(404);
		}
		switch (method) {
			case "GET":
				// the envelope is one line of compact JSON: [header,body]
				send(ex, 200, DOCUMENT_TYPE, mapper.createArrayNode().add(doc.header).add(doc.body));
				break;
			case "PUT":
				JsonNode[] posted = readDocument(ex);
				if (posted[0].hasNonNull("name")) {
					doc.header.set("name", posted[0].get("name"));
				}
				doc.body = posted[1];
				doc.modifiedOn = Instant.now().toString();
				ex.sendResponseHeaders(204, -1);
				break;
			case "DELETE":
				documents.remove(docId);
				ex.sendResponseHeaders(204, -1);
				break;
			default:
				throw new StatusException(405);
		}
	}

	private void attachment(HttpExchange ex, String method, String id) throws Exception {
		if (id == null) {
			expect(method, "POST");
			UUID newId = UUID.randomUUID();
			attachments.put(newId, ex.getRequestBody().readAllBytes());
			send(ex, 201, JSON_TYPE, mapper.createObjectNode().put("key", newId + "/0").put("uuid", newId.toString()));
			return;
		}
		expect(method, "HEAD");
		byte[] content = attachments.get(parseId(id));
		if (content == null) {
			throw new StatusException(404);
		}
		// upper-case hex, as the builder writes the md5 of its own files
		ex.getResponseHeaders().set("Content-MD5", md5Hex(content));
		ex.sendResponseHeaders(200, -1);
	}

	private ObjectNode queryLiterature(Map<String, String> params) {
		String studyNo = params.get("lit.owner_study_no");
		String reportNo = params.get("lit.report_no");
		int limit = params.containsKey("l") ? Integer.parseInt(params.get("l")) : DEFAULT_LIMIT;
		ArrayNode results = mapper.createArrayNode();
		for (Map.Entry<UUID, Document> entry : documents.entrySet()) {
			if (limit >= 0 && results.size() >= limit) {
				break;
			}
			Document doc = entry.getValue();
			JsonNode info = doc.body.path("GeneralInfo");
			if ((studyNo != null && !studyNo.equals(info.path("CompanyOwnerStudyNo").asText(null)))
					|| (reportNo != null && !reportNo.equals(info.path("ReportNo").asText(null)))) {
				continue;
			}
			ObjectNode rep = mapper.createObjectNode().put("classtype", "LiteratureSecuredRepresentation")
					.put("accessAllowed", true);
			rep.set("key", doc.header.get("key"));
			rep.set("name", doc.header.get("name"));
			rep.set("definition", doc.header.get("definition"));
			rep.put("createdOn", doc.createdOn).put("modifiedOn", doc.modifiedOn);
			for (String field : REPRESENTED_FIELDS) {
				if (info.hasNonNull(field)) {
					rep.set(Character.toLowerCase(field.charAt(0)) + field.substring(1), info.get(field));
				}
			}
			ObjectNode result = mapper.createObjectNode().put("uri", EXT + "raw/LITERATURE/" + entry.getKey());
			result.set("representation", rep);
			results.add(result);
		}
		return mapper.createObjectNode().set("results", results);
	}

	/* reads the posted document, a JSON array [header, body] of two objects */
	private JsonNode[] readDocument(HttpExchange ex) throws Exception {
		JsonNode posted = mapper.readTree(ex.getRequestBody());
		if (posted == null || !posted.isArray() || posted.size() != 2 || !posted.get(0).isObject() || !posted.get(1).isObject()) {
			throw new StatusException(400);
		}
		return new JsonNode[] {posted.get(0), posted.get(1)};
	}

	private static Map<String, String> queryParameters(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static UUID parseId(String id) throws StatusException {
		try {
			return UUID.fromString(id);
		} catch (IllegalArgumentException ex) {
			throw new StatusException(404);
		}
	}

	private static void expect(String method, String expected) throws StatusException {
		if (!method.equals(expected)) {
			throw new StatusException(405);
		}
	}

	private static String md5Hex(byte[] content) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private void send(HttpExchange ex, int status, String contentType, JsonNode answer) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(answer);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
